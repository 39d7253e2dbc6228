/*
 * Byte-array SHA-256 via a Hasher; returns raw bytes and, unlike the string form, takes no format.
 */
package extensions

import commons.hashes.Algo

final case class Sha256BytesAction(raw: Array[Byte], iterations: Int = 1, salt: Option[String] = None) extends HashAction[Array[Byte]] {
  override def run(hasher: Hasher): Array[Byte] = hasher.sum(Algo.sha256, raw, iterations, salt)
}
