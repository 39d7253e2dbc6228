/*
 * Hashes raw bytes with HMAC-MD5 keyed by a byte-array secret, leaving iterations and salt to the
 * Hasher.
 */
package extensions

import commons.hashes.Algo

final case class HmacMd5Bytes2Action(raw: Array[Byte], secret: Array[Byte], iterations: Int = 1, salt: Option[String] = None) extends HashAction[Array[Byte]] {
  override def run(hasher: Hasher): Array[Byte] =
    hasher.sum(Algo.hmac(secret).md5, raw, iterations, salt)
}
