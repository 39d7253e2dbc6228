/*
 * Hashes raw bytes with SHA-384 through the supplied hasher, applying the iteration count and
 * optional salt.
 */
package extensions

import commons.hashes.Algo

final case class Sha384BytesAction(
  raw: Array[Byte],
  iterations: Int = 1,
  salt: Option[String] = None
) extends HashAction[Array[Byte]] {

  override def run(hasher: Hasher): Array[Byte] =
    hasher.sum(Algo.sha384, raw, iterations, salt)
}
