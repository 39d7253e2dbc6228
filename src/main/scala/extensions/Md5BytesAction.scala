/*
 * Bundles raw bytes, an iteration count and an optional salt into an action that a Hasher runs as
 * an MD5 sum.
 */
package extensions

import commons.hashes.Algo

final case class Md5BytesAction(
                                 val raw: Array[Byte],
                                 val iterations: Int = 1,
                                 val salt: Option[String] = None
                               ) extends HashAction[Array[Byte]] {

  override def run(hasher: Hasher) =
    hasher.sum(
      Algo.md5,
      raw,
      iterations,
      salt
    )
}
