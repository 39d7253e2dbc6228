/*
 * Reads the secondary database driver name and its config block from the actor system config.
 */
package extensions

import com.typesafe.config.Config
import commons.util.Strings

private[extensions] class SecondarySettings(config: Config) {

  val dbDriver: Option[String] = {
    if (config.hasPath("beldelin.extensions.db.secondary.driver")) {
      // A blank driver string is treated like a missing path.
      Some(config.getString("beldelin.extensions.db.secondary.driver")).filter(Strings.nonEmpty)
    } else {
      None
    }
  }

  val dbConfig: Option[Config] = {
    if (config.hasPath("beldelin.extensions.db.secondary")) {
      for {
        driver <- dbDriver
        // The url is only a gate: the whole secondary block is returned only when the chosen
        // driver's db.url is set and non-empty.
        url <- {
          // 仅支持JDBC方式获取数据库连接
          if (config.hasPath(s"beldelin.extensions.db.secondary.${driver}.db.url")) {
            Some(config.getString(s"beldelin.extensions.db.secondary.${driver}.db.url")).filter(Strings.nonEmpty)
          } else {
            None
          }
        }
      } yield config.getConfig("beldelin.extensions.db.secondary")
    } else {
      None
    }
  }

}
