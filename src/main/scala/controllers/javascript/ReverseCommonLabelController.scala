/*
 * Builds three JavaScript label routes: two GETs, at admin/labels and admin/all-labels, and a POST
 * to admin/labels/delete. Every one binds namespace as a query value in the array handed to _qS,
 * after _prefix, the separator and the path.
 */
import play.api.routing.JavaScriptReverseRoute
import play.api.mvc.QueryStringBindable
import play.core.routing.ReverseRouteContext

package controllers.javascript {
  import ReverseRouteContext.empty

  /**
   * Only the by-name _prefix is shared.
   */
  class ReverseCommonLabelController(_prefix: => String) {
    /**
     * Prefix "/" yields "", so list resolves to "/admin/all-labels".
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * The constant-true branch always runs. namespace0 and catalog1 use the String binder and
     * owner_id2 the Option binder, none null-checked.
     */
    def ownerList: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.CommonLabelController.ownerList",
      """
        function(namespace0,catalog1,owner_id2) {
        
          if (true) {
            return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "admin/labels" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("namespace", namespace0), (""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("catalog", catalog1), (""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("owner_id", owner_id2)])})
          }
        
        }
      """
    )
  
    def list: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.CommonLabelController.list",
      """
        function(namespace0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "admin/all-labels" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("namespace", namespace0)])})
        }
      """
    )
  
    /**
     * The POST url has no id segment; namespace is the only bound value.
     */
    def delete: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.CommonLabelController.delete",
      """
        function(namespace0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "admin/labels/delete" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("namespace", namespace0)])})
        }
      """
    )
  
  }


}
