/*
 * Pilot error 101000 for a failed pipeline operation, with fixed text.
 */
package protocol

class PipelineException extends PilotException {

  override val status: Int = 101000

  override val message: String = "Pipeline ops error."

}
