/*
 * Binds ServerCacheDirective to itself eagerly, so the singleton is created when the application
 * starts.
 */
package modules.server

import play.api.{Configuration, Environment}
import play.api.inject._

class ServerCacheModule extends Module {
  override def bindings(environment: Environment,
               configuration: Configuration): Seq[Binding[_]] = Seq(
    bind[ServerCacheDirective].toSelf.eagerly(),
  )
}
