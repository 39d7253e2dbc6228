/*
 * Maps the gateway's service model onto three relational tables with Slick and converts between
 * the domain objects and the stored rows. ServiceTables holds the table queries and a setup step
 * that creates any table still missing. Its companion object holds the row case classes and the
 * converters. Lists, option objects and label sets are kept in text columns as JSON written with
 * json4s. Reading them back never fails on bad JSON; each field falls back to an empty value
 * instead. Table definitions are inner classes of ServiceTables, so they depend on the profile
 * passed in, while the row classes and converters in the object do not.
 */
package modules

import commons.KeyValue
import commons.util.UUIDs
import modules.client.RealmRequest
import org.json4s.jackson.Serialization.{ read, write }
import org.json4s.Formats
import protocol.PluginProtocol.Plugin
import protocol.ResourceGroupProtocol.MaxSort
import protocol.ServiceProtocol._
import shapeless.{ Generic, HNil }
import slick.jdbc.JdbcBackend
import slick.jdbc.JdbcProfile
import slick.jdbc.meta.MTable
import slickless._
import scala.concurrent.{ ExecutionContext, Future }
import scala.util.Try

/**
 * The profile's api is imported inside the class, so column types and DDL follow whichever
 * JdbcProfile is passed in, and db runs every action built here.
 */
