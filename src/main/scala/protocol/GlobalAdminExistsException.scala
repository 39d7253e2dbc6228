/*
 * Pilot error with code 100010, reporting that a global admin exists.
 */
package protocol

class GlobalAdminExistsException extends PilotException {

  override val status: Int = 100010

  override val message: String = "Global admin exists."

}
