/*
 * Pilot error with code 100007, reporting that pilot is already initialized.
 */
package protocol

class PilotInitializedException extends PilotException {

  override val status: Int = 100007

  override val message: String = "Pilot initialized."

}
