/*
 * Tests the trace and metric endpoints of namespace dev by setting its zipkin and prometheus URIs
 * to two local Responder servers. Each test fills a responder's answers for the paths it expects
 * and calls the endpoint as alice. It then checks both the JSON the app returned and the path and
 * query parameters the app sent, read back from the responder's last request. Trace history and
 * tag rows are written directly to the database through ResourceTraceTables, not through the API.
 * serverErrors points the URIs at a closed port or clears them, and restores the responders in a
 * finally block so later tests still reach them.
 */
package controllers

import com.sun.net.httpserver.HttpServer
import extensions.DBExtension
import modules.ResourceTraceTables
import modules.ResourceTraceTables.{TraceHistoryRecord, TraceTagRecord}
import org.json4s.JValue
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test}
import play.api.mvc.Session

import java.net.{InetSocketAddress, ServerSocket, URLDecoder}
import scala.concurrent.Await
import scala.concurrent.duration.DurationInt

/**
 * Stands for Zipkin or Prometheus on 127.0.0.1: answers each path with the status and body the
 * test set, and keeps the path and decoded query parameters of every request it got.
 */
class Responder {
  /**
   * Keyed by request path. Any path without an entry gets 404 with body {}. The field is volatile
   * because tests write it on their own thread while the handler reads it on a server thread.
   */
  @volatile var answers: Map[String, (Int, String)] = Map.empty
  /**
   * The handler thread appends to this and the test thread reads it, so each append replaces the
   * whole Vector through a volatile write.
   */
  @volatile var requests: Vector[(String, Map[String, String])] = Vector.empty
  /**
   * Port 0 lets the system choose a free port, which is read back into uri. A backlog of 0 uses
   * the system default.
   */
  private val server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0)
  server.createContext("/", { exchange =>
    // The raw query is split on & and then on the first = only, and each part is decoded
    // afterwards, so encoded & or = stay inside values. A key with no = gets an empty value, and a
    // repeated key keeps its last value. For example, query=sum%20by%20(up) gives "query" -> "sum
    // by (up)".
    val query = Option(exchange.getRequestURI.getRawQuery).toSeq.flatMap(_.split("&")).map(_.split("=", 2)).map { kv =>
      URLDecoder.decode(kv(0), "UTF-8") -> URLDecoder.decode(kv.lift(1).getOrElse(""), "UTF-8")
    }.toMap
    val path = exchange.getRequestURI.getPath
    requests :+= (path -> query)
    val (code, body) = answers.getOrElse(path, (404, "{}"))
    val bytes = body.getBytes("UTF-8")
    exchange.getResponseHeaders.add("Content-Type", "application/json")
    // The length is the byte count, not the String length, so multibyte bodies are sized
    // correctly.
    exchange.sendResponseHeaders(code, bytes.length.toLong)
    exchange.getResponseBody.write(bytes)
    exchange.close()
  })
  server.start()
  val uri = s"http://127.0.0.1:${server.getAddress.getPort}/"
  /**
   * Throws if no request has arrived yet.
   */
  def last: (String, Map[String, String]) = requests.last
  def stop(): Unit = server.stop(0)
}

/**
 * The trace and metric jobs of namespace dev against a responder for Zipkin and one for
 * Prometheus, set as the namespace's zipkin and prometheus URIs.
 */
class TracesAndMetricsTest extends AppSupport {
  // a closed port answers at once instead of after the connection pool's retries
  override protected def settings: Map[String, Any] = Map("pekko.http.host-connection-pool.max-retries" -> 0)

  val zipkin = new Responder
  val prometheus = new Responder
  /**
   * Both sessions are assigned in setUp, after initialize has created the accounts.
   */
  var root, alice: Session = _
  /**
   * Epoch milliseconds one hour apart. The app sends them out as lookback 3600000, as Prometheus
   * seconds 1700000000.000 and 1700003600.000, and as the 3600000ms range in statistics queries.
   */
  val (begin, end) = (1700000000000L, 1700003600000L)

