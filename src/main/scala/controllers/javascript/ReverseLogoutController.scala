/*
 * Builds a single GET route to "logout" with no arguments, joined to _prefix by the separator from
 * _defaultPrefix.
 */
import play.api.routing.JavaScriptReverseRoute
import play.core.routing.ReverseRouteContext

package controllers.javascript {
  import ReverseRouteContext.empty

  class ReverseLogoutController(_prefix: => String) {
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * No binder is used, so the url is fixed for a given prefix.
     */
    def logout: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.LogoutController.logout",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "logout"})
        }
      """
    )
  
  }


}
