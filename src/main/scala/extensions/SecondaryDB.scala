/*
 * Builds an optional Slick JDBC database for a secondary data source, created once per actor
 * system from the system config. If settings are missing, db and profile stay None and nothing is
 * opened.
 */
package extensions

import org.apache.pekko.actor.{ExtendedActorSystem, Extension, ExtensionId, ExtensionIdProvider}
import slick.basic.DatabaseConfig
import slick.jdbc.JdbcProfile

private[extensions] class SecondaryDB(system: ExtendedActorSystem) extends Extension {

  private val database: Option[DatabaseConfig[JdbcProfile]] = {
    val settings: SecondarySettings = new SecondarySettings(system.settings.config)
    // Both a driver and a config block are required, so a None from either leaves database None.
    settings.dbDriver flatMap { driver =>
      settings.dbConfig map { config => DatabaseConfig.forConfig[JdbcProfile](driver, config) }
    }
  }

  val db: Option[JdbcProfile#Backend#Database] = database map { _.db }
  val profile: Option[JdbcProfile] = database map { _.profile }

  // Closes the pool when the actor system terminates, only if one was created.
  system.registerOnTermination(database foreach { _.db.close() })

}

private[extensions] object SecondaryDB extends ExtensionId[SecondaryDB] with ExtensionIdProvider {
  override def lookup: SecondaryDB.type = SecondaryDB
  override def createExtension(system: ExtendedActorSystem): SecondaryDB = new SecondaryDB(system)
}
