/*
 * Reports that no Prometheus URI is configured, with status 102001 and a fixed message.
 */
package protocol

/**
 * PrometheusUriIsEmptyException
 * errorCode: 102001
 */
class PrometheusUriIsEmptyException extends PrometheusException {
  override val status: Int = 102001
  override val message: String = s"Prometheus uri not config."
}
