/*
 * Reads the listen address, error-log switches and HTTP context once at injection. It derives the
 * admin and global entry URLs from a normalised context prefix.
 */
package modules.server

import javax.inject.{Inject, Singleton}

import commons.util.Strings
import play.api.Configuration

@Singleton
class ServerSettings @Inject()(config: Configuration) {

  val listenHost: String = config.get[String]("play.server.http.address")
  val listenPort: Int = config.get[Int]("play.server.http.port")

  val logOn: Boolean = config.get[Boolean]("beldelin.server.error-log")
  val logVerbose: Boolean = config.get[Boolean]("beldelin.server.error-log-verbose")

  /**
   * An empty or "/" context yields "", so adminIndex becomes "/index.html". Otherwise the split
   * pieces are rejoined with a leading slash and no trailing one.
   */
  val contextPath: String = {
    val ctx: String = config.get[String]("play.http.context").trim
    if (!Strings.isEmpty(ctx) && ctx != "/") {
      Strings.splitTrim(ctx)("/").mkString("/", "/", "")
    }
    else ""
  }

  val adminIndex: String = s"$contextPath/index.html"
  val adminBasePath: String = s"$contextPath/admin/"

  val globalIndex: String = s"$contextPath/index.html#/admin"
  val globalBasePath: String = s"$contextPath/global/"

}
