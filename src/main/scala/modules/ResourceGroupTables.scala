/*
 * Maps resource groups between the protocol Group type and a Slick table row, and defines the
 * "groups" table for a given database and profile. The companion holds the row case class and the
 * conversions toGroup and toRecord that copy all six fields positionally in both directions. The
 * class builds the column mapping, its unique indexes and a setup step that creates the table when
 * database metadata does not list it. Run setup before using the groups query.
 */
package modules

import commons.util.UUIDs
import protocol.ResourceGroupProtocol.Group
import slick.jdbc.{JdbcBackend, JdbcProfile}
import slick.jdbc.meta.MTable

import scala.concurrent.{ExecutionContext, Future}

object ResourceGroupTables {

  /**
   * When omitted, id gets a UUIDs.uuid32() value and refreshTime the current epoch milliseconds,
   * both evaluated per construction.
   */
  final case class GroupRecord(
                                id: String = UUIDs.uuid32(),
                                namespace: String,
                                name: String,
                                sort: Int,
                                desc: Option[String],
                                refreshTime: Long = System.currentTimeMillis()
                              )

  def toGroup(record: GroupRecord): Group =
    Group(
      record.id,
      record.namespace,
      record.name,
      record.sort,
      record.desc,
      record.refreshTime
    )

  /**
   * The field order must match the Group constructor since arguments are positional.
   */
  def toRecord(record: Group): GroupRecord =
    GroupRecord(
      record.id,
      record.namespace,
      record.name,
      record.sort,
      record.desc,
      record.refreshTime
    )

}

class ResourceGroupTables(val db: JdbcBackend#DatabaseDef, val profile: JdbcProfile) {

  import profile.api._

  import ResourceGroupTables._

  class GroupRecords(tag: Tag) extends Table[GroupRecord](tag, "groups") {
    def id = column[String]("_id", O.Length(64), O.PrimaryKey)

    def namespace = column[String]("namespace", O.Length(200))

    def name = column[String]("name", O.Length(200))

    def sort = column[Int]("sort_order")

    def desc = column[Option[String]]("desc")

    def refreshTime = column[Long]("refresh_time")

    /**
     * Within one namespace, no two groups may share a name.
     */
    def index_1 = index("groups_idx_1", (namespace, name), unique = true)

    /**
     * Within one namespace, sort values must also be unique, so swapping two groups' order in
     * place can hit this constraint.
     */
    def index_2 = index("groups_idx_2", (namespace, sort), unique = true)

    /**
     * Tuple order must follow GroupRecord's field order because the mapping goes through tupled
     * and unapply.
     */
    override def * : slick.lifted.ProvenShape[GroupRecord] =
      (
        id,
        namespace,
        name,
        sort,
        desc,
        refreshTime
      ) <> (GroupRecord.tupled, GroupRecord.unapply)
  }

  val groups = TableQuery[GroupRecords]

  // Creates the groups table when it does not exist yet
  def setup(tableSchema: Option[String] = None, tablePattern: Option[String] = None)(implicit ec: ExecutionContext): Future[Unit] = {
    // A missing tablePattern becomes "%", which lists every table visible under the given schema.
    db.run(MTable.getTables(tableSchema, tableSchema, tablePattern.orElse(Some("%")), types = None)).flatMap { tables =>
      var actions = Vector.empty[DBIOAction[_, NoStream, Effect.Schema]]
      // Name match is exact; createIfNotExists still guards against a table the listing missed.
      if (!tables.exists(_.name.name == groups.baseTableRow.tableName)) actions :+= groups.schema.createIfNotExists
      // When nothing is missing, no second database call is made.
      if (actions.nonEmpty) db.run(DBIO.seq(actions: _*)) else Future.unit
    }
  }

}
