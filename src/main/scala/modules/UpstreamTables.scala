/*
 * Maps upstream definitions, their endpoints and their publication snapshots between the API model
 * in UpstreamProtocol and three relational tables managed with Slick. The companion object
 * converts each way: on the way in, it writes nested values (labels, nodes, probes, metadata) as
 * JSON text with json4s, and on the way out it reads them back. The class declares the upstreams,
 * upstream_endpoints and upstream_publications tables over a given database and JDBC profile. Its
 * setup method checks the database metadata and creates any of the three tables that are missing.
 * All conversions need an implicit json4s Formats that can handle the protocol types.
 */
package modules

import commons.KeyValue
import commons.util.UUIDs
import modules.UpstreamTables._
import modules.client.RealmRequest
import org.json4s.Formats
import org.json4s.jackson.Serialization
import protocol.ResourceGroupProtocol.MaxSort
import shapeless.{Generic, HNil}
import slick.jdbc.{JdbcBackend, JdbcProfile}
import slick.jdbc.meta.MTable
import slickless._
import protocol.UpstreamProtocol
import scala.concurrent.{ExecutionContext, Future}
import scala.util.Try

/**
 * Stateless converters between the protocol model and the row case classes. Every JSON field
 * written here is read back by the matching reverse converter with the same Formats.
 */
object UpstreamTables {

  /**
   * One row of the upstreams table. labels, nodes, livenessProbe and activenessProbe hold JSON
   * text. The field order and types must match the HList in UpstreamRecords exactly, because
   * Generic maps the columns to fields by position.
   */
  final case class UpstreamRecord(namespace: String,
                                  name: String,
                                  `type`: String,
                                  desc: Option[String],
                                  group: Option[String] = None,
                                  labels: String,
                                  protocol: String,
                                  nodes: String,
                                  discoveryId: Option[String],
                                  discoveryService: Option[String],
                                  retries: Int = 0,
                                  timeout: Int = 1000,
                                  idleTimeout: Int = -1,
                                  connectTimeout: Int = -1,
                                  livenessProbe: Option[String],
                                  activenessProbe: Option[String],
                                  published: Boolean,
                                  publishTime: Option[Long],
                                  lastPublishTime: Option[Long],
                                  createTime: Long,
                                  modifyTime: Long,
                                  deleted: Boolean,
                                  operator: String,
                                  sort: Int,
                                  id: String)

  /**
   * An immutable snapshot of an upstream taken at a publish action, tied to it by upstreamId. The
   * defaults for publishTime and id are evaluated again on every construction, so each snapshot
   * gets its own time and a fresh 32-character id.
   */
  final case class UpstreamPublicationRecord(namespace: String,
                                             name: String,
                                             `type`: String,
                                             desc: Option[String] = None,
                                             labels: String,
                                             metadata: String,
                                             protocol: String,
                                             nodes: String,
                                             discoveryId: Option[String],
                                             discoveryService: Option[String],
                                             retries: Int = 0,
                                             timeout: Int = 1000,
                                             idleTimeout: Int = -1,
                                             connectTimeout: Int = -1,
                                             livenessProbe: Option[String] = None,
                                             activenessProbe: Option[String] = None,
                                             publishTime: Long = System.currentTimeMillis(),
                                             publisher: String,
                                             publishAction: String,
                                             upstreamId: String,
                                             id: String = UUIDs.uuid32())

  /**
   * One row per upstream node, keyed by its own id and linked to its upstream by upstreamId. When
   * not given, weight defaults to 100 and down to false.
   */
  final case class EndpointRecord(namespace: String,
                                  upstreamId: String,
                                  host: String,
                                  port: Int,
                                  weight: Int = 100,
                                  down: Boolean = false,
                                  warmup: Option[Int] = None,
                                  startup: Option[Long] = None,
                                  refreshTime: Long,
                                  id: String = UUIDs.uuid32())

  /**
   * The sort order comes from the caller, not from the protocol record. Collections and probes
   * become JSON strings, and an absent probe stays None rather than being written as JSON.
   */
  def toUpstreamRecord(record: UpstreamProtocol.Upstream, sort: Int)(
      implicit formats: Formats) = UpstreamRecord(
    namespace = record.namespace,
    name = record.name,
    `type` = record.`type`,
    desc = record.desc,
    group = record.group,
    labels = Serialization.write(record.labels),
    protocol = record.protocol,
    nodes = Serialization.write(record.nodes),
    discoveryId = record.discoveryId,
    discoveryService = record.discoveryService,
    retries = record.retries,
    timeout = record.timeout,
    idleTimeout = record.idleTimeout,
    connectTimeout = record.connectTimeout,
    livenessProbe = record.livenessProbe.map(Serialization.write[UpstreamProtocol.LivenessProbe](_)),
    activenessProbe = record.activenessProbe.map(Serialization.write[UpstreamProtocol.ActivenessProbe](_)),
    published = record.published,
    publishTime = record.publishTime,
    lastPublishTime = record.lastPublishTime,
    deleted = record.deleted,
    createTime = record.createTime,
    modifyTime = record.modifyTime,
    operator = record.operator,
    sort = sort,
    id = record.id
  )

