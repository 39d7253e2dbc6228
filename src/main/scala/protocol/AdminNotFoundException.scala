/*
 * Pilot error with code 100009, reporting that the admin was not found.
 */
package protocol

class AdminNotFoundException extends PilotException {

  override val status: Int = 100009

  override val message: String = "Admin not found."

}
