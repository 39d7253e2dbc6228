/*
 * Reports a missing consumer group with status 100802 and a fixed consumer-worded message.
 */
package protocol

/**
 * ConsumerGroupNotFoundException
 * errorCode: 100802
 */
class ConsumerGroupNotFoundException extends ConsumerException {
  override val status: Int = 100802
  override val message: String = s"Consumer not found."
}
