/*
 * Maps namespace protocol objects to flat database rows and back, and declares the Slick tables
 * that hold those rows. In the companion object, a namespace's proxy and dapr lists and its
 * optional Prometheus and Zipkin settings become JSON text inside one namespace row, while an
 * admin's allowed and blocked node lists become JSON arrays. Proxy and dapr servers also have row
 * types of their own, with the nested gRPC and HTTP settings spread into plain columns plus a
 * caller-given sort position. The class binds each row type to a table for one database and
 * profile, and `setup` creates only the tables that are not yet there. Every JSON conversion needs
 * an implicit json4s `Formats` that can handle the protocol types.
 */
package modules

import commons.util.{Strings, UUIDs}
import org.json4s.jackson.Serialization
import protocol.NamespaceProtocol._
import slick.jdbc.JdbcBackend
import slick.jdbc.JdbcProfile
import slick.jdbc.meta.MTable

import scala.concurrent.{ExecutionContext, Future}
import scala.util.Try

/**
 * Row types and the pure converters between rows and protocol objects; nothing here touches the
 * database.
 */
object NamespaceTables {

  /**
   * `proxies` and `daprs` hold JSON arrays as text, and `prometheus` and `zipkin` hold a JSON
   * object or None.
   */
  final case class NamespaceRecord(namespace: String,
                                   name: String,
                                   desc: Option[String],
                                   createTime: Long,
                                   modifyTime: Long,
                                   disabled: Boolean,
                                   deleted: Boolean,
                                   proxies: String,
                                   daprs: String,
                                   prometheus: Option[String],
                                   zipkin: Option[String])

  /**
   * The defaults are evaluated when the record is built, so `linkTime` is the build time rather
   * than the insert time.
   */
  final case class NamespaceLinkRecord(namespace: String,
                                       adminId: String,
                                       deleted: Boolean = false,
                                       linkTime: Long = System.currentTimeMillis())

  /**
   * Each construction without an explicit `id` draws a fresh uuid32, and both timestamps take the
   * current time at that moment.
   */
  final case class NamespaceAdminRecord(name: String,
                                        username: String,
                                        password: String,
                                        allowNodes: String,
                                        blockNodes: String,
                                        createTime: Long = System.currentTimeMillis(),
                                        modifyTime: Long = System.currentTimeMillis(),
                                        disabled: Boolean = false,
                                        deleted: Boolean = false,
                                        id: String = UUIDs.uuid32())

  /**
   * Flattened form of a proxy server; because `id` defaults to a new uuid32, building a record
   * twice from the same server gives two rows with different keys.
   */
  final case class ProxyServerRecord(namespace: String,
                                     grpcHost: String,
                                     grpcPort: Int,
                                     grpcDeadline: Int,
                                     grpcMaxInboundMessageSize: Int,
                                     grpcMaxInboundMetadataSize: Int,
                                     httpHost: String,
                                     httpPort: Int,
                                     httpsHost: String,
                                     httpsPort: Int,
                                     sort: Int,
                                     id: String = UUIDs.uuid32())

  /**
   * Flattened form of a dapr server: gRPC settings only, with the same fresh-id default as proxy
   * rows.
   */
  final case class DaprServerRecord(namespace: String,
                                    grpcHost: String,
                                    grpcPort: Int,
                                    grpcDeadline: Int,
                                    grpcMaxInboundMessageSize: Int,
                                    grpcMaxInboundMetadataSize: Int,
                                    sort: Int,
                                    id: String = UUIDs.uuid32())

  /**
   * A None setting stays a SQL null instead of the JSON text null, which `toNamespace` then reads
   * back as None.
   */
  def toNamespaceRecord(record: Namespace)(implicit formats: org.json4s.Formats): NamespaceRecord = NamespaceRecord(
    namespace = record.namespace,
    name = record.name,
    desc = record.desc,
    createTime = record.createTime,
    modifyTime = record.modifyTime,
    disabled = record.disabled,
    deleted = record.deleted,
    proxies = Serialization.write(record.proxies),
    daprs = Serialization.write(record.daprs),
    prometheus = record.prometheus.map(it => Serialization.write(it)),
    zipkin = record.zipkin.map(it => Serialization.write(it))
  )

