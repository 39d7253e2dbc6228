/*
 * Maps discovery definitions and their publication snapshots between protocol objects and flat
 * database rows, and declares the Slick tables that store them. The companion object turns
 * structured fields (labels, services, metadata, driver options) into JSON text on write and
 * parses that text back on read. On read, text that fails to parse becomes an empty value, or null
 * for driver options. The class binds the two row types to the "discoveries" and
 * "discovery_publications" tables under the given JDBC profile and database. Its setup method
 * creates whichever of those tables is missing, so it belongs before any query runs against them.
 */
package modules

import commons.util.UUIDs
import commons.KeyValue
import modules.client.RealmRequest
import org.json4s.Formats
import org.json4s.jackson.Serialization
import protocol.DiscoveryProtocol.{Discovery, DiscoveryOptions, DiscoveryPublication}
import protocol.ResourceGroupProtocol.MaxSort
import slick.jdbc.JdbcBackend
import slick.jdbc.JdbcProfile
import slick.jdbc.meta.MTable

import scala.concurrent.{ExecutionContext, Future}
import scala.util.Try

object DiscoveryTables {

  /**
   * Flat row for one discovery: labels, driverOptions and services hold JSON text, not structured
   * values. The createTime and modifyTime defaults are read from the clock each time a record is
   * built without them.
   */
  final case class DiscoveryRecord(
      namespace: String,
      name: String,
      desc: Option[String],
      group: Option[String],
      labels: String,
      driverType: String,
      driverOptions: String,
      services: String,
      published: Boolean = false,
      publishTime: Option[Long] = None,
      lastPublishTime: Option[Long] = None,
      createTime: Long = System.currentTimeMillis(),
      modifyTime: Long = System.currentTimeMillis(),
      deleted: Boolean = false,
      operator: String,
      sort: Int,
      id: String
  )

  /**
   * The sort value is not part of Discovery, so the caller must supply it. Labels and services go
   * through json4s Serialization, while driver options use their own toJson. For example, services
   * Seq("a", "b") is stored as the text ["a","b"].
   */
  def toDiscoveryRecord(record: Discovery, sort: Int)(implicit
      formats: Formats
  ): DiscoveryRecord = {
    DiscoveryRecord(
      record.namespace,
      record.name,
      record.desc,
      record.group,
      Serialization.write(record.labels),
      record.driverType,
      record.driverOptions.toJson,
      Serialization.write(record.services),
      record.published,
      record.publishTime,
      record.lastPublishTime,
      record.createTime,
      record.modifyTime,
      record.deleted,
      record.operator,
      sort,
      record.id
    )
  }

  /**
   * Reverse of toDiscoveryRecord, except that sort is dropped and groupName is always None. Each
   * JSON column is parsed inside Try, so bad stored text never throws here. Malformed labels or
   * services yield Seq.empty, and driver options that DiscoveryOptions.fromJson rejects for the
   * stored driverType yield null.
   */
  def toDiscovery(record: DiscoveryRecord)(implicit
      formats: Formats
  ): Discovery = {
    Discovery(
      id = record.id,
      namespace = record.namespace,
      name = record.name,
      desc = record.desc,
      group = record.group,
      groupName = None,
      labels = Try(Serialization.read[Seq[KeyValue]](record.labels))
        .getOrElse(Seq.empty),
      driverType = record.driverType,
      driverOptions = Try(
        DiscoveryOptions.fromJson(record.driverType, record.driverOptions)
      ).getOrElse(null),
      services =
        Try(Serialization.read[Seq[String]](record.services)).getOrElse(
          Seq.empty
        ),
      published = record.published,
      publishTime = record.publishTime,
      lastPublishTime = record.lastPublishTime,
      createTime = record.createTime,
      modifyTime = record.modifyTime,
      deleted = record.deleted,
      operator = record.operator
    )
  }

