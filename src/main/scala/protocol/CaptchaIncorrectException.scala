/*
 * Pilot error with code 100015 for a captcha that does not match.
 */
package protocol

class CaptchaIncorrectException extends PilotException {

  override val status: Int = 100015

  override val message: String = "Captcha incorrect"

}
