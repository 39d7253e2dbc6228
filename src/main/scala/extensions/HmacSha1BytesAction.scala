/*
 * HMAC-SHA1 action over raw bytes that returns digest bytes, so no output format is passed.
 */
package extensions

import commons.hashes.Algo.hmac

final case class HmacSha1BytesAction(raw: Array[Byte], secret: String, iterations: Int = 1, salt: Option[String] = None) extends HashAction[Array[Byte]] {
  override def run(hasher: Hasher): Array[Byte] = hasher.sum(hmac(secret).sha1, raw, iterations, salt)
}
