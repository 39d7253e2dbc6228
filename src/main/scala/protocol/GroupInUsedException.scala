/*
 * Pilot error with code 100101, reporting that the group is in use.
 */
package protocol

class GroupInUsedException extends PilotException {

  override val status: Int = 100101

  override val message: String = "Group in used."

}
