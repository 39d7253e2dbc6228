/*
 * Reads proxy metrics from the Prometheus server of a namespace. The twelve series actions build a
 * query on the beldelin_<client|server>_* metrics, filtered by namespace and by the given
 * service_id and schema, and run it over [begin_time, end_time] (milliseconds) at the given step.
 * serverStatistics and serverTopK evaluate one instant query over the whole window at end_time;
 * query and queryRange pass a caller's query through. Each returns Prometheus' data object.
 */
package controllers

import commons.util.Strings.{nonEmpty, trim, StringFormatter}
import controllers.CommonMetricController._
import extensions.HttpExtension
import javax.inject.{Inject, Singleton}
import modules.NamespaceDirective
import modules.client.{RealmAction, RealmRequest}
import modules.server.ServerResultDirective
import org.apache.pekko.actor.ActorSystem
import org.apache.pekko.event.Logging
import org.apache.pekko.http.scaladsl.model.{HttpMethods, HttpRequest, Uri}
import org.apache.pekko.http.scaladsl.unmarshalling.Unmarshal
import org.json4s.{JNothing, JString, JValue, jvalue2monadic}
import org.json4s.jackson.JsonMethods
import play.api.mvc.{AbstractController, ControllerComponents}
import protocol.{BadParameterException, PrometheusException, PrometheusStepException}

import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success}

/**
 * A singleton whose actions each run through realmAction.async, which supplies the RealmRequest
 * that prometheus needs implicitly; data is wrapped by pilotResultDirective.success.
 */
