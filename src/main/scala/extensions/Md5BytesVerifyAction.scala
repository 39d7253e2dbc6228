/*
 * Pairs a previously strengthened byte array with raw bytes so a Hasher can check them against
 * each other under MD5.
 */
package extensions

import commons.hashes.Algo

final case class Md5BytesVerifyAction(
                                       val strengthened: Array[Byte],
                                       val raw: Array[Byte],
                                       val iterations: Int = 1,
                                       val salt: Option[String] = None
                                     ) extends HashAction[Boolean] {

  override def run(hasher: Hasher) =
    // The defaults of one iteration and no salt are passed through unchanged with both arrays.
    hasher.verify(
      Algo.md5,
      strengthened,
      raw,
      iterations,
      salt
    )
}
