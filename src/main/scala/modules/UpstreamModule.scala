package modules

import play.api.{Configuration, Environment}
import play.api.inject.Module

/**
 * Binds UpstreamDirective eagerly, so Play builds it when the application starts.
 */
class UpstreamModule extends Module {

  override def bindings(environment: Environment,
                        configuration: Configuration) = Seq(
    bind[UpstreamDirective].toSelf.eagerly()
  )

}
