/*
 * Reports a missing proxy server, identified by the namespace argument, with status 100203 and
 * that namespace in the message.
 */
package protocol

/**
 * ProxyServerNotFoundException
 * errorCode: 100203
 * @param namespace: namespace
 */
class ProxyServerNotFoundException(namespace: String) extends NamespaceException {
  override val status: Int = 100203
  override val message: String = s"Proxy server $namespace not found."
}
