/*
 * Signals a failed SSL operation with fixed status 100700 and message.
 */
package protocol

class SslException extends RuntimeException with PilotException {
  override val status: Int = 100700
  override val message: String = "Ssl ops error."
}
