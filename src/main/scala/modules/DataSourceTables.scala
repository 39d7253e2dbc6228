/*
 * Stores data sources and their publication records in two Slick tables, and converts between the
 * domain `DataSource`/`DataSourcePublication` values and flat row case classes. Labels, metadata
 * and source options are kept as JSON text columns: the companion's converters serialize them on
 * the way in and parse them back leniently on the way out. `setup` creates any missing table and
 * must finish before queries touch these tables. The converters need an implicit `Formats`, and
 * building a publication row also needs the current `RealmRequest`.
 */
package modules

import commons.KeyValue
import commons.util.UUIDs.uuid32
import modules.DataSourceTables._
import modules.client.RealmRequest
import org.json4s.Formats
import org.json4s.jackson.Serialization._
import protocol.DataSourceProtocol._
import protocol.ResourceGroupProtocol.MaxSort
import slick.jdbc.{JdbcBackend, JdbcProfile}
import slick.jdbc.meta.MTable
import slick.lifted.{Index, ProvenShape}

import scala.concurrent.{ExecutionContext, Future}
import scala.util.Try

/**
 * Holds the table mappings for one database and profile; all queries built from `dataSources` and
 * `dataSourcePublications` must be run against `db`.
 */
class DataSourceTables(
  val db: JdbcBackend#DatabaseDef,
  val profile: JdbcProfile
) {
  import profile.api._

  /**
   * Rows are soft-deleted through the `deleted` flag, and the index on (namespace, deleted) serves
   * per-namespace listings that filter on it.
   */
  class DataSourceRecords(tag: Tag) extends Table[DataSourceRecord](tag, _tableName = "data_sources") {
    def namespace: Rep[String] = column[String]("namespace", O.Length(200))

    def name: Rep[String] = column[String]("name", O.Length(200))

    def desc: Rep[Option[String]] = column[Option[String]]("desc")

    def group: Rep[Option[String]] = column[Option[String]]("group")

    /**
     * Holds a JSON array of `KeyValue`, written by `toDataSourceRecord`.
     */
    def labels: Rep[String] = column[String]("labels")

    def sourceType: Rep[String] = column[String]("source_type")

    /**
     * JSON produced by `SourceOptions.toJson`; it is parsed back according to `source_type`, so
     * the two columns must change together.
     */
    def sourceOptions: Rep[String] = column[String]("source_options")

    def upstreamId: Rep[Option[String]] = column[Option[String]]("upstream_id", O.Length(64))

    def published: Rep[Boolean] = column[Boolean]("published", O.Default(false))

    def publishTime: Rep[Option[Long]] = column[Option[Long]]("publish_time")

    def lastPublishTime: Rep[Option[Long]] = column[Option[Long]]("last_publish_time")

    def createTime: Rep[Long] = column[Long]("create_time")

    def modifyTime: Rep[Long] = column[Long]("modify_time")

    def deleted: Rep[Boolean] = column[Boolean]("deleted", O.Default(false))

    def operator: Rep[String] = column[String]("operator", O.Length(200))

    /**
     * Rows inserted without a sort value get 99999.
     */
    def sort: Rep[Int] = column[Int]("sort_order", O.Default(MaxSort))

    def id: Rep[String] = column[String]("_id", O.Length(64), O.PrimaryKey)

    def index_1: Index = index("data_sources_idx_1", (namespace, deleted))

    /**
     * `DataSourceRecord.tupled` and `unapply` map fields by position, so this tuple must follow
     * the case class's field order; reorder both together.
     */
    override def * : ProvenShape[DataSourceRecord] =
      (
        namespace,
        name,
        desc,
        group,
        labels,
        sourceType,
        sourceOptions,
        upstreamId,
        published,
        publishTime,
        lastPublishTime,
        createTime,
        modifyTime,
        deleted,
        operator,
        sort,
        id
      ) <>
        (DataSourceRecord.tupled, DataSourceRecord.unapply)
  }

  val dataSources = TableQuery[DataSourceRecords]

  /**
   * Each row is a snapshot of a data source taken at one publish action and linked back to it by
   * `dataSourceId`.
   */
  class DataSourcePublicationRecords(tag: Tag)
      extends Table[DataSourcePublicationRecord](tag, "data_source_publications") {
    def namespace: Rep[String] = column[String]("namespace", O.Length(200))

    def name: Rep[String] = column[String]("name", O.Length(200))

    def desc: Rep[Option[String]] = column[Option[String]]("desc")

    def labels: Rep[String] = column[String]("labels")

    /**
     * JSON object of string pairs, written from the `metadata` map passed to
     * `toDataSourcePublicationRecord`.
     */
    def metadata: Rep[String] = column[String]("metadata")

    def sourceType: Rep[String] = column[String]("source_type")

    def sourceOptions: Rep[String] = column[String]("source_options")

    def publishTime: Rep[Long] = column[Long]("publish_time")

    def publisher: Rep[String] = column[String]("publisher", O.Length(200))

    def publishAction: Rep[String] = column[String]("publish_action", O.Length(48))

    def dataSourceId: Rep[String] = column[String]("data_source_id", O.Length(64))

    def id: Rep[String] = column[String]("_id", O.Length(64), O.PrimaryKey)

    def index_1: Index = index("data_source_publications_idx_1", (dataSourceId, namespace))

    def index_2: Index = index("data_source_publications_idx_2", (publisher, namespace))

    /**
     * The tuple order must match `DataSourcePublicationRecord`'s field order, as in the data
     * source projection.
     */
    override def * : ProvenShape[DataSourcePublicationRecord] =
      (
        namespace,
        name,
        desc,
        labels,
        metadata,
        sourceType,
        sourceOptions,
        publishTime,
        publisher,
        publishAction,
        dataSourceId,
        id
      ) <>
        (DataSourcePublicationRecord.tupled, DataSourcePublicationRecord.unapply)
  }

  val dataSourcePublications = TableQuery[DataSourcePublicationRecords]

  // Creates whichever of the two tables is not found yet.
  def setup(
    tableSchema: Option[String] = None,
    tablePattern: Option[String] = None
  )(
    implicit ec: ExecutionContext
  ): Future[Unit] = {
    // `tableSchema` is passed as both catalog and schema filter, and a missing pattern becomes
    // "%", which matches every table name.
    db.run(MTable.getTables(tableSchema, tableSchema, tablePattern.orElse(Some("%")), None)).flatMap { tables =>
      val actions = {
        // Only the bare table name is compared, so a same-named table from any returned schema
        // counts as existing.
        if (!tables.exists(_.name.name == dataSources.baseTableRow.tableName))
          Vector(dataSources.schema.createIfNotExists)
        else Vector.empty
      } ++ {
        if (!tables.exists(_.name.name == dataSourcePublications.baseTableRow.tableName))
          Vector(dataSourcePublications.schema.createIfNotExists)
        else Vector.empty
      }
      // When both tables exist, no second database round trip is made; otherwise `DBIO.seq` runs
      // the creates one after another.
      if (actions.isEmpty) Future.unit
      else db.run(profile.api.DBIO.seq(actions: _*))
    }
  }
}
object DataSourceTables {
  /**
   * The two timestamp defaults are each evaluated when the record is built, so they can differ by
   * a millisecond.
   */
  final case class DataSourceRecord(
    namespace: String,
    name: String,
    desc: Option[String],
    group: Option[String],
    labels: String,
    sourceType: String,
    sourceOptions: String,
    upstreamId: Option[String] = None,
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
   * `DataSource` carries no sort position, so the caller supplies it; labels and options become
   * JSON text.
   */
  def toDataSourceRecord(record: DataSource, sort: Int)(implicit formats: Formats): DataSourceRecord =
    DataSourceRecord(
      record.namespace,
      record.name,
      record.desc,
      record.group,
      write[Seq[KeyValue]](record.labels),
      record.sourceType,
      record.sourceOptions.toJson,
      record.upstreamId,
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

  /**
   * Decoding never fails on stored JSON: unreadable labels give an empty list and unreadable
   * options give a `NopSource`. `groupName` is left `None`, and the row's sort value is dropped.
   */
  def toDataSource(record: DataSourceRecord)(implicit formats: Formats): DataSource =
    DataSource(
      id = record.id,
      namespace = record.namespace,
      name = record.name,
      desc = record.desc,
      labels = Try(read[Seq[KeyValue]](record.labels)).getOrElse(Seq.empty),
      group = record.group,
      groupName = None,
      sourceType = record.sourceType,
      sourceOptions =
        Try(SourceOptions.fromJson(record.sourceType, record.sourceOptions)).getOrElse(new NopSource),
      published = record.published,
      publishTime = record.publishTime,
      lastPublishTime = record.lastPublishTime,
      createTime = record.createTime,
      modifyTime = record.modifyTime,
      deleted = record.deleted,
      operator = record.operator
    )

  /**
   * `id` defaults to a fresh `uuid32()` on every construction, so each publication row gets its
   * own key unless one is given.
   */
  final case class DataSourcePublicationRecord(
    namespace: String,
    name: String,
    desc: Option[String],
    labels: String,
    metadata: String,
    sourceType: String,
    sourceOptions: String,
    publishTime: Long,
    publisher: String,
    publishAction: String,
    dataSourceId: String,
    id: String = uuid32()
  )

  def toDataSourcePublicationRecord(
    record: DataSource,
    action: String,
    metadata: Map[String, String] = Map.empty
  )(
    implicit formats: Formats,
    request: RealmRequest[_]
  ): DataSourcePublicationRecord =
    // The publish time is the moment this row is built, not the data source's own `publishTime`.
    // The publisher is the client of the implicit request, and `id` is left to its generated
    // default.
    DataSourcePublicationRecord(
      record.namespace,
      record.name,
      record.desc,
      write[Seq[KeyValue]](record.labels),
      write[Map[String, String]](metadata),
      record.sourceType,
      record.sourceOptions.toJson,
      System.currentTimeMillis(),
      request.client,
      action,
      record.id
    )

  /**
   * Decoding is lenient as in `toDataSource`: bad labels give an empty list, bad metadata an empty
   * map, and bad options a `NopSource`.
   */
  def toDataSourcePublication(record: DataSourcePublicationRecord)(
    implicit formats: Formats
  ): DataSourcePublication =
    DataSourcePublication(
      id = record.id,
      dataSourceId = record.dataSourceId,
      namespace = record.namespace,
      name = record.name,
      desc = record.desc,
      labels = Try(read[Seq[KeyValue]](record.labels)).getOrElse(Seq.empty),
      metadata = Try(read[Map[String, String]](record.metadata)).getOrElse(Map.empty),
      sourceType = record.sourceType,
      sourceOptions =
        Try(SourceOptions.fromJson(record.sourceType, record.sourceOptions)).getOrElse(new NopSource),
      publishTime = record.publishTime,
      publisher = record.publisher,
      publishAction = record.publishAction
    )

}
