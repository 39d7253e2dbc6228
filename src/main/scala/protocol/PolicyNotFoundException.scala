/*
 * Reports a missing policy with status 100302 and a fixed message.
 */
package protocol

/**
 * PolicyNotFoundException
 * errorCode: 100302
 */
class PolicyNotFoundException extends PolicyException {
  override val status: Int = 100302
  override val message: String = s"Policy not found."
}
