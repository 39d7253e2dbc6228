/*
 * Pilot error 100103 whose message embeds the clashing priority number.
 */
package protocol

class GroupPriorityExistsException(priority: Int) extends PilotException {

  override val status: Int = 100103

  override val message: String = s"Group priority[$priority] exists."

}
