/*
 * Builds three argument-free JavaScript routes, auth as a GET and resetCredentials and checkin as
 * POSTs. Each url is _prefix, the separator from _defaultPrefix and a fixed word.
 */
import play.api.routing.JavaScriptReverseRoute
import play.core.routing.ReverseRouteContext

package controllers.javascript {
  import ReverseRouteContext.empty

  class ReverseCredentialsController(_prefix: => String) {
    /**
     * Prefix "/" gives "", so auth becomes "/auth".
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def resetCredentials: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.CredentialsController.resetCredentials",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "credentials"})
        }
      """
    )
  
    /**
     * The only GET here; nothing is bound, so the url is fixed for a given prefix.
     */
    def auth: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.CredentialsController.auth",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "auth"})
        }
      """
    )
  
    def checkin: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.CredentialsController.checkin",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "checkin"})
        }
      """
    )
  
  }


}
