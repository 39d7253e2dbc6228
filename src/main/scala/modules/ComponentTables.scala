/*
 * Maps stored components and their publication snapshots onto two relational tables and converts
 * them to and from the domain types. The companion object turns a Component into a flat
 * ComponentRecord or ComponentPublicationRecord, storing labels, metadata and options as JSON
 * text, and reads those rows back into Component and ComponentPublication. The ComponentTables
 * class binds both row types to Slick tables on a given profile and database. Its setup method
 * should run before any query, since it creates whichever of the two tables is missing.
 */
package modules

import commons.KeyValue
import commons.util.UUIDs
import modules.client._
import org.json4s.{ Formats, jackson }
import protocol.ComponentProtocol._
import protocol.ResourceGroupProtocol.MaxSort
import slick.jdbc.{ JdbcBackend, JdbcProfile }
import slick.jdbc.meta.MTable

import scala.concurrent.{ ExecutionContext, Future }
import scala.util.Try

/**
 * Pure conversions between the domain types and row types, with no database access; every method
 * needs an implicit json4s Formats to read or write the JSON columns.
 */
object ComponentTables {

  /**
   * One row of the components table; labels and componentOptions hold JSON text, and the
   * createTime and modifyTime defaults read the clock whenever a record is built without them.
   */
  final case class ComponentRecord(
      namespace:        String,
      name:             String,
      desc:             Option[String],
      group:            Option[String],
      labels:           String,
      componentType:    String,
      componentOptions: String,
      published:        Boolean        = false,
      publishTime:      Option[Long]   = None,
      lastPublishTime:  Option[Long]   = None,
      createTime:       Long           = System.currentTimeMillis(),
      modifyTime:       Long           = System.currentTimeMillis(),
      deleted:          Boolean        = false,
      operator:         String,
      sort:             Int,
      id:               String
  )

  /**
   * Labels are written with json4s and options with their own toJson. The sort value is passed in
   * separately and is not taken from the Component.
   */
  def toComponentRecord(record: Component, sort: Int)(implicit formats: Formats) = {
    import jackson.Serialization.write
    ComponentRecord(
      namespace         = record.namespace,
      name              = record.name,
      desc              = record.desc,
      group             = record.group,
      labels            = write(record.labels),
      componentType     = record.componentType,
      componentOptions  = record.componentOptions.toJson,
      published         = record.published,
      publishTime       = record.publishTime,
      lastPublishTime   = record.lastPublishTime,
      createTime        = record.createTime,
      modifyTime        = record.modifyTime,
      deleted           = record.deleted,
      operator          = record.operator,
      sort              = sort,
      id                = record.id
    )
  }

  /**
   * The reverse of toComponentRecord, with two lossy points: sort is dropped and groupName is
   * always None. Unparsable labels become an empty Seq, and unparsable options become null rather
   * than failing the read, so callers must allow a null componentOptions.
   */
  def toComponent(record: ComponentRecord)(implicit formats: Formats): Component = {
    import jackson.Serialization.read
    Component(
      namespace         = record.namespace,
      name              = record.name,
      desc              = record.desc,
      group             = record.group,
      groupName         = None,
      labels            = Try(read[Seq[KeyValue]](record.labels)) getOrElse Seq.empty[KeyValue],
      componentType     = record.componentType,
      componentOptions  = Try(ComponentOptions.fromJson(record.componentType, record.componentOptions)) getOrElse null,
      published         = record.published,
      publishTime       = record.publishTime,
      lastPublishTime   = record.lastPublishTime,
      createTime        = record.createTime,
      modifyTime        = record.modifyTime,
      deleted           = record.deleted,
      operator          = record.operator,
      id                = record.id
    )
  }

  /**
   * An immutable snapshot row written on each publish action; the id default calls UUIDs.uuid32 on
   * every construction, so each snapshot gets its own key.
   */
  final case class ComponentPublicationRecord(
      namespace:        String,
      name:             String,
      desc:             Option[String],
      labels:           String,
      metadata:         String,
      componentType:    String,
      componentOptions: String,
      publishTime:      Long,
      publisher:        String,
      publishAction:    String,
      componentId:      String,
      id:               String       = UUIDs.uuid32
  )

