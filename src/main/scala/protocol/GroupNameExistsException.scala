/*
 * Pilot error 100102 whose message embeds the given group name.
 */
package protocol

class GroupNameExistsException(name: String) extends PilotException {

  override val status: Int = 100102

  override val message: String = s"Group $name exists."

}
