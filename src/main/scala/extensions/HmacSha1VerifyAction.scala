/*
 * Checks a raw string, HMAC-SHA1 keyed by the secret, against an existing strengthened value.
 */
package extensions

import commons.hashes.Algo.hmac

final case class HmacSha1VerifyAction(strengthened: String,
  raw:        String,
  secret:     String,
  iterations: Int = 1,
  salt:       Option[String] = None,
  format:     HashFormat.Value = HashFormat.Base64) extends HashAction[Boolean] {
  /**
   * The result comes from hasher.verify, which gets the same settings a sum call takes, plus
   * strengthened.
   */
  override def run(hasher: Hasher): Boolean = hasher.verify(hmac(secret).sha1, strengthened, raw, iterations, salt, format)
}
