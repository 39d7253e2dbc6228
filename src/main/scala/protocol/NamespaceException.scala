/*
 * Pilot error 100200 for a failed namespace operation, with fixed text.
 */
package protocol

class NamespaceException extends PilotException {

  override val status: Int = 100200

  override val message: String = "namespace ops error."

}
