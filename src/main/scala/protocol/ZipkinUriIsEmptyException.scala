/*
 * Reports that no Zipkin URI is configured, with status 102101 and a fixed message.
 */
package protocol

/**
 * ZipkinUriIsEmptyException
 * errorCode: 102101
 */
class ZipkinUriIsEmptyException extends ZipkinException {
  override val status: Int = 102101
  override val message: String = s"Zipkin uri not config."
}
