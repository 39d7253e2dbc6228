/*
 * Describes one HMAC-SHA256 hash of raw keyed by a byte-array secret; the given Hasher applies
 * iterations and optional salt.
 */
package extensions

import commons.hashes.Algo

final case class HmacSha256Bytes2Action(
    raw: Array[Byte],
    secret: Array[Byte],
    iterations: Int = 1,
    salt: Option[String] = None
) extends HashAction[Array[Byte]] {
  override def run(hasher: Hasher): Array[Byte] = hasher.sum(Algo.hmac(secret).sha256, raw, iterations, salt)
}
