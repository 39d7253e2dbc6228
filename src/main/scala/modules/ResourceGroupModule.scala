/*
 * Play module that binds ResourceGroupDirective to itself, created eagerly at application start.
 */
package modules

import play.api.inject.{ Binding, Module }
import play.api.{ Configuration, Environment }

class ResourceGroupModule extends Module {
  override def bindings(environment: Environment, configuration: Configuration): Seq[Binding[_]] =
    Seq(
      bind[ResourceGroupDirective].toSelf.eagerly())
}
