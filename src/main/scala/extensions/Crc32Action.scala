/*
 * Packs a string with iteration, salt and format options into an action whose run asks the given
 * hasher for a CRC32 sum.
 */
package extensions

import commons.hashes.Algo

final case class Crc32Action(raw: String, iterations: Int = 1, salt: Option[String] = None,
                             format: HashFormat.Value = HashFormat.Base64) extends HashAction[String] {
  override def run(hasher: Hasher): String =
    hasher.sum(Algo.crc32, raw, iterations, salt, format)
}
