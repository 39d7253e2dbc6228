/*
 * Pilot error 100002 telling the user to contact an admin.
 */
package protocol

class AuthorizationException extends PilotException {

  override val status: Int = 100002

  override val message: String = "Authorization error, please contact admin."

}