class ServiceTables(
    val db: JdbcBackend#DatabaseDef,
    val profile: JdbcProfile
) {
  import ServiceTables._
  import profile.api._

  /**
   * Query roots for the three tables; setup reads their base table names to decide what to create,
   * so renaming a table in its class changes both the DDL and that check.
   */
  val services = TableQuery[ServiceRecords]
  val serviceHosts = TableQuery[ServiceHostRecords]
  val servicePublications = TableQuery[ServicePublicationRecords]

  // creates only the tables that are not found yet
  def setup(
      tableSchema: Option[String] = None,
      tablePattern: Option[String] = None
  )(implicit ec: ExecutionContext) =
    // First round trip only reads metadata; any DDL runs in a second db.run chained with flatMap,
    // so the returned Future completes after both.
    db.run(
        MTable.getTables(tableSchema, tableSchema, tablePattern.orElse(Some("%")), None)
      )
      .flatMap { tables =>
        // Each check compares the reported table name with the Slick table name as an exact,
        // case-sensitive string. If the database reports a name in a different case, the check
        // misses it and createIfNotExists queues the table anyway, which the database then skips
        // rather than failing.
        var actions = Vector.empty[DBIOAction[Unit, NoStream, Effect.Schema]]
        if (!tables.exists(_.name.name == services.baseTableRow.tableName)) {
          actions = actions :+ services.schema.createIfNotExists
        }
        if (!tables.exists(_.name.name == serviceHosts.baseTableRow.tableName)) {
          actions = actions :+ serviceHosts.schema.createIfNotExists
        }
        if (!tables.exists(_.name.name == servicePublications.baseTableRow.tableName)) {
          actions = actions :+ servicePublications.schema.createIfNotExists
        }
        // When all three tables exist, no second round trip is made. Otherwise the queued creates
        // run in order as one DBIO.seq, so their schema statements (tables and indexes) go to the
        // database together.
        if (actions.isEmpty) Future.unit
        else db.run(DBIO.seq(actions: _*))
      }

  /**
   * One row per service, keyed by _id. The deleted flag is stored here, and every index ends in
   * namespace and deleted, so lookups filter on both.
   */
  class ServiceRecords(tag: Tag) extends Table[ServiceRecord](tag, "services") {
    def namespace       = column[String]("namespace", O.Length(200))
    def name            = column[String]("name", O.Length(200))
    def desc            = column[Option[String]]("desc")
    def group           = column[Option[String]]("group", O.Length(64))
    /**
     * labels, protocols, hosts, paths and methods hold JSON arrays as text, for example protocols
     * Seq("http","https") is stored as ["http","https"].
     */
    def labels          = column[String]("labels")
    def sslPort         = column[Int]("ssl_port")
    def sslPreferred    = column[Boolean]("ssl_preferred")
    def priority        = column[Int]("priority")
    def protocols       = column[String]("protocols")
    def hosts           = column[String]("hosts")
    def paths           = column[String]("paths")
    def methods         = column[String]("methods")
    def upstreamId      = column[Option[String]]("upstream_id", O.Length(64))
    def pipelineId      = column[Option[String]]("pipeline_id", O.Length(64))
    def policyId        = column[Option[String]]("policy_id", O.Length(64))
    def enableWebSocket = column[Boolean]("enable_websocket")
    def enableTracing   = column[Boolean]("enable_tracing")
    def enableMetrics   = column[Boolean]("enable_metrics")
    def enableLog       = column[Boolean]("enable_log")

    def requestIdTrusted = column[Boolean]("request_id_trusted")
    def requestIdRespond = column[Boolean]("request_id_respond")
    def requestIdHeader  = column[Option[String]]("request_id_header")

    /**
     * The three option columns hold JSON objects, or NULL when the service has no such options.
     */
    def requestOptions  = column[Option[String]]("request_options")
    def redirectOptions = column[Option[String]]("redirect_options")
    def rewriteOptions  = column[Option[String]]("rewrite_options")
    def plugins         = column[String]("plugins")
    /**
     * O.Default only sets the column default in the generated DDL; inserts through the *
     * projection always write the row's own published value.
     */
    def published       = column[Boolean]("published", O.Default(false))
    def publishTime     = column[Option[Long]]("publish_time")
    def lastPublishTime = column[Option[Long]]("last_publish_time")
    def createTime      = column[Long]("create_time")
    def modifyTime      = column[Long]("modify_time")
    def deleted         = column[Boolean]("deleted", O.Default(false))
    def operator        = column[String]("operator", O.Length(200))
    /**
     * Stored under the column name sort_order with a DDL default of 99999.
     */
    def sort            = column[Int]("sort_order", O.Default(MaxSort))
    def id              = column[String]("_id", O.Length(64), O.PrimaryKey)
    def index_1         = index("services_idx_1", (namespace, deleted))
    def index_2         = index("services_idx_2", (upstreamId, namespace, deleted))
    def index_3         = index("services_idx_3", (pipelineId, namespace, deleted))
    /**
     * The HList is turned into ServiceRecord by shapeless Generic, which matches by position. The
     * order and types here must match the case class fields exactly, including sslPort,
     * sslPreferred, priority. A column added or moved on only one side fails to compile or puts
     * values in the wrong field.
     */
    override def * =
      (namespace ::
        name ::
        desc ::
        group ::
        labels ::
        sslPort ::
        sslPreferred ::
        priority ::
        protocols ::
        hosts ::
        paths ::
        methods ::
        upstreamId ::
        pipelineId ::
        policyId ::
        enableWebSocket ::
        enableTracing ::
        enableMetrics ::
        enableLog ::
        requestIdTrusted ::
        requestIdRespond ::
        requestIdHeader ::
        requestOptions ::
        redirectOptions ::
        rewriteOptions ::
        plugins ::
        published ::
        publishTime ::
        lastPublishTime ::
        createTime ::
        modifyTime ::
        deleted ::
        operator ::
        sort ::
        id :: HNil).mappedWith(Generic[ServiceRecord])
  }

  /**
   * Maps to a plain 4-tuple (host, serviceId, namespace, id) with no case class, so the tuple
   * order must match the projection below.
   */
  class ServiceHostRecords(tag: Tag) extends Table[(String, String, String, String)](tag, "service_hosts") {
    def host      = column[String]("host", O.Length(200))
    def serviceId = column[String]("service_id", O.Length(64))
    def namespace = column[String]("namespace", O.Length(200))
    def id        = column[String]("id", O.Length(64), O.PrimaryKey)
    def index_1   = index("service_hosts_idx_1", host)
    def index_2   = index("service_hosts_idx_2", (host, serviceId, namespace))
    override def * =
      (
        host,
        serviceId,
        namespace,
        id
      )
  }

  /**
   * Holds one row for each publish action on a service. It repeats the service columns, adds
   * metadata, publisher and publish_action, and has no plugins column.
   */
  class ServicePublicationRecords(tag: Tag) extends Table[ServicePublicationRecord](tag, "service_publications") {
    def serviceId        = column[String]("service_id", O.Length(64))
    def namespace        = column[String]("namespace", O.Length(200))
    def name             = column[String]("name", O.Length(200))
    def desc             = column[Option[String]]("desc")
    def group            = column[Option[String]]("group", O.Length(200))
    def labels           = column[String]("labels")
    def metadata         = column[String]("metadata")
    def priority         = column[Int]("priority")
    def sslPort          = column[Int]("ssl_port")
    def sslPreferred     = column[Boolean]("ssl_preferred")
    def protocols        = column[String]("protocols")
    def hosts            = column[String]("hosts")
    def paths            = column[String]("paths")
    def methods          = column[String]("methods")
    def upstreamId       = column[Option[String]]("upstream_id", O.Length(64))
    def pipelineId       = column[Option[String]]("pipeline_id", O.Length(64))
    def policyId         = column[Option[String]]("policy_id", O.Length(64))
    def enableWebSocket  = column[Boolean]("enable_websocket")
    def enableTracing    = column[Boolean]("enable_tracing")
    def enableMetrics    = column[Boolean]("enable_metrics")
    def enableLog        = column[Boolean]("enable_log")
    def requestIdTrusted = column[Boolean]("request_id_trusted")
    def requestIdRespond = column[Boolean]("request_id_respond")
    def requestIdHeader  = column[Option[String]]("request_id_header")
    def requestOptions   = column[Option[String]]("request_options")
    def redirectOptions  = column[Option[String]]("redirect_options")
    def rewriteOptions   = column[Option[String]]("rewrite_options")
    def publishTime      = column[Long]("publish_time")
    def publisher        = column[String]("publisher", O.Length(200))
    def publishAction    = column[String]("publish_action", O.Length(48))
    def id               = column[String]("_id", O.Length(64), O.PrimaryKey)
    def index_1          = index("service_publications_idx_1", (serviceId, namespace))
    def index_2          = index("service_publications_idx_2", (publisher, namespace))
    def index_3          = index("service_publications_idx_3", (upstreamId, namespace))
    def index_4          = index("service_publications_idx_4", (pipelineId, namespace))
    /**
     * As with services, Generic maps this HList by position into ServicePublicationRecord. The
     * order follows the case class (sslPort before priority), not the order the columns are
     * declared above.
     */
    override def * =
      (serviceId ::
        namespace ::
        name ::
        desc ::
        group ::
        labels ::
        metadata ::
        sslPort ::
        sslPreferred ::
        priority ::
        protocols ::
        hosts ::
        paths ::
        methods ::
        upstreamId ::
        pipelineId ::
        policyId ::
        enableWebSocket ::
        enableTracing ::
        enableMetrics ::
        enableLog ::
        requestIdTrusted ::
        requestIdRespond ::
        requestIdHeader ::
        requestOptions ::
        redirectOptions ::
        rewriteOptions ::
        publishTime ::
        publisher ::
        publishAction ::
        id ::
        HNil).mappedWith(Generic[ServicePublicationRecord])
  }
}

