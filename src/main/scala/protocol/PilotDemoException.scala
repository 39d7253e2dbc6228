/*
 * Pilot error with code 100003, stating that pilot operations are prohibited.
 */
package protocol

class PilotDemoException extends PilotException {

  override val status: Int = 100003

  override val message: String = "Pilot operations are prohibited."

}
