/*
 * Pilot error 100001 asking the user to log in again.
 */
package protocol

class AuthenticationException extends PilotException {

  override val status: Int = 100001

  override val message: String = "Authentication error, please login again."

}
