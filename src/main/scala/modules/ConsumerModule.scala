/*
 * Publishes a stored consumer to a proxy server. It loads the live database record by namespace
 * and id, then asks the proxy whether the consumer already exists. Next it sends either a reset or
 * an add to the proxy, and only then writes the publish fields and a publication history row in
 * one transaction. ConsumerModule binds the directive eagerly, so its database and client
 * handles are created at application start.
 */
package modules

import extensions.DBExtension
import modules.client.RealmRequest
import modules.server.ServerResultDirective
import org.apache.pekko.actor.ActorSystem
import play.api.inject.Module
import play.api.{Configuration, Environment}
import protocol.ConsumerNotFoundException
import protocol.ConsumerProtocol.Consumer
import protocol.NamespaceProtocol.ProxyServer
import protocol.PublishAction.{Add, Reset}

import javax.inject.{Inject, Singleton}
import scala.concurrent.Future
@Singleton
class ConsumerDirective @Inject()(implicit system: ActorSystem, resultDirective: ServerResultDirective) {
  import ConsumerTables._
  import resultDirective._
  import system.dispatcher

  val jdbc: DBExtension = DBExtension(system)
  val db: slick.jdbc.JdbcProfile#Backend#Database = jdbc.db
  val profile: slick.jdbc.JdbcProfile = jdbc.profile
  import profile.api._
  val consumerTables: ConsumerTables = new ConsumerTables(db, profile)
  import consumerTables.{consumerPublications, consumers}

  val consumerClient: ConsumerClient = ConsumerClient(system)
  /**
   * The lookup and existence check must finish before publishing, because existInProxy decides
   * both the recorded action and the proxy call.
   */
  def publishConsumer(proxy: ProxyServer, id: String)(implicit request: RealmRequest[_]): Future[Consumer] = {
    for {
      (consumer, existInProxy) <- checkConsumer(proxy, id)
      result <- publishConsumer(proxy, consumer, existInProxy)
    } yield result
  }

  def publishConsumer(proxy: ProxyServer, consumer: Consumer, existInProxy: Boolean)(implicit
      request: RealmRequest[_]
  ): Future[Consumer] = {
    // The previous publish time becomes lastPublishTime. For example, publishTime Some(100) gives
    // lastPublishTime 100, and a consumer never published keeps its old lastPublishTime.
    val result = consumer.copy(
      published = true,
      publishTime = Some(System.currentTimeMillis()),
      lastPublishTime = consumer.publishTime.orElse(consumer.lastPublishTime),
      operator = request.client
    )
    // The proxy is called first. If this call fails, the returned future fails and the database is
    // left as it was.
    (if (existInProxy) consumerClient.resetConsumer(proxy, result)
    else consumerClient.addConsumer(proxy, result))
      .flatMap(_ => db.run {
        // The update and the history insert run transactionally, so both are written or neither is.
        // The update matches on id only.
        consumers
          .filter(_.id === consumer.id)
          .map(it => (it.publishTime, it.lastPublishTime, it.published, it.operator))
          .update(result.publishTime, result.lastPublishTime, result.published, result.operator)
          .flatMap { _ =>
            (consumerPublications += toConsumerPublicationRecord(
              result,
              if (existInProxy) Reset else Add,
              request.metadata
            )).map(_ => {})
          }
          .transactionally
      })
      .map(_ => result)
  }

  /**
   * A missing or deleted consumer fails with ConsumerNotFoundException before the proxy is
   * contacted.
   */
  def checkConsumer(proxy: ProxyServer, id: String): Future[(Consumer, Boolean)] = {
    for {
      consumer <- consumerOf(proxy.namespace, id)
      existInProxy <- consumerClient.existConsumer(proxy, id)
    } yield (consumer, existInProxy)
  }

  /**
   * Skips the database lookup and uses the given consumer as it is.
   */
  def checkConsumer(proxy: ProxyServer, consumer: Consumer): Future[(Consumer, Boolean)] = {
    for {
      existInProxy <- consumerClient.existConsumer(proxy, consumer.id)
    } yield (consumer, existInProxy)
  }
  /**
   * Soft-deleted rows are excluded, and at most one row is read.
   */
  def consumerOf(namespace: String, id: String): Future[Consumer] = {
    for {
      record <- db.run(
        consumers.filter(_.id === id).filter(_.namespace === namespace).filter(_.deleted === false).take(1).result.headOption
      )
      result <-
        if (record.isDefined) Future(toConsumer(record.get)) else Future.failed(new ConsumerNotFoundException())
    } yield result
  }

}

class ConsumerModule extends Module {
  override def bindings(environment: Environment, configuration: Configuration) = Seq(
    bind[ConsumerDirective].toSelf.eagerly()
  )
}
