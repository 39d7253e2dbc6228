package protocol

import commons.util.Strings

// Usage
// new NamespaceNotFoundException()
/**
 * NamespaceNotFoundException
 * errorCode: 100202
  *
  * @param namespace: namespace
 */
class NamespaceNotFoundException(namespace: String = "") extends NamespaceException {
  override val status: Int = 100202
  /**
   * Strings.isEmpty picks the message: with an empty namespace it is "Namespaces not found.",
   * otherwise it names the namespace.
   */
  override val message: String = if(Strings.isEmpty(namespace)) s"Namespaces not found." else s"Namespace $namespace not found."
}
