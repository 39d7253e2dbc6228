/*
 * Checks raw bytes against a stored HMAC-MD5 digest whose key is a byte array, with iterations and
 * salt passed to the Hasher.
 */
package extensions

import commons.hashes.Algo

final case class HmacMd5Bytes2VerifyAction(strengthened: Array[Byte], raw: Array[Byte], secret: Array[Byte], iterations: Int = 1, salt: Option[String] = None) extends HashAction[Boolean] {
  override def run(hasher: Hasher): Boolean =
    hasher.verify(Algo.hmac(secret).md5, strengthened, raw, iterations, salt)
}
