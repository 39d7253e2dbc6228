/*
 * Packages an HMAC-SHA512 hash of raw bytes that yields bytes, for a Hasher to run.
 */
package extensions

import commons.hashes.Algo

final case class HmacSha512BytesAction(raw: Array[Byte], secret: String, iterations: Int = 1, salt: Option[String] = None) extends HashAction[Array[Byte]] {
  override def run(hasher: Hasher): Array[Byte] =
    // This sum overload takes no format and returns bytes.
    hasher.sum(Algo.hmac(secret).sha512, raw, iterations, salt)
}
