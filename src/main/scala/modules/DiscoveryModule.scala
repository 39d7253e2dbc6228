/*
 * Binds DiscoveryDirective to itself eagerly, so Play builds it when the application starts.
 */
package modules

import play.api.inject.Module
import play.api.{Configuration, Environment}

class DiscoveryModule extends Module {
  override def bindings(environment: Environment, configuration: Configuration) = Seq(
    bind[DiscoveryDirective].toSelf.eagerly()
  )
}
