/*
 * Registers RealmSettings and RealmService with Play's injector, both built eagerly at startup.
 */
package modules.client

import play.api.{Configuration, Environment}
import play.api.inject.{Binding, Module}

/**
 * 领域模块.
 */
class RealmModule extends Module {

  override def bindings(environment: Environment, configuration: Configuration): Seq[Binding[_]] = Seq(
    bind[RealmSettings].toSelf.eagerly(),
    bind[RealmService].toSelf.eagerly())

}
