/*
 * Bundles raw bytes with SHA-1 settings, so that running it on a Hasher returns their digest bytes
 * from sum.
 */
package extensions

import commons.hashes.Algo

final case
class Sha1BytesAction(raw: Array[Byte]
                      , iterations: Int = 1
                      , salt: Option[String] = None) extends HashAction[Array[Byte]] {
  override def run(hasher: Hasher): Array[Byte] = hasher.sum(Algo.sha1, raw, iterations, salt)
}
