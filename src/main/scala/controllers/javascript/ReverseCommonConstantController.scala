/*
 * Builds three argument-free GET routes for plugins, constants and components. Each url is
 * _prefix, the separator from _defaultPrefix and one fixed word.
 */
import play.api.routing.JavaScriptReverseRoute
import play.core.routing.ReverseRouteContext

package controllers.javascript {
  import ReverseRouteContext.empty

  class ReverseCommonConstantController(_prefix: => String) {
    /**
     * Prefix "/" yields "", so plugins resolves to "/plugins".
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * No binder is involved, so the function always returns _wA with the same url for a given
     * prefix.
     */
    def plugins: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.CommonConstantController.plugins",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "plugins"})
        }
      """
    )
  
    def constants: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.CommonConstantController.constants",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "constants"})
        }
      """
    )
  
    def components: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.CommonConstantController.components",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "components"})
        }
      """
    )
  
  }


}
