/*
 * Signals a failed service operation with fixed status 100600 and message.
 */
package protocol

class ServiceException extends RuntimeException with PilotException {
  override val status: Int = 100600
  override val message: String = "Service ops error."
}