  /**
   * Rebuilds the API model from a stored row. groupName and discoveryName have no columns, so they
   * always come back as None.
   */
  def toUpstream(record: UpstreamRecord)(implicit formats: Formats) =
    UpstreamProtocol.Upstream(
      namespace = record.namespace,
      id = record.id,
      `type` = record.`type`,
      name = record.name,
      desc = record.desc,
      group = record.group,
      groupName = None,
      labels = Try(Serialization.read[Seq[KeyValue]](record.labels)).getOrElse(Seq.empty),
      protocol = record.protocol,
      nodes = Serialization.read[Seq[UpstreamProtocol.Endpoint]](record.nodes),
      discoveryId = record.discoveryId,
      discoveryName = None,
      discoveryService = record.discoveryService,
      retries = record.retries,
      timeout = record.timeout,
      idleTimeout = record.idleTimeout,
      connectTimeout = record.connectTimeout,
      livenessProbe = Try(
        record.livenessProbe
          .map(Serialization.read[UpstreamProtocol.LivenessProbe](_))).getOrElse(Option.empty),
      activenessProbe = Try(
        record.activenessProbe
          .map(Serialization.read[UpstreamProtocol.ActivenessProbe](_))).getOrElse(Option.empty),
      published = record.published,
      deleted = record.deleted,
      publishTime = record.publishTime,
      lastPublishTime = record.lastPublishTime,
      createTime = record.createTime,
      modifyTime = record.modifyTime,
      operator = record.operator
    )

  /**
   * Builds a new publication snapshot from the current upstream. It needs an implicit
   * RealmRequest, whose client becomes the publisher. metadata is empty by default, which
   * serializes to an empty JSON object.
   */
  def toUpstreamPublicationRecord(record: UpstreamProtocol.Upstream,
                                  action: String,
                                  metadata: Map[String, String] = Map.empty)(
      implicit formats: Formats,
      request: RealmRequest[_]) =
    UpstreamPublicationRecord(
      namespace = record.namespace,
      name = record.name,
      `type` = record.`type`,
      desc = record.desc,
      labels = Serialization.write(record.labels),
      metadata = Serialization.write(metadata),
      protocol = record.protocol,
      nodes = Serialization.write(record.nodes),
      discoveryId = record.discoveryId,
      discoveryService = record.discoveryService,
      retries = record.retries,
      timeout = record.timeout,
      idleTimeout = record.idleTimeout,
      connectTimeout = record.connectTimeout,
      livenessProbe = record.livenessProbe.map(Serialization.write[UpstreamProtocol.LivenessProbe](_)),
      activenessProbe = record.activenessProbe.map(Serialization.write[UpstreamProtocol.ActivenessProbe](_)),
      publishTime = System.currentTimeMillis(),
      publisher = request.client,
      publishAction = action,
      upstreamId = record.id
    )

  /**
   * Reverse of toUpstreamPublicationRecord. It has the same tolerance rules as toUpstream: labels,
   * metadata and probes fall back to empty when unreadable, but nodes throws.
   */
  def toUpstreamPublication(record: UpstreamPublicationRecord)(implicit formats: Formats) =
    UpstreamProtocol.UpstreamPublication(
      id = record.id,
      upstreamId = record.upstreamId,
      namespace = record.namespace,
      name = record.name,
      `type` = record.`type`,
      desc = record.desc,
      labels = Try(Serialization.read[Seq[KeyValue]](record.labels)).getOrElse(Seq.empty),
      metadata = Try(Serialization.read[Map[String, String]](record.metadata)).getOrElse(Map.empty),
      protocol = record.protocol,
      nodes = Serialization.read[Seq[UpstreamProtocol.Endpoint]](record.nodes),
      discoveryId = record.discoveryId,
      discoveryService = record.discoveryService,
      retries = record.retries,
      timeout = record.timeout,
      idleTimeout = record.idleTimeout,
      connectTimeout = record.connectTimeout,
      livenessProbe = Try(
        record.livenessProbe
          .map(Serialization.read[UpstreamProtocol.LivenessProbe](_))).getOrElse(Option.empty),
      activenessProbe = Try(
        record.activenessProbe
          .map(Serialization.read[UpstreamProtocol.ActivenessProbe](_))).getOrElse(Option.empty),
      publishTime = record.publishTime,
      publisher = record.publisher,
      publishAction = record.publishAction
    )

