/*
 * Pilot error 100013, stating that the global admin set cannot be empty.
 */
package protocol

class DeleteLastGlobalAdminException extends PilotException {

  override val status: Int = 100013

  override val message: String = "Global admin can not be empty."

}