  @BeforeAll def setUp(): Unit = {
    initialize()
    root = login("root", "Passw0rd", global = true).session
    alice = login("alice", "Alice123").session
    pointAt(prometheus.uri, zipkin.uri)
  }

  @AfterAll def stopResponders(): Unit = { zipkin.stop(); prometheus.stop() }

  def pointAt(prometheusUri: String, zipkinUri: String): Unit = {
    // Builds a ,"prometheus":{"uri":…} or ,"zipkin":{"uri":…} fragment for each URI that is not
    // null. pointAt(null, null) therefore posts the namespace with neither URI.
    val uris = Seq("prometheus" -> prometheusUri, "zipkin" -> zipkinUri).collect { case (k, v) if v != null => s""","$k":{"uri":"$v"}""" }
    // The status is asserted, so a failed repoint stops the test before it queries the wrong
    // server.
    assertEquals(BigInt(0), call("POST", "/global/namespaces/dev", s"""{"namespace":{"namespace":"dev","name":"Development"${uris.mkString}}}""", root).status)
  }

  def get(path: String): Answer = call("GET", path, session = alice)

  /** The field of each element of an array. */
  def fields(array: JValue, field: String): List[JValue] = array.children.map(_ \ field)

  /**
   * A Zipkin v2 span with timestamp and duration in microseconds. A null parent leaves out
   * parentId, which makes the span a root. tags is spliced in as ready-made JSON members.
   */
  def span(id: String, parent: String, ts: Long, duration: Long, tags: String, trace: String = "t1", service: String = "pilot-proxy") =
    s"""{"traceId":"$trace","id":"$id",${Option(parent).fold("")(p => s""""parentId":"$p",""")}"name":"svc-orders","timestamp":$ts,
       |"duration":$duration,"localEndpoint":{"serviceName":"$service","ipv4":"127.0.0.1"},"tags":{$tags}}""".stripMargin

  /**
   * Tags of a proxied request, as found on root spans. upstream holds the tags of the call the
   * proxy made onward.
   */
  val request = """"service.id":"svc-orders","proxy.service.name":"orders","request.method":"GET","request.path":"/orders""""
  val upstream = """"proxy.service.name":"orders","upstream.method":"GET","upstream.host":"127.0.0.1","upstream.port":"8081","upstream.uri":"/v1/orders""""

  @Test def services(): Unit = {
    zipkin.answers = Map("/api/v2/services" -> (200, """["orders-app","pilot-proxy"]"""))
    assertEquals(List("orders-app", "pilot-proxy"), get("/traces/services?namespace=dev").json.\("result").extract[List[String]])
    assertEquals("/api/v2/services", zipkin.last._1)
  }

  @Test def spans(): Unit = {
    zipkin.answers = Map("/api/v2/spans" -> (200, """["svc-orders"]"""))
    val answer = get("/traces/spans?namespace=dev&service_name=pilot-proxy")
    // Each span name comes back as a key/value pair that uses the same string for both.
    assertEquals(List(Map("key" -> "svc-orders", "value" -> "svc-orders")), (answer.json \ "result").extract[List[Map[String, String]]])
    assertEquals(("/api/v2/spans", Map("serviceName" -> "pilot-proxy")), zipkin.last)
  }

