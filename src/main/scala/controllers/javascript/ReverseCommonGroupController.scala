/*
 * Produces JavaScript callers for groups under admin/groups. Each function returns _wA with a
 * method and a url from _prefix, the separator and the path, with namespace bound first in the _qS
 * array. group, delete and reset put a bound, percent-encoded id in the path. swap posts to a
 * fixed "swap" segment.
 */
import play.api.routing.JavaScriptReverseRoute
import play.api.mvc.{ QueryStringBindable, PathBindable }
import play.core.routing.ReverseRouteContext

package controllers.javascript {
  import ReverseRouteContext.empty

  /**
   * The by-name _prefix is re-read by every route.
   */
  class ReverseCommonGroupController(_prefix: => String) {
    /**
     * Prefix "/x" gets "/", giving "/x/admin/groups".
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * GET to admin/groups/<id>; reset posts to the same url.
     */
    def group: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.CommonGroupController.group",
      """
        function(namespace0,id1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "admin/groups/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("id", id1)) + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("namespace", namespace0)])})
        }
      """
    )
  
    /**
     * kw1 goes to the Option binder with no null check.
     */
    def groups: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.CommonGroupController.groups",
      """
        function(namespace0,kw1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "admin/groups" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("namespace", namespace0), (""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("kw", kw1)])})
        }
      """
    )
  
    def add: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.CommonGroupController.add",
      """
        function(namespace0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "admin/groups" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("namespace", namespace0)])})
        }
      """
    )
  
    /**
     * force2 is null-checked, so delete("ns","g1") binds namespace and leaves null for force.
     */
    def delete: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.CommonGroupController.delete",
      """
        function(namespace0,id1,force2) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "admin/groups/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("id", id1)) + "/delete" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("namespace", namespace0), (force2 == null ? null : (""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("force", force2))])})
        }
      """
    )
  
    /**
     * POST to admin/groups/swap with only namespace.
     */
    def swap: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.CommonGroupController.swap",
      """
        function(namespace0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "admin/groups/swap" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("namespace", namespace0)])})
        }
      """
    )
  
    /**
     * Same url as group, sent with POST.
     */
    def reset: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.CommonGroupController.reset",
      """
        function(namespace0,id1) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "admin/groups/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("id", id1)) + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("namespace", namespace0)])})
        }
      """
    )
  
  }


}
