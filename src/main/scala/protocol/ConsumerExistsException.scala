/*
 * Reports that the named consumer already exists, with status 100801 and the name in its message.
 */
package protocol

/**
 * ConsumerExistsException
 * errorCode: 100801
 * @param consumer: consumer name
 */
class ConsumerExistsException(consumer: String) extends ConsumerException {
  override val status: Int = 100801
  override val message: String = s"Consumer $consumer exists."
}
