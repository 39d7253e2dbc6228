/*
 * Holds a strengthened byte array, raw bytes and options and, when run, asks the given Hasher's
 * verify with SHA-512 whether they match.
 */
package extensions

import commons.hashes.Algo

/**
  * Specifies a SHA-512 byte array verify operation.
  *
  * @param strengthened - the strengthened value
  * @param raw          - the value to strengthen
  * @param iterations   - the number of iterations to run
  * @param salt         - the salt value to use
  */
final case class Sha512BytesVerifyAction(strengthened: Array[Byte],
                                         raw: Array[Byte],
                                         iterations: Int = 1,
                                         salt: Option[String] = None) extends HashAction[Boolean] {
  /**
   * Unlike the string verify action, no format is passed because both values are already bytes;
   * iterations and salt go through unchanged, defaulting to one and none.
   */
  override def run(hasher: Hasher): Boolean =
    hasher.verify(Algo.sha512, strengthened, raw, iterations, salt)
}
