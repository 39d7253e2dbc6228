/*
 * Checks raw bytes against the strengthened bytes with HMAC-SHA1 keyed by a string secret, leaving
 * the Boolean result to Hasher.verify.
 */
package extensions

import commons.hashes.Algo

final case class HmacSha1BytesVerifyAction(strengthened: Array[Byte], raw: Array[Byte], secret: String, iterations: Int = 1, salt: Option[String] = None) extends HashAction[Boolean] {
  override def run(hasher: Hasher) = hasher.verify(Algo.hmac(secret).sha1, strengthened, raw, iterations, salt)
}
