/*
 * Binds ServerResultDirective to itself in Play's injector, eagerly, so it is created at
 * application start.
 */
package modules.server

import play.api.{Configuration, Environment}
import play.api.inject.{Binding, Module}

class ServerResultModule extends Module {
  override def bindings(environment: Environment,
                        configuration: Configuration): Seq[Binding[_]] =
    Seq(
      bind[ServerResultDirective].toSelf.eagerly()
    )
}
