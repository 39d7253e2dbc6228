/*
 * Binds NamespaceDirective to itself eagerly, so Play creates it at application start.
 */
package modules

import play.api.{Configuration, Environment}
import play.api.inject.{Binding, Module}

class NamespaceModule extends Module {

  override def bindings(environment: Environment, configuration: Configuration): Seq[Binding[_]] = Seq(
    bind[NamespaceDirective].toSelf.eagerly(),
  )
}
