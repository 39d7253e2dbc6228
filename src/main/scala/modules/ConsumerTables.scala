/*
 * Maps consumer domain objects to and from flat database rows and declares the Slick tables that
 * store them. Consumers are kept as one mutable row each, while every publish adds a separate
 * snapshot row to the publications table that points back at its consumer by id. Labels, plugins
 * and metadata are stored as JSON text and parsed again on read, where malformed JSON becomes an
 * empty value. `setup` should run before the table queries are used, since it creates whichever of
 * the two tables is missing.
 */
package modules

import commons.KeyValue
import commons.util.UUIDs
import modules.ConsumerTables.{ ConsumerPublicationRecord, ConsumerRecord }
import modules.client.RealmRequest
import org.json4s.Formats
import org.json4s.jackson.Serialization
import protocol.ConsumerProtocol.{ Consumer, ConsumerPublication }
import protocol.PluginProtocol
import protocol.ResourceGroupProtocol.MaxSort
import slick.jdbc.meta.MTable

import scala.concurrent.{ ExecutionContext, Future }
import scala.util.Try

object ConsumerTables {

  /**
   * Labels and plugins hold serialized JSON text, not structured values; `sort` exists only on the
   * row and is not carried back into `Consumer`.
   */
  final case class ConsumerRecord(
      namespace: String,
      name: String,
      desc: Option[String],
      group: Option[String] = None,
      labels: String,
      consumerGroup: Option[String],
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
   * An immutable snapshot of a consumer at publish time; `id` defaults to a fresh `UUIDs.uuid32()`
   * each time a record is built without one, so every publish gets its own row.
   */
  final case class ConsumerPublicationRecord(
      namespace: String,
      name: String,
      desc: Option[String] = None,
      labels: String,
      metadata: String,
      consumerGroup: Option[String],
      plugins: String,
      publishTime: Long,
      publisher: String,
      publishAction: String,
      consumerId: String,
      id: String = UUIDs.uuid32())

  /**
   * `sort` comes from the caller because `toConsumer` drops it, so a read-then-write round trip
   * needs it passed in again; plugins are written through `record.serialize`.
   */
  def toConsumerRecord(record: Consumer, sort: Int)(implicit formats: Formats): ConsumerRecord = {
    ConsumerRecord(
      namespace = record.namespace,
      name = record.name,
      desc = record.desc,
      group = record.group,
      labels = Serialization.write(record.labels),
      consumerGroup = record.consumerGroup,
      plugins = record.serialize,
      published = record.published,
      publishTime = record.publishTime,
      lastPublishTime = record.lastPublishTime,
      createTime = record.createTime,
      modifyTime = record.modifyTime,
      deleted = record.deleted,
      operator = record.operator,
      sort = sort,
      id = record.id)
  }

  /**
   * The display fields `groupName` and `consumerGroupName` are always left `None` here.
   * Unparseable labels or plugins JSON gives an empty collection instead of an exception. Plugins
   * are keyed by name, and `toMap` keeps the last plugin when two share a name.
   */
  def toConsumer(record: ConsumerRecord)(implicit formats: Formats): Consumer = {
    Consumer(
      id = record.id,
      namespace = record.namespace,
      name = record.name,
      desc = record.desc,
      group = record.group,
      groupName = None,
      labels = Try(Serialization.read[Seq[KeyValue]](record.labels)).getOrElse(Seq.empty),
      consumerGroup = record.consumerGroup,
      consumerGroupName = None,
      plugins = Try(PluginProtocol.Plugin.fromJsonMap(record.plugins).map(it => it.name -> it).toMap).getOrElse(Map.empty),
      published = record.published,
      publishTime = record.publishTime,
      lastPublishTime = record.lastPublishTime,
      createTime = record.createTime,
      modifyTime = record.modifyTime,
      deleted = record.deleted,
      operator = record.operator)
  }

  /**
   * `publishTime` is the wall clock when this method is called, not a time taken from the
   * consumer, and `publisher` is the client of the implicit request. With no metadata given, an
   * empty map is serialized.
   */
  def toConsumerPublicationRecord(record: Consumer, action: String, metadata: Map[String, String] = Map.empty)(
      implicit
      formats: Formats,
      request: RealmRequest[_]): ConsumerPublicationRecord = {
    ConsumerPublicationRecord(
      namespace = record.namespace,
      name = record.name,
      desc = record.desc,
      labels = Serialization.write(record.labels),
      metadata = Serialization.write(metadata),
      consumerGroup = record.consumerGroup,
      plugins = record.serialize,
      publishTime = System.currentTimeMillis(),
      publisher = request.client,
      publishAction = action,
      consumerId = record.id)
  }

  /**
   * Parsing is as lenient as in `toConsumer`: bad labels, metadata or plugins JSON each fall back
   * to empty without affecting the other fields.
   */
  def toConsumerPublication(record: ConsumerPublicationRecord)(implicit formats: Formats): ConsumerPublication = {
    ConsumerPublication(
      id = record.id,
      consumerId = record.consumerId,
      namespace = record.namespace,
      name = record.name,
      desc = record.desc,
      labels = Try(Serialization.read[Seq[KeyValue]](record.labels)).getOrElse(Seq.empty),
      metadata = Try(Serialization.read[Map[String, String]](record.metadata)).getOrElse(Map.empty),
      consumerGroup = record.consumerGroup,
      plugins = Try(PluginProtocol.Plugin.fromJsonMap(record.plugins).map(it => it.name -> it).toMap).getOrElse(Map.empty),
      publishTime = record.publishTime,
      publisher = record.publisher,
      publishAction = record.publishAction)
  }

}

/**
 * Table definitions depend on the injected profile, so `profile.api._` gives the column types and
 * DSL for whatever database dialect is passed in.
 */
class ConsumerTables(val db: slick.jdbc.JdbcBackend#DatabaseDef, val profile: slick.jdbc.JdbcProfile) {

  import profile.api._

  class ConsumerRecords(tag: Tag) extends Table[ConsumerRecord](tag, "consumers") {
    def namespace = column[String]("namespace", O.Length(200))

    def name = column[String]("name", O.Length(200))

    def desc = column[Option[String]]("desc")

    def group = column[Option[String]]("group", O.Length(64))

    def labels = column[String]("labels")

    def consumerGroup = column[Option[String]]("consumer_group", O.Length(64))

    def plugins = column[String]("plugins")

    /**
     * Like the other `O.Default` options, this only affects the generated DDL; mapped inserts
     * always supply the value from the record.
     */
    def published = column[Boolean]("published", O.Default(false))

    def publishTime = column[Option[Long]]("publish_time")

    def lastPublishTime = column[Option[Long]]("last_publish_time")

    def createTime = column[Long]("create_time")

    def modifyTime = column[Long]("modify_time")

    def deleted = column[Boolean]("deleted", O.Default(false))

    def operator = column[String]("operator", O.Length(200))

    /**
     * The column is named `sort_order`, not `sort`, and its DDL default is 99999.
     */
    def sort = column[Int]("sort_order", O.Default(MaxSort))

    /**
     * Primary key column is named `_id` and is limited to 64 characters.
     */
    def id = column[String]("_id", O.Length(64), O.PrimaryKey)

    def * = (
      namespace,
      name,
      desc,
      group,
      labels,
      consumerGroup,
      plugins,
      published,
      publishTime,
      lastPublishTime,
      createTime,
      modifyTime,
      deleted,
      operator,
      sort,
      id) <> (ConsumerRecord.tupled, ConsumerRecord.unapply)

    /**
     * Supports lookups that filter by namespace and deleted flag together.
     */
    def index_1 = index("consumers_idx_1", (namespace, deleted))
  }

  val consumers = TableQuery[ConsumerRecords]

  class ConsumerPublicationRecords(tag: Tag) extends Table[ConsumerPublicationRecord](tag, "consumer_publications") {
    def namespace = column[String]("namespace", O.Length(200))

    def name = column[String]("name", O.Length(200))

    def desc = column[Option[String]]("desc")

    def labels = column[String]("labels")

    def metadata = column[String]("metadata")

    def consumerGroup = column[Option[String]]("consumer_group", O.Length(64))

    def plugins = column[String]("plugins")

    def publishTime = column[Long]("publish_time")

    def publisher = column[String]("publisher", O.Length(200))

    def publishAction = column[String]("publish_action", O.Length(48))

    def consumerId = column[String]("consumer_id", O.Length(64))

    def id = column[String]("_id", O.Length(64), O.PrimaryKey)

    def * = (
      namespace,
      name,
      desc,
      labels,
      metadata,
      consumerGroup,
      plugins,
      publishTime,
      publisher,
      publishAction,
      consumerId,
      id) <> (ConsumerPublicationRecord.tupled, ConsumerPublicationRecord.unapply)

    /**
     * Supports listing one consumer's publication history within a namespace.
     */
    def index_1 = index("consumer_publications_idx_1", (consumerId, namespace))

    /**
     * Supports listing publications by publisher within a namespace.
     */
    def index_2 = index("consumer_publications_idx_2", (publisher, namespace))
  }

  val consumerPublications = TableQuery[ConsumerPublicationRecords]

  // Creates the tables that are not yet present in the database.
  def setup(tableSchema: Option[String] = None, tablePattern: Option[String] = None)(implicit
      ec: ExecutionContext): Future[Unit] = {
    // `tableSchema` is passed as both catalog and schema; with no pattern, "%" matches every table
    // name so both tables can be checked from one metadata call.
    db.run(MTable.getTables(tableSchema, tableSchema, tablePattern.orElse(Some("%")), None)).flatMap { tables =>
      var actions = Vector.empty[DBIOAction[Unit, NoStream, Effect.Schema]]
      // Only the bare table name is compared, so a table with this name in another schema that the
      // metadata query returns also counts as present.
      if (!tables.exists(_.name.name == consumers.baseTableRow.tableName)) {
        actions = actions :+ consumers.schema.createIfNotExists
      }
      if (!tables.exists(_.name.name == consumerPublications.baseTableRow.tableName)) {
        actions = actions :+ consumerPublications.schema.createIfNotExists
      }
      // When both tables already exist, no second database round trip is made.
      if (actions.isEmpty) {
        Future.unit
      } else {
        // `DBIO.seq` runs the create actions in order, and `createIfNotExists` keeps a table that
        // appeared after the metadata check from failing the setup.
        db.run(DBIO.seq(actions: _*))
      }
    }
  }

}
