/*
 * Each def returns a JavaScriptReverseRoute that pairs a dotted action name with the source of a
 * JavaScript function; that function returns _wA called with an HTTP method and a url. The url is
 * _prefix, then the separator from _defaultPrefix, then a path under admin/components. The prefix
 * is read when the Scala def runs and is written into the function text as a literal. Ids pass
 * through the String path binder's JavaScript and then encodeURIComponent, while query values are
 * gathered in an array handed to _qS. Nothing is cached, so every access rebuilds the string.
 */
import play.api.routing.JavaScriptReverseRoute
import play.api.mvc.{ QueryStringBindable, PathBindable }
import play.core.routing.ReverseRouteContext

package controllers.javascript {
  import ReverseRouteContext.empty

  /**
   * Because _prefix is by-name, it is evaluated again each time a route def or _defaultPrefix
   * reads it.
   */
  class ReverseComponentController(_prefix: => String) {
    /**
     * Chooses the separator between prefix and path. "/" gives "", producing "/admin/components".
     * "/app" or an empty prefix gives "/", producing "/app/admin/components" or
     * "/admin/components".
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * POST to admin/components/<id>/un-publish. encodeURIComponent keeps an id such as "a/b" in
     * one segment as "a%2Fb".
     */
    def unPublish: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.ComponentController.unPublish",
      """
        function(namespace0,id1) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "admin/components/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("id", id1)) + "/un-publish" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("namespace", namespace0)])})
        }
      """
    )
  
    /**
     * Arguments stay in the order namespace then id, the reverse of their order in the resulting
     * url.
     */
    def publish: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.ComponentController.publish",
      """
        function(namespace0,id1) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "admin/components/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("id", id1)) + "/publish" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("namespace", namespace0)])})
        }
      """
    )
  
    /**
     * The three Option filters are always handed to their binder. skip5 and limit6 become null in
     * the array when they are null or undefined, since JavaScript == null matches both.
     */
    def histories: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.ComponentController.histories",
      """
        function(namespace0,id1,kw2,publisher3,publish_action4,skip5,limit6) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "admin/components/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("id", id1)) + "/histories" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("namespace", namespace0), (""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("kw", kw2), (""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("publisher", publisher3), (""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("publish_action", publish_action4), (skip5 == null ? null : (""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("skip", skip5)), (limit6 == null ? null : (""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("limit", limit6))])})
        }
      """
    )
  
    /**
     * Removal is a POST to the "/delete" suffix rather than an HTTP DELETE.
     */
    def delete: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.ComponentController.delete",
      """
        function(namespace0,id1) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "admin/components/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("id", id1)) + "/delete" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("namespace", namespace0)])})
        }
      """
    )
  
    def add: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.ComponentController.add",
      """
        function(namespace0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "admin/components" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("namespace", namespace0)])})
        }
      """
    )
  
    /**
     * get and reset build the identical url from the same two arguments and differ only in method:
     * GET here, POST there.
     */
    def get: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.ComponentController.get",
      """
        function(namespace0,id1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "admin/components/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("id", id1)) + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("namespace", namespace0)])})
        }
      """
    )
  
    def reset: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.ComponentController.reset",
      """
        function(namespace0,id1) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "admin/components/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("id", id1)) + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("namespace", namespace0)])})
        }
      """
    )
  
    /**
     * Calling list("ns") binds namespace and sends the undefined group, kw and labels to the
     * Option binder. It puts null in place of deleted4, skip5 and limit6.
     */
    def list: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.ComponentController.list",
      """
        function(namespace0,group1,kw2,labels3,deleted4,skip5,limit6) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "admin/components" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("namespace", namespace0), (""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("group", group1), (""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("kw", kw2), (""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("labels", labels3), (deleted4 == null ? null : (""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("deleted", deleted4)), (skip5 == null ? null : (""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("skip", skip5)), (limit6 == null ? null : (""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("limit", limit6))])})
        }
      """
    )
  
  }


}
