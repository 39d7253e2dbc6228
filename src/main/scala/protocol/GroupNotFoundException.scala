/*
 * Pilot error with code 100104, reporting that the group was not found.
 */
package protocol

class GroupNotFoundException extends PilotException {

  override val status: Int = 100104

  override val message: String = "Group not found."

}
