/*
 * Wraps a string-hashing request as a value; run gives the hasher HMAC-SHA256 keyed by secret plus
 * raw, iterations, salt and format.
 */
package extensions

import commons.hashes.Algo

/**
  * HMAC-SHA256-based hashing action.
  *
  * @param raw The raw input
  * @param secret Secret key
  * @param iterations Number of hashing iterations
  * @param salt An optional salt
  * @param format Hashed result String format (default format is Base64)
  */
final case class HmacSha256Action(
    raw: String,
    secret: String,
    iterations: Int = 1,
    salt: Option[String] = None,
    format: HashFormat.Value = HashFormat.Base64
) extends HashAction[String] {

  /**
   * Each call builds the keyed algorithm from secret anew, so a changed secret changes the digest.
   */
  override def run(hasher: Hasher): String =
    hasher.sum(Algo.hmac(secret).sha256, raw, iterations, salt, format)

}