  @Test def traces(): Unit = {
    zipkin.answers = Map("/api/v2/traces" -> (200,
      s"""[[${span("a1", null, 1700000100000000L, 150000, request)},${span("a2", "a1", 1700000100010000L, 120000, upstream)}],
         |[${span("b1", null, 1700000200000000L, 30000, request.replace("orders", "users"), trace = "t2")}]]""".stripMargin))
    val answer = get(s"/traces?namespace=dev&request_service=svc-orders&request_path=%2Forders&min_duration=10&max_duration=200&begin_time=$begin&end_time=$end&limit=5")
    // the later trace first, each with its root, span count and depth
    assertEquals(List(("t2", 1, 1), ("t1", 2, 2)), (answer.json \ "result").children.map(t => ((t \ "trace_id").extract[String], (t \ "size").extract[Int], (t \ "level").extract[Int])))
    // A root's name is "[proxy.service.name] method path". request.replace swaps every "orders",
    // so t2's root reads users.
    assertEquals(List("[users] GET /users", "[orders] GET /orders"), fields(answer.json \ "result", "root").map(r => (r \ "name").extract[String]))
    // annotationQuery joins service.id and request.path with " and ". min/max_duration of 10 and
    // 200 ms become 10000 and 200000 µs. endTs is end, and lookback is end − begin = 3600000.
    assertEquals(("/api/v2/traces", Map("annotationQuery" -> "service.id=svc-orders and request.path=/orders", "minDuration" -> "10000",
      "maxDuration" -> "200000", "endTs" -> s"$end", "lookback" -> "3600000", "limit" -> "5")), zipkin.last)
  }

  @Test def trace(): Unit = {
    // The spans arrive out of order, and the tree is rebuilt from their parentId links.
    zipkin.answers = Map("/api/v2/trace/a1" -> (200, s"""[${span("a2", "a1", 1700000100010000L, 120000, upstream)},
      |${span("a3", "a2", 1700000100020000L, 90000, """"dapr.service":"orders-app","dapr.method":"list"""", service = "orders-app")},
      |${span("a1", null, 1700000100000000L, 150000, request)}]""".stripMargin))
    val root = get("/traces/a1?namespace=dev").json \ "result" \ "root"
    def names(span: JValue): List[String] = (span \ "name").extract[String] :: (span \ "children").children.flatMap(names)
    // Depth-first names: the upstream span shows host:port plus uri, and the Dapr span shows
    // [dapr.service] dapr.method.
    assertEquals(List("[orders] GET /orders", "[orders] GET 127.0.0.1:8081/v1/orders", "[orders-app] list"), names(root))
  }

  /**
   * Lazy, so the database is opened from the app's actor system only when insert first needs it.
   */
  lazy val traceTables = {
    val jdbc = DBExtension(app.actorSystem)
    new ResourceTraceTables(jdbc.db, jdbc.profile)
  }

  def insert(histories: Seq[TraceHistoryRecord], tags: Seq[TraceTagRecord]): Unit = {
    import traceTables.profile.api._
    // Both inserts run in one DBIO.seq, and the test blocks for up to 10 seconds.
    Await.result(traceTables.db.run(DBIO.seq(traceTables.traceHistories ++= histories, traceTables.traceTags ++= tags)), 10.seconds)
  }

  @Test def historiesAndDelete(): Unit = {
    insert(Seq(TraceHistoryRecord("dev", "zipkin", """{"request_path":"/orders"}""", 1000, "h1"),
      TraceHistoryRecord("dev", "zipkin", """{"request_id":"req-2"}""", 2000, "h2"),
      TraceHistoryRecord("dev", "jaeger", "{}", 3000, "h3")), Nil)
    def ids(query: String) = each(get(s"/traces/histories?namespace=dev$query").json \ "result", "id")
    // Without a provider parameter only the zipkin rows come back: h3 is jaeger. h2 (2000) is
    // listed before h1 (1000).
    assertEquals(List("h2", "h1"), ids(""))
    // Takes the first value of each row's metadata object, in the same order as the ids.
    assertEquals(List("req-2", "/orders"), fields(get("/traces/histories?namespace=dev").json \ "result", "metadata").map(_.children.head.extract[String]))
    assertEquals(List("h3"), ids("&provider=jaeger&limit=1"))
    assertEquals(BigInt(0), call("POST", "/traces/histories/h2/delete?namespace=dev", session = alice).status)
    assertEquals(List("h1"), ids(""))
  }