@Singleton
class CommonMetricController @Inject()(
    realmAction: RealmAction,
    namespaceDirective: NamespaceDirective,
    pilotResultDirective: ServerResultDirective,
    system: ActorSystem,
    cc: ControllerComponents
  )(implicit ec: ExecutionContext)
    extends AbstractController(cc) {

  /**
   * Supplies run for the Prometheus call and the materializer that prometheus imports to read
   * bodies.
   */
  val http = HttpExtension(system)
  /**
   * Logs each Prometheus request URI at info and each failed query at warning.
   */
  val log  = Logging(system, getClass)
  import namespaceDirective.{format, prometheusUri}

  /**
   * With namespace dev, service_id s1, no schema and step 1m this sends
   * sum(increase(beldelin_client_request_total{namespace="dev",service_id="s1"}[60000ms])), since
   * range turns the step into milliseconds.
   */
  def clientRequestTotal(namespace: String, serviceId: Option[String], schema: Option[String], beginTime: Long, endTime: Long, step: String) =
    series(namespace, serviceId, schema, beginTime, endTime, step)(increase("client_request_total"))

  def clientRequestBytes(namespace: String, serviceId: Option[String], schema: Option[String], beginTime: Long, endTime: Long, step: String) =
    series(namespace, serviceId, schema, beginTime, endTime, step)(increase("client_request_bytes"))

  def clientResponseStatusCode(namespace: String, serviceId: Option[String], schema: Option[String], beginTime: Long, endTime: Long, step: String) =
    // Passing by (code) splits the single sum into one series per response code.
    series(namespace, serviceId, schema, beginTime, endTime, step)(increase("client_response_status_code", " by (code) "))

  def clientResponseBytes(namespace: String, serviceId: Option[String], schema: Option[String], beginTime: Long, endTime: Long, step: String) =
    series(namespace, serviceId, schema, beginTime, endTime, step)(increase("client_response_bytes"))

  def clientResponseTime(namespace: String, serviceId: Option[String], schema: Option[String], beginTime: Long, endTime: Long, step: String) =
    // Mean latency per step: the rate of summed seconds divided by the rate of the observation
    // count.
    series(namespace, serviceId, schema, beginTime, endTime, step)(responseTime("client"))

  def clientResponseTimeQuantile(namespace: String, serviceId: Option[String], schema: Option[String], beginTime: Long, endTime: Long, step: String) =
    // The 0.99 quantile of latency, estimated by histogram_quantile from the bucket rates.
    series(namespace, serviceId, schema, beginTime, endTime, step)(responseTimeQuantile("client"))

  def serverRequestTotal(namespace: String, serviceId: Option[String], schema: Option[String], beginTime: Long, endTime: Long, step: String) =
    series(namespace, serviceId, schema, beginTime, endTime, step)(increase("server_request_total"))

  def serverRequestBytes(namespace: String, serviceId: Option[String], schema: Option[String], beginTime: Long, endTime: Long, step: String) =
    series(namespace, serviceId, schema, beginTime, endTime, step)(increase("server_request_bytes"))

  def serverResponseStatusCode(namespace: String, serviceId: Option[String], schema: Option[String], beginTime: Long, endTime: Long, step: String) =
    series(namespace, serviceId, schema, beginTime, endTime, step)(increase("server_response_status_code", " by (code) "))

  def serverResponseBytes(namespace: String, serviceId: Option[String], schema: Option[String], beginTime: Long, endTime: Long, step: String) =
    series(namespace, serviceId, schema, beginTime, endTime, step)(increase("server_response_bytes"))

  def serverResponseTime(namespace: String, serviceId: Option[String], schema: Option[String], beginTime: Long, endTime: Long, step: String) =
    series(namespace, serviceId, schema, beginTime, endTime, step)(responseTime("server"))

  def serverResponseTimeQuantile(namespace: String, serviceId: Option[String], schema: Option[String], beginTime: Long, endTime: Long, step: String) =
    series(namespace, serviceId, schema, beginTime, endTime, step)(responseTimeQuantile("server"))

  /**
   * Requests per service and status code within the window.
   */
  def serverStatistics(namespace: String, serviceId: Option[String], beginTime: Long, endTime: Long) =
    // The increase covers the whole window in milliseconds, evaluated at end_time: begin
    // 1700000000000 and end 1700003600000 give [3600000ms] at time 1700003600.000.
    window(namespace, beginTime, endTime) { w =>
      s"sum by (service_id, code) (increase(beldelin_server_response_status_code${selector(namespace, serviceId, None)}[$w]))"
    }

  /**
   * The limit services with the most requests within the window.
   */
  def serverTopK(namespace: String, limit: Int, beginTime: Long, endTime: Long) =
    // Only the namespace filters here; topk keeps the limit service_id series with the largest
    // request counts.
    window(namespace, beginTime, endTime) { w =>
      s"topk($limit, sum by (service_id) (increase(beldelin_server_request_total${selector(namespace, None, None)}[$w])))"
    }

  /**
   * An instant query with no time parameter, so Prometheus evaluates it at its own current time.
   */
  def query(namespace: String, query: String) = realmAction.async { implicit request =>
    prometheus(namespace, "/api/v1/query", "query" -> query).map(pilotResultDirective.success(_))
  }

  /**
   * The step duration is not used in the query, yet the step, the time order and the point limit
   * are still checked.
   */
  def queryRange(namespace: String, query: String, beginTime: Long, endTime: Long, step: String) =
    range(namespace, beginTime, endTime, step)(_ => query)

  /**
   * Fixes the selector first and leaves the step duration for range to fill in.
   */
  private def series(namespace: String, serviceId: Option[String], schema: Option[String], beginTime: Long, endTime: Long, step: String)(
      expr: (String, String) => String
  ) = range(namespace, beginTime, endTime, step)(expr(selector(namespace, serviceId, schema), _))

  /**
   * query receives the step as a range-selector duration. More than MaxPoints points fail with
   * PrometheusStepException before any request is sent.
   */
  private def range(namespace: String, beginTime: Long, endTime: Long, step: String)(query: String => String) =
    // The checks run in sequence inside the Future, so the first failing one decides the error: a
    // bad step wins over a bad begin_time.
    realmAction.async { implicit request =>
      for {
        seconds <- stepSeconds(step).fold[Future[Double]](Future.failed(new BadParameterException("step")))(Future.successful)
        // Equal times fail as well, so the window is never empty.
        _       <- if (beginTime >= endTime) Future.failed(new BadParameterException("begin_time")) else Future.unit
        // Whole points, truncated: one day (86400000 ms) at step 15s gives 5760, which passes; at
        // 5s it gives 17280, which exceeds MaxPoints.
        points = ((endTime - beginTime) / 1000.0 / seconds).toLong
        _    <- if (points > MaxPoints) Future.failed(new PrometheusStepException(step, points)) else Future.unit
        // The query's duration is the step rounded to whole milliseconds (1.5 becomes 1500ms); the
        // step parameter stays in seconds, e.g. 60.0.
        data <- prometheus(
          namespace,
          "/api/v1/query_range",
          "query" -> query(s"${(seconds * 1000).round}ms"),
          "start" -> toSeconds(beginTime),
          "end"   -> toSeconds(endTime),
          "step"  -> seconds.toString
        )
      } yield pilotResultDirective.success(data)
    }

  /**
   * Like range without a step: only the time order is checked before the instant query.
   */
  private def window(namespace: String, beginTime: Long, endTime: Long)(query: String => String) = realmAction.async { implicit request =>
    for {
      _    <- if (beginTime >= endTime) Future.failed(new BadParameterException("begin_time")) else Future.unit
      data <- prometheus(namespace, "/api/v1/query", "query" -> query(s"${endTime - beginTime}ms"), "time" -> toSeconds(endTime))
    } yield pilotResultDirective.success(data)
  }

  /**
   * Any failure after the namespace's URI is found (unreachable, HTTP error, status other than
   * success, unreadable body) becomes PrometheusException.
   */
  private def prometheus(namespace: String, api: String, params: (String, String)*)(implicit request: RealmRequest[_]): Future[JValue] = {
    import http.materializer
    for {
      // The namespace's Prometheus base URI; a failure here passes through unchanged, outside the
      // transform below.
      uriPrefix <- prometheusUri(namespace)
      // The api path is appended to the prefix and params become the encoded query string.
      uri = Uri(s"$uriPrefix$api").withQuery(Uri.Query(params: _*))
      _   = log.info("Prometheus request uri: {}", uri)
      data <- (for {
        response <- http.run(HttpRequest(HttpMethods.GET, uri))
        // The body is read whatever the status, so an error answer can be logged.
        body     <- Unmarshal(response.entity).to[String]
      } yield (response.status, body, JsonMethods.parseOpt(body).getOrElse(JNothing))).transform {
        // Both HTTP success and a JSON status of success are required; only the data field is
        // returned.
        case Success((status, _, json)) if status.isSuccess() && json \ "status" == JString("success") => Success(json \ "data")
        case other =>
          // Logs the exception, or the HTTP status with the raw body, before replacing either with
          // PrometheusException.
          log.warning("Prometheus query occur error: {}", other.fold(_.toString, it => s"${it._1} ${it._2}"))
          Failure(new PrometheusException())
      }
    } yield data
  }
}

