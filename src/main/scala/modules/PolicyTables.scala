/*
 * Converts policies and their publication snapshots between domain objects and database rows, and
 * declares the Slick tables that hold them. On the way in, toPolicyRecord and
 * toPolicyPublicationRecord turn labels, metadata and plugins into JSON text. On the way out,
 * toPolicy and toPolicyPublication parse that text and fall back to empty collections when parsing
 * fails. The PolicyTables class maps both row types onto the policies and policy_publications
 * tables, and its setup creates whichever of the two is absent.
 */
package modules

import commons.KeyValue
import commons.util.UUIDs
import modules.client.RealmRequest
import org.json4s.Formats
import org.json4s.jackson.Serialization.{read, write}
import protocol.PluginProtocol.Plugin
import protocol.PolicyProtocol.{Policy, PolicyPublication}
import protocol.ResourceGroupProtocol.MaxSort
import slick.jdbc.{JdbcBackend, JdbcProfile}
import slick.jdbc.meta.MTable

import scala.concurrent.{ExecutionContext, Future}
import scala.util.Try

object PolicyTables {

  /**
   * Row form of a policy: labels and plugins are kept as text, and sort carries an ordering value
   * that the domain Policy lacks. A fresh id from UUIDs.uuid32 is generated only when none is
   * given.
   */
  final case class PolicyRecord(
    namespace: String,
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
    id: String = UUIDs.uuid32()
  )

