/*
 * Supplies JavaScript route functions for namespace management. Most sit under global/namespaces
 * and are keyed by an ns path segment instead of a namespace query value. Each def concatenates
 * the source of a function that calls _wA with a method and a url starting with _prefix and the
 * separator from _defaultPrefix. Only get and listAll take query input, and get is the one route
 * that picks between two urls when the function runs.
 */
import play.api.routing.JavaScriptReverseRoute
import play.api.mvc.{ QueryStringBindable, PathBindable, JavascriptLiteral }
import play.core.routing.ReverseRouteContext

package controllers.javascript {
  import ReverseRouteContext.empty

  /**
   * The prefix is by-name, so the routes use whatever it yields at the moment a route def is read.
   */
  class ReverseNamespaceController(_prefix: => String) {
    /**
     * Prefix "/console" lacks a trailing slash, so "/" is added and init becomes
     * "/console/global/namespaces/init".
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * POST to global/namespaces/<ns> with no suffix; ns is percent-encoded after binding.
     */
    def reset: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.NamespaceController.reset",
      """
        function(ns0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "global/namespaces/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("ns", ns0))})
        }
      """
    )
  
    /**
     * deleted1 is compared with the Option literal for Some(false), which renders the inner false.
     * A match returns the admin/namespaces/<ns> url with no query. Otherwise the constant-true
     * branch sends GET to global/namespaces/<ns> with deleted1 through the Option binder. An
     * omitted deleted1 is undefined, and undefined == false is false, so it takes the global url.
     */
    def get: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.NamespaceController.get",
      """
        function(ns0,deleted1) {
        
          if (deleted1 == """ + implicitly[JavascriptLiteral[Option[Boolean]]].to(Some(false)) + """) {
            return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "admin/namespaces/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("ns", ns0))})
          }
        
          if (true) {
            return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "global/namespaces/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("ns", ns0)) + _qS([(""" + implicitly[QueryStringBindable[Option[Boolean]]].javascriptUnbind + """)("deleted", deleted1)])})
          }
        
        }
      """
    )
  
    /**
     * Appends "/disable" after the encoded ns.
     */
    def disable: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.NamespaceController.disable",
      """
        function(ns0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "global/namespaces/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("ns", ns0)) + "/disable"})
        }
      """
    )
  
    /**
     * Ends in "/dapr". resetProxyServer differs only by ending in "/proxy", and the matching
     * delete routes add "/delete" after either one.
     */
    def resetDaprServer: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.NamespaceController.resetDaprServer",
      """
        function(ns0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "global/namespaces/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("ns", ns0)) + "/dapr"})
        }
      """
    )
  
    /**
     * Takes no arguments and reads admin/namespaces, while listAll reads global/namespaces.
     */
    def list: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.NamespaceController.list",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "admin/namespaces"})
        }
      """
    )
  
    /**
     * A fixed url, global/namespaces/init, with no arguments to bind.
     */
    def init: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.NamespaceController.init",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "global/namespaces/init"})
        }
      """
    )
  
    /**
     * POST to <ns>/proxy/delete.
     */
    def deleteProxyServer: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.NamespaceController.deleteProxyServer",
      """
        function(ns0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "global/namespaces/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("ns", ns0)) + "/proxy/delete"})
        }
      """
    )
  
    def deleteDaprServer: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.NamespaceController.deleteDaprServer",
      """
        function(ns0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "global/namespaces/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("ns", ns0)) + "/dapr/delete"})
        }
      """
    )
  
    /**
     * Carries no arguments, so the url is always the collection path global/namespaces.
     */
    def add: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.NamespaceController.add",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "global/namespaces"})
        }
      """
    )
  
    def delete: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.NamespaceController.delete",
      """
        function(ns0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "global/namespaces/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("ns", ns0)) + "/delete"})
        }
      """
    )
  
    /**
     * deleted0 goes to the Option binder without a null check, so the binder runs even when the
     * argument is omitted.
     */
    def listAll: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.NamespaceController.listAll",
      """
        function(deleted0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "global/namespaces" + _qS([(""" + implicitly[QueryStringBindable[Option[Boolean]]].javascriptUnbind + """)("deleted", deleted0)])})
        }
      """
    )
  
    def enable: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.NamespaceController.enable",
      """
        function(ns0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "global/namespaces/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("ns", ns0)) + "/enable"})
        }
      """
    )
  
    /**
     * Posts to "/delete-admins"; bind below posts to "/add-admins" for the same ns.
     */
    def unbind: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.NamespaceController.unbind",
      """
        function(ns0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "global/namespaces/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("ns", ns0)) + "/delete-admins"})
        }
      """
    )
  
    def resetProxyServer: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.NamespaceController.resetProxyServer",
      """
        function(ns0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "global/namespaces/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("ns", ns0)) + "/proxy"})
        }
      """
    )
  
    /**
     * POST to "/recover" under the encoded ns.
     */
    def recover: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.NamespaceController.recover",
      """
        function(ns0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "global/namespaces/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("ns", ns0)) + "/recover"})
        }
      """
    )
  
    def bind: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.NamespaceController.bind",
      """
        function(ns0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "global/namespaces/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("ns", ns0)) + "/add-admins"})
        }
      """
    )
  
  }


}
