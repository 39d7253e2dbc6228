/*
 * Serves trace data for a namespace, combining database tables with a Zipkin v2 HTTP API whose
 * base URI is resolved per namespace. Stored trace histories and tags are read and deleted with
 * database queries. Services, spans and traces are fetched from Zipkin: a *Uri helper resolves the
 * namespace and prefix, doQuery fetches and parses the JSON, and the extracted result is wrapped
 * by pilotResultDirective.success. Raw spans go through toRecord, then buildPath adds a
 * root-to-span id path and depth, and _toResult summarises them; the single-trace view also nests
 * children under their parents.
 */
package controllers

import extensions.{DBExtension, HashExtension, HttpExtension}
import java.net._

import org.apache.pekko.actor.ActorSystem
import org.apache.pekko.event.Logging
import org.apache.pekko.http.scaladsl.model._
import org.apache.pekko.http.scaladsl.unmarshalling.Unmarshal
import commons.KeyValue
import commons.util.Strings.{isEmpty, nonEmpty, split}
import controllers.CommonTraceController._
import javax.inject.{Inject, Singleton}
import modules.client.RealmAction
import modules.server.ServerResultDirective
import modules.{NamespaceDirective, ResourceTraceTables, ServiceTables}
import org.json4s.jvalue2extractable
import org.json4s.jackson.JsonMethods
import org.json4s.jackson.Serialization.read
import play.api.mvc.{AbstractController, ControllerComponents}
import protocol.BadParameterException
import protocol.ZipkinException

import scala.concurrent.{ExecutionContext, Future}

/**
 * One shared instance; the extensions and table wrappers below are built once from the injected
 * actor system and reused by every request.
 */