  /**
   * Reading is lenient: if a JSON column fails to parse, that field falls back to an empty Seq or
   * None instead of failing the whole conversion.
   */
  def toNamespace(record: NamespaceRecord)(implicit formats: org.json4s.Formats): Namespace = Namespace(
    namespace = record.namespace,
    name = record.name,
    desc = record.desc,
    createTime = record.createTime,
    modifyTime = record.modifyTime,
    disabled = record.disabled,
    deleted = record.deleted,
    proxies = Try(Serialization.read[Seq[ProxyServer]](record.proxies)).getOrElse(Seq.empty),
    daprs = Try(Serialization.read[Seq[DaprServer]](record.daprs)).getOrElse(Seq.empty),
    prometheus = Try {
      // Values that `Strings.nonEmpty` rejects count as absent, and a parse error inside the Try
      // also yields None.
      record.prometheus.filter(Strings.nonEmpty).map { it =>
        Serialization.read[PrometheusServer](it)
      }
    }.getOrElse(Option.empty),
    zipkin = Try {
      record.zipkin.filter(Strings.nonEmpty).map { it =>
        Serialization.read[ZipkinServer](it)
      }
    }.getOrElse(Option.empty)
  )

  /**
   * Unlike `toNamespace`, this is not wrapped in Try, so malformed node-list text throws from
   * json4s; for example, text ["a","b"] becomes Seq("a","b").
   */
  def toNamespaceAdmin(record: NamespaceAdminRecord)(implicit formats: org.json4s.Formats): NamespaceAdmin = NamespaceAdmin(
    id = record.id,
    name = record.name,
    username = record.username,
    password = record.password,
    allowNodes = Serialization.read[Seq[String]](record.allowNodes),
    blockNodes = Serialization.read[Seq[String]](record.blockNodes),
    createTime = record.createTime,
    modifyTime = record.modifyTime,
    disabled = record.disabled,
    deleted = record.deleted
  )

  /**
   * Passes `id` through explicitly, so the row keeps the admin's existing key rather than taking
   * the default uuid.
   */
  def toNamespaceAdminRecord(record: NamespaceAdmin)(implicit formats: org.json4s.Formats): NamespaceAdminRecord = NamespaceAdminRecord(
    name = record.name,
    username = record.username,
    password = record.password,
    allowNodes = Serialization.write(record.allowNodes),
    blockNodes = Serialization.write(record.blockNodes),
    createTime = record.createTime,
    modifyTime = record.modifyTime,
    disabled = record.disabled,
    deleted = record.deleted,
    id = record.id
  )

  /**
   * The caller chooses `sort`, for example 0 for the first server in a list; `id` is left to its
   * default, so each call mints a new key.
   */
  def toProxyServerRecord(record: ProxyServer, sort: Int): ProxyServerRecord = ProxyServerRecord(
    namespace = record.namespace,
    grpcHost = record.server.host,
    grpcPort = record.server.port,
    grpcDeadline = record.server.deadline,
    grpcMaxInboundMessageSize = record.server.maxInboundMessageSize,
    grpcMaxInboundMetadataSize = record.server.maxInboundMetadataSize,
    httpHost = record.http.host,
    httpPort = record.http.port,
    httpsHost = record.https.host,
    httpsPort = record.https.port,
    sort = sort
  )

  /**
   * Drops `sort` and `id`, so any ordering of the result has to come from the query that loaded
   * the rows.
   */
  def toProxyServer(record: ProxyServerRecord): ProxyServer = ProxyServer(
    namespace = record.namespace,
    server = GrpcServer(
      host = record.grpcHost,
      port = record.grpcPort,
      deadline = record.grpcDeadline,
      maxInboundMessageSize = record.grpcMaxInboundMessageSize,
      maxInboundMetadataSize = record.grpcMaxInboundMetadataSize
    ),
    http = Endpoint(
      host = record.httpHost,
      port = record.httpPort
    ),
    https = Endpoint(
      host = record.httpsHost,
      port = record.httpsPort
    )
  )

  /**
   * Same flattening as proxy servers, minus the HTTP and HTTPS endpoints.
   */
  def toDaprServerRecord(record: DaprServer, sort: Int): DaprServerRecord = DaprServerRecord(
    namespace = record.namespace,
    grpcHost = record.server.host,
    grpcPort = record.server.port,
    grpcDeadline = record.server.deadline,
    grpcMaxInboundMessageSize = record.server.maxInboundMessageSize,
    grpcMaxInboundMetadataSize = record.server.maxInboundMetadataSize,
    sort = sort
  )

  /**
   * Like `toProxyServer`, `sort` and `id` are not carried into the protocol object.
   */
  def toDaprServer(record: DaprServerRecord): DaprServer = DaprServer(
    namespace = record.namespace,
    server = GrpcServer(
      host = record.grpcHost,
      port = record.grpcPort,
      deadline = record.grpcDeadline,
      maxInboundMessageSize = record.grpcMaxInboundMessageSize,
      maxInboundMetadataSize = record.grpcMaxInboundMetadataSize
    )
  )
}