/**
 * Keeps the row types and converters apart from any database profile, so they can be used without
 * a ServiceTables instance.
 */
object ServiceTables {

  /**
   * Flat row form of a service. Collections and option objects are already JSON strings here, and
   * the field order is the one the services projection depends on.
   */
  final case class ServiceRecord(
      namespace: String,
      name: String,
      desc: Option[String],
      group: Option[String] = None,
      labels: String,
      sslPort: Int,
      sslPreferred: Boolean,
      priority: Int,
      protocols: String,
      hosts: String,
      paths: String,
      methods: String,
      upstreamId: Option[String] = None,
      pipelineId: Option[String] = None,
      policyId: Option[String] = None,
      enableWebSocket: Boolean = false,
      enableTracing: Boolean = false,
      enableMetrics: Boolean = false,
      enableLog: Boolean = false,
      requestIdTrusted: Boolean = false,
      requestIdRespond: Boolean = false,
      requestIdHeader: Option[String] = None,
      requestOptions: Option[String] = None,
      redirectOptions: Option[String] = None,
      rewriteOptions: Option[String] = None,
      plugins: String,
      published: Boolean,
      publishTime: Option[Long],
      lastPublishTime: Option[Long],
      createTime: Long,
      modifyTime: Long,
      deleted: Boolean,
      operator: String,
      sort: Int,
      id: String
  )

