/*
 * Manages discovery rows stored through Slick and their publication to a proxy server. Publishing
 * resolves a namespace to its proxy, loads the non-deleted discovery, and asks the proxy whether
 * it already holds that id. It then calls add or reset on the proxy before it updates the row and
 * inserts a publication record in one transaction. Every lookup filters by namespace and
 * skips rows flagged deleted.
 */
package modules

import org.apache.pekko.actor.ActorSystem
import extensions.DBExtension
import modules.client.RealmRequest
import modules.server.ServerResultDirective
import protocol.DiscoveryProtocol.Discovery
import protocol.NamespaceProtocol.ProxyServer
import protocol.PublishAction.{Add, Reset}
import protocol.DiscoveryNotFoundException
import slick.jdbc.JdbcProfile

import javax.inject.{Inject, Singleton}
import scala.concurrent.Future

@Singleton
class DiscoveryDirective @Inject()(implicit system: ActorSystem,
                                   resultDirective: ServerResultDirective,
                                   namespaceDirective: NamespaceDirective) {

  import system.dispatcher
  import namespaceDirective.format

  /**
   * Database handle and profile both come from the same extension, so queries built with
   * profile.api run against db.
   */
  val jdbc: DBExtension = DBExtension(system)
  val db: JdbcProfile#Backend#Database = jdbc.db
  val profile: JdbcProfile = jdbc.profile

  import profile.api._

  val discoveryTables: DiscoveryTables = new DiscoveryTables(db, profile)
  val discoveryClient: DiscoveryClient = DiscoveryClient(system)

  def publishDiscovery(namespace: String, id: String)(implicit request: RealmRequest[_]): Future[Discovery] = {
    for {
      proxy <- namespaceDirective.proxyServerOf(namespace)
      discovery <- publishDiscovery(proxy, id)
    } yield discovery
  }

  def publishDiscovery(proxy: ProxyServer, id: String)(implicit request: RealmRequest[_]): Future[Discovery] = {
    for {
      (discovery, existInProxy) <- checkDiscovery(proxy, id)
      result <- publishDiscovery(proxy, discovery, existInProxy)
    } yield result
  }

  // Marks the discovery as published, records the publication, then pushes it to the proxy
  def publishDiscovery(proxy: ProxyServer, discovery: Discovery, existInProxy: Boolean)(implicit request: RealmRequest[_]): Future[Discovery] = {
    // The previous publishTime moves into lastPublishTime; with publishTime Some(100), the result
    // has lastPublishTime Some(100) and publishTime set to now. With no publishTime, the old
    // lastPublishTime is kept.
    val result = discovery.copy(
      published = true,
      publishTime = Some(System.currentTimeMillis()),
      lastPublishTime = discovery.publishTime.orElse(discovery.lastPublishTime),
      operator = request.client
    )
    val actions = (for {
      _ <- discoveryTables.discoveries
        .filter(_.id === discovery.id)
        .map(it => (
          it.publishTime,
          it.lastPublishTime,
          it.published,
          it.operator
        ))
        .update((
          result.publishTime,
          result.lastPublishTime,
          result.published,
          result.operator
        ))
      // The record's action is Reset when the proxy already holds the discovery and Add otherwise,
      // matching the proxy call made below.
      _ <- discoveryTables.discoveryPublications +=
        DiscoveryTables.toDiscoveryPublicationRecord(
          result,
          if (existInProxy) Reset else Add,
          request.metadata
        )
    } yield ()).transactionally

    // The proxy is called before the transaction; if that call fails, the returned Future fails
    // and the database is not changed.
    (existInProxy match {
      case false => discoveryClient.addDiscovery(proxy, result)
      case true => discoveryClient.resetDiscovery(proxy, result)
    })
      .flatMap(_ => db.run(actions))
      .map(_ => result)
  }

  /**
   * Fails with DiscoveryNotFoundException when no live row matches, so the proxy is never queried
   * in that case.
   */
  def checkDiscovery(proxy: ProxyServer, id: String): Future[(Discovery, Boolean)] = {
    for {
      discovery <- discoveryOf(proxy.namespace, id)
      existInProxy <- discoveryClient.existDiscovery(proxy, discovery.id)
    } yield (discovery, existInProxy)
  }

  /**
   * Skips the database and only asks the proxy, for callers that already hold the Discovery.
   */
  def checkDiscovery(proxy: ProxyServer, discovery: Discovery): Future[(Discovery, Boolean)] = {
    discoveryClient.existDiscovery(proxy, discovery.id)
      .map(existInProxy => (discovery, existInProxy))
  }

  def discoveryOf(namespace: String, id: String): Future[Discovery] = {
    for {
      record <- db.run {
        discoveryTables.discoveries
          .filter(_.id === id)
          .filter(_.namespace === namespace)
          .filter(_.deleted === false)
          .take(1)
          .result
          .headOption
      }
      // A missing row becomes a failed Future rather than an empty value; discoveryOpt is the
      // variant that returns None.
      discovery <- record.isDefined match {
        case true => Future(DiscoveryTables.toDiscovery(
          record = record.get
        ))
        case false => Future.failed(new DiscoveryNotFoundException())
      }
    } yield discovery
  }

  def discoveryOpt(namespace: String, id: String): Future[Option[Discovery]] = {
    db.run {
        discoveryTables.discoveries
          .filter(_.id === id)
          .filter(_.namespace === namespace)
          .filter(_.deleted === false)
          .take(1)
          .result
          .headOption
      }
      .map(record => record.map(DiscoveryTables.toDiscovery))
  }

  /**
   * Ids not found, in another namespace or deleted are silently left out, so the result may be
   * shorter than idList.
   */
  def discoveryList(namespace: String, idList: Set[String]): Future[Seq[Discovery]] = {
    db.run(discoveryTables.discoveries
      .filter(_.id inSet idList)
      .filter(_.namespace === namespace)
      .filter(_.deleted === false)
      .result
    ).map(_.map(DiscoveryTables.toDiscovery))
  }

  /**
   * Returns id mapped to name for the matching live rows, the same filter as discoveryList but
   * reading only two columns.
   */
  def discoveryGroup(namespace: String, idList: Set[String]): Future[Map[String, String]] = {
    db.run(discoveryTables.discoveries
      .filter(_.id inSet idList)
      .filter(_.namespace === namespace)
      .filter(_.deleted === false)
      .map(it => (it.id, it.name))
      .result
    ).map(_.map(it => (it._1, it._2)).toMap)
  }

}