  /**
   * Stamps publishTime from the current clock and publisher from request.client, and links the
   * snapshot to its component through componentId. The default empty metadata map is still written
   * as JSON, so the column is never empty text.
   */
  def toComponentPublicationRecord(record: Component, action: String, metadata: Map[String, String] = Map.empty)(implicit formats: Formats, request: RealmRequest[_]) = {
    import jackson.Serialization.write
    ComponentPublicationRecord(
      namespace         = record.namespace,
      name              = record.name,
      desc              = record.desc,
      labels            = write(record.labels)(formats),
      metadata          = write(metadata)(formats),
      componentType     = record.componentType,
      componentOptions  = record.componentOptions.toJson,
      publishTime       = System.currentTimeMillis(),
      publisher         = request.client,
      publishAction     = action,
      componentId       = record.id
    )
  }

  /**
   * Converts a snapshot row back; componentId becomes consumerId, and labels, metadata and options
   * fall back to an empty Seq, an empty Map and null when their JSON cannot be read.
   */
  def toComponentPublication(record: ComponentPublicationRecord)(implicit formats: Formats): ComponentPublication = {
    import jackson.Serialization.read
    ComponentPublication(
      id                = record.id,
      consumerId        = record.componentId,
      namespace         = record.namespace,
      name              = record.name,
      desc              = record.desc,
      labels            = Try(read[Seq[KeyValue]](record.labels)) getOrElse Seq.empty[KeyValue],
      metadata          = Try(read[Map[String, String]](record.metadata)) getOrElse Map.empty[String, String],
      componentType     = record.componentType,
      componentOptions  = Try(ComponentOptions.fromJson(record.componentType, record.componentOptions)) getOrElse null,
      publishTime       = record.publishTime,
      publisher         = record.publisher,
      publishAction     = record.publishAction
    )
  }

}

/**
  * 组件数据表
  */
