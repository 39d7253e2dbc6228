/*
 * Pilot error 100300 for a failed policy operation, with fixed text.
 */
package protocol

class PolicyException extends PilotException {

  override val status: Int = 100300

  override val message: String = "Policy ops error."

}