  /**
   * The caller supplies sort because Policy has no such field. The id is copied from the policy,
   * so the row's primary key equals the policy id, and plugins are stored as whatever
   * record.serialize returns.
   */
  def toPolicyRecord(record: Policy, sort: Int)(implicit formats: Formats): PolicyRecord = {
    PolicyRecord(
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
   * Reverses toPolicyRecord but drops sort. Unparsable labels or plugins give empty collections
   * instead of an exception, and plugins are keyed by name, so when two share a name toMap keeps
   * the later one, e.g. [a#1, a#2] becomes Map(a -> a#2).
   */
  def toPolicy(record: PolicyRecord)(implicit formats: Formats): Policy = {
    Policy(
      id = record.id,
      namespace = record.namespace,
      name = record.name,
      desc = record.desc,
      group = record.group,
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
  }

  /**
   * Snapshot of a policy at one publish action: policyId links back to the policy, while id is the
   * snapshot's own key.
   */
  final case class PolicyPublicationRecord(
    namespace: String,
    name: String,
    desc: Option[String],
    labels: String,
    metadata: String,
    plugins: String,
    publishTime: Long,
    publisher: String,
    publishAction: String,
    policyId: String,
    id: String = UUIDs.uuid32()
  )

  /**
   * No id is passed, so every call yields a new publication id. publishTime is read from the clock
   * here rather than taken from the policy, publisher comes from the implicit request's client,
   * and the default empty metadata is still written as JSON text.
   */
  def toPolicyPublicationRecord(record: Policy, action: String, metadata: Map[String, String] = Map.empty)(
    implicit formats: Formats,
    request: RealmRequest[_]
  ): PolicyPublicationRecord = {
    PolicyPublicationRecord(
      namespace = record.namespace,
      name = record.name,
      desc = record.desc,
      labels = write(record.labels),
      metadata = write(metadata),
      plugins = record.serialize,
      publishTime = System.currentTimeMillis(),
      publisher = request.client,
      publishAction = action,
      policyId = record.id
    )
  }

  /**
   * Each text column is parsed separately, so a bad metadata string yields an empty map while
   * labels and plugins still load.
   */
  def toPolicyPublication(record: PolicyPublicationRecord)(implicit formats: Formats): PolicyPublication = {
    PolicyPublication(
      id = record.id,
      policyId = record.policyId,
      namespace = record.namespace,
      name = record.name,
      plugins = Try(Plugin.fromJsonMap(record.plugins).map(it => it.name -> it).toMap).getOrElse(Map.empty),
      desc = record.desc,
      labels = Try(read[Seq[KeyValue]](record.labels)).getOrElse(Seq.empty),
      metadata = Try(read[Map[String, String]](record.metadata)).getOrElse(Map.empty),
      publishTime = record.publishTime,
      publisher = record.publisher,
      publishAction = record.publishAction
    )
  }

}

class PolicyTables(val db: JdbcBackend#DatabaseDef, val profile: JdbcProfile)  {
  import PolicyTables._
  import profile.api._

  class PolicyRecords(tag: Tag) extends Table[PolicyRecord](tag, "policies") {
    def namespace: Rep[String] = column[String]("namespace", O.Length(200))
    def name: Rep[String] = column[String]("name", O.Length(200))
    def desc: Rep[Option[String]] = column[Option[String]]("desc")
    def group: Rep[Option[String]] = column[Option[String]]("group", O.Length(64))
    def labels = column[String]("labels")
    def plugins = column[String]("plugins")
    def published = column[Boolean]("published", O.Default(false))
    def publishTime = column[Option[Long]]("publish_time")
    def lastPublishTime = column[Option[Long]]("last_publish_time")
    def createTime = column[Long]("create_time")
    def modifyTime = column[Long]("modify_time")
    def deleted = column[Boolean]("deleted", O.Default(false))
    def operator = column[String]("operator", O.Length(200))
    /**
     * Rows inserted without a sort value get 99999 from the column default.
     */
    def sort = column[Int]("sort_order", O.Default(MaxSort))
    def id = column[String]("_id", O.Length(64), O.PrimaryKey)

    /**
     * The tuple order must match PolicyRecord's field order, because tupled and unapply convert by
     * position; adding a field means changing both.
     */
    override def * = (
      namespace,
      name,
      desc,
      group,
      labels,
      plugins,
      published,
      publishTime,
      lastPublishTime,
      createTime,
      modifyTime,
      deleted,
      operator,
      sort,
      id
    ) <> (PolicyRecord.tupled, PolicyRecord.unapply)

    /**
     * Serves lookups that filter on namespace together with the deleted flag.
     */
    def index_1 = index("policies_idx_1", (namespace, deleted))
  }

  class PolicyPublicationRecords(tag: Tag) extends Table[PolicyPublicationRecord](tag, "policy_publications") {
    def namespace: Rep[String] = column[String]("namespace", O.Length(200))
    def name: Rep[String] = column[String]("name", O.Length(200))
    def desc: Rep[Option[String]] = column[Option[String]]("desc")
    def labels = column[String]("labels")
    def metadata = column[String]("metadata")
    def plugins = column[String]("plugins")
    def publishTime = column[Long]("publish_time")
    def publisher = column[String]("publisher", O.Length(200))
    def publishAction = column[String]("publish_action", O.Length(48))
    def policyId = column[String]("policy_id", O.Length(64))
    def id = column[String]("_id", O.Length(64), O.PrimaryKey)

    override def * =
      (
        namespace,
        name,
        desc,
        labels,
        metadata,
        plugins,
        publishTime,
        publisher,
        publishAction,
        policyId,
        id
      ) <> (PolicyPublicationRecord.tupled, PolicyPublicationRecord.unapply)

    /**
     * Serves listing the publications of one policy within a namespace.
     */
    def index_1 = index("policy_publications_idx_1", (policyId, namespace))

    /**
     * Serves listing publications by publisher within a namespace.
     */
    def index_2 = index("policy_publications_idx_2", (publisher, namespace))
  }

  val policies = TableQuery[PolicyRecords]
  val policyPublications = TableQuery[PolicyPublicationRecords]

  def setup(tableSchema: Option[String] = None, tablePattern: Option[String] = None)(implicit
    ec: ExecutionContext
  ): Future[Unit] = {
    // tablePattern falls back to the wildcard %, so by default every table the metadata query
    // returns is compared by name.
    db.run(MTable.getTables(tableSchema, tableSchema, tablePattern.orElse(Some("%")), None))
      .flatMap { tables =>
        // create only the tables that are not there yet
        var actions = Vector.empty[DBIO[Unit]]
        // Matching uses only the bare table name, not the catalog or schema of the listed table.
        if (!tables.exists(_.name.name == policies.baseTableRow.tableName))
          actions = actions :+ policies.schema.createIfNotExists
        if (!tables.exists(_.name.name == policyPublications.baseTableRow.tableName))
          actions = actions :+ policyPublications.schema.createIfNotExists
        // When both tables already exist, no second database call is made; otherwise the creates
        // run together in one sequence, and createIfNotExists still skips a table that appeared
        // after the listing.
        if (actions.isEmpty) Future.unit
        else db.run(DBIO.seq(actions: _*))
      }
  }
}