@Singleton
class CommonTraceController @Inject()(
    realmAction: RealmAction,
    namespaceDirective: NamespaceDirective,
    pilotResultDirective: ServerResultDirective,
    system: ActorSystem,
    cc: ControllerComponents
  )(implicit ec: ExecutionContext)
    extends AbstractController(cc) {

  val http          = HttpExtension(system)
  val hasher        = HashExtension(system)
  val jdbc          = DBExtension(system)
  val db            = jdbc.db
  val profile       = jdbc.profile
  val tables        = new ResourceTraceTables(db, profile)
  val serviceTables = new ServiceTables(db, profile)
  val log           = Logging(system, getClass)
  import profile.api._
  import namespaceDirective.{format, namespaceOf, zipkinUri}

  /**
   * Returns at most `limit` history rows for the namespace and provider, newest createTime first;
   * metadata is stored as JSON text, so a row with unparsable metadata fails the whole future.
   */
  def histories(namespace: String, provider: String, limit: Int) = realmAction.async {
    for {
      records <- db.run {
        tables.traceHistories
          .filter(_.namespace === namespace)
          .filter(_.provider === provider)
          .sortBy(_.createTime.desc)
          .take(limit)
          .result
      }
      results = records.map { it =>
        Map(
          "namespace"   -> it.namespace,
          "provider"    -> it.provider,
          "metadata"    -> read[Map[String, Any]](it.metadata),
          "create_time" -> it.createTime,
          "id"          -> it.id
        )
      }
    } yield pilotResultDirective.success(results)
  }

  /**
   * The owner filter applies only when owner is non-empty. Each row's tags column is a JSON string
   * array; all arrays are merged, then made distinct and sorted, e.g. ["b","a"] and ["a","c"] give
   * [a, b, c].
   */
  def tags(namespace: String, provider: String, owner: Option[String]) = realmAction.async {
    for {
      records <- db.run {
        tables.traceTags
          .filter(_.namespace === namespace)
          .filter(_.provider === provider)
          .filterIf(nonEmpty(owner))(_.owner === owner.get)
          .result
      }
      results = records.map(_.tags).flatMap(it => read[Set[String]](it))
    } yield pilotResultDirective.success(results.distinct.sorted)
  }

  /**
   * Matches namespace, provider and id together; the deleted row count is ignored, so success is
   * returned even when nothing matched.
   */
  def delHistory(namespace: String, provider: String, id: String) = realmAction.async {
    for {
      _ <- db.run {
        tables.traceHistories
          .filter(_.namespace === namespace)
          .filter(_.provider === provider)
          .filter(_.id === id)
          .delete
      }
    } yield pilotResultDirective.success()
  }

  def services(namespace: String) = realmAction.async { implicit request =>
    for {
      (_, uri) <- serviceUri(namespace)
      jValue   <- doQuery(uri)
      results = jValue.extract[Seq[String]]
    } yield {
      pilotResultDirective.success(results)
    }
  }

  /**
   * Zipkin's list for the service is treated as service ids and looked up in the service table.
   * When the lookup finds rows, only those ids appear; when it finds none, each id is returned as
   * KeyValue(id, id). An empty Zipkin list skips the database.
   */
  def spans(namespace: String, serviceName: String) = realmAction.async { implicit request =>
    for {
      (_, uri)   <- spanUri(namespace, serviceName)
      jValue     <- doQuery(uri)
      serviceIds = jValue.extract[Seq[String]]
      results <- if (serviceIds.nonEmpty) {
        for {
          records <- getServices(serviceIds)
          results = if (records.nonEmpty) records else serviceIds.map(it => KeyValue(it, it))
        } yield results
      } else Future.successful(Seq.empty)
    } yield pilotResultDirective.success(results)
  }

  def traces(
      namespace: String,
      requestService: Option[String],
      requestPath: Option[String],
      requestId: Option[String],
      minDuration: Option[Int],
      maxDuration: Option[Int],
      beginTime: Long,
      endTime: Long,
      limit: Int
  ) = realmAction.async { implicit request =>
    for {
      // E.g. max_duration=500 with no min_duration, or with min_duration=-1, is rejected.
      _ <- if (maxDuration.exists(_ >= 0) && (minDuration.isEmpty || minDuration.exists(_ < 0))) {
        Future.failed(new BadParameterException("min_duration"))
      } else Future.unit // 查询条件最大持续时间不为空时，最小持续时间也应该不为空
      _ <- if (minDuration.exists(_ >= 0) && maxDuration.exists(_ >= 0) && minDuration.get > maxDuration.get) {
        Future.failed(new BadParameterException("min_duration"))
      } else Future.unit // 查询条件最大持续时间应该大于最小持续时间
      _ <- if (beginTime >= endTime) Future.failed(new BadParameterException("begin_time")) else Future.unit
      // Each filter is URL-decoded and turned into a key=value term; absent or empty filters
      // become "" and are dropped next, e.g. service "a" plus id "x" gives "service.id=a and
      // request.id=x".
      annoItems = List(
        requestService.filter(nonEmpty).map(URLDecoder.decode(_, "utf-8")).map(it => s"service.id=$it").getOrElse(""),
        requestPath.filter(nonEmpty).map(URLDecoder.decode(_, "utf-8")).map(it => s"request.path=$it").getOrElse(""),
        requestId.filter(nonEmpty).map(URLDecoder.decode(_, "utf-8")).map(it => s"request.id=$it").getOrElse("")
      )
      annotationQuery = annoItems.filter(nonEmpty).mkString(" and ")
      (_, uri) <- tracesUri(namespace)
      // Zipkin searches backwards from endTs by lookback, so begin 1000 and end 61000 give
      // lookback=60000 and cover exactly that window.
      lookback = endTime - beginTime
      // Empty parts are filtered out before joining, so a duration of 0 or less adds no parameter
      // and the annotation query appears only when non-empty.
      queryUri = Seq(
        Option(annotationQuery).filter(nonEmpty).map(it => s"annotationQuery=${URLEncoder.encode(it, "utf-8")}").getOrElse(""),
        minDuration.filter(_ > 0).map(it => s"minDuration=${it * 1000}").getOrElse(""), // 查询参数传入为毫秒,而接口需要微秒
        maxDuration.filter(_ > 0).map(it => s"maxDuration=${it * 1000}").getOrElse(""), // 查询参数传入为毫秒,而接口需要微秒
        s"endTs=$endTime",
        s"lookback=$lookback",
        s"limit=$limit"
      ).filter(nonEmpty).mkString("&")
      jValue  <- doQuery(s"$uri?$queryUri")
      // Zipkin returns one inner array per trace, each holding that trace's spans.
      records = jValue.extract[Seq[Seq[ZipkinTraceInfo]]]
      // Each trace's spans are ordered by timestamp before summarising; traces with no root are
      // dropped, and the list is then sorted newest beginTime first.
      results = records.map(_.map(toRecord).sortBy(_.timestamp)).map(toResult).filterNot(_.root.isEmpty)
    } yield pilotResultDirective.success(results.sortBy(it => -it.beginTime))
  }

  def trace(namespace: String, id: String) = realmAction.async { implicit request =>
    for {
      (_, uri) <- traceUri(namespace, id)
      jValue   <- doQuery(uri)
      records    = jValue.extract[Seq[ZipkinTraceInfo]]
      serviceIds = records.map(_.name)
      services <- getServices(serviceIds)
      // Spans are ordered by start time before toDetailResult nests them.
      results = records.map(toRecord).sortBy(_.timestamp)
    } yield pilotResultDirective.success(toDetailResult(results))
  }

  /**
   * Ids are de-duplicated and the query is capped at that count; each row becomes KeyValue(name,
   * id). No ids means no database call.
   */
  private def getServices(serviceIds: Seq[String]) = {
    val distinctIds = serviceIds.distinct
    if (distinctIds.nonEmpty) {
      for {
        records <- db.run {
          serviceTables.services
            .filter(_.id.inSet(distinctIds))
            .map(it => (it.id, it.name))
            .take(distinctIds.size)
            .result
        }
      } yield records.map(it => KeyValue(it._2, it._1))
    } else Future.successful(Seq.empty)
  }

  /**
   * Keeps only the summary and drops the flat span list.
   */
  private def toResult(records: Seq[TraceInfo]): TraceResult = _toResult(records)._1

  private def toDetailResult(records: Seq[TraceInfo]): TraceResult = {
    val (result, all) = _toResult(records)
    // 自底向上逐层为父节点挂载子节点
    @scala.annotation.tailrec
    def rec(currents: Seq[TraceInfo], all: Seq[TraceInfo]): Seq[TraceInfo] = {
      // Parent ids of the current layer; spans without a parent contribute nothing, so the
      // recursion stops once a layer has no parents.
      val parentIds = currents.map(_.parentId).filter(nonEmpty).map(_.get)
      if (parentIds.isEmpty) { all }
      else {
        // Children are re-read from `all`, which already holds the rebuilt copies from the
        // previous layer, so nesting deepens one level per call. For A←B←C, the first call
        // rebuilds B with C, the next rebuilds A with that B.
        val spans = all.filter(it => parentIds.contains(it.id)).map(it => it.copy(children = all.filter(_.parentId.contains(it.id))))
        // Replaces the old parent copies in `all` with the rebuilt ones so later layers pick them
        // up.
        rec(spans, all.filterNot(it => parentIds.contains(it.id)) ++ spans)
      }
    }
    // Gives every span its direct children first; spans left childless are the leaves the
    // recursion starts from.
    val results = all.map(it => it.copy(children = all.filter(_.parentId.contains(it.id))))
    val parsedResult = rec(results.filter(_.children.isEmpty), results)
    // The root is the span without a parent, or failing that the earliest-starting span.
    val root = parsedResult.find(it => isEmpty(it.parentId)).orElse(parsedResult.sortBy(_.beginTime).headOption)
    result.copy(root = root)
  }

  /**
   * Duration spans from the earliest begin to the latest end across all spans, e.g. spans 100–150
   * and 120–300 give 200; level is the deepest path depth.
   */
  private def _toResult(records: Seq[TraceInfo]): (TraceResult, Seq[TraceInfo]) = {
    val results   = buildPath(records)
    val root      = results.find(it => isEmpty(it.parentId)).orElse(results.sortBy(_.beginTime).headOption)
    val beginTime = results.map(it => it.beginTime).min
    val endTime   = results.map(it => it.endTime).max
    val duration  = endTime - beginTime
    val level     = results.map(_.level).max
    (
      TraceResult(
        root = root,
        rootId = root.map(_.id),
        traceId = root.map(_.traceId),
        duration = duration,
        size = results.size,
        level = level,
        beginTime = beginTime,
        endTime = endTime
      ),
      results
    )
  }

  private def buildPath(records: Seq[TraceInfo]): Seq[TraceInfo] = {
    // 生成从根节点到当前节点的 id 路径
    @scala.annotation.tailrec
    def rec(path: String, current: TraceInfo, all: Seq[TraceInfo]): String = {
      // Walks upward, prefixing each id: for C under B under A, the path grows "C/", "B/C/",
      // "A/B/C/", and the parentless A yields "/A/B/C/".
      val result = s"${current.id}/$path"
      val parent = all.find(it => current.parentId.contains(it.id))
      if (parent.isEmpty) { s"/$result" }
      else { rec(result, parent.get, all) }
    }
    records.map { it =>
      val path = rec("", it, records)
      // Depth counts the non-empty path segments, so "/A/B/C/" gives level 3 and a root span gives
      // 1.
      val count = split(path)("/").count(nonEmpty)
      it.copy(path = Some(path), level = count)
    }
  }

  /**
   * Issues a GET. A successful response is parsed as JSON, with an empty body read as "[]". Any
   * other status logs the body and throws ZipkinException inside the future, so the request fails.
   */
  private def doQuery(uri: String) = {
    import http.materializer
    val request = HttpRequest(HttpMethods.GET, Uri(uri))
    log.info("Zipkin request uri: {}", uri)
    http.run(request).flatMap {
      case HttpResponse(status, _, entity, _) if status.isSuccess() =>
        Unmarshal(entity).to[String].map { resp =>
          log.debug("Zipkin response: {}", resp)
          JsonMethods.parse(if (isEmpty(resp)) "[]" else resp)
        }
      case HttpResponse(status, _, entity, _) =>
        Unmarshal(entity).to[String].map { error =>
          log.warning("Zipkin query occur error, status: {}, error: {}", status, error)
          throw new ZipkinException()
        }
    }
  }

  private def tracesUri(namespace: String)(implicit request: modules.client.RealmRequest[_]) =
    for {
      ns         <- namespaceOf(namespace)
      uriPrefix  <- zipkinUri(ns)
      result = s"$uriPrefix$tracesGateway"
    } yield (ns, result)

  private def traceUri(namespace: String, traceId: String)(implicit request: modules.client.RealmRequest[_]) =
    for {
      ns        <- namespaceOf(namespace)
      uriPrefix <- zipkinUri(ns)
      // The trace id replaces %s; URLEncoder encodes spaces as "+", so they are turned into %20
      // for the path.
      result = String.format(s"$uriPrefix$traceGateway", URLEncoder.encode(traceId, "utf-8").replace("+", "%20"))
    } yield (ns, result)

  private def serviceUri(namespace: String)(implicit request: modules.client.RealmRequest[_]) =
    for {
      ns        <- namespaceOf(namespace)
      uriPrefix <- zipkinUri(ns)
      result = s"$uriPrefix$serviceGateway"
    } yield (ns, result)

  private def spanUri(namespace: String, service: String)(implicit request: modules.client.RealmRequest[_]) =
    for {
      ns        <- namespaceOf(namespace)
      uriPrefix <- zipkinUri(ns)
      // The encoded service name fills the serviceName query parameter.
      result = String.format(s"$uriPrefix$spanGateway", URLEncoder.encode(service, "utf-8"))
    } yield (ns, result)
}

