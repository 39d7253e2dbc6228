/*
 * Pilot error with code 100005, asking the user to initialize pilot.
 */
package protocol

class PilotUnInitializationException extends PilotException {

  override val status: Int = 100005

  override val message: String = "Please initialize pilot."

}
