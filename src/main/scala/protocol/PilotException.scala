/*
 * Base runtime error: subclasses supply a status code and message, which getMessage returns.
 */
package protocol

trait PilotException extends RuntimeException {

  val status: Int

  val message: String

  override def getMessage: String = message
}
