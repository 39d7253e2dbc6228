/*
 * Reads resource groups from the database, always scoped to one namespace: listing them with an
 * optional keyword, fetching one by id, and mapping ids to names. Table handles come lazily from
 * the injected actor system's database extension, and results are mapped into Futures on that
 * system's dispatcher.
 */
package modules

import javax.inject.*
import commons.util.Strings
import org.apache.pekko.actor.ActorSystem
import protocol.{ResourceGroupProtocol as proto}

import scala.concurrent.Future

@Singleton
class ResourceGroupDirective @Inject() (system: ActorSystem) {

  import system.dispatcher

  /**
   * Lazy, so the extension and tables are built on first use, not at construction.
   */
  lazy val jdbc            = extensions.DBExtension(system)
  lazy val db              = jdbc.db
  lazy val profile         = jdbc.profile
  lazy val tables          = new ResourceGroupTables(db, profile)
  lazy val serviceTables   = new ServiceTables(db, profile)
  lazy val upstreamTables  = new UpstreamTables(db, profile)
  lazy val dataSourceTables= new DataSourceTables(db, profile)
  lazy val consumerTables  = new ConsumerTables(db, profile)
  lazy val policyTables    = new PolicyTables(db, profile)
  lazy val sslTables       = new SslTables(db, profile)

  def allGroup(namespace: String, kw: Option[String] = None): Future[Seq[proto.Group]] = {
    import profile.api.*
    // Converted records are sorted by their sort field in memory, not in the query.
    db.run(tables.groups
      .filter(_.namespace === namespace)
      .filterOpt(kw.filter(Strings.nonEmpty)) { case (x, q) =>
        x.name.like(s"%$q%") || x.desc.like(s"%$q%")
      }
      .result).map(_.map(ResourceGroupTables.toGroup).sortBy(_.sort))
  }
  def groupOf(namespace: String, id: Option[String]): Future[Option[proto.Group]] = {
    // Without a usable id, no query runs.
    if (Strings.isEmpty(id)) return Future.successful(None)
    this.groupOf(namespace, id.get)
  }
  def groupOf(namespace: String, id: String): Future[Option[proto.Group]] = {
    import profile.api.*
    db.run(tables.groups
      .filter(_.namespace === namespace)
      .filter(_.id === id)
      .take(1)
      .result
      .headOption).map(_.map(ResourceGroupTables.toGroup))
  }

  def groupNameOf(namespace: String, id: Option[String]): Future[Option[String]] = {
    import profile.api.*
    if (Strings.nonEmpty(id)) {
      db.run(tables.groups
        .filter(_.namespace === namespace)
        .filter(_.id === id.get)
        .map(_.name)
        .take(1)
        .result
        .headOption)
    } else {
      Future.successful(None)
    }
  }
  def groupNameOf(namespace: String, ids: Seq[String]): Future[Map[String, String]] = {
    import profile.api.*
    if (ids.nonEmpty) {
      db.run(tables.groups
        .filter(_.namespace === namespace)
        .filter(_.id inSet ids.distinct)
        .map(x => (x.id, x.name))
        .take(ids.distinct.length)
        .result).map(_.map(it => it._1 -> it._2).toMap)
    } else {
      Future.successful(Map.empty)
    }
  }
}