  /**
   * Flattens one node of an upstream into an endpoint row. namespace and upstreamId come from the
   * parent, and the node keeps its own id.
   */
  def toEndpointRecord(upstream: UpstreamProtocol.Upstream, record: UpstreamProtocol.Endpoint) = {
    EndpointRecord(
      namespace = upstream.namespace,
      upstreamId = upstream.id,
      host = record.host,
      port = record.port,
      weight = record.weight,
      down = record.down,
      warmup = record.warmup,
      startup = record.startup,
      refreshTime = upstream.modifyTime,
      id = record.id
    )
  }
}

/**
  * 上游服务
  */
class UpstreamTables(val db: JdbcBackend#DatabaseDef, val profile: JdbcProfile) {
  import profile.api._

  /**
   * Slick mapping for UpstreamRecord. The columns are listed in any order here, but the projection
   * below fixes the order that matters.
   */
  class UpstreamRecords(tag: Tag) extends Table[UpstreamRecord](tag, "upstreams") {

    def namespace = column[String]("namespace", O.Length(200))

    def name = column[String]("name", O.Length(200))

    def `type` = column[String]("type", O.Length(200))

    def protocol = column[String]("protocol", O.Length(200))

    def nodes = column[String]("nodes")

    def retries = column[Int]("retries")

    def timeout = column[Int]("timeout")

    def idleTimeout = column[Int]("idle_timeout")

    def connectTimeout = column[Int]("connect_timeout")

    def discoveryId = column[Option[String]]("discovery_id")

    def discoveryService = column[Option[String]]("discovery_service")

    def livenessProbe = column[Option[String]]("liveness_probe")

    def activenessProbe = column[Option[String]]("activeness_probe")

    def desc = column[Option[String]]("desc")

    def labels = column[String]("labels")

    def group = column[Option[String]]("group", O.Length(64))

    /**
     * The column is named sort_order in the database. The default of 99999 only affects the
     * generated DDL, because inserts through the projection always supply sort.
     */
    def sort = column[Int]("sort_order", O.Default(MaxSort))

    def createTime = column[Long]("create_time")

    def modifyTime = column[Long]("modify_time")

    def deleted = column[Boolean]("deleted", O.Default(false))

    def publishTime = column[Option[Long]]("publish_time")

    def lastPublishTime = column[Option[Long]]("last_publish_time")

    def published = column[Boolean]("published", O.Default(false))

    def operator = column[String]("operator", O.Length(200))

    /**
     * A string primary key of at most 64 characters, which fits the 32-character ids made by
     * UUIDs.uuid32.
     */
    def id = column[String]("_id", O.Length(64), O.PrimaryKey)

    /**
     * Supports listing an upstream's rows within a namespace filtered by the deleted flag.
     */
    def index_1 = index("upstreams_idx_1", (namespace, deleted))

    /**
     * Supports listing a namespace in sort order.
     */
    def index_2 = index("upstreams_idx_2", (namespace, sort))

    /**
     * There are 25 columns, which is more than Slick's tuple mapping supports (22), so the
     * projection is an HList mapped through shapeless Generic. Reordering either this list or the
     * case class fields breaks the mapping or silently swaps values of the same type.
     */
    override def * =
      (namespace ::
        name ::
        `type` ::
        desc ::
        group ::
        labels ::
        protocol ::
        nodes ::
        discoveryId ::
        discoveryService ::
        retries ::
        timeout ::
        idleTimeout ::
        connectTimeout ::
        livenessProbe ::
        activenessProbe ::
        published ::
        publishTime ::
        lastPublishTime ::
        createTime ::
        modifyTime ::
        deleted ::
        operator ::
        sort ::
        id :: HNil).mappedWith(Generic[UpstreamRecord])

  }

  val upstreams = TableQuery[UpstreamRecords]

  /**
   * Slick mapping for EndpointRecord. With only ten columns it uses an ordinary tuple projection.
   */
  class EndpointRecords(tag: Tag) extends Table[EndpointRecord](tag, "upstream_endpoints") {

    def namespace = column[String]("namespace", O.Length(200))

    def host = column[String]("host")

    def port = column[Int]("port")

    def weight = column[Int]("weight")

    def down = column[Boolean]("down")

    def warmup = column[Option[Int]]("warmup")

    def startup = column[Option[Long]]("startup")

    def refreshTime = column[Long]("refresh_time")

    /**
     * Matches the upstreams _id length. No foreign key is declared, so the database does not
     * enforce that the upstream exists.
     */
    def upstreamId = column[String]("upstream_id", O.Length(64))

    def id = column[String]("_id", O.Length(64), O.PrimaryKey)

    /**
     * Serves lookups of all endpoints of one upstream, with namespace as the second key.
     */
    def index_1 = index("upstream_endpoints_idx_1", (upstreamId, namespace))

    /**
     * The tuple order must follow the EndpointRecord constructor, because tupled and unapply
     * convert by position.
     */
    override def * =
      (namespace,
       upstreamId,
       host,
       port,
       weight,
       down,
       warmup,
       startup,
       refreshTime,
       id) <> (EndpointRecord.tupled, EndpointRecord.unapply)

  }

  val upstreamEndpoints = TableQuery[EndpointRecords]

  /**
   * Slick mapping for publication snapshots. Its columns mirror the upstreams columns plus
   * metadata, publisher, publishAction and upstreamId.
   */
  class UpstreamPublicationRecords(tag: Tag)
      extends Table[UpstreamPublicationRecord](tag, "upstream_publications") {

    def namespace = column[String]("namespace", O.Length(200))

    def name = column[String]("name", O.Length(200))

    def `type` = column[String]("type", O.Length(200))

    def protocol = column[String]("protocol", O.Length(200))

    def nodes = column[String]("nodes")

    def retries = column[Int]("retries")

    def timeout = column[Int]("timeout")

    def idleTimeout = column[Int]("idle_timeout")

    def connectTimeout = column[Int]("connect_timeout")

    def discoveryId = column[Option[String]]("discovery_id")

    def discoveryService = column[Option[String]]("discovery_service")

    def livenessProbe = column[Option[String]]("liveness_probe")

    def activenessProbe = column[Option[String]]("activeness_probe")

    def desc = column[Option[String]]("desc")

    def labels = column[String]("labels")

    def metadata = column[String]("metadata")

    /**
     * Not optional here, unlike in upstreams, because every snapshot is stamped when it is built.
     */
    def publishTime = column[Long]("publish_time")

    def publisher = column[String]("publisher", O.Length(200))

    /**
     * Limited to 48 characters, so action names passed to toUpstreamPublicationRecord must fit.
     */
    def publishAction = column[String]("publish_action", O.Length(48))

    def upstreamId = column[String]("upstream_id", O.Length(64))

    def id = column[String]("_id", O.Length(64), O.PrimaryKey)

    /**
     * Serves the publication history of one upstream.
     */
    def index_1 = index("upstream_publications_idx_1", (upstreamId, namespace))

    /**
     * Serves lookups of what a given publisher released in a namespace.
     */
    def index_2 = index("upstream_publications_idx_2", (publisher, namespace))

    /**
     * Positional HList mapping as for upstreams. The order must equal the
     * UpstreamPublicationRecord fields, from namespace through id.
     */
    override def * =
      (namespace ::
        name ::
        `type` ::
        desc ::
        labels ::
        metadata ::
        protocol ::
        nodes ::
        discoveryId ::
        discoveryService ::
        retries ::
        timeout ::
        idleTimeout ::
        connectTimeout ::
        livenessProbe ::
        activenessProbe ::
        publishTime ::
        publisher ::
        publishAction ::
        upstreamId ::
        id :: HNil).mappedWith(Generic[UpstreamPublicationRecord])

  }

  val upstreamPublications = TableQuery[UpstreamPublicationRecords]

  /**
   * Creates whichever of the three tables do not yet exist and completes with Unit. It is safe to
   * call on every start, since existing tables are left untouched.
   */
  def setup(tableSchema: Option[String] = None, tablePattern: Option[String] = None)(
      implicit ec: ExecutionContext): Future[Unit] = {
    // Without a pattern, "%" matches every table name visible under the given schema.
    db.run(MTable.getTables(tableSchema, tableSchema, tablePattern.orElse(Some("%")), None))
      .flatMap((tables) => {
        // Collects only the DDL actions that are needed, in the order upstreams, publications,
        // endpoints.
        var actions = Vector.empty[DBIOAction[Unit, NoStream, Effect.Schema]]

        // The match is on the bare table name, so a same-named table in any schema returned by the
        // metadata query counts as existing.
        if (!tables.exists(_.name.name == upstreams.baseTableRow.tableName)) {
          actions = actions :+ upstreams.schema.createIfNotExists
        }

        if (!tables.exists(_.name.name == upstreamPublications.baseTableRow.tableName)) {
          actions = actions :+ upstreamPublications.schema.createIfNotExists
        }

        if (!tables.exists(_.name.name == upstreamEndpoints.baseTableRow.tableName)) {
          actions = actions :+ upstreamEndpoints.schema.createIfNotExists
        }

        // When all three tables exist, no second database round trip is made.
        if (actions.isEmpty) {
          Future.unit
        } else {
          // DBIO.seq runs the creations one after another. createIfNotExists also covers a table
          // created between the metadata check and this run.
          db.run(DBIO.seq(actions: _*))
        }
      })
  }

}
