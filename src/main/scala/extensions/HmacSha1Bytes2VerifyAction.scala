/*
 * Does the same check as HmacSha1BytesVerifyAction but with a byte-array key, and defaults to one
 * iteration and no salt, like HmacSha1Bytes2Action.
 */
package extensions

import commons.hashes.Algo

final case class HmacSha1Bytes2VerifyAction(strengthened: Array[Byte], raw: Array[Byte], secret: Array[Byte], iterations: Int = 1, salt: Option[String] = None) extends HashAction[Boolean] {
  override def run(hasher: Hasher) = hasher.verify(Algo.hmac(secret).sha1, strengthened, raw, iterations, salt)
}