/**
 * Zipkin v2 endpoint paths appended to the namespace's prefix; the %s placeholders are filled with
 * String.format.
 */
object CommonTraceController {

  val tracesGateway  = s"/api/v2/traces"
  val traceGateway   = s"/api/v2/trace/%s"
  val serviceGateway = s"/api/v2/services"
  val spanGateway    = s"/api/v2/spans?serviceName=%s"

  /**
   * Mirrors a Zipkin v2 span in JSON; optional fields have defaults so spans missing those keys
   * still extract.
   */
  final case class ZipkinTraceInfo(
      id: String,
      traceId: String,
      name: String,
      timestamp: Long,
      duration: Long,
      parentId: Option[String] = None,
      kind: Option[String] = None,
      localEndpoint: Map[String, String] = Map.empty,
      tags: Map[String, String] = Map.empty
  )

  /**
   * The name comes from the dapr tags first, then the proxy tags, else the raw span name.
   * beginTime copies timestamp and endTime adds duration, e.g. 1000 + 250 = 1250. ipv4 is
   * preferred over ipv6, and tags are sorted by key.
   */
  def toRecord(record: ZipkinTraceInfo): TraceInfo =
    TraceInfo(
      id = record.id,
      traceId = record.traceId,
      name = parseDaprTraceName(record).orElse(parseProxyTraceName(record)).getOrElse(record.name),
      serviceName = parseDaprServiceName(record),
      serviceIp = record.localEndpoint.get("ipv4").filter(nonEmpty).orElse(record.localEndpoint.get("ipv6").filter(nonEmpty)),
      timestamp = record.timestamp,
      beginTime = record.timestamp,
      duration = record.duration,
      endTime = record.timestamp + record.duration,
      parentId = record.parentId,
      kind = record.kind,
      localEndpoint = record.localEndpoint.map(it => TraceTagInfo(it._1, it._2)).toSeq,
      tags = record.tags.map(it => TraceTagInfo(it._1, it._2)).toSeq.sortBy(_.key)
    )

