/*
 * Reports a missing component with status 100802 and a fixed message.
 */
package protocol

/**
 * ComponentNotFoundException
 * errorCode: 100802
 */
class ComponentNotFoundException extends ConsumerException {
  override val status: Int = 100802
  override val message: String = s"Consumer not found."
}