  /**
   * Writes each collection with json4s write. Option objects are written only when present, so
   * None is stored as NULL, not as JSON. sort is taken from the caller rather than from the
   * record, and plugins come from the record's own serialize.
   */
  def toServiceRecord(record: Service, sort: Int)(implicit formats: Formats): ServiceRecord =
    ServiceRecord(
      namespace = record.namespace,
      name = record.name,
      desc = record.desc,
      group = record.group,
      labels = write(record.labels),
      sslPort = record.sslPort,
      sslPreferred = record.sslPreferred,
      priority = record.priority,
      protocols = write(record.protocols),
      hosts = write(record.hosts),
      paths = write(record.paths),
      methods = write(record.methods),
      upstreamId = record.upstreamId,
      pipelineId = record.pipelineId,
      policyId = record.policyId,
      enableWebSocket = record.enableWebSocket,
      enableTracing = record.enableTracing,
      enableMetrics = record.enableMetrics,
      enableLog = record.enableLog,
      requestIdTrusted = record.requestIdTrusted,
      requestIdRespond = record.requestIdRespond,
      requestIdHeader = record.requestIdHeader,
      requestOptions = record.requestOptions.map(it => write(it)),
      redirectOptions = record.redirectOptions.map(it => write(it)),
      rewriteOptions = record.rewriteOptions.map(it => write(it)),
      plugins = record.serialize,
      published = record.published,
      publishTime = record.publishTime,
      lastPublishTime = record.lastPublishTime,
      createTime = record.createTime,
      modifyTime = record.modifyTime,
      deleted = record.deleted,
      operator = record.operator,
      sort = sort,
      id = record.id
    )

  /**
   * Reverse of toServiceRecord, except that sort is dropped and groupName and upstreamName are
   * always None, since no column holds them. Each JSON field is decoded inside Try, so a bad value
   * turns into an empty result instead of an error. For example, hosts holding "not json" gives
   * Seq.empty, and the rest of the service still loads. Plugins are keyed by name, and if two
   * share a name, the later one wins in toMap.
   */
  def toService(record: ServiceRecord)(implicit formats: Formats): Service =
    Service(
      id = record.id,
      name = record.name,
      namespace = record.namespace,
      desc = record.desc,
      group = record.group,
      labels = Try(read[Seq[KeyValue]](record.labels)).getOrElse(Seq.empty),
      groupName = None,
      sslPort = record.sslPort,
      sslPreferred = record.sslPreferred,
      priority = record.priority,
      protocols = Try(read[Seq[String]](record.protocols)).getOrElse(Seq.empty),
      hosts = Try(read[Seq[String]](record.hosts)).getOrElse(Seq.empty),
      paths = Try(read[Seq[String]](record.paths)).getOrElse(Seq.empty),
      methods = Try(read[Seq[String]](record.methods)).getOrElse(Seq.empty),
      upstreamId = record.upstreamId,
      upstreamName = None,
      pipelineId = record.pipelineId,
      policyId = record.policyId,
      enableWebSocket = record.enableWebSocket,
      enableTracing = record.enableTracing,
      enableMetrics = record.enableMetrics,
      enableLog = record.enableLog,
      requestIdTrusted = record.requestIdTrusted,
      requestIdRespond = record.requestIdRespond,
      requestIdHeader = record.requestIdHeader,
      requestOptions = Try(record.requestOptions.map(it => read[ServiceRequest](it))).getOrElse(Option.empty),
      redirectOptions = Try(record.redirectOptions.map(it => read[ServiceRedirect](it))).getOrElse(Option.empty),
      rewriteOptions = Try(record.rewriteOptions.map(it => read[ServiceRewrite](it))).getOrElse(Option.empty),
      plugins = Try(Plugin.fromJsonMap(record.plugins).map(it => (it.name, it)).toMap).getOrElse(Map.empty),
      published = record.published,
      publishTime = record.publishTime,
      lastPublishTime = record.lastPublishTime,
      createTime = record.createTime,
      modifyTime = record.modifyTime,
      deleted = record.deleted,
      operator = record.operator,
    )
  /**
   * Defaults are evaluated on each construction: publishTime takes the current clock, and id calls
   * UUIDs.uuid32(), unless the caller passes values.
   */
  final case class ServicePublicationRecord(
      serviceId: String,
      namespace: String,
      name: String,
      desc: Option[String] = None,
      group: Option[String] = None,
      labels: String,
      metadata: String,
      sslPort: Int,
      sslPreferred: Boolean,
      priority: Int,
      protocols: String,
      hosts: String,
      paths: String,
      methods: String,
      upstreamId: Option[String] = None,
      pipelineId: Option[String] = None,
      policyId: Option[String] = None,
      enableWebSocket: Boolean = false,
      enableTracing: Boolean = false,
      enableMetrics: Boolean = false,
      enableLog: Boolean = false,
      requestIdTrusted: Boolean = false,
      requestIdRespond: Boolean = false,
      requestIdHeader: Option[String] = None,
      requestOptions: Option[String] = None,
      redirectOptions: Option[String] = None,
      rewriteOptions: Option[String] = None,
      publishTime: Long = System.currentTimeMillis(),
      publisher: String,
      publishAction: String,
      id: String = UUIDs.uuid32()
  )