  /**
   * The id defaults to a fresh uuid32 for every record built without one, so each publication
   * becomes a new row rather than replacing an earlier one.
   */
  final case class DiscoveryPublicationRecord(
      namespace: String,
      name: String,
      desc: Option[String],
      labels: String,
      metadata: String,
      driverType: String,
      driverOptions: String,
      services: String,
      publishTime: Long,
      publisher: String,
      publishAction: String,
      discoveryId: String,
      id: String = UUIDs.uuid32()
  )

  /**
   * Snapshots a discovery at publish time. publishTime is the current clock, publisher comes from
   * the implicit request's client, and discoveryId points back to the discovery's id. The row id
   * is left to its per-record default.
   */
  def toDiscoveryPublicationRecord(
      record: Discovery,
      action: String,
      metadata: Map[String, String] = Map.empty
  )(implicit
      formats: Formats,
      request: RealmRequest[_]
  ): DiscoveryPublicationRecord = {
    DiscoveryPublicationRecord(
      record.namespace,
      record.name,
      record.desc,
      Serialization.write(record.labels),
      Serialization.write(metadata),
      record.driverType,
      record.driverOptions.toJson,
      Serialization.write(record.services),
      System.currentTimeMillis(),
      request.client,
      action,
      record.id
    )
  }

  /**
   * Uses the same lenient parsing as toDiscovery. Metadata that cannot be read as a string map
   * becomes an empty Map.
   */
  def toDiscoveryPublication(record: DiscoveryPublicationRecord)(implicit
      formats: Formats
  ): DiscoveryPublication = {
    DiscoveryPublication(
      id = record.id,
      discoveryId = record.discoveryId,
      namespace = record.namespace,
      name = record.name,
      desc = record.desc,
      labels = Try(Serialization.read[Seq[KeyValue]](record.labels))
        .getOrElse(Seq.empty),
      metadata = Try(Serialization.read[Map[String, String]](record.metadata))
        .getOrElse(Map.empty),
      driverType = record.driverType,
      driverOptions = Try(
        DiscoveryOptions.fromJson(record.driverType, record.driverOptions)
      ).getOrElse(null),
      services =
        Try(Serialization.read[Seq[String]](record.services)).getOrElse(
          Seq.empty
        ),
      publishTime = record.publishTime,
      publisher = record.publisher,
      publishAction = record.publishAction
    )
  }
}

/**
 * Column types and query syntax come from profile.api, so the same table definitions follow
 * whichever JDBC profile is passed in.
 */
