/*
 * Converts certificate entities and their publication snapshots between the protocol types Ssl and
 * SslPublication and flat database rows, and defines the Slick tables that hold those rows. The
 * companion object converts in both directions. It stores list and map fields (labels, snis,
 * metadata) as JSON text written with json4s and parses them back on read. The SslTables class
 * binds the ssls and ssl_publications tables to one database and profile, and setup creates
 * whichever of them is missing. Publication rows point back to their certificate through sslId.
 */
package modules

import commons.KeyValue
import commons.util.UUIDs
import modules.client.RealmRequest
import org.json4s._
import org.json4s.jackson.Serialization
import protocol.ResourceGroupProtocol.MaxSort
import protocol.SslProtocol.{Ssl, SslPublication}
import slick.jdbc.{JdbcBackend, JdbcProfile}
import slick.jdbc.meta._

import scala.concurrent.{ExecutionContext, Future}
import scala.util.Try

object SslTables {

  /**
   * Row shape of the ssls table. Field order must match the * projection in SslRecords, because
   * rows are built with SslRecord.tupled. labels and snis hold JSON text, not collections.
   */
  final case class SslRecord(namespace: String,
                             name: String,
                             desc: Option[String],
                             group: Option[String] = None,
                             labels: String,
                             ca: Option[String],
                             key: String,
                             cert: String,
                             snis: String,
                             notBefore: Long,
                             notAfter: Long,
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
   * Flattens an Ssl into a row, writing labels and snis as JSON arrays with the implicit formats.
   * sort comes from the caller rather than from the Ssl. groupName is not stored.
   */
  def toSslRecord(record: Ssl, sort: Int)(implicit formats: Formats): SslRecord = SslRecord(
    namespace = record.namespace,
    name = record.name,
    group = record.group,
    desc = record.desc,
    labels = Serialization.write(record.labels),
    key = record.key,
    cert = record.cert,
    ca = record.ca,
    snis = Serialization.write(record.snis),
    notBefore = record.notBefore,
    notAfter = record.notAfter,
    published = record.published,
    publishTime = record.publishTime,
    lastPublishTime = record.lastPublishTime,
    operator = record.operator,
    createTime = record.createTime,
    modifyTime = record.modifyTime,
    deleted = record.deleted,
    sort = sort,
    id = record.id
  )

  /**
   * Rebuilds an Ssl from a row. Unparseable labels fall back to an empty list, but snis is read
   * without Try, so malformed snis JSON makes this call throw. groupName is always None here.
   */
  def toSsl(record: SslRecord)(implicit formats: Formats): Ssl = Ssl(
    id = record.id,
    namespace = record.namespace,
    name = record.name,
    group = record.group,
    groupName = None,
    desc = record.desc,
    labels = Try(Serialization.read[Seq[KeyValue]](record.labels)).getOrElse(Seq.empty[KeyValue]),
    cert = record.cert,
    key = record.key,
    snis = Serialization.read[Seq[String]](record.snis),
    ca = record.ca,
    notBefore = record.notBefore,
    notAfter = record.notAfter,
    published = record.published,
    publishTime = record.publishTime,
    lastPublishTime = record.lastPublishTime,
    operator = record.operator,
    createTime = record.createTime,
    modifyTime = record.modifyTime,
    deleted = record.deleted
  )

  /**
   * Snapshot of a certificate at publish time. The defaults for publishTime and id are evaluated
   * each time an instance is constructed, so a record built without them gets the current clock
   * and a fresh id.
   */
  final case class SslPublicationRecord(namespace: String,
                                        name: String,
                                        key: String,
                                        cert: String,
                                        snis: String,
                                        ca: Option[String] = None,
                                        desc: Option[String] = None,
                                        labels: String,
                                        metadata: String,
                                        publishTime: Long = System.currentTimeMillis(),
                                        publisher: String,
                                        publishAction: String,
                                        sslId: String,
                                        id: String = UUIDs.uuid32())

  /**
   * Captures the current state of an Ssl as a publication row. namespace comes from the parameter,
   * not record.namespace, and publisher is the client of the implicit request. publishTime is set
   * to now, and id is left to its default, so every call yields a distinct row. An empty metadata
   * map is stored as {}.
   */
  def toSslPublicationRecord(namespace: String,
                             record: Ssl,
                             action: String,
                             metadata: Map[String, String] = Map.empty)
                            (implicit formats: Formats, request: RealmRequest[_]): SslPublicationRecord = SslPublicationRecord(
    namespace = namespace,
    name = record.name,
    snis = Serialization.write(record.snis),
    key = record.key,
    cert = record.cert,
    ca = record.ca,
    desc = record.desc,
    labels = Serialization.write(record.labels),
    metadata = Serialization.write(metadata),
    publishTime = System.currentTimeMillis(),
    publisher = request.client,
    publishAction = action,
    sslId = record.id
  )

  /**
   * Turns a publication row back into the protocol type. labels and metadata fall back to empty on
   * bad JSON, while snis parsing can throw, as in toSsl.
   */
  def toSslPublication(record: SslPublicationRecord)(implicit formats: Formats): SslPublication = SslPublication(
    id = record.id,
    sslId = record.sslId,
    namespace = record.namespace,
    name = record.name,
    desc = record.desc,
    labels = Try(Serialization.read[Seq[KeyValue]](record.labels)).getOrElse(Seq.empty[KeyValue]),
    metadata = Try(Serialization.read[Map[String, String]](record.metadata)).getOrElse(Map.empty[String, String]),
    cert = record.cert,
    key = record.key,
    snis = Serialization.read[Seq[String]](record.snis),
    ca = record.ca,
    publishTime = record.publishTime,
    publisher = record.publisher,
    publishAction = record.publishAction
  )
}

/**
 * Holds the Slick table definitions for one database. The profile's api import supplies the
 * dialect-specific column types, queries and DDL used below.
 */
class SslTables(val db: JdbcBackend#DatabaseDef, val profile: JdbcProfile) {

  import SslTables._
  import profile.api._

  class SslRecords(tag: Tag) extends Table[SslRecord](tag, "ssls") {

    def namespace: Rep[String] = column[String]("namespace", O.Length(200))

    def name: Rep[String] = column[String]("name", O.Length(200))

    def desc: Rep[Option[String]] = column[Option[String]]("desc")

    def group: Rep[Option[String]] = column[Option[String]]("group", O.Length(64))

    def labels: Rep[String] = column[String]("labels")

    def ca: Rep[Option[String]] = column[Option[String]]("ca")

    def key: Rep[String] = column[String]("key")

    def cert: Rep[String] = column[String]("cert")

    def snis: Rep[String] = column[String]("snis")

    def notBefore: Rep[Long] = column[Long]("not_before")

    def notAfter: Rep[Long] = column[Long]("not_after")

    def published: Rep[Boolean] = column[Boolean]("published", O.Default(false))

    def publishTime: Rep[Option[Long]] = column[Option[Long]]("publish_time")

    def lastPublishTime: Rep[Option[Long]] = column[Option[Long]]("last_publish_time")

    def createTime: Rep[Long] = column[Long]("create_time")

    def modifyTime: Rep[Long] = column[Long]("modify_time")

    def deleted: Rep[Boolean] = column[Boolean]("deleted", O.Default(false))

    def operator: Rep[String] = column[String]("operator", O.Length(200))

    /**
     * The default 99999 only appears in the generated CREATE TABLE. Inserts through * always send
     * the sort value carried by the record.
     */
    def sort: Rep[Int] = column[Int]("sort_order", O.Default(MaxSort))

    /**
     * Primary key, stored in the _id column and up to 64 characters, the same width as ssl_id in
     * publications.
     */
    def id: Rep[String] = column[String]("_id", O.Length(64), O.PrimaryKey)

    /**
     * Mirrors the SslRecord constructor order. Many fields share a type (key, cert and snis are
     * all String), so swapping two of them would still compile but store values in the wrong
     * columns.
     */
    override def * : slick.lifted.ProvenShape[SslRecord] = (namespace, name, desc, group, labels, ca, key, cert, snis, notBefore, notAfter, published,
      publishTime, lastPublishTime, createTime, modifyTime, deleted, operator, sort, id) <> (SslRecord.tupled, SslRecord.unapply)

    /**
     * Index on namespace, emitted with the table's DDL when setup creates it.
     */
    def index_1 = index("ssls_idx_1", namespace)
  }

  /**
   * Entry point for queries on ssls and the source of its schema in setup.
   */
  val ssls = TableQuery[SslRecords]

  class SslPublicationRecords(tag: Tag) extends Table[SslPublicationRecord](tag, "ssl_publications") {

    def namespace: Rep[String] = column[String]("namespace", O.Length(200))

    def name: Rep[String] = column[String]("name", O.Length(200))

    def desc: Rep[Option[String]] = column[Option[String]]("desc")

    def labels: Rep[String] = column[String]("labels")

    def metadata: Rep[String] = column[String]("metadata")

    def ca: Rep[Option[String]] = column[Option[String]]("ca")

    def key: Rep[String] = column[String]("key")

    def cert: Rep[String] = column[String]("cert")

    def snis: Rep[String] = column[String]("snis")

    def publishTime: Rep[Long] = column[Long]("publish_time")

    def publisher: Rep[String] = column[String]("publisher", O.Length(200))

    def publishAction: Rep[String] = column[String]("publish_action", O.Length(48))

    def sslId: Rep[String] = column[String]("ssl_id", O.Length(64))

    def id: Rep[String] = column[String]("_id", O.Length(64), O.PrimaryKey)

    /**
     * Must follow the SslPublicationRecord constructor order for the same reason as the ssls
     * projection.
     */
    override def * : slick.lifted.ProvenShape[SslPublicationRecord] = (namespace, name, key, cert, snis, ca, desc, labels, metadata, publishTime, publisher,
      publishAction, sslId, id) <> (SslPublicationRecord.tupled, SslPublicationRecord.unapply)

    /**
     * Composite index led by sslId, which serves lookups of one certificate's publications within
     * a namespace.
     */
    def index_1 = index("ssl_publications_idx_1", (sslId, namespace))

    /**
     * Composite index led by publisher, which serves lookups of what one client published within a
     * namespace.
     */
    def index_2 = index("ssl_publications_idx_2", (publisher, namespace))
  }

  val sslPublications = TableQuery[SslPublicationRecords]

  // Creates only the tables that do not exist yet
  def setup(tableSchema: Option[String] = None,
            tablePattern: Option[String] = None)(implicit ec: ExecutionContext): Future[Unit] =
    // Reads table metadata first. tableSchema is passed as both catalog and schema pattern, and a
    // missing tablePattern becomes %, which matches every name. Only the bare table name is
    // compared, so a same-named table visible in another schema counts as existing.
    db.run(MTable.getTables(tableSchema, tableSchema, tablePattern.orElse(Some("%")), None)).flatMap { tables =>
      // Collects DDL only for tables not found by name. createIfNotExists still guards the case
      // where the table appears between the metadata read and the run.
      var actions: Vector[DBIOAction[Unit, NoStream, profile.api.Effect.Schema]] = Vector.empty

      if (!tables.exists(_.name.name == ssls.baseTableRow.tableName)) {
        actions = actions :+ ssls.schema.createIfNotExists
      }
      if (!tables.exists(_.name.name == sslPublications.baseTableRow.tableName)) {
        actions = actions :+ sslPublications.schema.createIfNotExists
      }

      // When both tables already exist, no second database round trip is made.
      if (actions.isEmpty) {
        Future.unit
      } else {
        // DBIO.seq runs the creations one after another, ssls first, and the returned future fails
        // if any statement fails.
        db.run(DBIO.seq(actions: _*))
      }
    }
}
