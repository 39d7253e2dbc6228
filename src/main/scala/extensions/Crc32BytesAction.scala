/*
 * Asks the given hasher for a CRC32 sum of raw bytes, passing no output format and returning
 * bytes.
 */
package extensions

import commons.hashes.Algo

final case class Crc32BytesAction(raw: Array[Byte], iterations: Int = 1, salt: Option[String] = None) extends HashAction[Array[Byte]] {
  override def run(hasher: Hasher): Array[Byte] =
    hasher.sum(Algo.crc32, raw, iterations, salt)
}
