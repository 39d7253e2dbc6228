/*
 * Computes an HMAC-SHA1 of raw bytes, keyed by a byte-array secret, by handing the Hasher the
 * iteration count and optional salt.
 */
package extensions

import commons.hashes.Algo

final case class HmacSha1Bytes2Action(raw: Array[Byte], secret: Array[Byte], iterations: Int = 1, salt: Option[String] = None) extends HashAction[Array[Byte]] {
  override def run(hasher: Hasher) = hasher.sum(Algo.hmac(secret).sha1, raw, iterations, salt)
}