class DiscoveryTables(val db: JdbcBackend#DatabaseDef, val profile: JdbcProfile) {
  import DiscoveryTables._
  import profile.api._

  class DiscoveryRecords(tag: Tag)
      extends Table[DiscoveryRecord](tag, "discoveries") {
    def namespace: Rep[String] = column[String]("namespace", O.Length(200))

    def name: Rep[String] = column[String]("name", O.Length(200))

    def desc: Rep[Option[String]] = column[Option[String]]("desc")

    def group: Rep[Option[String]] = column[Option[String]]("group")

    def labels: Rep[String] = column[String]("labels")

    def driverType: Rep[String] = column[String]("driver_type")

    def driverOptions: Rep[String] = column[String]("driver_options")

    def services: Rep[String] = column[String]("services")

    def published: Rep[Boolean] =
      column[Boolean]("published", O.Default(false))

    def publishTime: Rep[Option[Long]] = column[Option[Long]]("publish_time")

    def lastPublishTime: Rep[Option[Long]] =
      column[Option[Long]]("last_publish_time")

    def createTime: Rep[Long] = column[Long]("create_time")

    def modifyTime: Rep[Long] = column[Long]("modify_time")

    def deleted: Rep[Boolean] = column[Boolean]("deleted", O.Default(false))

    def operator: Rep[String] = column[String]("operator", O.Length(200))

    /**
     * The Scala field sort maps to the column "sort_order". Its 99999 default is a column default
     * used by the generated schema, not a default on DiscoveryRecord.
     */
    def sort: Rep[Int] = column[Int]("sort_order", O.Default(MaxSort))

    /**
     * The string id is the primary key, stored in column "_id" and limited to 64 characters.
     */
    def id: Rep[String] = column[String]("_id", O.Length(64), O.PrimaryKey)

    /** Index */
    def index_1 = index("discoveries_idx_1", (namespace, deleted))

    /**
     * The order of this tuple must match DiscoveryRecord's parameter order, because tupled and
     * unapply map fields by position.
     */
    override def * = (
      namespace,
      name,
      desc,
      group,
      labels,
      driverType,
      driverOptions,
      services,
      published,
      publishTime,
      lastPublishTime,
      createTime,
      modifyTime,
      deleted,
      operator,
      sort,
      id
    ) <> (DiscoveryRecord.tupled, DiscoveryRecord.unapply)
  }

  class DiscoveryPublicationRecords(tag: Tag)
      extends Table[DiscoveryPublicationRecord](
        tag,
        "discovery_publications"
      ) {
    def namespace: Rep[String] = column[String]("namespace", O.Length(200))

    def name: Rep[String] = column[String]("name", O.Length(200))

    def desc: Rep[Option[String]] = column[Option[String]]("desc")

    def labels: Rep[String] = column[String]("labels")

    def metadata: Rep[String] = column[String]("metadata")

    def driverType: Rep[String] = column[String]("driver_type")

    def driverOptions: Rep[String] = column[String]("driver_options")

    def services: Rep[String] = column[String]("services")

    def publishTime: Rep[Long] = column[Long]("publish_time")

    def publisher: Rep[String] =
      column[String]("publisher", O.Length(200))

    def publishAction: Rep[String] =
      column[String]("publish_action", O.Length(48))

    def discoveryId: Rep[String] =
      column[String]("discovery_id", O.Length(64))

    def id: Rep[String] = column[String]("_id", O.Length(64), O.PrimaryKey)

    /** Index */
    def index_1 = index("discovery_publications_idx_1", (discoveryId, namespace))

    /**
     * Second index, covering lookups by publisher within a namespace.
     */
    def index_2 = index("discovery_publications_idx_2", (publisher, namespace))

    /**
     * The order here must match DiscoveryPublicationRecord's parameters for the same positional
     * mapping.
     */
    override def * = (
      namespace,
      name,
      desc,
      labels,
      metadata,
      driverType,
      driverOptions,
      services,
      publishTime,
      publisher,
      publishAction,
      discoveryId,
      id
    ) <> (DiscoveryPublicationRecord.tupled, DiscoveryPublicationRecord.unapply)
  }

  val discoveries = TableQuery[DiscoveryRecords]

  val discoveryPublications = TableQuery[DiscoveryPublicationRecords]

  /**
   * Reads the database's table metadata and creates only the tables that are absent. tableSchema
   * is passed as both catalog and schema, and a missing tablePattern becomes "%", which matches
   * every table name.
   */
  def setup(
      tableSchema: Option[String] = None,
      tablePattern: Option[String] = None
  )(implicit ec: ExecutionContext): Future[Unit] = {
    db.run(
        MTable.getTables(
          tableSchema,
          tableSchema,
          tablePattern.orElse(Some("%")),
          None
        )
      )
      .flatMap { tables =>
        var actions = Vector.empty[profile.api.DBIOAction[Unit, NoStream, _]]
        // Only the bare table name is compared, so a table of that name returned by the lookup
        // counts as present whatever schema it is in.
        if (!tables.exists(_.name.name == discoveries.baseTableRow.tableName)) {
          actions = actions :+ discoveries.schema.createIfNotExists
        }
        if (!tables.exists(_.name.name == discoveryPublications.baseTableRow.tableName)) {
          actions = actions :+ discoveryPublications.schema.createIfNotExists
        }
        // When both tables exist, no second database call is made. Otherwise the pending creates
        // run in sequence, and createIfNotExists still guards against a table appearing in the
        // meantime.
        if (actions.isEmpty) Future.unit else db.run(DBIO.seq(actions: _*))
      }
  }
}
