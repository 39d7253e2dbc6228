/*
 * Produces JavaScript callers for global admin accounts under global/global-admins, plus listAdmin
 * at global/all-admins. Id routes bind and percent-encode the id into the path. The two list
 * routes bind kw, deleted and paging into the array given to _qS. Each function returns _wA with a
 * method and the assembled url.
 */
import play.api.routing.JavaScriptReverseRoute
import play.api.mvc.{ QueryStringBindable, PathBindable }
import play.core.routing.ReverseRouteContext

package controllers.javascript {
  import ReverseRouteContext.empty

  /**
   * Holds only the by-name _prefix.
   */
  class ReverseGlobalAdminController(_prefix: => String) {
    /**
     * Returns "" for a trailing slash and "/" otherwise.
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * POST to global/global-admins/<id> with no suffix.
     */
    def resetGlobalAdmin: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.GlobalAdminController.resetGlobalAdmin",
      """
        function(id0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "global/global-admins/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("id", id0))})
        }
      """
    )
  
    /**
     * No arguments; posts to the collection path.
     */
    def addGlobalAdmin: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.GlobalAdminController.addGlobalAdmin",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "global/global-admins"})
        }
      """
    )
  
    /**
     * POST to "/delete" after the encoded id.
     */
    def deleteGlobalAdmin: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.GlobalAdminController.deleteGlobalAdmin",
      """
        function(id0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "global/global-admins/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("id", id0)) + "/delete"})
        }
      """
    )
  
    /**
     * POST to "/credentials" after the encoded id.
     */
    def resetGlobalAdminCredentials: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.GlobalAdminController.resetGlobalAdminCredentials",
      """
        function(id0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "global/global-admins/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("id", id0)) + "/credentials"})
        }
      """
    )
  
    /**
     * deleted1 is null-checked before the Option Boolean binder, as are skip2 and limit3. kw0 goes
     * to the Option binder unconditionally.
     */
    def listGlobalAdmin: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.GlobalAdminController.listGlobalAdmin",
      """
        function(kw0,deleted1,skip2,limit3) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "global/global-admins" + _qS([(""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("kw", kw0), (deleted1 == null ? null : (""" + implicitly[QueryStringBindable[Option[Boolean]]].javascriptUnbind + """)("deleted", deleted1)), (skip2 == null ? null : (""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("skip", skip2)), (limit3 == null ? null : (""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("limit", limit3))])})
        }
      """
    )
  
    /**
     * Unlike listGlobalAdmin, deleted1 goes to the Option Boolean binder without a null check.
     * Only skip2 and limit3 are guarded.
     */
    def listAdmin: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.GlobalAdminController.listAdmin",
      """
        function(kw0,deleted1,skip2,limit3) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "global/all-admins" + _qS([(""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("kw", kw0), (""" + implicitly[QueryStringBindable[Option[Boolean]]].javascriptUnbind + """)("deleted", deleted1), (skip2 == null ? null : (""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("skip", skip2)), (limit3 == null ? null : (""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("limit", limit3))])})
        }
      """
    )
  
  }


}
