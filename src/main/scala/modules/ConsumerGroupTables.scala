/*
 * Maps consumer groups and their publication snapshots onto two Slick tables, and converts between
 * the stored rows and the protocol objects. Rows keep labels, plugins and metadata as JSON text.
 * The companion's conversion methods write that text with json4s on the way in and parse it back
 * on the way out, falling back to empty collections when it cannot be read. Call setup before
 * querying: it creates only the tables that the JDBC metadata lookup does not already list. A
 * publication row copies a group's state at publish time and points back to the group through
 * consumerGroupId.
 */
package modules

import commons.KeyValue
import commons.util.UUIDs
import modules.ConsumerGroupTables.{ConsumerGroupPublicationRecord, ConsumerGroupRecord}
import modules.client.RealmRequest
import org.json4s.Formats
import org.json4s.jackson.Serialization._
import protocol.ConsumerGroupProtocol.{ConsumerGroup, ConsumerGroupPublication}
import protocol.PluginProtocol.Plugin
import protocol.ResourceGroupProtocol.MaxSort

import scala.concurrent.{ExecutionContext, Future}
import scala.util.Try
import slick.lifted.{Index, ProvenShape}

/**
 * Table definitions come from profile.api, so the same mappings follow whichever JDBC profile the
 * caller passes in along with db.
 */
class ConsumerGroupTables(val db: slick.jdbc.JdbcBackend#DatabaseDef, val profile: slick.jdbc.JdbcProfile) {

  import profile.api._

  class ConsumerGroupRecords(tag: Tag) extends Table[ConsumerGroupRecord](tag, "consumer_groups") {
    def namespace: Rep[String] = column[String]("namespace", O.Length(200))

    def name: Rep[String] = column[String]("name", O.Length(200))

    def desc: Rep[Option[String]] = column[Option[String]]("desc")

    def group: Rep[Option[String]] = column[Option[String]]("group", O.Length(64))

    /**
     * Holds the JSON array of KeyValue that toConsumerGroupRecord writes; toConsumerGroup reads it
     * back.
     */
    def labels: Rep[String] = column[String]("labels")

    /**
     * Holds the string from ConsumerGroup.serialize, which toConsumerGroup parses back with
     * Plugin.fromJsonMap.
     */
    def plugins: Rep[String] = column[String]("plugins")

    def published: Rep[Boolean] = column[Boolean]("published", O.Default(false))

    def publishTime: Rep[Option[Long]] = column[Option[Long]]("publish_time")

    def lastPublishTime: Rep[Option[Long]] = column[Option[Long]]("last_publish_time")

    def createTime: Rep[Long] = column[Long]("create_time")

    def modifyTime: Rep[Long] = column[Long]("modify_time")

    def deleted: Rep[Boolean] = column[Boolean]("deleted", O.Default(false))

    def operator: Rep[String] = column[String]("operator", O.Length(200))

    /**
     * The Scala name is sort but the column is sort_order. The 99999 default becomes part of the
     * generated DDL.
     */
    def sort: Rep[Int] = column[Int]("sort_order", O.Default(MaxSort))

    def id: Rep[String] = column[String]("_id", O.Length(64), O.PrimaryKey)

    /**
     * Composite index on (namespace, deleted), for lookups that filter on both columns together.
     */
    def index_1: Index = index("consumer_groups_idx_1", (namespace, deleted))

    /**
     * tupled and unapply map fields by position, so this tuple must list columns in
     * ConsumerGroupRecord's parameter order, with group fourth and id last.
     */
    override def * : ProvenShape[ConsumerGroupRecord] =
      (namespace, name, desc, group, labels, plugins, published, publishTime, lastPublishTime,
        createTime, modifyTime, deleted, operator, sort, id) <> (ConsumerGroupRecord.tupled, ConsumerGroupRecord.unapply)


  }

  val consumerGroups = TableQuery[ConsumerGroupRecords]

  class ConsumerGroupPublicationRecords(tag: Tag) extends Table[ConsumerGroupPublicationRecord](tag, "consumer_group_publications") {
    def namespace: Rep[String] = column[String]("namespace", O.Length(200))

    def name: Rep[String] = column[String]("name", O.Length(200))

    def plugins: Rep[String] = column[String]("plugins")

    def desc: Rep[Option[String]] = column[Option[String]]("desc")

    def labels: Rep[String] = column[String]("labels")

    def metadata: Rep[String] = column[String]("metadata")

    def publishTime: Rep[Long] = column[Long]("publish_time")

    def publisher: Rep[String] = column[String]("publisher", O.Length(200))

    def publishAction: Rep[String] = column[String]("publish_action", O.Length(48))

    def consumerGroupId: Rep[String] = column[String]("consumer_group_id", O.Length(64))

    def id: Rep[String] = column[String]("_id", O.Length(64), O.PrimaryKey)

    def index_1: Index = index("consumer_group_publications_idx_1", (consumerGroupId, namespace))

    def index_2: Index = index("consumer_group_publications_idx_2", (publisher, namespace))

    /**
     * Here desc comes before plugins, unlike the column declarations above, because the tuple must
     * follow ConsumerGroupPublicationRecord's parameter order.
     */
    override def * : ProvenShape[ConsumerGroupPublicationRecord] =
      (namespace, name, desc, labels, metadata, plugins, publishTime, publisher, publishAction,
        consumerGroupId, id) <> (ConsumerGroupPublicationRecord.tupled, ConsumerGroupPublicationRecord.unapply)
  }

  val consumerGroupPublications = TableQuery[ConsumerGroupPublicationRecords]

  /**
   * tableSchema is passed as both the catalog and the schema filter of getTables. When no pattern
   * is given, "%" matches every table name.
   */
  def setup(tableSchema: Option[String] = None, tablePattern: Option[String] = None)(implicit ec: ExecutionContext): Future[Unit] =
    db.run(slick.jdbc.meta.MTable.getTables(tableSchema, tableSchema, tablePattern.orElse(Some("%")), None))
      .flatMap(tables => {
        // Collects only the create statements that are needed, so that the second round-trip can
        // be skipped entirely.
        var actions = Vector.empty[DBIOAction[Unit, NoStream, Effect.Schema]]
        // Compares against the exact table name. If the listing misses a table, createIfNotExists
        // still stops a second creation.
        if (!tables.exists(_.name.name == consumerGroups.baseTableRow.tableName)) {
          actions = actions :+ consumerGroups.schema.createIfNotExists
        }
        if (!tables.exists(_.name.name == consumerGroupPublications.baseTableRow.tableName)) {
          actions = actions :+ consumerGroupPublications.schema.createIfNotExists
        }
        // With both tables present this returns Future.unit without touching the database;
        // otherwise DBIO.seq runs the creations one after another.
        if (actions.isEmpty) Future.unit else db.run(DBIO.seq(actions: _*))
      })

}

