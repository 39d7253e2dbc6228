/*
 * Builds JavaScript routes for top-level pages and setup calls. Each function returns _wA with a
 * method and a url of _prefix, the separator and a path. issueCaptcha is the only one with query
 * values, and redirect takes a path that is bound but not percent-encoded.
 */
import play.api.routing.JavaScriptReverseRoute
import play.api.mvc.{ QueryStringBindable, PathBindable }
import play.core.routing.ReverseRouteContext

package controllers.javascript {
  import ReverseRouteContext.empty

  /**
   * Only the by-name _prefix is shared, and it is re-read per access.
   */
  class ReverseHomeController(_prefix: => String) {
    /**
     * Prefix "/" yields "", so initialize resolves to "/initialize".
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * nonce0 is always bound. bits, survival_seconds, width, height and noise_times each become
     * null when null or undefined, so issueCaptcha("n") binds only the nonce.
     */
    def issueCaptcha: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.HomeController.issueCaptcha",
      """
        function(nonce0,bits1,survival_seconds2,width3,height4,noise_times5) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "captcha" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("nonce", nonce0), (bits1 == null ? null : (""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("bits", bits1)), (survival_seconds2 == null ? null : (""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("survival_seconds", survival_seconds2)), (width3 == null ? null : (""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("width", width3)), (height4 == null ? null : (""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("height", height4)), (noise_times5 == null ? null : (""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("noise_times", noise_times5))])})
        }
      """
    )
  
    def initialized: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.HomeController.initialized",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "initialized"})
        }
      """
    )
  
    /**
     * The bound path follows the separator directly, with no fixed path word and no
     * encodeURIComponent, unlike the id routes.
     */
    def redirect: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.HomeController.redirect",
      """
        function(path0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + (""" + implicitly[PathBindable[String]].javascriptUnbind + """)("path", path0)})
        }
      """
    )
  
    /**
     * POST to "initialize"; initialized above is the GET counterpart under a different word.
     */
    def initialize: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.HomeController.initialize",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "initialize"})
        }
      """
    )
  
    /**
     * GET to "global-admin" with no arguments.
     */
    def global: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.HomeController.global",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "global-admin"})
        }
      """
    )
  
  }


}
