/*
 * Asks the supplied hasher to check strengthened bytes against raw bytes using SHA-384, the
 * iteration count and optional salt.
 */
package extensions

import commons.hashes.Algo

final case class Sha384BytesVerifyAction(
  strengthened: Array[Byte],
  raw: Array[Byte],
  iterations: Int = 1,
  salt: Option[String] = None
) extends HashAction[Boolean] {

  override def run(hasher: Hasher): Boolean =
    hasher.verify(Algo.sha384, strengthened, raw, iterations, salt)
}
