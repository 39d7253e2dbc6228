/*
 * Reports that a named component already exists, with status 100801 and a consumer-worded message.
 */
package protocol

/**
 * ComponentExistsException
 * errorCode: 100801
 * @param consumer: consumer name
 */
class ComponentExistsException(consumer: String) extends ConsumerException {
  override val status: Int = 100801
  override val message: String = s"Consumer $consumer exists."
}
