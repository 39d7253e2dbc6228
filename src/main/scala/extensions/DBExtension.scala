/*
 * Pekko extension that holds one primary Slick database and profile per actor system, plus an
 * optional secondary pair, both read from PrimaryDB and SecondaryDB. Callers either pick a pair by
 * boolean or pass a function that receives both. Whenever a secondary value is absent, the
 * secondary accessors return the primary one instead.
 */
package extensions

import slick.jdbc.{JdbcBackend, JdbcProfile}
import org.apache.pekko.actor.{ ExtendedActorSystem, Extension, ExtensionId,
  ExtensionIdProvider }

class DBExtension(system: ExtendedActorSystem) extends Extension {
  private val primary = PrimaryDB(system)
  private val secondary = SecondaryDB(system)

  /**
   * The default database
   */
  def db: JdbcProfile#Backend#Database = primary.db

  /**
   * The default profile
   */
  def profile: JdbcProfile = primary.profile

  /**
   * The secondary database
   */
  def secondaryDB: JdbcProfile#Backend#Database =
    // When secondary.db is None, this returns the primary database, so secondary callers keep
    // working without extra configuration.
    secondary.db.getOrElse(db)

  /**
   * The secondary profile
   */
  def secondaryProfile: JdbcProfile =
    secondary.profile.getOrElse(profile)

  /**
   * Select profile based on the given boolean
   */
  def selectProfile(primary: Boolean): JdbcProfile =
    if (primary) profile else secondaryProfile

  /**
   * Select database based on the given boolean
   */
  def selectDatabase(primary: Boolean): JdbcBackend#DatabaseDef =
    if (primary) db else secondaryDB

  /**
   * Execute a function based on the given boolean
   */
  def withProfile[T](primary: Boolean)(
    fn: (JdbcBackend#DatabaseDef, JdbcProfile) => T): T =
    // true routes to withPrimary and false to withSecondary. The secondary pair may still fall
    // back to the primary database and profile.
    if (primary) withPrimary(fn) else withSecondary(fn)

  /**
   * Execute a function with the primary db and profile
   */
  def withPrimary[T](fn: (JdbcBackend#DatabaseDef, JdbcProfile) => T): T =
    fn(db, profile)

  /**
   * Execute a function with the secondary db and profile
   */
  def withSecondary[T](fn: (JdbcBackend#DatabaseDef, JdbcProfile) => T): T =
    fn(secondaryDB, secondaryProfile)

  /** The table setup flag of the primary database */
  val tableSetup: Boolean = primary.tableSetup

  /** The table schema of the primary database */
  val tableSchema: Option[String] = primary.tableSchema

  /** The table pattern of the primary database */
  val tablePattern: Option[String] = primary.tablePattern
}

/**
 * Extension id: DBExtension(system) yields a single DBExtension per actor system, built through
 * createExtension on first lookup.
 */
object DBExtension extends ExtensionId[DBExtension]
    with ExtensionIdProvider {
  override def lookup: ExtensionId[DBExtension] = DBExtension
  override def createExtension(system: ExtendedActorSystem): DBExtension =
    new DBExtension(system)
}