  /**
   * Builds a snapshot of the service for the publications table. The service id goes into
   * serviceId, and the row gets its own id from the case class default. publisher is the client of
   * the implicit RealmRequest, and publishTime is set to now. An empty metadata map is written as
   * {}. The record's plugins are not carried over, since the table has no column for them.
   */
  def toServicePublicationRecord(
      record: Service,
      action: String,
      metadata: Map[String, String] = Map.empty
  )(implicit formats: Formats, request: RealmRequest[_]): ServicePublicationRecord =
    ServicePublicationRecord(
      serviceId = record.id,
      namespace = record.namespace,
      name = record.name,
      desc = record.desc,
      group = record.group,
      labels = write(record.labels),
      metadata = write(metadata),
      sslPort = record.sslPort,
      sslPreferred = record.sslPreferred,
      priority = record.priority,
      protocols = write(record.protocols),
      hosts = write(record.hosts),
      paths = write(record.paths),
      methods = write(record.methods),
      upstreamId = record.upstreamId,
      pipelineId = record.pipelineId,
      policyId = record.policyId,
      enableWebSocket = record.enableWebSocket,
      enableTracing = record.enableTracing,
      enableMetrics = record.enableMetrics,
      enableLog = record.enableLog,
      requestIdTrusted = record.requestIdTrusted,
      requestIdRespond = record.requestIdRespond,
      requestIdHeader = record.requestIdHeader,
      requestOptions = record.requestOptions.map(it => write(it)),
      redirectOptions = record.redirectOptions.map(it => write(it)),
      rewriteOptions = record.rewriteOptions.map(it => write(it)),
      publishTime = System.currentTimeMillis(),
      publisher = request.client,
      publishAction = action,
    )

  /**
   * Decodes protocols, hosts, paths and methods into Sets, so duplicates collapse and order is
   * lost. For example, ["a.com","a.com"] becomes Set("a.com"). Every JSON field goes through Try
   * and falls back to empty, as in toService.
   */
  def toServicePublication(record: ServicePublicationRecord)(implicit formats: Formats): ServicePublication =
    ServicePublication(
      id = record.id,
      serviceId = record.serviceId,
      name = record.name,
      namespace = record.namespace,
      desc = record.desc,
      group = record.group,
      labels = Try(read[Seq[KeyValue]](record.labels)).getOrElse(Seq.empty),
      metadata = Try(read[Map[String, String]](record.metadata)).getOrElse(Map.empty),
      sslPort = record.sslPort,
      sslPreferred = record.sslPreferred,
      priority = record.priority,
      protocols = Try(read[Set[String]](record.protocols)).getOrElse(Set.empty),
      hosts = Try(read[Set[String]](record.hosts)).getOrElse(Set.empty),
      paths = Try(read[Set[String]](record.paths)).getOrElse(Set.empty),
      methods = Try(read[Set[String]](record.methods)).getOrElse(Set.empty),
      upstreamId = record.upstreamId,
      pipelineId = record.pipelineId,
      policyId = record.policyId,
      enableWebSocket = record.enableWebSocket,
      enableTracing = record.enableTracing,
      enableMetrics = record.enableMetrics,
      enableLog = record.enableLog,
      requestIdTrusted = record.requestIdTrusted,
      requestIdRespond = record.requestIdRespond,
      requestIdHeader = record.requestIdHeader,
      requestOptions = Try(record.requestOptions.map(it => read[ServiceRequest](it))).getOrElse(Option.empty),
      responseOptions = Try(record.redirectOptions.map(it => read[ServiceRedirect](it))).getOrElse(Option.empty),
      rewriteOptions = Try(record.rewriteOptions.map(it => read[ServiceRewrite](it))).getOrElse(Option.empty),
      publishTime = record.publishTime,
      publisher = record.publisher,
      publishAction = record.publishAction
    )

  /**
   * Parses the raw plugin map through Plugin.fromJsonMap and keys the plugins by name, so a
   * repeated name keeps only the last one. It then writes the result as a single JSON string, and
   * an empty input map gives an empty JSON object.
   */
  def toServicePlugins(plugins: Map[String, Any] = Map.empty)(implicit formats: Formats): String = {
    write(Plugin.fromJsonMap(plugins).map(it => (it.name, it)).toMap)
  }
}
