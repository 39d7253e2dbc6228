/*
 * Refuses an action on a policy that a service uses, with status 100303.
 */
package protocol

class PolicyInUsedByServiceException(name: String) extends PolicyException {
  override val status: Int = 100303
  override val message: String = s"Policy $name in used by service."
}
