/*
 * Play module that binds DataSourceDirective to itself eagerly, so it is created at application
 * startup.
 */
package modules

import play.api.inject.{Binding, Module}
import play.api.{Configuration, Environment}

class DataSourceModule extends Module {
  override def bindings(environment: Environment, configuration: Configuration): Seq[Binding[DataSourceDirective]] = Seq(
    bind[DataSourceDirective].toSelf.eagerly()
  )
}
