/*
 * Reports that the given upstream already exists, with status 100501 and the upstream in its
 * message.
 */
package protocol

/**
 * UpstreamExistsException
 * errorCode: 100501
 * @param upstream: upstream
 */
class UpstreamExistsException(upstream: String) extends UpstreamException {
  override val status: Int = 100501
  override val message: String = s"Upstream $upstream found."
}
