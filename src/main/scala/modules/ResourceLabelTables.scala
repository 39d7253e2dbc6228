/*
 * Stores resource labels, each tied to an owner within a namespace, as rows of one Slick table,
 * and converts them to and from the protocol's Label type. The table class is bound to the given
 * database and profile, and setup must finish before queries so that the labels table exists. The
 * companion holds the row case class and the two conversions, which drop or add the owner fields.
 */
package modules

import protocol.ResourceLabelProtocol._
import slick.jdbc.{JdbcBackend, JdbcProfile}
import slick.jdbc.meta.MTable

import scala.concurrent.{ExecutionContext, Future}
class ResourceLabelTables(val db: JdbcBackend#DatabaseDef,
                          val profile: JdbcProfile) {

  import profile.api._

  val labels: TableQuery[LabelRecords] = TableQuery(new LabelRecords(_))

  class LabelRecords(tag: Tag)
      extends Table[ResourceLabelTables.LabelRecord](tag, "labels") {
    def namespace = column[String]("namespace", O.Length(200))
    def key = column[String]("key", O.Length(100))
    def value = column[String]("value", O.Length(200))
    def sort = column[Int]("sort_order")
    def ownerId = column[String]("owner_id", O.Length(64))
    def ownerCatalog = column[String]("owner_catalog", O.Length(64))
    def refreshTime = column[Long]("refresh_time")

    /**
     * Because value is part of the key, one owner can hold several values for the same key in a
     * namespace, but never the same value twice.
     */
    def pk =
      primaryKey("labels_pk", (namespace, ownerId, key, value))

    def index1 =
      index("labels_idx_1", (namespace, key, value))
    def index2 =
      index("labels_idx_2", (namespace, ownerCatalog))
    def index3 =
      index("labels_idx_3", (namespace, ownerId))

    override def * =
      (namespace, key, value, sort, ownerId, ownerCatalog, refreshTime) <>
        (ResourceLabelTables.LabelRecord.tupled, ResourceLabelTables.LabelRecord.unapply)
  }

  def setup(tableSchema: Option[String] = None,
            tablePattern: Option[String] = None)(
      implicit ec: ExecutionContext): Future[Unit] =
    // The schema argument is passed as both catalog and schema, and a missing pattern becomes "%",
    // which lists every table.
    db.run(
        MTable.getTables(tableSchema,
                         tableSchema,
                         tablePattern.orElse(Some("%")),
                         None))
      .flatMap { tables =>
        val existingTables = tables.map(mTable => mTable.name.name)
        val createIfNotExist
          : Seq[profile.ProfileAction[Unit, profile.api.NoStream, Effect.Schema]] =
          Seq(labels)
            .filter(table =>
              !existingTables.contains(table.baseTableRow.tableName))
            .map(_.schema.createIfNotExists)
        // When the table is already listed, nothing is sent and Future.unit avoids a second
        // database round trip.
        if (createIfNotExist.nonEmpty)
          db.run(profile.api.DBIO.seq(createIfNotExist: _*))
        else
          Future.unit
      }

}

object ResourceLabelTables {
  /**
   * The owner columns are dropped here, so toRecord needs them passed in.
   */
  def toLabel(record: LabelRecord): Label = {
    Label(record.namespace,
          record.key,
          record.value,
          record.sort,
          record.refreshTime)
  }

  def toRecord(record: Label,
               ownerId: String,
               ownerCatalog: String): LabelRecord = {
    LabelRecord(record.namespace,
                record.key,
                record.value,
                record.sort,
                ownerId,
                ownerCatalog,
                record.refreshTime)
  }

  /**
   * Rows built without refreshTime get the current epoch milliseconds.
   */
  final case class LabelRecord(namespace: String,
                               key: String,
                               value: String,
                               sort: Int,
                               ownerId: String,
                               ownerCatalog: String,
                               refreshTime: Long =
                                 System.currentTimeMillis())
}
