/*
 * Produces JavaScript callers for admin accounts under global/admins. Item routes take only an id,
 * which is bound and percent-encoded into the path, and carry no namespace. list is the only route
 * with query values. Each function returns _wA with a method and the url built from _prefix, the
 * separator and the path.
 */
import play.api.routing.JavaScriptReverseRoute
import play.api.mvc.{ QueryStringBindable, PathBindable }
import play.core.routing.ReverseRouteContext

package controllers.javascript {
  import ReverseRouteContext.empty

  /**
   * Routes are rebuilt from the by-name _prefix every time they are read.
   */
  class ReverseNamespaceAdminController(_prefix: => String) {
    /**
     * Prefix "/g" gets "/", so list resolves to "/g/global/admins".
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * POST to global/admins/<id> with nothing appended.
     */
    def reset: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.NamespaceAdminController.reset",
      """
        function(id0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "global/admins/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("id", id0))})
        }
      """
    )
  
    /**
     * Appends "/disable" after the encoded id; enable below appends "/enable".
     */
    def disable: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.NamespaceAdminController.disable",
      """
        function(id0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "global/admins/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("id", id0)) + "/disable"})
        }
      """
    )
  
    /**
     * namespace0 uses the String binder and deleted1 the Option Boolean binder, neither
     * null-checked.
     */
    def list: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.NamespaceAdminController.list",
      """
        function(namespace0,deleted1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "global/admins" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("namespace", namespace0), (""" + implicitly[QueryStringBindable[Option[Boolean]]].javascriptUnbind + """)("deleted", deleted1)])})
        }
      """
    )
  
    /**
     * POST to "/credentials" under the encoded id.
     */
    def resetCredentials: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.NamespaceAdminController.resetCredentials",
      """
        function(id0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "global/admins/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("id", id0)) + "/credentials"})
        }
      """
    )
  
    /**
     * No arguments; always posts to global/admins.
     */
    def add: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.NamespaceAdminController.add",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "global/admins"})
        }
      """
    )
  
    /**
     * POST to "/delete" under the encoded id.
     */
    def delete: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.NamespaceAdminController.delete",
      """
        function(id0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "global/admins/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("id", id0)) + "/delete"})
        }
      """
    )
  
    def enable: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.NamespaceAdminController.enable",
      """
        function(id0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "global/admins/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("id", id0)) + "/enable"})
        }
      """
    )
  
    /**
     * GET on the same url that reset posts to.
     */
    def get: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.NamespaceAdminController.get",
      """
        function(id0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "global/admins/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("id", id0))})
        }
      """
    )
  
  }


}
