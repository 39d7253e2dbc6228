/*
 * Reads the HTTP extension's settings from the beldelin.extensions.http section of a Config into
 * read-only fields, all at construction. A missing required path or a wrongly typed value
 * therefore fails construction with the Config library's exception; only the proxy host and port
 * check hasPath first.
 */
package extensions

import scala.concurrent.duration.FiniteDuration
import scala.jdk.DurationConverters._

import com.typesafe.config.Config
import org.apache.pekko.stream.OverflowStrategy

import commons.util.Strings

class HttpSettings(config: Config) {
  val overflowSize: Int = config.getInt("beldelin.extensions.http.overflow-size")

  val overflowStrategy: OverflowStrategy =
    // Matching is case-sensitive, and any unrecognised name falls back to dropNew instead of
    // failing, so "DropHead" gives dropNew.
    config.getString("beldelin.extensions.http.overflow-strategy") match {
      case "backpressure" => OverflowStrategy.backpressure
      case "dropNew"      => OverflowStrategy.dropNew
      case "dropHead"     => OverflowStrategy.dropHead
      case "dropTail"     => OverflowStrategy.dropTail
      case "dropBuffer"   => OverflowStrategy.dropBuffer
      case _              => OverflowStrategy.dropNew
    }
  val proxyHost: Option[String] =
    if (config.hasPath("beldelin.extensions.http.proxy-host"))
      // A present but empty host is treated as no proxy.
      Some(config.getString("beldelin.extensions.http.proxy-host")).filter(Strings.nonEmpty)
    else None

  val proxyPort: Option[Int] =
    if (config.hasPath("beldelin.extensions.http.proxy-port"))
      // Zero or negative ports become None.
      Some(config.getInt("beldelin.extensions.http.proxy-port")).filter(_ > 0)
    else None
  val parallelism: Int                  = config.getInt("beldelin.extensions.http.parallelism")
  val idleTimeout: FiniteDuration       = config.getDuration("beldelin.extensions.http.idle-timeout").toScala
  val connectTimeout: FiniteDuration    = config.getDuration("beldelin.extensions.http.connect-timeout").toScala
  val maxConnectionsPerHost: Int        = config.getInt("beldelin.extensions.http.max-connections-per-host")
  val maxOpenRequestsPerHost: Int       = config.getInt("beldelin.extensions.http.max-open-requests-per-host")
}