object CommonMetricController {

  /**
   * Prometheus' own limit of points per time series in a range query.
   */
  val MaxPoints = 11000

  val Quantile = 0.99

  /**
   * One number and unit; ms precedes m and s in the alternation, so 5ms reads as five
   * milliseconds, not 5m and a stray s.
   */
  private val DurationPart = "(\\d+)(ms|s|m|h|d|w|y)".r

  /**
   * Seconds per unit; a year counts as 365 days.
   */
  private val DurationUnits = Map("ms" -> 0.001, "s" -> 1d, "m" -> 60d, "h" -> 3600d, "d" -> 86400d, "w" -> 604800d, "y" -> 31536000d)

  /**
   * A Prometheus duration ("1m30s") or a number of seconds ("15", "0.5"); None unless positive.
   */
  def stepSeconds(step: String): Option[Double] = {
    val parts = DurationPart.findAllMatchIn(trim(step)).toList
    val seconds =
      // The duration form counts only if its pieces rebuild the whole trimmed text: 1m30s gives 60
      // + 30 = 90, but 1.5m matches only 5m, so it goes to double with -1 as its default.
      if (parts.nonEmpty && parts.map(_.matched).mkString == trim(step)) parts.map(it => it.group(1).toDouble * DurationUnits(it.group(2))).sum
      else trim(step).double(-1)
    // 0s, -5 and the default -1 all give None.
    Some(seconds).filter(_ > 0)
  }

  /**
   * Milliseconds to the fractional seconds Prometheus expects, e.g. 1700000000123 to 1700000000.123.
   */
  def toSeconds(millis: Long): String = BigDecimal(millis, 3).toString

  /**
   * Label matchers for namespace and, when given, service_id and schema, with values escaped.
   */
  def selector(namespace: String, serviceId: Option[String], schema: Option[String]): String =
    // Missing values and those nonEmpty rejects are left out, in the fixed order namespace,
    // service_id, schema: (dev, None, Some(a"b)) gives {namespace="dev",schema="a\"b"}.
    // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is not
    // doubled again.
    Seq("namespace" -> Some(namespace), "service_id" -> serviceId, "schema" -> schema)
      .collect { case (label, Some(value)) if nonEmpty(value) => s"""$label="${value.replace("\\", "\\\\").replace("\"", "\\\"")}"""" }
      .mkString("{", ",", "}")

  /**
   * Expressions below take the selector and the step duration.
   */
  def increase(metric: String, by: String = "")(selector: String, step: String) =
    // by sits between sum and its argument, so by (code) gives sum by (code) (increase(...)) and
    // the default gives sum(increase(...)).
    s"sum$by(increase(beldelin_$metric$selector[$step]))"

  def responseTime(side: String)(selector: String, step: String) =
    s"sum(rate(beldelin_${side}_response_time_seconds_sum$selector[$step])) / sum(rate(beldelin_${side}_response_time_seconds_count$selector[$step]))"

  def responseTimeQuantile(side: String)(selector: String, step: String) =
    // Summing by le keeps the bucket bounds histogram_quantile needs while merging all other
    // labels.
    s"histogram_quantile($Quantile, sum by (le) (rate(beldelin_${side}_response_time_seconds_bucket$selector[$step])))"
}
