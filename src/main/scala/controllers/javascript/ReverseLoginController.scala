/*
 * Builds two argument-free POST routes, "login" and "global-login", each joined to _prefix with
 * the separator from _defaultPrefix.
 */
import play.api.routing.JavaScriptReverseRoute
import play.core.routing.ReverseRouteContext

package controllers.javascript {
  import ReverseRouteContext.empty

  class ReverseLoginController(_prefix: => String) {
    /**
     * Prefix "/" yields "", giving "/login".
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def adminLogin: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.LoginController.adminLogin",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "login"})
        }
      """
    )
  
    /**
     * Same shape as adminLogin with the path "global-login".
     */
    def globalAdminLogin: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.LoginController.globalAdminLogin",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "global-login"})
        }
      """
    )
  
  }


}
