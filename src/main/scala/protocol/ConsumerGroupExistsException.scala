/*
 * Reports an existing consumer group by name, with status 100801 and a consumer-worded message.
 */
package protocol

/**
 * ConsumerGroupExistsException
 * errorCode: 100801
 * @param consumer: consumer name
 */
class ConsumerGroupExistsException(consumer: String) extends ConsumerException {
  override val status: Int = 100801
  override val message: String = s"Consumer $consumer exists."
}
