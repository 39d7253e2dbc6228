/*
 * Packages a check of a raw string against an existing HMAC-SHA512 result, for a Hasher to run.
 */
package extensions

import commons.hashes.Algo

final case class HmacSha512VerifyAction(strengthened: String, raw: String, secret: String, iterations: Int = 1, salt: Option[String] = None, format: HashFormat.Value = HashFormat.Base64) extends HashAction[Boolean] {
  override def run(hasher: Hasher): Boolean =
    // The Boolean from verify is returned unchanged.
    hasher.verify(Algo.hmac(secret).sha512, strengthened, raw, iterations, salt, format)
}
