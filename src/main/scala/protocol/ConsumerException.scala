/*
 * Pilot error 100800 for a failed consumer operation, with fixed text.
 */
package protocol

class ConsumerException extends PilotException {

  override val status: Int = 100800

  override val message: String = "Consumer ops error."

}