  /**
   * path and level are filled by buildPath, with level -1 before that, and children only by
   * toDetailResult.
   */
  final case class TraceInfo(
      id: String,
      traceId: String,
      name: String,
      serviceName: Option[String],
      serviceIp: Option[String],
      timestamp: Long,
      beginTime: Long,
      duration: Long,
      endTime: Long,
      parentId: Option[String] = None,
      kind: Option[String] = None,
      localEndpoint: Seq[TraceTagInfo] = Seq.empty,
      tags: Seq[TraceTagInfo] = Seq.empty,
      path: Option[String] = None,
      children: Seq[TraceInfo] = Seq.empty,
      level: Int = -1
  )

  final case class TraceTagInfo(key: String, value: String)

  final case class TraceResult(
      root: Option[TraceInfo],
      rootId: Option[String],
      traceId: Option[String],
      duration: Long,
      size: Long,
      level: Long,
      beginTime: Long,
      endTime: Long
  )

  /**
   * A span whose grpc.method is OnInvoke, ignoring case, gets a fixed service name; otherwise the
   * endpoint's serviceName is used when non-empty.
   */
  def parseDaprServiceName(record: ZipkinTraceInfo) = {
    if (record.tags.get("grpc.method").exists(_.equalsIgnoreCase("OnInvoke"))) Some("beldelin-app")
    else record.localEndpoint.get("serviceName").filter(nonEmpty)
  }

