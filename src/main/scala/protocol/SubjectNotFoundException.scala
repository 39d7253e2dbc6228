/*
 * Signals a missing subject with fixed status 100006 and message.
 */
package protocol

class SubjectNotFoundException extends RuntimeException with PilotException {
  override val status: Int = 100006
  override val message: String = "Subject not found."
}
