/*
 * Publishes, looks up and guards deletion of upstreams kept in a database, keeping each proxy
 * server in step with that data. Publishing checks the upstream (loaded by id or given) and asks
 * the proxy whether it already holds it; it pushes the upstream to the proxy, then in one
 * transaction stamps the row and logs a publication record. All queries share the one database
 * handle from DBExtension and run on the actor system's dispatcher.
 */
package modules

import commons.util.Strings
import extensions.DBExtension
import modules.client.RealmRequest
import modules.server.ServerResultDirective
import org.apache.pekko.actor.ActorSystem
import protocol.NamespaceProtocol.ProxyServer
import protocol.PublishAction.{Add, Reset}
import protocol.UpstreamProtocol.Upstream
import protocol._

import javax.inject.{Inject, Singleton}
import scala.concurrent.Future

@Singleton
class UpstreamDirective @Inject()()(implicit system: ActorSystem, pilotResultDirective: ServerResultDirective) {

  import UpstreamTables._
  import pilotResultDirective._
  import system.dispatcher

  val jdbc = DBExtension(system)
  val db = jdbc.db
  val profile = jdbc.profile

  import profile.api._

  /**
   * Each table helper is built on the same db and profile, so every query here uses one connection
   * source.
   */
  val upstreamTables = new UpstreamTables(db, profile)
  val upstreamClient = UpstreamClient(system)
  val serviceTables = new ServiceTables(db, profile)
  val dataSourceTables = new DataSourceTables(db, profile)

  /**
   * Fails with UpstreamNotFoundException when no live upstream has this id in the proxy's
   * namespace.
   */
  def publishUpstream(proxy: ProxyServer, id: String)(implicit request: RealmRequest[_]): Future[Upstream] = {
    for {
      (upstream, existInProxy) <- checkUpstream(proxy, id)
      result <- publishUpstream(proxy, upstream, existInProxy)
    } yield result
  }

  def publishUpstream(proxy: ProxyServer, upstream: Upstream, existInProxy: Boolean)(implicit request: RealmRequest[_]): Future[Upstream] = {
    // The previous publishTime moves into lastPublishTime, or the old lastPublishTime is kept when
    // it was never published. With publishTime 1000 and lastPublishTime 500, the result has
    // lastPublishTime 1000; with no publishTime, it keeps 500.
    val result = upstream.copy(
      publishTime = Some(System.currentTimeMillis()),
      lastPublishTime = upstream.publishTime.orElse(upstream.lastPublishTime),
      published = true,
      operator = request.client
    )
    val actions = (for {
      _ <- upstreamTables.upstreams
        .filter {
          _.id === upstream.id
        }
        .map { r => (r.publishTime, r.lastPublishTime, r.published, r.operator) }
        .update(result.publishTime, result.lastPublishTime, result.published, result.operator)
      // The action is Reset when the proxy already holds the upstream and Add otherwise, matching
      // the proxy call made below.
      _ <- upstreamTables.upstreamPublications += toUpstreamPublicationRecord(
        result, if (existInProxy) {
          Reset
        } else {
          Add
        }, request.metadata)
    } yield ())
    for {
      // The proxy is called before the transaction. A failed call fails the returned future and
      // writes neither the row nor the publication record.
      _ <- if (existInProxy) {
        upstreamClient.resetUpstream(proxy, result)
      } else {
        upstreamClient.addUpstream(proxy, result)
      }
      _ <- db.run(actions.transactionally)
    } yield result
  }

  def checkUpstream(proxy: ProxyServer, id: String)(implicit request: RealmRequest[_]):
  Future[(Upstream, Boolean)] = {
    for {
      // request.check receives every node endpoint before the proxy is asked anything.
      upstream <- upstreamOf(proxy.namespace, id).map { upstream =>
        request.check(upstream.nodes.map(_.endpoint))
        upstream
      }
      existInProxy <- upstreamExistsInProxy(proxy, upstream)
    } yield (
      upstream,
      existInProxy
    )
  }

