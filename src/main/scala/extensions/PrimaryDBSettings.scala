/*
 * Reads the primary database settings from beldelin.extensions.db; the table-schema and
 * table-pattern paths must exist, but an empty value becomes None.
 */
package extensions

import com.typesafe.config.Config
import commons.util.Strings

class PrimaryDBSettings(config: Config) {
  val dbConfig     = config.getConfig("beldelin.extensions.db")
  val dbDriver     = config.getString("beldelin.extensions.db.driver")
  val tableSetup   = config.getBoolean("beldelin.extensions.db.table-setup")
  val tableSchema  = Some(config.getString("beldelin.extensions.db.table-schema")).filter(Strings.nonEmpty)
  val tablePattern = Some(config.getString("beldelin.extensions.db.table-pattern")).filter(Strings.nonEmpty)
}
