/*
 * Produces JavaScript callers for the trace endpoints under traces. Every route binds namespace as
 * a query value, and trace and delHistory also put a bound, percent-encoded id in the path. Each
 * function returns _wA with a method and the url built from _prefix, the separator from
 * _defaultPrefix, the path and the _qS call on the bound array. Arguments with a null check become
 * null in that array when null or undefined.
 */
import play.api.routing.JavaScriptReverseRoute
import play.api.mvc.{ QueryStringBindable, PathBindable }
import play.core.routing.ReverseRouteContext

package controllers.javascript {
  import ReverseRouteContext.empty

  /**
   * Holds only the by-name _prefix, re-read each time a route is built.
   */
  class ReverseCommonTraceController(_prefix: => String) {
    /**
     * Returns "" or "/" so exactly one slash joins prefix and path.
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * GET to traces/<traceId>. traceId1 goes through the path binder and then encodeURIComponent,
     * so "a b" becomes "a%20b".
     */
    def trace: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.CommonTraceController.trace",
      """
        function(namespace0,traceId1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "traces/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("traceId", traceId1)) + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("namespace", namespace0)])})
        }
      """
    )
  
    /**
     * request_service, request_path and request_id use the Option String binder, and min_duration
     * and max_duration the Option Int binder, all unguarded. The two times use the Long binder,
     * and only limit8 is null-checked.
     */
    def traces: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.CommonTraceController.traces",
      """
        function(namespace0,request_service1,request_path2,request_id3,min_duration4,max_duration5,begin_time6,end_time7,limit8) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "traces" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("namespace", namespace0), (""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("request_service", request_service1), (""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("request_path", request_path2), (""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("request_id", request_id3), (""" + implicitly[QueryStringBindable[Option[Int]]].javascriptUnbind + """)("min_duration", min_duration4), (""" + implicitly[QueryStringBindable[Option[Int]]].javascriptUnbind + """)("max_duration", max_duration5), (""" + implicitly[QueryStringBindable[Long]].javascriptUnbind + """)("begin_time", begin_time6), (""" + implicitly[QueryStringBindable[Long]].javascriptUnbind + """)("end_time", end_time7), (limit8 == null ? null : (""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("limit", limit8))])})
        }
      """
    )
  
    /**
     * provider1 and limit2 are both guarded, so histories("ns") binds namespace and leaves two
     * nulls in the array.
     */
    def histories: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.CommonTraceController.histories",
      """
        function(namespace0,provider1,limit2) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "traces/histories" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("namespace", namespace0), (provider1 == null ? null : (""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("provider", provider1)), (limit2 == null ? null : (""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("limit", limit2))])})
        }
      """
    )
  
    /**
     * provider1 is guarded, while owner2 goes to the Option binder unconditionally.
     */
    def tags: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.CommonTraceController.tags",
      """
        function(namespace0,provider1,owner2) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "traces/tags" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("namespace", namespace0), (provider1 == null ? null : (""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("provider", provider1)), (""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("owner", owner2)])})
        }
      """
    )
  
    /**
     * The id comes third in the arguments but sits in the path before "/delete"; namespace and the
     * guarded provider1 follow as query values.
     */
    def delHistory: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.CommonTraceController.delHistory",
      """
        function(namespace0,provider1,id2) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "traces/histories/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("id", id2)) + "/delete" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("namespace", namespace0), (provider1 == null ? null : (""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("provider", provider1))])})
        }
      """
    )
  
    /**
     * namespace and service_name1 both use the String binder with no null check.
     */
    def spans: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.CommonTraceController.spans",
      """
        function(namespace0,service_name1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "traces/spans" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("namespace", namespace0), (""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("service_name", service_name1)])})
        }
      """
    )
  
    /**
     * Takes only namespace and reads traces/services.
     */
    def services: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.CommonTraceController.services",
      """
        function(namespace0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "traces/services" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("namespace", namespace0)])})
        }
      """
    )
  
  }


}
