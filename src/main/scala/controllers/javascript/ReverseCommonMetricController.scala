/*
 * Builds JavaScript callers for the metrics endpoints, all GETs under metrics/ with no path
 * segments, so nothing here goes through encodeURIComponent. Most routes take the same six
 * arguments in the order namespace, service_id, schema, begin_time, end_time, step, and differ
 * only in the path word. Each value is passed to its binder's JavaScript and collected in the
 * array given to _qS, which is appended to prefix, separator and path. serverStatistics,
 * serverTopK, query and queryRange take smaller or different argument sets. Only serverTopK checks
 * an argument against null.
 */
import play.api.routing.JavaScriptReverseRoute
import play.api.mvc.QueryStringBindable
import play.core.routing.ReverseRouteContext

package controllers.javascript {
  import ReverseRouteContext.empty

  /**
   * No fields; the by-name _prefix is re-read on every route access.
   */
  class ReverseCommonMetricController(_prefix: => String) {
    /**
     * Prefix "/m" gets "/" added, so clientRequestTotal resolves to
     * "/m/metrics/client-request-total".
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * namespace uses the String binder, service_id and schema the Option binder, begin_time3 and
     * end_time4 the Long binder, and step5 the String binder. None is null-checked, so every
     * binder runs even for an omitted argument.
     */
    def clientRequestTotal: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.CommonMetricController.clientRequestTotal",
      """
        function(namespace0,service_id1,schema2,begin_time3,end_time4,step5) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "metrics/client-request-total" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("namespace", namespace0), (""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("service_id", service_id1), (""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("schema", schema2), (""" + implicitly[QueryStringBindable[Long]].javascriptUnbind + """)("begin_time", begin_time3), (""" + implicitly[QueryStringBindable[Long]].javascriptUnbind + """)("end_time", end_time4), (""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("step", step5)])})
        }
      """
    )
  
    /**
     * Same six arguments and binders as clientRequestTotal; only the path word changes to
     * client-request-bytes.
     */
    def clientRequestBytes: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.CommonMetricController.clientRequestBytes",
      """
        function(namespace0,service_id1,schema2,begin_time3,end_time4,step5) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "metrics/client-request-bytes" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("namespace", namespace0), (""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("service_id", service_id1), (""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("schema", schema2), (""" + implicitly[QueryStringBindable[Long]].javascriptUnbind + """)("begin_time", begin_time3), (""" + implicitly[QueryStringBindable[Long]].javascriptUnbind + """)("end_time", end_time4), (""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("step", step5)])})
        }
      """
    )
  
    /**
     * The camel-case action name maps to a hyphenated path, here
     * metrics/server-response-status-code. The argument list and binding are unchanged.
     */
    def serverResponseStatusCode: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.CommonMetricController.serverResponseStatusCode",
      """
        function(namespace0,service_id1,schema2,begin_time3,end_time4,step5) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "metrics/server-response-status-code" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("namespace", namespace0), (""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("service_id", service_id1), (""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("schema", schema2), (""" + implicitly[QueryStringBindable[Long]].javascriptUnbind + """)("begin_time", begin_time3), (""" + implicitly[QueryStringBindable[Long]].javascriptUnbind + """)("end_time", end_time4), (""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("step", step5)])})
        }
      """
    )
  
    /**
     * Server-side counterpart of clientRequestTotal with the same argument order. Swapping
     * begin_time and end_time at the call site would bind them to the wrong names.
     */
    def serverRequestTotal: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.CommonMetricController.serverRequestTotal",
      """
        function(namespace0,service_id1,schema2,begin_time3,end_time4,step5) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "metrics/server-request-total" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("namespace", namespace0), (""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("service_id", service_id1), (""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("schema", schema2), (""" + implicitly[QueryStringBindable[Long]].javascriptUnbind + """)("begin_time", begin_time3), (""" + implicitly[QueryStringBindable[Long]].javascriptUnbind + """)("end_time", end_time4), (""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("step", step5)])})
        }
      """
    )
  
    /**
     * Client-side status codes. Its array has the same six entries in the same order as the server
     * variant.
     */
    def clientResponseStatusCode: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.CommonMetricController.clientResponseStatusCode",
      """
        function(namespace0,service_id1,schema2,begin_time3,end_time4,step5) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "metrics/client-response-status-code" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("namespace", namespace0), (""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("service_id", service_id1), (""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("schema", schema2), (""" + implicitly[QueryStringBindable[Long]].javascriptUnbind + """)("begin_time", begin_time3), (""" + implicitly[QueryStringBindable[Long]].javascriptUnbind + """)("end_time", end_time4), (""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("step", step5)])})
        }
      """
    )
  
    /**
     * Reads metrics/client-response-bytes. The array order follows the argument order, namespace
     * first.
     */
    def clientResponseBytes: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.CommonMetricController.clientResponseBytes",
      """
        function(namespace0,service_id1,schema2,begin_time3,end_time4,step5) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "metrics/client-response-bytes" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("namespace", namespace0), (""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("service_id", service_id1), (""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("schema", schema2), (""" + implicitly[QueryStringBindable[Long]].javascriptUnbind + """)("begin_time", begin_time3), (""" + implicitly[QueryStringBindable[Long]].javascriptUnbind + """)("end_time", end_time4), (""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("step", step5)])})
        }
      """
    )
  
    /**
     * Takes only four arguments: namespace, service_id and the two Long times. There is no schema
     * or step, so the suffix digits stop at 3.
     */
    def serverStatistics: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.CommonMetricController.serverStatistics",
      """
        function(namespace0,service_id1,begin_time2,end_time3) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "metrics/server-statistics" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("namespace", namespace0), (""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("service_id", service_id1), (""" + implicitly[QueryStringBindable[Long]].javascriptUnbind + """)("begin_time", begin_time2), (""" + implicitly[QueryStringBindable[Long]].javascriptUnbind + """)("end_time", end_time3)])})
        }
      """
    )
  
    /**
     * Sends namespace and a caller-supplied query, both through the String binder. The query text
     * is a query value, not part of the path.
     */
    def query: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.CommonMetricController.query",
      """
        function(namespace0,query1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "metrics/query" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("namespace", namespace0), (""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("query", query1)])})
        }
      """
    )
  
    /**
     * Server response time over the same six-argument shape; step5 is bound as a String, not a
     * number.
     */
    def serverResponseTime: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.CommonMetricController.serverResponseTime",
      """
        function(namespace0,service_id1,schema2,begin_time3,end_time4,step5) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "metrics/server-response-time" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("namespace", namespace0), (""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("service_id", service_id1), (""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("schema", schema2), (""" + implicitly[QueryStringBindable[Long]].javascriptUnbind + """)("begin_time", begin_time3), (""" + implicitly[QueryStringBindable[Long]].javascriptUnbind + """)("end_time", end_time4), (""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("step", step5)])})
        }
      """
    )
  
    /**
     * Has no service_id. limit1 is the only guarded argument in this class and becomes null when
     * null or undefined, while begin_time2 and end_time3 are always bound.
     */
    def serverTopK: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.CommonMetricController.serverTopK",
      """
        function(namespace0,limit1,begin_time2,end_time3) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "metrics/server-topk" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("namespace", namespace0), (limit1 == null ? null : (""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("limit", limit1)), (""" + implicitly[QueryStringBindable[Long]].javascriptUnbind + """)("begin_time", begin_time2), (""" + implicitly[QueryStringBindable[Long]].javascriptUnbind + """)("end_time", end_time3)])})
        }
      """
    )
  
    /**
     * Client response time. service_id1 and schema2 go through the Option binder even when
     * omitted.
     */
    def clientResponseTime: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.CommonMetricController.clientResponseTime",
      """
        function(namespace0,service_id1,schema2,begin_time3,end_time4,step5) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "metrics/client-response-time" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("namespace", namespace0), (""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("service_id", service_id1), (""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("schema", schema2), (""" + implicitly[QueryStringBindable[Long]].javascriptUnbind + """)("begin_time", begin_time3), (""" + implicitly[QueryStringBindable[Long]].javascriptUnbind + """)("end_time", end_time4), (""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("step", step5)])})
        }
      """
    )
  
    /**
     * Path metrics/server-response-bytes with the shared six-argument shape.
     */
    def serverResponseBytes: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.CommonMetricController.serverResponseBytes",
      """
        function(namespace0,service_id1,schema2,begin_time3,end_time4,step5) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "metrics/server-response-bytes" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("namespace", namespace0), (""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("service_id", service_id1), (""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("schema", schema2), (""" + implicitly[QueryStringBindable[Long]].javascriptUnbind + """)("begin_time", begin_time3), (""" + implicitly[QueryStringBindable[Long]].javascriptUnbind + """)("end_time", end_time4), (""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("step", step5)])})
        }
      """
    )
  
    /**
     * Quantile variant of client response time, at metrics/client-response-time-quantile. Its
     * arguments match the non-quantile route exactly.
     */
    def clientResponseTimeQuantile: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.CommonMetricController.clientResponseTimeQuantile",
      """
        function(namespace0,service_id1,schema2,begin_time3,end_time4,step5) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "metrics/client-response-time-quantile" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("namespace", namespace0), (""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("service_id", service_id1), (""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("schema", schema2), (""" + implicitly[QueryStringBindable[Long]].javascriptUnbind + """)("begin_time", begin_time3), (""" + implicitly[QueryStringBindable[Long]].javascriptUnbind + """)("end_time", end_time4), (""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("step", step5)])})
        }
      """
    )
  
    /**
     * Server request bytes. The six entries are bound in argument order and given to _qS.
     */
    def serverRequestBytes: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.CommonMetricController.serverRequestBytes",
      """
        function(namespace0,service_id1,schema2,begin_time3,end_time4,step5) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "metrics/server-request-bytes" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("namespace", namespace0), (""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("service_id", service_id1), (""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("schema", schema2), (""" + implicitly[QueryStringBindable[Long]].javascriptUnbind + """)("begin_time", begin_time3), (""" + implicitly[QueryStringBindable[Long]].javascriptUnbind + """)("end_time", end_time4), (""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("step", step5)])})
        }
      """
    )
  
    /**
     * Pairs a raw query with begin_time2, end_time3 and step4. namespace and query use the String
     * binder and the times the Long binder.
     */
    def queryRange: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.CommonMetricController.queryRange",
      """
        function(namespace0,query1,begin_time2,end_time3,step4) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "metrics/query-range" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("namespace", namespace0), (""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("query", query1), (""" + implicitly[QueryStringBindable[Long]].javascriptUnbind + """)("begin_time", begin_time2), (""" + implicitly[QueryStringBindable[Long]].javascriptUnbind + """)("end_time", end_time3), (""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("step", step4)])})
        }
      """
    )
  
    /**
     * Server quantile variant at metrics/server-response-time-quantile, with the same six
     * arguments as the client quantile route.
     */
    def serverResponseTimeQuantile: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.CommonMetricController.serverResponseTimeQuantile",
      """
        function(namespace0,service_id1,schema2,begin_time3,end_time4,step5) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "metrics/server-response-time-quantile" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("namespace", namespace0), (""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("service_id", service_id1), (""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("schema", schema2), (""" + implicitly[QueryStringBindable[Long]].javascriptUnbind + """)("begin_time", begin_time3), (""" + implicitly[QueryStringBindable[Long]].javascriptUnbind + """)("end_time", end_time4), (""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("step", step5)])})
        }
      """
    )
  
  }


}
