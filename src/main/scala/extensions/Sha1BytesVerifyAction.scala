/*
 * Byte-array form of the SHA-1 check, where a Hasher compares raw against strengthened.
 */
package extensions

import commons.hashes.Algo

final case class Sha1BytesVerifyAction(strengthened: Array[Byte]
                                       , raw: Array[Byte]
                                       , iterations: Int = 1
                                       , salt: Option[String] = None) extends HashAction[Boolean] {
  /**
   * Unlike the string form, no format argument is passed.
   */
  override def run(hasher: Hasher): Boolean = hasher.verify(Algo.sha1, strengthened, raw, iterations, salt)
}
