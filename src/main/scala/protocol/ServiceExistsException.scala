/*
 * Reports that the named service already exists, with status 100601 and the service name in the
 * message.
 */
package protocol

/**
 * ServiceExistsException
 * errorCode: 100601
 * @param service:   service name
 */
class ServiceExistsException(service: String) extends ServiceException {
  override val status: Int = 100601
  override val message: String = s"Service $service exists."
}
