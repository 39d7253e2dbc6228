/*
 * Reports a missing service with status 100602 and a fixed message.
 */
package protocol

/**
 * ServiceNotFoundException
 * errorCode: 100602
 */
class ServiceNotFoundException extends ServiceException {
  override val status: Int = 100602
  override val message: String = s"Service not found."
}
