/*
 * Signals a bad request parameter as an unchecked exception with status 100040 and a message
 * naming that parameter.
 */
package protocol

/**
 * 参数错误异常
 * errorCode: 100040
 * 使用方法：
 * 1. new BadParameterException()
 * 2. new BadParameterException("key")
 */
class BadParameterException(param: String = "") extends RuntimeException with PilotException {
  override val status: Int = 100040
  override val message: String = s"Parameter $param error."
}
