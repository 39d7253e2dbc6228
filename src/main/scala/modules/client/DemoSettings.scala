/*
 * Reads the demo-mode flags and the allowed HTTP methods once from configuration, at construction.
 */
package modules.client

import javax.inject._
import play.api.Configuration

import scala.util.Try

@Singleton
class DemoSettings @Inject()(config: Configuration) {

  val demoOn: Boolean = config.get[Boolean]("beldelin.server.demo")
  val demoAdmin: Boolean = config.get[Boolean]("beldelin.server.demo-admin")

  // Accepts either a list or a comma/semicolon separated string
  val demoMethods: Set[String] = Try {
    config.get[Seq[String]]("beldelin.server.demo-methods").toSet
  } recover {
    case _ => config.get[String]("beldelin.server.demo-methods").split("[,;]").toSet
  } getOrElse Set.empty[String]

}
