/*
 * Rejects a namespace value as illegal, with status 100203 and the value in its message.
 */
package protocol

/**
 * IllegalNamespaceException
 * errorCode: 100203
 * @param namespace: namespace
 */
class IllegalNamespaceException(namespace: String) extends NamespaceException {
  override val status: Int = 100203
  override val message: String = s"Illegal namespace $namespace."
}
