/*
 * Pilot error with code 100016, asking for the password to be verified.
 */
package protocol

class NeedVerifyPasswordException extends PilotException {

  override val status: Int = 100016

  override val message: String = "Need verify password."

}
