/*
 * Bundles a stored string and raw input with options; run asks the given hasher to verify them
 * under CRC32.
 */
package extensions

import commons.hashes.Algo

final case class Crc32VerifyAction(strengthened: String, raw: String, iterations: Int = 1, salt: Option[String] = None,
                                   format: HashFormat.Value = HashFormat.Base64) extends HashAction[Boolean] {
  override def run(hasher: Hasher): Boolean =
    hasher.verify(Algo.crc32, strengthened, raw, iterations, salt, format)
}
