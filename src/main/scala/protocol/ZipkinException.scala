/*
 * Signals a failed Zipkin operation with fixed status 102100 and message.
 */
package protocol

class ZipkinException extends RuntimeException with PilotException {
  override val status: Int = 102100
  override val message: String = "Zipkin ops error."
}
