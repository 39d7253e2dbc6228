/*
 * Pilot error with code 100011, reporting that the global admin was not found.
 */
package protocol

class GlobalAdminNotFoundException extends PilotException {

  override val status: Int = 100011

  override val message: String = "Global admin not found."

}
