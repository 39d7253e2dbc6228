/*
 * Verifies raw against strengthened with HMAC-SHA256 under a byte-array secret.
 */
package extensions

import commons.hashes.Algo

final case class HmacSha256Bytes2VerifyAction(
    strengthened: Array[Byte],
    raw: Array[Byte],
    secret: Array[Byte],
    iterations: Int = 1,
    salt: Option[String] = None
) extends HashAction[Boolean] {
  /**
   * Builds the algorithm and defaults exactly as HmacSha256Bytes2Action does, so both take
   * matching inputs.
   */
  override def run(hasher: Hasher): Boolean = hasher.verify(Algo.hmac(secret).sha256, strengthened, raw, iterations, salt)
}