  /**
   * Needs a non-empty dapr.method; e.g. service "orders" and method "create" give "[orders]
   * create", and without a service just "create".
   */
  def parseDaprTraceName(record: ZipkinTraceInfo) = {
    val service = record.tags.get("dapr.service").filter(nonEmpty).map(it => s"[$it] ").getOrElse("")
    record.tags.get("dapr.method").filter(nonEmpty).map { it =>
      s"$service$it"
    }
  }

  /**
   * request.path takes precedence over upstream.uri. E.g. proxy "gw", GET, /a gives "[gw] GET /a";
   * upstream host h, port 80, uri /x gives "h:80/x". A present but empty request.path yields None
   * without trying the upstream tags.
   */
  def parseProxyTraceName(record: ZipkinTraceInfo) = {
    val proxyServiceName = record.tags.get("proxy.service.name").filter(nonEmpty).map(it => s"[$it] ").getOrElse("")
    if (record.tags.contains("request.path")) {
      val method = record.tags.get("request.method").filter(nonEmpty).map(it => s"$it ").getOrElse("")
      record.tags.get("request.path").filter(nonEmpty).map { it =>
        s"$proxyServiceName$method$it"
      }
    } else if (record.tags.contains("upstream.uri")) {
      val host   = record.tags.get("upstream.host").filter(nonEmpty).getOrElse("")
      val port   = record.tags.get("upstream.port").filter(nonEmpty).map(it => s":$it").getOrElse("")
      val method = record.tags.get("upstream.method").filter(nonEmpty).map(it => s"$it ").getOrElse("")
      record.tags.get("upstream.uri").filter(nonEmpty).map { it =>
        s"$proxyServiceName$method$host$port$it"
      }
    } else None

  }
}
