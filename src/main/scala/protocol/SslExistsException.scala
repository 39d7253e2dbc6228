/*
 * Reports that the named SSL entry already exists, with status 100701 in the message.
 */
package protocol

/**
 * SslExistsException
 * errorCode: 100701
 * @param ssl: ssl name
 */
class SslExistsException(ssl: String) extends SslException {
  override val status: Int = 100701
  override val message: String = s"Ssl $ssl exists."
}