  def checkUpstream(proxy: ProxyServer, upstream: Upstream)(implicit request: RealmRequest[_]): Future[(Upstream, Boolean)] = {
    request.check(upstream.nodes.map(_.endpoint))
    for {
      existInProxy <- upstreamExistsInProxy(proxy, upstream)
    } yield (
      upstream,
      existInProxy
    )
  }

  def upstreamExistsInProxy(proxy: ProxyServer, upstream: Upstream): Future[Boolean] =
    upstreamClient.existUpstream(proxy, upstream.id)

  def upstreamOf(namespace: String, id: Option[String]): Future[Option[Upstream]] = {
    // When Strings.isEmpty reports the id empty, this returns None without querying.
    if (Strings.isEmpty(id)) {
      Future.successful(None)
    } else {
      upstreamOpt(namespace, id.get)
    }
  }

  def upstreamOf(namespace: String, id: String): Future[Upstream] = {
    for {
      record <- db.run(upstreamTables.upstreams.filter {
        _.id === id
      }.filter {
        _.namespace === namespace
      }.filter {
        _.deleted === false
      }.take(1).result.headOption)
      // A missing or soft-deleted row becomes a failed future, unlike upstreamOpt, which yields
      // None.
      result <- if (record.isDefined) {
        Future(toUpstream(record.get))
      } else {
        Future.failed(new UpstreamNotFoundException())
      }
    } yield result
  }

  def upstreamNameOf(namespace: String, id: Option[String]): Future[Option[String]] = {
    if (Strings.nonEmpty(id)) {
      // Soft-deleted rows are not filtered out here, so a deleted upstream's name is still
      // returned.
      db.run(upstreamTables.upstreams.filter {
          _.namespace === namespace
        }.filter {
          _.id === id.get
        }.map { record => record.name
        }.take(1).result.headOption)
    } else {
      Future.successful(None)
    }
  }

  def upstreamNameOf(namespace: String, ids: Seq[String]): Future[Map[String, String]] = {
    if (ids.nonEmpty) {
      for {
        results <- db.run(upstreamTables.upstreams.filter {
          _.namespace === namespace
        }.filter {
          // Duplicates are removed before the query and the limit. With ids a, a, b, the limit is
          // 2. Ids with no row are absent from the map, and deleted rows are not excluded.
          _.id inSet ids.distinct
        }.map { it => (it.id, it.name) }.take(ids.distinct.length).result)
      } yield Map(results.map { it => (it._1, it._2) }: _*)
    } else {
      Future.successful(Map.empty)
    }
  }

  def upstreamOpt(namespace: String, id: String): Future[Option[Upstream]] = {
    for {
      record <- db.run(upstreamTables.upstreams.filter {
        _.id === id
      }.filter {
        _.namespace === namespace
      }.filter {
        _.deleted === false
      }.take(1).result.headOption)
    } yield record.map(toUpstream(_))
  }

  def preDeleteUpstream(upstream: Upstream): Future[Unit] = {
    for {
      //usedBy Service
      usedByService <- db.run(serviceTables.services.filter {
        _.namespace === upstream.namespace
      }.filter {
        _.upstreamId === upstream.id
      }.filter {
        _.deleted === false
      }.exists.result)
      _ <- if (usedByService) {
        Future.failed(new UpstreamInUsedByServiceException(upstream.name))
      } else {
        Future.unit
      }
      //usedBy DataSource
      usedByDataSource <- db.run(dataSourceTables.dataSources.filter {
        _.namespace === upstream.namespace
      }.filter {
        _.upstreamId === upstream.id
      }.filter {
        _.deleted === false
      }.exists.result)
      _ <- if (usedByDataSource) {
        Future.failed(new UpstreamInUsedByDatasourceException(upstream.name))
      } else {
        Future.unit
      }
    } yield ()
  }

}
