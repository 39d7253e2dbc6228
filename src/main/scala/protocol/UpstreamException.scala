/*
 * Signals a failed upstream operation with fixed status 100500 and message.
 */
package protocol

class UpstreamException extends RuntimeException with PilotException {
  override val status: Int = 100500
  override val message: String = "Upstream ops error."
}
