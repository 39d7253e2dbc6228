/*
 * Reports an invalid SSL entry with status 100702 and a fixed message.
 */
package protocol

/**
 * SslInvalidException
 * errorCode: 100702
 */
class SslInvalidException extends SslException {
  override val status: Int = 100702
  override val message: String = s"Ssl invalid."
}
