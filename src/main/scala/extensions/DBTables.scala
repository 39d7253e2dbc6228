/*
 * Abstract database handle and Slick profile that components mixing this in must define.
 */
package extensions

import slick.jdbc.JdbcBackend
import slick.jdbc.JdbcProfile

/**
 * Simple trait to allow for cleaner cake configuration
 */
trait DBTables {
  val db: JdbcBackend#DatabaseDef
  val profile: JdbcProfile
}
