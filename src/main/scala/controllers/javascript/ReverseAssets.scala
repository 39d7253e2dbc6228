/*
 * Builds JavaScript source text for two asset routes. Each function returns _wA called with GET
 * and a url made of _prefix, the separator from _defaultPrefix and a fixed path.
 */
import play.api.routing.JavaScriptReverseRoute
import play.api.mvc.{ PathBindable, JavascriptLiteral }
import play.core.routing.ReverseRouteContext
import controllers.Assets.Asset

package controllers.javascript {
  import ReverseRouteContext.empty

  class ReverseAssets(_prefix: => String) {
    /**
     * A prefix that already ends in "/" gets no extra slash. So "/" gives "/favicon.ico", and
     * "/app" gives "/app/favicon.ico".
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * file1 is compared with quoted string literals, and "favicon.ico" and "index.html" each
     * return their own url. Any other name reaches the end of the function without calling _wA.
     */
    def at: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Assets.at",
      """
        function(file1) {
        
          if (file1 == """ + implicitly[JavascriptLiteral[String]].to("favicon.ico") + """) {
            return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "favicon.ico"})
          }
        
          if (file1 == """ + implicitly[JavascriptLiteral[String]].to("index.html") + """) {
            return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "index.html"})
          }
        
          if (file1 == """ + implicitly[JavascriptLiteral[String]].to("index.html") + """) {
            return _wA({method:"GET", url:"""" + _prefix + """"})
          }
        
        }
      """
    )
  
    /**
     * The Asset binder's JavaScript is called with "file" and file1, and its result follows
     * "assets/" without encodeURIComponent.
     */
    def versioned: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Assets.versioned",
      """
        function(file1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "assets/" + (""" + implicitly[PathBindable[Asset]].javascriptUnbind + """)("file", file1)})
        }
      """
    )
  
  }


}
