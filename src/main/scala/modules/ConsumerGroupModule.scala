/*
 * Publishes consumer groups stored in the database to a proxy server and looks up groups that are
 * not deleted by namespace and id. Publishing by id loads the group from the proxy's namespace and
 * asks the proxy whether it already has that id. It then adds or resets the group on the proxy.
 * Only after that call succeeds does it update the publish fields and append a publication record
 * in one transaction. The module binds the directive eagerly, so it is built at application start.
 */
package modules

import org.apache.pekko.actor.ActorSystem
import javax.inject.{Inject, Singleton}
import modules.client.RealmRequest
import modules.server.ServerResultDirective
import play.api.inject.Module
import play.api.{Configuration, Environment}
import protocol.ConsumerGroupNotFoundException
import protocol.ConsumerGroupProtocol.ConsumerGroup
import protocol.NamespaceProtocol.ProxyServer
import protocol.PublishAction

import scala.concurrent.Future

@Singleton
class ConsumerGroupDirective @Inject()(implicit system: ActorSystem, resultDirective: ServerResultDirective) {
  import resultDirective._
  import system.dispatcher

  val jdbc = extensions.DBExtension(system)
  val db = jdbc.db
  val profile = jdbc.profile
  import profile.api._
  val consumerGroupTables = new ConsumerGroupTables(db, profile)
  val consumerGroupClient: ConsumerGroupClient = ConsumerGroupClient(system)

  def publishConsumerGroup(proxy: ProxyServer, id: String)(implicit request: RealmRequest[_]): Future[ConsumerGroup] = {
    for {
      (consumerGroup, existInProxy) <- checkConsumerGroup(proxy, id)
      result <- publishConsumerGroup(proxy, consumerGroup, existInProxy)
    } yield result
  }

  /**
   * The previous publishTime, or failing that the old lastPublishTime, moves into lastPublishTime,
   * and publishTime becomes now; e.g. publishTime 100 gives lastPublishTime 100 and publishTime
   * the current milliseconds.
   */
  def publishConsumerGroup(proxy: ProxyServer, consumerGroup: ConsumerGroup, existInProxy: Boolean)(implicit request: RealmRequest[_]): Future[ConsumerGroup] = {
    val result = consumerGroup.copy(
      published = true,
      publishTime = Some(System.currentTimeMillis),
      lastPublishTime = consumerGroup.publishTime.orElse(consumerGroup.lastPublishTime),
      operator = request.client
    )

    // The update and the publication record commit or roll back together; the record's action is
    // Reset when the proxy already has the id and Add otherwise.
    val actions = (for {
      _ <- (consumerGroupTables.consumerGroups.filter(_.id === consumerGroup.id).map(t => (t.publishTime, t.lastPublishTime, t.published, t.operator)) update (result.publishTime, result.lastPublishTime, result.published, result.operator))
      _ <- consumerGroupTables.consumerGroupPublications += ConsumerGroupTables.toConsumerGroupPublicationRecord(result, if (existInProxy) PublishAction.Reset else PublishAction.Add, request.metadata)
    } yield ()).transactionally

    // The proxy is called first; if that call fails, the returned future fails and no row changes.
    (if (existInProxy)
      consumerGroupClient.resetConsumerGroup(proxy, result)
    else
      consumerGroupClient.addConsumerGroup(proxy, result)).flatMap(_ => db.run(actions)).map(_ => result)
  }

  /**
   * A missing group fails with ConsumerGroupNotFoundException before the proxy is queried.
   */
  def checkConsumerGroup(proxy: ProxyServer, id: String): Future[(ConsumerGroup, Boolean)] = {
    for {
      consumerGroup <- consumerGroupOf(proxy.namespace, id)
      existInProxy <- consumerGroupClient.existConsumerGroup(proxy, id)
    } yield (consumerGroup, existInProxy)
  }

  /**
   * Skips the database read and checks the proxy using the given group's id.
   */
  def checkConsumerGroup(proxy: ProxyServer, consumerGroup: ConsumerGroup): Future[(ConsumerGroup, Boolean)] = {
    for {
      existInProxy <- consumerGroupClient.existConsumerGroup(proxy, consumerGroup.id)
    } yield (consumerGroup, existInProxy)
  }

  /**
   * Matches only rows in the given namespace that are not deleted; take(1) keeps at most one row.
   */
  def consumerGroupOf(namespace: String, id: String): Future[ConsumerGroup] = {
    db.run(
      consumerGroupTables.consumerGroups
        .filter { t => t.id === id }
        .filter { t => t.namespace === namespace }
        .filter { t => t.deleted === false }
        .take(1).result.headOption
    ).flatMap { record =>
      if (record.isDefined)
        Future(ConsumerGroupTables.toConsumerGroup(record.get))
      else
        Future.failed(new ConsumerGroupNotFoundException)
    }
  }

  /**
   * Runs the same query as consumerGroupOf but yields None instead of failing.
   */
  def consumerGroupOpt(namespace: String, id: String): Future[Option[ConsumerGroup]] = {
    db.run(
      consumerGroupTables.consumerGroups
        .filter { t => t.id === id }
        .filter { t => t.namespace === namespace }
        .filter { t => t.deleted === false }
        .take(1).result.headOption
    ).map { record =>
      record.map(ConsumerGroupTables.toConsumerGroup)
    }
  }
}

class ConsumerGroupModule extends Module {
  override def bindings(environment: Environment,
                        configuration: Configuration) = Seq(
    bind[ConsumerGroupDirective].toSelf.eagerly()
  )
}
