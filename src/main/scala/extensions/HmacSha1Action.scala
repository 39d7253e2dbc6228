/*
 * Wraps an HMAC-SHA1 digest of a string, keyed by the secret, as a hash action that a hasher runs.
 */
package extensions

import commons.hashes.Algo.hmac

final case class HmacSha1Action(raw: String,
  secret:     String,
  iterations: Int = 1,
  salt:       Option[String] = None,
  format:     HashFormat.Value = HashFormat.Base64) extends HashAction[String] {
  /**
   * Defaults give one iteration, no salt and Base64 output.
   */
  override def run(hasher: Hasher): String = hasher.sum(hmac(secret).sha1, raw, iterations, salt, format)
}