  @Test def tags(): Unit = {
    insert(Nil, Seq(TraceTagRecord("dev", "zipkin", "alice", """["slow","orders"]"""), TraceTagRecord("dev", "zipkin", "bob", """["orders","users"]""")))
    // Tags from both owners are merged, deduplicated and sorted, so "orders" appears once. owner
    // limits the result to that owner's list.
    assertEquals(List("orders", "slow", "users"), (get("/traces/tags?namespace=dev").json \ "result").extract[List[String]])
    assertEquals(List("orders", "slow"), (get("/traces/tags?namespace=dev&owner=alice").json \ "result").extract[List[String]])
  }

  val matrix = """{"status":"success","data":{"resultType":"matrix","result":[{"metric":{"code":"200"},"values":[[1700003600,"42"]]}]}}"""
  val vector = """{"status":"success","data":{"resultType":"vector","result":[{"metric":{"service_id":"svc-orders"},"value":[1700003600,"7"]}]}}"""
  /**
   * begin and end converted from milliseconds to seconds with three decimals, as sent to
   * query_range.
   */
  val window = Map("start" -> "1700000000.000", "end" -> "1700003600.000")

  @Test def seriesActions(): Unit = {
    prometheus.answers = Map("/api/v1/query_range" -> (200, matrix))
    val sel = """{namespace="dev",service_id="svc-orders",schema="http"}"""
    // Six actions for each side give twelve requests, each compared with its exact PromQL. step=5m
    // shows up as the 300000ms range inside the query and as step "300.0" seconds.
    val expected = Seq("server", "client").flatMap { side =>
      Seq(s"$side-request-total" -> s"sum(increase(beldelin_${side}_request_total$sel[300000ms]))",
        s"$side-request-bytes" -> s"sum(increase(beldelin_${side}_request_bytes$sel[300000ms]))",
        s"$side-response-bytes" -> s"sum(increase(beldelin_${side}_response_bytes$sel[300000ms]))",
        s"$side-response-status-code" -> s"sum by (code) (increase(beldelin_${side}_response_status_code$sel[300000ms]))",
        s"$side-response-time" -> s"sum(rate(beldelin_${side}_response_time_seconds_sum$sel[300000ms])) / sum(rate(beldelin_${side}_response_time_seconds_count$sel[300000ms]))",
        s"$side-response-time-quantile" -> s"histogram_quantile(0.99, sum by (le) (rate(beldelin_${side}_response_time_seconds_bucket$sel[300000ms])))")
    }
    for ((action, query) <- expected) {
      val answer = get(s"/metrics/$action?namespace=dev&service_id=svc-orders&schema=http&begin_time=$begin&end_time=$end&step=5m")
      // Reads "42" from the canned matrix: the first series, then its first [time, value] pair,
      // then the value. The action name is the failure message.
      assertEquals("42", fields(answer.json \ "result" \ "result", "values").head.children.head.children(1).extract[String], action)
      assertEquals(("/api/v1/query_range", window ++ Map("query" -> query, "step" -> "300.0")), prometheus.last, action)
    }
  }

  @Test def statisticsAndTopK(): Unit = {
    prometheus.answers = Map("/api/v1/query" -> (200, vector))
    // Statistics uses an instant query at end, with the whole window (3600000ms) as the increase
    // range and no step.
    val statistics = get(s"/metrics/server-statistics?namespace=dev&service_id=svc-orders&begin_time=$begin&end_time=$end")
    assertEquals("vector", (statistics.json \ "result" \ "result_type").extract[String])
    assertEquals(("/api/v1/query", Map("time" -> "1700003600.000",
      "query" -> """sum by (service_id, code) (increase(beldelin_server_response_status_code{namespace="dev",service_id="svc-orders"}[3600000ms]))""")), prometheus.last)
    get(s"/metrics/server-topk?namespace=dev&limit=3&begin_time=$begin&end_time=$end")
    // The limit parameter becomes the k of topk, here 3.
    assertEquals("""topk(3, sum by (service_id) (increase(beldelin_server_request_total{namespace="dev"}[3600000ms])))""", prometheus.last._2("query"))
  }