object ConsumerGroupTables {

  final case class ConsumerGroupRecord(namespace: String,
                                       name: String,
                                       desc: Option[String],
                                       group: Option[String] = None,
                                       labels: String,
                                       plugins: String,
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
   * sort is not part of ConsumerGroup, so the caller supplies it. Labels are written as JSON and
   * plugins through record.serialize, matching what toConsumerGroup parses.
   */
  def toConsumerGroupRecord(record: ConsumerGroup, sort: Int)(implicit formats: Formats): ConsumerGroupRecord = {
    ConsumerGroupRecord(
      namespace = record.namespace,
      name = record.name,
      desc = record.desc,
      group = record.group,
      labels = write(record.labels),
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
  }

  /**
   * groupName is always None here and sort is dropped. Unreadable labels or plugins become empty
   * collections rather than failing. Plugins are keyed by name, and toMap keeps the last plugin
   * when two share a name.
   */
  def toConsumerGroup(record: ConsumerGroupRecord)(implicit formats: Formats): ConsumerGroup =
    ConsumerGroup(
      id = record.id,
      namespace = record.namespace,
      name = record.name,
      desc = record.desc,
      group = record.group,
      groupName = None,
      labels = Try(read[Seq[KeyValue]](record.labels)).getOrElse(Seq.empty),
      plugins = Try(Plugin.fromJsonMap(record.plugins).map(it => it.name -> it).toMap).getOrElse(Map.empty),
      published = record.published,
      publishTime = record.publishTime,
      lastPublishTime = record.lastPublishTime,
      createTime = record.createTime,
      modifyTime = record.modifyTime,
      deleted = record.deleted,
      operator = record.operator
    )

  /**
   * The id default calls uuid32 each time a record is built without one, so every publication
   * becomes a new row.
   */
  final case class ConsumerGroupPublicationRecord(namespace: String,
                                                  name: String,
                                                  desc: Option[String] = None,
                                                  labels: String,
                                                  metadata: String,
                                                  plugins: String,
                                                  publishTime: Long,
                                                  publisher: String,
                                                  publishAction: String,
                                                  consumerGroupId: String,
                                                  id: String = UUIDs.uuid32())

  /**
   * publishTime is the current wall-clock time in milliseconds and publisher is the requesting
   * client. consumerGroupId is set from record.id to tie the snapshot to its group. The metadata
   * map is stored as JSON, and the default empty map writes an empty object.
   */
  def toConsumerGroupPublicationRecord(record: ConsumerGroup, action: String, metadata: Map[String, String] = Map.empty)(implicit formats: Formats, request: RealmRequest[_]): ConsumerGroupPublicationRecord = {
    ConsumerGroupPublicationRecord(
      namespace = record.namespace,
      name = record.name,
      desc = record.desc,
      labels = write(record.labels),
      metadata = write(metadata),
      plugins = record.serialize,
      publishTime = System.currentTimeMillis(),
      publisher = request.client,
      publishAction = action,
      consumerGroupId = record.id
    )
  }

  /**
   * Mirrors toConsumerGroup. Labels, metadata and plugins each fall back to empty independently
   * when their JSON cannot be parsed.
   */
  def toConsumerGroupPublication(record: ConsumerGroupPublicationRecord)(implicit formats: Formats): ConsumerGroupPublication = {
    ConsumerGroupPublication(
      id = record.id,
      consumerGroupId = record.consumerGroupId,
      namespace = record.namespace,
      name = record.name,
      desc = record.desc,
      labels = Try(read[Seq[KeyValue]](record.labels)).getOrElse(Seq.empty),
      metadata = Try(read[Map[String, String]](record.metadata)).getOrElse(Map.empty),
      plugins = Try(Plugin.fromJsonMap(record.plugins).map(it => it.name -> it).toMap).getOrElse(Map.empty),
      publishTime = record.publishTime,
      publisher = record.publisher,
      publishAction = record.publishAction
    )
  }
}
