/*
 * Builds one JavaScript route whose function always returns _wA with GET and prefix + separator +
 * "health".
 */
import play.api.routing.JavaScriptReverseRoute
import play.core.routing.ReverseRouteContext

package controllers.javascript {
  import ReverseRouteContext.empty

  class ReverseHealthCheckerController(_prefix: => String) {
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * The condition is the constant true, so the single branch is always taken.
     */
    def check: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.HealthCheckerController.check",
      """
        function() {
        
          if (true) {
            return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "health"})
          }
        
        }
      """
    )
  
  }


}
