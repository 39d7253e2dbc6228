/*
 * Maps two record types onto relational tables with Slick and creates any that are missing. The
 * companion holds the row case classes, and the class, built from a database and a profile,
 * defines the table mappings through that profile's API. History rows accumulate per namespace and
 * provider, while tag rows keep one tags string per owner. setup lists the existing tables and
 * creates only the ones it does not find.
 */
package modules

import commons.util.UUIDs
import slick.jdbc.JdbcBackend
import slick.jdbc.JdbcProfile
import slick.jdbc.meta.MTable

import scala.concurrent.{ExecutionContext, Future}

object ResourceTraceTables {

  /**
   * Defaults are evaluated at each construction, so each record gets the current epoch
   * milliseconds and a fresh id unless these are given.
   */
  final case class TraceHistoryRecord(
    namespace: String,
    provider : String,
    metadata : String,
    createTime: Long = System.currentTimeMillis(),
    id        : String = UUIDs.uuid32()
  )

  final case class TraceTagRecord(
    namespace: String,
    provider : String,
    owner    : String,
    tags     : String
  )

}

class ResourceTraceTables(
  val db     : JdbcBackend#DatabaseDef,
  val profile: JdbcProfile
) {

  import ResourceTraceTables._
  import profile.api._

  class TraceHistoryRecords(tag: Tag) extends Table[TraceHistoryRecord](tag, "trace_histories") {
    def namespace = column[String]("namespace", O.Length(200))

    def provider = column[String]("provider", O.Length(200))

    def metadata = column[String]("metadata")

    def createTime = column[Long]("create_time")

    def id = column[String]("_id", O.Length(64))

    /**
     * Because id is part of the key, one namespace and provider pair can hold many history rows.
     */
    def pk = primaryKey("trace_histories_pk", (namespace, provider, id))

    /**
     * Namespace and provider come first and createTime follows, which suits time-ordered reads
     * within one pair.
     */
    def index_1 = index("trace_histories_idx_1", (namespace, provider, createTime))

    override def * : slick.lifted.ProvenShape[TraceHistoryRecord] = (namespace, provider, metadata, createTime, id) <> (TraceHistoryRecord.tupled, TraceHistoryRecord.unapply)
  }

  val traceHistories: TableQuery[TraceHistoryRecords] = TableQuery[TraceHistoryRecords]

  class TraceTagRecords(tag: Tag) extends Table[TraceTagRecord](tag, "trace_tags") {
    def namespace = column[String]("namespace", O.Length(200))

    def provider = column[String]("provider", O.Length(200))

    def owner = column[String]("owner", O.Length(200))

    def tags = column[String]("tags")

    /**
     * This key allows at most one tags row per owner within a namespace and provider.
     */
    def pk = primaryKey("trace_tags_pk", (namespace, provider, owner))

    override def * : slick.lifted.ProvenShape[TraceTagRecord] = (namespace, provider, owner, tags) <> (TraceTagRecord.tupled, TraceTagRecord.unapply)
  }

  val traceTags: TableQuery[TraceTagRecords] = TableQuery[TraceTagRecords]

  def setup(
    tableSchema: Option[String] = None,
    tablePattern: Option[String] = None
  )(implicit ec: ExecutionContext): Future[Unit] = {
    // tableSchema is passed as both the catalog and the schema pattern, and with no pattern given,
    // "%" lists every table name.
    db.run(MTable.getTables(tableSchema, tableSchema, tablePattern orElse Some("%"), None)).flatMap { tables =>
      var actions = Vector.empty[DBIOAction[Unit, NoStream, Effect.Schema]]

      // The name comparison is exact, so a table reported in another letter case counts as
      // missing.
      if (!tables.exists(_.name.name == traceHistories.baseTableRow.tableName)) {
        actions :+= traceHistories.schema.createIfNotExists
      }

      if (!tables.exists(_.name.name == traceTags.baseTableRow.tableName)) {
        actions :+= traceTags.schema.createIfNotExists
      }

      // When there is nothing to create, this skips a second database round trip.
      if (actions.isEmpty) {
        Future.unit
      } else {
        // DBIO.seq runs the create actions one after another, in the order they were added.
        db.run(DBIO.seq(actions: _*))
      }
    }
  }
}
