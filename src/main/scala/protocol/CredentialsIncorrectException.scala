/*
 * Pilot error 100004, reporting that the credentials are incorrect, with fixed text.
 */
package protocol

class CredentialsIncorrectException extends PilotException {

  override val status: Int = 100004

  override val message: String = "Credentials incorrect"

}
