/*
 * Loads SSL records from the database and compares them with what a proxy server holds, and binds
 * this directive in Play as an eagerly created singleton. sslOf fetches one non-deleted record by
 * namespace and id; checkSsl then asks the proxy whether it has an SSL under the same id.
 */
package modules

import extensions.DBExtension
import modules.server.ServerResultDirective
import org.apache.pekko.actor.ActorSystem
import play.api.{ Configuration, Environment }
import play.api.inject.{ Binding, Module }
import protocol.NamespaceProtocol.ProxyServer
import protocol.SslProtocol.Ssl
import protocol.SslNotFoundException

import javax.inject.{ Inject, Singleton }
import scala.concurrent.Future

@Singleton
class SslDirective @Inject() (implicit system: ActorSystem, pilotResultDirective: ServerResultDirective) {

  import system.dispatcher

  val jdbc = DBExtension(system)
  val db = jdbc.db
  val profile = jdbc.profile
  val sslTables = new SslTables(db, profile)
  val sslClient = SslClient.apply(system)

  import profile.api._

  /**
   * The lookup runs first, so if the record is missing the future fails and the proxy is never
   * queried.
   */
  def checkSsl(proxy: ProxyServer, id: String): Future[(Ssl, Boolean)] = {
    for {
      ssl <- sslOf(proxy.namespace, id)
      existInProxy <- sslClient.existSsl(proxy, id)
    } yield (ssl, existInProxy)
  }

  def sslOf(namespace: String, id: String): Future[Ssl] = {
    for {
      record <- db.run(sslTables.ssls
        .filter(_.id === id)
        .filter(_.namespace === namespace)
        .filter(_.deleted === false).take(1).result.headOption)

      // A missing row becomes a failed SslNotFoundException future; the conversion uses the
      // formats from ServerResultDirective.
      result
        <- if (record.isDefined) Future(SslTables.toSsl(record.get)(pilotResultDirective.formats)) else Future.failed(new SslNotFoundException())

    } yield result
  }

}

class SslModule extends Module {
  override def bindings(environment: Environment,
    configuration: Configuration): Seq[Binding[SslDirective]] = Seq(
    bind[SslDirective].toSelf.eagerly())
}
