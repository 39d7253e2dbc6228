/*
 * Reports a missing consumer with status 100802 and a fixed message.
 */
package protocol

/**
 * ConsumerNotFoundException
 * errorCode: 100802
 */
class ConsumerNotFoundException extends ConsumerException {
  override val status: Int = 100802
  override val message: String = s"Consumer not found."
}
