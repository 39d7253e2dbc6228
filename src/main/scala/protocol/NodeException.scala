/*
 * Pilot error 100020 whose message names the given node as illegal.
 */
package protocol

class NodeException(node: String) extends PilotException {

  override val status: Int = 100020

  override val message: String = s"node $node illegal."

}
