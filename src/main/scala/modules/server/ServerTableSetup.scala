/*
 * Creates the tables that the database still lacks when beldelin.extensions.db.table-setup is on.
 * Bound eagerly, it runs every *Tables.setup with the configured schema and pattern and waits for
 * them, so the application starts serving only once its tables exist.
 */
package modules.server

import extensions.DBExtension
import modules._
import modules.security.SecurityTables
import org.apache.pekko.actor.ActorSystem
import play.api.{Configuration, Environment}
import play.api.inject.{Binding, Module}

import javax.inject.{Inject, Singleton}
import scala.concurrent.duration.DurationInt
import scala.concurrent.{Await, Future}

@Singleton
class ServerTableSetup @Inject()(system: ActorSystem) {
  import system.dispatcher

  private val jdbc = DBExtension(system)

  if (jdbc.tableSetup) {
    val (db, profile, schema, pattern) = (jdbc.db, jdbc.profile, jdbc.tableSchema, jdbc.tablePattern)
    val setups = Seq(
      new SecurityTables(db, profile).setup(schema, pattern),
      new NamespaceTables(db, profile).setup(schema, pattern),
      new ResourceGroupTables(db, profile).setup(schema, pattern),
      new ResourceLabelTables(db, profile).setup(schema, pattern),
      new ResourceTraceTables(db, profile).setup(schema, pattern),
      new UpstreamTables(db, profile).setup(schema, pattern),
      new ServiceTables(db, profile).setup(schema, pattern),
      new PolicyTables(db, profile).setup(schema, pattern),
      new SslTables(db, profile).setup(schema, pattern),
      new ConsumerTables(db, profile).setup(schema, pattern),
      new ConsumerGroupTables(db, profile).setup(schema, pattern),
      new DiscoveryTables(db, profile).setup(schema, pattern),
      new DataSourceTables(db, profile).setup(schema, pattern),
      new ComponentTables(db, profile).setup(schema, pattern))
    Await.result(Future.sequence(setups), 1.minute)
  }
}

class ServerTableSetupModule extends Module {
  override def bindings(environment: Environment, configuration: Configuration): Seq[Binding[_]] =
    Seq(bind[ServerTableSetup].toSelf.eagerly())
}
