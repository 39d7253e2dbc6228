/*
 * Checks raw bytes against a stored HMAC-MD5 digest keyed by a string secret, with iterations and
 * salt passed to the Hasher.
 */
package extensions

import commons.hashes.Algo

final case class HmacMd5BytesVerifyAction(strengthened: Array[Byte], raw: Array[Byte], secret: String, iterations: Int = 1, salt: Option[String] = None) extends HashAction[Boolean] {
  override def run(hasher: Hasher): Boolean =
    hasher.verify(Algo.hmac(secret).md5, strengthened, raw, iterations, salt)
}
