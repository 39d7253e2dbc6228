/*
 * Refuses an action on an upstream that a service uses, with status 100503.
 */
package protocol

class UpstreamInUsedByServiceException(name: String) extends UpstreamException {
  override val status: Int = 100503
  override val message: String = s"Upstream $name in used by service."
}
