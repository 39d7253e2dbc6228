/*
 * Makes one Hasher per actor system available as a Pekko extension; run passes a HashAction that
 * shared Hasher and returns whatever the action yields.
 */
package extensions

import org.apache.pekko.actor.{Extension, ExtendedActorSystem, ExtensionId, ExtensionIdProvider}

class HashExtension(system: ExtendedActorSystem) extends Extension {
  private val hasher = new Hasher
  def run[T](action: HashAction[T]): T = action.run(hasher)
}

object HashExtension extends ExtensionId[HashExtension] with ExtensionIdProvider {
  override def lookup: ExtensionId[HashExtension] = this
  override def createExtension(system: ExtendedActorSystem) = new HashExtension(system)
}
