/*
 * Case classes that hold hashing inputs and, when run with a Hasher, pass them to it under a fixed
 * algorithm. CRC32 verification works on byte arrays, and bcrypt hashing and verification work on
 * strings in a chosen output format.
 */
package extensions

import commons.hashes.Algo

final case class Crc32BytesVerifyAction(strengthened: Array[Byte],
                                        raw: Array[Byte],
                                        iterations: Int = 1,
                                        salt: Option[String] = None) extends HashAction[Boolean] {
  override def run(hasher: Hasher): Boolean =
    hasher.verify(Algo.crc32, strengthened, raw, iterations, salt)
}

final case class BcryptAction(raw: String,
                              salt: Option[String] = None,
                              format: HashFormat.Value = HashFormat.Base64) extends HashAction[String] {
  override def run(hasher: Hasher): String =
    // The iteration count is fixed at 1 for both bcrypt actions, while the CRC32 action lets
    // callers choose it.
    hasher.sum(Algo.bcrypt, raw, 1, salt, format)
}

final case class BcryptVerifyAction(strengthened: String,
                                    raw: String,
                                    salt: Option[String] = None,
                                    format: HashFormat.Value = HashFormat.Base64) extends HashAction[Boolean] {
  override def run(hasher: Hasher): Boolean =
    hasher.verify(Algo.bcrypt, strengthened, raw, 1, salt, format)
}