class ComponentTables(val db: JdbcBackend#DatabaseDef, val profile: JdbcProfile) {

  import ComponentTables._
  import profile.api._

  /**
   * Query root for the components table, used for both queries and schema creation.
   */
  val components = TableQuery[ComponentRecords]

  /**
   * Query root for the component_publications table.
   */
  val componentPublications = TableQuery[ComponentPublicationRecords]

  /**
    * 自动创建不存在的表
    */
  def setup(tableSchema: Option[String] = None, tablePattern: Option[String] = None)(implicit ec: ExecutionContext): Future[Unit] =
    // Lists existing tables, passing tableSchema as both catalog and schema; with no pattern, "%"
    // matches every table name.
    db.run(MTable.getTables(tableSchema, tableSchema, tablePattern.orElse(Some("%")), None)).flatMap { tables ⇒
      // Collects only the create statements that are needed, so existing tables are left
      // untouched.
      var createActions = Vector.empty[DBIO[Unit]]
      // Matches on the bare table name, such as "components", not on a qualified name.
      if (!tables.exists(_.name.name == components.baseTableRow.tableName))
        createActions = createActions :+ components.schema.createIfNotExists
      if (!tables.exists(_.name.name == componentPublications.baseTableRow.tableName))
        createActions = createActions :+ componentPublications.schema.createIfNotExists
      // When both tables exist, a completed Future skips a second database round trip. Otherwise
      // DBIO.seq runs the creates in order, components first.
      if (createActions.isEmpty) Future.unit
      else db.run(profile.api.DBIO.seq(createActions: _*))
    }

  /**
   * Maps ComponentRecord to the components table. The sort field is stored in the sort_order
   * column with a default of 99999, the primary key is the _id column, and index_1 on (namespace,
   * deleted) is emitted with the schema.
   */
  class ComponentRecords(tag: Tag) extends Table[ComponentRecord](tag, "components") {

    /**
     * The tuple must list columns in the same order as the ComponentRecord fields, because tupled
     * and unapply map them by position.
     */
    override def * : slick.lifted.ProvenShape[ComponentRecord] = (namespace, name, desc, group, labels, componentType, componentOptions, published, publishTime, lastPublishTime, createTime, modifyTime, deleted, operator, sort, id) <> (ComponentRecord.tupled, ComponentRecord.unapply)

    /** 数据空间 */
    def namespace: Rep[String] = column[String]("namespace", O.Length(200))

    /** 组件名 */
    def name: Rep[String] = column[String]("name", O.Length(200))

    /** 描述 */
    def desc: Rep[Option[String]] = column[Option[String]]("desc")

    /** 组件分组 */
    def group: Rep[Option[String]] = column[Option[String]]("group")

    /** 标签 */
    def labels: Rep[String] = column[String]("labels")

    /** 组件类型 */
    def componentType: Rep[String] = column[String]("component_type")

    /** 组件配置 */
    def componentOptions: Rep[String] = column[String]("component_options")

    /** 是否发布 */
    def published: Rep[Boolean] = column[Boolean]("published", O.Default(false))

    /** 发布时间 */
    def publishTime: Rep[Option[Long]] = column[Option[Long]]("publish_time")

    /** 最后发布时间 */
    def lastPublishTime: Rep[Option[Long]] = column[Option[Long]]("last_publish_time")

    /** 创建时间 */
    def createTime: Rep[Long] = column[Long]("create_time")

    /** 修改时间 */
    def modifyTime: Rep[Long] = column[Long]("modify_time")

    /** 是否删除 */
    def deleted: Rep[Boolean] = column[Boolean]("deleted", O.Default(false))

    /** 操作人 */
    def operator: Rep[String] = column[String]("operator", O.Length(200))

    /** 排序 */
    def sort: Rep[Int] = column[Int]("sort_order", O.Default(MaxSort))

    /** 组件ID */
    def id: Rep[String] = column[String]("_id", O.Length(64), O.PrimaryKey)

    // 索引
    def index_1 = index("components_idx_1", (namespace, deleted))
  }

  /**
   * Maps ComponentPublicationRecord to component_publications. Here componentType and
   * componentOptions are stored in the source_type and source_options columns, not the names used
   * by the components table.
   */
  class ComponentPublicationRecords(tag: Tag) extends Table[ComponentPublicationRecord](tag, "component_publications") {

    /**
     * Column order must match the ComponentPublicationRecord fields position by position for
     * tupled and unapply to map correctly.
     */
    override def * : slick.lifted.ProvenShape[ComponentPublicationRecord] = (namespace, name, desc, labels, metadata, componentType, componentOptions, publishTime, publisher, publishAction, componentId, id) <> (ComponentPublicationRecord.tupled, ComponentPublicationRecord.unapply)

    /** 数据空间 */
    def namespace: Rep[String] = column[String]("namespace", O.Length(200))

    /** 组件名 */
    def name: Rep[String] = column[String]("name", O.Length(200))

    /** 描述 */
    def desc: Rep[Option[String]] = column[Option[String]]("desc")

    /** 标签 */
    def labels: Rep[String] = column[String]("labels")

    /** 元数据 */
    def metadata: Rep[String] = column[String]("metadata")

    /** 组件类型 */
    def componentType: Rep[String] = column[String]("source_type")

    /** 组件配置 */
    def componentOptions: Rep[String] = column[String]("source_options")

    /** 发布时间 */
    def publishTime: Rep[Long] = column[Long]("publish_time")

    /** 操作人 */
    def publisher: Rep[String] = column[String]("publisher", O.Length(200))

    /** 操作 */
    def publishAction: Rep[String] = column[String]("publish_action", O.Length(48))

    /** 组件ID */
    def componentId: Rep[String] = column[String]("component_id", O.Length(64))

    /** (记录)ID */
    def id: Rep[String] = column[String]("_id", O.Length(64), O.PrimaryKey)

    // 索引
    def index_1 = index("component_publications_idx_1", (componentId, namespace))
    /**
     * Indexes on (componentId, namespace) and (publisher, namespace) are created with the table
     * schema; they are not added to a table that setup finds already present.
     */
    def index_2 = index("component_publications_idx_2", (publisher, namespace))
  }

}
