/*
 * Wraps a SHA-1 check of raw against strengthened as a HashAction, whose Boolean result a Hasher
 * computes.
 */
package extensions

import commons.hashes.Algo

final case
class Sha1VerifyAction(strengthened: String
                      , raw: String
                      , iterations: Int = 1
                      , salt: Option[String] = None
                      , format: HashFormat.Value = HashFormat.Base64) extends HashAction[Boolean] {
  /**
   * Constructor defaults pass one iteration, no salt and Base64 format.
   */
  override def run(hasher: Hasher): Boolean =
    hasher.verify(Algo.sha1, strengthened, raw, iterations, salt, format)
}
