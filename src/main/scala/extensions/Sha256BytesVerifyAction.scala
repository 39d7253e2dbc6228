/*
 * Packages a SHA-256 byte-array check as a HashAction, leaving the actual comparison to whichever
 * Hasher is given to run.
 */
package extensions

import commons.hashes.Algo

/** verify a digested raw vs. an undigested one by digesting it & then comparing */
final case class Sha256BytesVerifyAction(strengthened: Array[Byte],
                                         raw: Array[Byte],
                                         iterations: Int = 1,
                                         salt: Option[String] = None
                                        ) extends HashAction[Boolean] {
  /**
   * Algorithm fixed to SHA-256; every field passes through unchanged.
   */
  override def run(hasher: Hasher): Boolean = hasher.verify(Algo.sha256, strengthened, raw, iterations, salt)
}
