/*
 * Pilot error 100100, a general failure of a group operation.
 */
package protocol

class GroupException extends PilotException {

  override val status: Int = 100100

  override val message: String = "Group ops error."

}