  @Test def queryAndQueryRange(): Unit = {
    prometheus.answers = Map("/api/v1/query" -> (200, vector), "/api/v1/query_range" -> (200, matrix))
    // The URL-encoded query reaches Prometheus decoded, as the responder records it.
    val instant = get("/metrics/query?namespace=dev&query=sum%20by%20(service_id)%20(up)")
    assertEquals("svc-orders", (fields(instant.json \ "result" \ "result", "metric").head \ "service_id").extract[String])
    assertEquals(("/api/v1/query", Map("query" -> "sum by (service_id) (up)")), prometheus.last)
    assertEquals("matrix", (get(s"/metrics/query-range?namespace=dev&query=up&begin_time=$begin&end_time=$end&step=90").json \ "result" \ "result_type").extract[String])
    // A bare step of 90 is taken as seconds and sent as "90.0".
    assertEquals(("/api/v1/query_range", window ++ Map("query" -> "up", "step" -> "90.0")), prometheus.last)
  }

  @Test def refusedParameters(): Unit = {
    // A snapshot of both request counts. None of the refused calls below may reach either server.
    val sent = zipkin.requests.size + prometheus.requests.size
    def status(path: String) = get(path).status
    // BadParameterException: begin not before end, min above max, max without min, a step that is no duration
    assertEquals(BigInt(100040), status(s"/traces?namespace=dev&begin_time=$end&end_time=$begin"))
    assertEquals(BigInt(100040), status(s"/traces?namespace=dev&min_duration=300&max_duration=200&begin_time=$begin&end_time=$end"))
    assertEquals(BigInt(100040), status(s"/traces?namespace=dev&max_duration=200&begin_time=$begin&end_time=$end"))
    assertEquals(BigInt(100040), status(s"/metrics/server-request-total?namespace=dev&begin_time=$end&end_time=$begin&step=1m"))
    // begin equal to end is refused too, not only begin after end.
    assertEquals(BigInt(100040), status(s"/metrics/server-topk?namespace=dev&begin_time=$end&end_time=$end"))
    assertEquals(BigInt(100040), status(s"/metrics/client-request-total?namespace=dev&begin_time=$begin&end_time=$end&step=soon"))
    // PrometheusStepException: 3600 s at 0.3 s is 12000 points
    assertEquals(BigInt(102002), status(s"/metrics/query-range?namespace=dev&query=up&begin_time=$begin&end_time=$end&step=0.3"))
    // Unchanged counts show the parameters are checked before any outgoing request.
    assertEquals(sent, zipkin.requests.size + prometheus.requests.size)
  }

  @Test def serverErrors(): Unit = {
    // ZipkinException and PrometheusException for an error answer
    zipkin.answers = Map.empty
    // With no answers set, the responder gives 404, which surfaces as ZipkinException.
    assertEquals(BigInt(102100), get("/traces/unknown?namespace=dev").status)
    prometheus.answers = Map("/api/v1/query" -> (400, """{"status":"error","errorType":"bad_data","error":"parse error"}"""))
    assertEquals(BigInt(102000), get("/metrics/query?namespace=dev&query=sum(").status)
    // nothing listens: Zipkin's failure comes as the unknown error, Prometheus' as PrometheusException
    val closed = { val socket = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress); try socket.getLocalPort finally socket.close() }
    pointAt(s"http://127.0.0.1:$closed", s"http://127.0.0.1:$closed")
    try {
      assertEquals(BigInt(100000), get("/traces/services?namespace=dev").status)
      assertEquals(BigInt(102000), get(s"/metrics/server-topk?namespace=dev&begin_time=$begin&end_time=$end").status)
      // ZipkinUriIsEmptyException and PrometheusUriIsEmptyException once the namespace has none
      pointAt(null, null)
      assertEquals(BigInt(102101), get("/traces/services?namespace=dev").status)
      assertEquals(BigInt(102001), get("/metrics/query?namespace=dev&query=up").status)
    } finally pointAt(prometheus.uri, zipkin.uri)
  }
}
