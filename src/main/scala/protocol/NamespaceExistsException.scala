/*
 * Reports that the given namespace already exists, with status 100201 and the namespace in the
 * message.
 */
package protocol

/**
 * NamespaceExistsException
 * errorCode: 100201
 * @param namespace: namespace
 */
class NamespaceExistsException(namespace: String) extends NamespaceException {
  override val status: Int = 100201
  override val message: String = s"Namespace $namespace exists."
}
