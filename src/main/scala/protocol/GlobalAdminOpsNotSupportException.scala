/*
 * Pilot error 100012 for an unsupported global-admin operation, with fixed text.
 */
package protocol

class GlobalAdminOpsNotSupportException extends PilotException {

  override val status: Int = 100012

  override val message: String = "Global admin ops not support."

}
