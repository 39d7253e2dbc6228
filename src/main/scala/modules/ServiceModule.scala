/*
 * Loads service records from the database and checks whether the matching proxy also holds them.
 * ServiceDirective builds its database, profile, tables and ServiceClient from extensions of the
 * injected actor system, and runs every Future step on that system's dispatcher. ServiceModule
 * binds it eagerly, so this setup runs at application start.
 */
package modules

import extensions.DBExtension
import modules.server.ServerResultDirective
import org.apache.pekko.actor.ActorSystem
import play.api.inject.Module
import play.api.{ Configuration, Environment }
import protocol.NamespaceProtocol.ProxyServer
import protocol.ServiceProtocol.Service
import protocol.{ ServiceNotFoundException, ServiceProtocol }
import slick.jdbc.JdbcProfile

import javax.inject.{ Inject, Singleton }
import scala.concurrent.Future

@Singleton
class ServiceDirective @Inject()(implicit system: ActorSystem, pilotResultDirective: ServerResultDirective) {
  val jdbc = DBExtension(system)
  val db: JdbcProfile#Backend#Database = jdbc.db
  val profile: JdbcProfile = jdbc.profile
  val serviceTables = new ServiceTables(db, profile)
  val serviceClient: ServiceClient = ServiceClient(system)

  import profile.api._
  import serviceTables._

  /**
   * The database lookup runs first; if it fails, for example with ServiceNotFoundException, the
   * proxy is never asked.
   */
  def checkService(proxy: ProxyServer, id: String): Future[(Service, Boolean)] = {
    serviceOf(proxy.namespace, id).flatMap { service =>
      serviceClient.existService(proxy, id)(system.dispatcher).map { existInProxy =>
        (service, existInProxy)
      }(system.dispatcher)
    }(system.dispatcher)
  }

  def serviceOf(namespace: String, id: String): Future[Service] = {
    db.run(services.filter(_.id === id)
      .filter(_.namespace === namespace)
      .filter(_.deleted === false).take(1).result.headOption).flatMap { record =>

      if (record.isDefined) {
        // Future.apply turns an exception thrown by toService into a failed future.
        Future(ServiceTables.toService(record.get)(pilotResultDirective.formats))(system.dispatcher)
      } else {
        Future.failed(new ServiceNotFoundException())
      }
    }(system.dispatcher)
  }

  def servicesOf(namespace: String, ids: Seq[String], deleted: Option[Boolean] = None): Future[Seq[ServiceProtocol.Service]] = {
    db.run(services.filter(_.id.inSet(ids.distinct))
      .filter(_.namespace === namespace)
      .filterIf(deleted.nonEmpty)(_.deleted === deleted.get)
      .take(ids.length).result).map { records =>
      records.map(record => ServiceTables.toService(record)(pilotResultDirective.formats))
    }(system.dispatcher)
  }
}

class ServiceModule extends Module {
  override def bindings(environment: Environment, configuration: Configuration) = Seq(
    bind[ServiceDirective].toSelf.eagerly()
  )
}
