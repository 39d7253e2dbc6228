/*
 * Asks the Hasher whether raw, hashed with HMAC-SHA256 under a string secret plus iterations and
 * salt, matches strengthened.
 */
package extensions

import commons.hashes.Algo

final case class HmacSha256BytesVerifyAction(
    strengthened: Array[Byte],
    raw: Array[Byte],
    secret: String,
    iterations: Int = 1,
    salt: Option[String] = None
) extends HashAction[Boolean] {
  override def run(hasher: Hasher): Boolean = hasher.verify(Algo.hmac(secret).sha256, strengthened, raw, iterations, salt)
}
