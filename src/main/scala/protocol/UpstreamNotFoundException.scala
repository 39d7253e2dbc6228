/*
 * Reports a missing upstream with status 100502 and a fixed message.
 */
package protocol

/**
 * UpstreamNotFoundException
 * errorCode: 100502
 */
class UpstreamNotFoundException extends UpstreamException {
  override val status: Int = 100502
  override val message: String = s"Upstream not found."
}
