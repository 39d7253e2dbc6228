/*
 * Carries the inputs for checking a string against a SHA-512 strengthened value and, when run,
 * hands them all to the given Hasher's verify, returning its Boolean answer.
 */
package extensions

import commons.hashes.Algo
import extensions.HashFormat.Base64

/**
  * Specifies a SHA-512 verify operation.
  *
  * @param strengthened - the strengthened value
  * @param raw          - the value to strengthen
  * @param iterations   - the number of iterations to run
  * @param salt         - the salt value to use
  * @param format       - the format the "strengthened" parameter is in
  */
final case class Sha512VerifyAction(strengthened: String,
                                    raw: String,
                                    iterations: Int = 1,
                                    salt: Option[String] = None,
                                    format: HashFormat.Value = Base64) extends HashAction[Boolean] {
  /**
   * Delegates everything to the hasher; with the defaults, verify gets one iteration, no salt, and
   * is told that strengthened is in Base64.
   */
  override def run(hasher: Hasher): Boolean =
    hasher.verify(Algo.sha512, strengthened, raw, iterations, salt, format)
}
