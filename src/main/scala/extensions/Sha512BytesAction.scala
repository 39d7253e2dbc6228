/*
 * Holds a byte array and hashing options and, when run, passes them to the given Hasher's sum with
 * SHA-512, returning the resulting bytes.
 */
package extensions

import commons.hashes.Algo

/**
  * Specifies a SHA-512 byte array hash operation.
  *
  * @param raw        - the byte array to hash
  * @param iterations - the number of iterations to run
  * @param salt       - the optional salt value to use
  */
final case class Sha512BytesAction(raw: Array[Byte],
                                   iterations: Int = 1,
                                   salt: Option[String] = None) extends HashAction[Array[Byte]] {
  /**
   * The array is handed over as is, not copied here; defaults mean one iteration and no salt.
   */
  override def run(hasher: Hasher): Array[Byte] = hasher.sum(Algo.sha512, raw, iterations, salt)
}
