/*
 * Reports a missing SSL entry with status 100702 and a fixed message.
 */
package protocol

/**
 * SslNotFoundException
 * errorCode: 100702
 */
class SslNotFoundException extends SslException {
  override val status: Int = 100702
  override val message: String = s"Ssl not found."
}
