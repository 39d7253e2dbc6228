/*
 * Reports that the named policy already exists, with status 100301 and the name in the message.
 */
package protocol

/**
 * PolicyExistsException
 * errorCode: 100301
 * @param policy: policy name
 */
class PolicyExistsException(policy: String) extends PolicyException {
  override val status: Int = 100301
  override val message: String = s"Policy $policy exists."
}
