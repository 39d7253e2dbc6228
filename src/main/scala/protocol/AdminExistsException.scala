/*
 * Pilot error with code 100008, reporting that the admin exists.
 */
package protocol

class AdminExistsException extends PilotException {

  override val status: Int = 100008

  override val message: String = "Admin exists."

}