/**
 * Table definitions are built from `profile.api`, so column types and DDL follow the given JDBC
 * profile, and `db` runs both queries and schema setup.
 */
class NamespaceTables(val db: JdbcBackend#DatabaseDef, val profile: JdbcProfile) {

  import NamespaceTables._
  import profile.api._

  /**
   * Table "namespaces", keyed by the namespace string.
   */
  class NamespaceRecords(tag: Tag) extends Table[NamespaceRecord](tag, "namespaces") {
    /**
     * The tuple order must match the `NamespaceRecord` constructor exactly, because `tupled` and
     * `unapply` map fields by position.
     */
    override def * = (namespace, name, desc, createTime, modifyTime, disabled, deleted, proxies, daprs, prometheus, zipkin) <> ((NamespaceRecord.apply _).tupled, NamespaceRecord.unapply)

    // columns
    def namespace = column[String]("namespace", O.Length(200), O.PrimaryKey)
    def name = column[String]("name", O.Length(200))
    /**
     * The column name desc is a SQL keyword, so its DDL relies on the profile quoting identifiers.
     */
    def desc = column[Option[String]]("desc")
    def createTime = column[Long]("create_time")
    def modifyTime = column[Long]("modify_time")
    /**
     * `O.Default` only sets the default in the generated DDL; inserts through the mapped
     * projection always send the record's own value.
     */
    def disabled = column[Boolean]("disabled", O.Default(false))
    def deleted = column[Boolean]("deleted", O.Default(false))
    /**
     * No `O.Length`, so the profile picks its default string type for this JSON text.
     */
    def proxies = column[String]("proxies")
    def daprs = column[String]("daprs")
    def prometheus = column[Option[String]]("prometheus")
    def zipkin = column[Option[String]]("zipkin")

    // indexes
    def index_1 = index("namespaces_idx_1", namespace, unique = true)
  }

  /**
   * Query root for namespace rows; the unique index on namespace repeats what the primary key
   * already enforces.
   */
  val namespaces = TableQuery[NamespaceRecords]

  /**
   * Join rows between admins and namespaces, with soft deletion through `deleted`.
   */
  class NamespaceLinkRecords(tag: Tag) extends Table[NamespaceLinkRecord](tag, "namespace_links") {
    /**
     * Field order here must match `NamespaceLinkRecord`, just as in the other projections.
     */
    override def * = (namespace, adminId, deleted, linkTime) <> ((NamespaceLinkRecord.apply _).tupled, NamespaceLinkRecord.unapply)

    // columns
    def namespace = column[String]("namespace", O.Length(200))
    /**
     * Length 64 matches the `_id` column of `namespace_admins` that this value refers to.
     */
    def adminId = column[String]("admin_id", O.Length(64))
    def deleted = column[Boolean]("deleted", O.Default(false))
    def linkTime = column[Long]("link_time")

    // primary key
    val pk = primaryKey("namespace_links_pk", (adminId, namespace))
  }

  val namespaceLinks = TableQuery[NamespaceLinkRecords]

  /**
   * Table "namespace_admins", keyed by `_id`; `allow_nodes` and `block_nodes` hold JSON arrays as
   * text.
   */
  class NamespaceAdminRecords(tag: Tag) extends Table[NamespaceAdminRecord](tag, "namespace_admins") {
    /**
     * `id` comes last here, matching its place in the `NamespaceAdminRecord` constructor.
     */
    override def * = (name, username, password, allowNodes, blockNodes, createTime, modifyTime, disabled, deleted, id) <> ((NamespaceAdminRecord.apply _).tupled, NamespaceAdminRecord.unapply)

    // columns
    def id = column[String]("_id", O.Length(64), O.PrimaryKey)
    def name = column[String]("name", O.Length(200))
    /**
     * A unique index on username rejects a second admin with the same username, even when the
     * existing one is soft-deleted.
     */
    def username = column[String]("username", O.Length(200))
    def password = column[String]("password", O.Length(200))
    def allowNodes = column[String]("allow_nodes")
    def blockNodes = column[String]("block_nodes")
    def createTime = column[Long]("create_time")
    def modifyTime = column[Long]("modify_time")
    def disabled = column[Boolean]("disabled", O.Default(false))
    def deleted = column[Boolean]("deleted", O.Default(false))

    // indexes
    def index_1 = index("namespace_admins_idx_1", username, unique = true)
  }

  val namespaceAdmins = TableQuery[NamespaceAdminRecords]

  /**
   * One row per proxy server of a namespace; the `namespace` column has no index or foreign key
   * declared here.
   */
  class ProxyServerRecords(tag: Tag) extends Table[ProxyServerRecord](tag, "namespace_proxy_servers") {
    override def * = (namespace, grpcHost, grpcPort, grpcDeadline, grpcMaxInboundMessageSize, grpcMaxInboundMetadataSize, httpHost, httpPort, httpsHost, httpsPort, sort, id) <> ((ProxyServerRecord.apply _).tupled, ProxyServerRecord.unapply)

    // columns
    def namespace = column[String]("namespace", O.Length(200))
    def grpcHost = column[String]("grpc_host", O.Length(200))
    def grpcPort = column[Int]("grpc_port")
    def grpcDeadline = column[Int]("grpc_deadline")
    def grpcMaxInboundMessageSize = column[Int]("grpc_max_inbound_message_size")
    def grpcMaxInboundMetadataSize = column[Int]("grpc_max_inbound_metadata_size")
    def httpHost = column[String]("http_host", O.Length(200))
    def httpPort = column[Int]("http_port")
    def httpsHost = column[String]("https_host", O.Length(200))
    def httpsPort = column[Int]("https_port")
    /**
     * The column is named `sort_order` while the Scala field stays `sort`.
     */
    def sort = column[Int]("sort_order")
    def id = column[String]("_id", O.Length(64), O.PrimaryKey)
  }

  val proxyServers = TableQuery[ProxyServerRecords]

  /**
   * One row per dapr server of a namespace, using the same column naming as the proxy table.
   */
  class DaprServerRecords(tag: Tag) extends Table[DaprServerRecord](tag, "namespace_dapr_servers") {
    override def * = (namespace, grpcHost, grpcPort, grpcDeadline, grpcMaxInboundMessageSize, grpcMaxInboundMetadataSize, sort, id) <> ((DaprServerRecord.apply _).tupled, DaprServerRecord.unapply)

    // columns
    def namespace = column[String]("namespace", O.Length(200))
    def grpcHost = column[String]("grpc_host", O.Length(200))
    def grpcPort = column[Int]("grpc_port")
    def grpcDeadline = column[Int]("grpc_deadline")
    def grpcMaxInboundMessageSize = column[Int]("grpc_max_inbound_message_size")
    def grpcMaxInboundMetadataSize = column[Int]("grpc_max_inbound_metadata_size")
    /**
     * Holds the position the caller passed to `toDaprServerRecord`.
     */
    def sort = column[Int]("sort_order")
    def id = column[String]("_id", O.Length(64), O.PrimaryKey)
  }

  val daprServers = TableQuery[DaprServerRecords]

  // DDL
  def setup(tableSchema: Option[String] = None, tablePattern: Option[String] = None)(implicit ec: ExecutionContext): Future[Unit] = {
    // `tableSchema` is passed as both catalog and schema, and a missing pattern becomes "%", which
    // lists every table the driver can see.
    db.run(MTable.getTables(tableSchema, tableSchema, tablePattern.orElse(Some("%")), None))
      .flatMap { tables =>
        // Collects one create action for each missing table, so a partly set-up database only gets
        // the tables it lacks.
        var actions = Vector.empty[DBIOAction[Unit, NoStream, Effect.Schema]]

        // Matching is on the bare table name and is case-sensitive; if the driver reports names in
        // another case, `createIfNotExists` still prevents a duplicate create.
        if (!tables.exists(_.name.name == namespaces.baseTableRow.tableName))
          actions = actions :+ namespaces.schema.createIfNotExists

        if (!tables.exists(_.name.name == namespaceLinks.baseTableRow.tableName))
          actions = actions :+ namespaceLinks.schema.createIfNotExists

        if (!tables.exists(_.name.name == namespaceAdmins.baseTableRow.tableName))
          actions = actions :+ namespaceAdmins.schema.createIfNotExists

        if (!tables.exists(_.name.name == proxyServers.baseTableRow.tableName))
          actions = actions :+ proxyServers.schema.createIfNotExists

        if (!tables.exists(_.name.name == daprServers.baseTableRow.tableName))
          actions = actions :+ daprServers.schema.createIfNotExists

        // When every table exists, no second database round trip is made; otherwise `DBIO.seq`
        // runs the creates one after another in the order they were added.
        if (actions.isEmpty) Future.unit else db.run(DBIO.seq(actions: _*))
      }
  }

}
