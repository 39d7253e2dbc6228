/*
 * Exposes the primary database as a Pekko actor-system extension: PrimaryDB(system) gives one
 * instance per system, which loads a Slick JDBC database from PrimaryDBSettings and shares its
 * handle, profile and table options.
 */
package extensions

import org.apache.pekko.actor.{ ExtendedActorSystem, Extension, ExtensionId, ExtensionIdProvider }

import slick.basic.DatabaseConfig
import slick.jdbc.JdbcProfile

/**
 * primary database extension
 *
 * @param system extended actor system
 */
private[extensions] class PrimaryDB(system: ExtendedActorSystem) extends Extension {
  private val settings = new PrimaryDBSettings(system.settings.config)

  private val database = DatabaseConfig.forConfig[JdbcProfile](settings.dbDriver, settings.dbConfig)

  val db           = database.db
  val profile      = database.profile
  val tableSetup   = settings.tableSetup
  val tableSchema  = settings.tableSchema
  val tablePattern = settings.tablePattern

  // Ties the database's lifetime to the actor system by closing it on termination.
  system.registerOnTermination(database.db.close())
}

object PrimaryDB extends ExtensionId[PrimaryDB] with ExtensionIdProvider {
  override def lookup: ExtensionId[PrimaryDB] = PrimaryDB

  override def createExtension(system: ExtendedActorSystem) = new PrimaryDB(system)
}
