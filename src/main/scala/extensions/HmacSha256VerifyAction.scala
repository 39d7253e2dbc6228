/*
 * Checks raw against an earlier strengthened value by handing both to the hasher's verify, with
 * HMAC-SHA256 keyed by secret and the other settings unchanged.
 */
package extensions

import commons.hashes.Algo

final case class HmacSha256VerifyAction(
    strengthened: String,
    raw: String,
    secret: String,
    iterations: Int = 1,
    salt: Option[String] = None,
    format: HashFormat.Value = HashFormat.Base64
) extends HashAction[Boolean] {

  override def run(hasher: Hasher): Boolean =
    hasher.verify(
      Algo.hmac(secret).sha256,
      strengthened,
      raw,
      iterations,
      salt,
      format
    )

}
