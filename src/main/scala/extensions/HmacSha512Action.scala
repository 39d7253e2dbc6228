/*
 * Packages a keyed SHA-512 hash of a string for a Hasher to run.
 */
package extensions

import commons.hashes.Algo

final case class HmacSha512Action(raw: String, secret: String, iterations: Int = 1, salt: Option[String] = None, format: HashFormat.Value = HashFormat.Base64) extends HashAction[String] {
  override def run(hasher: Hasher): String =
    // The secret keys the algorithm handed to sum, and the other fields pass through as given.
    hasher.sum(Algo.hmac(secret).sha512, raw, iterations, salt, format)
}
