/*
 * Describes a SHA-384 digest of a string, which a Hasher computes when run is called.
 */
package extensions

import commons.hashes.Algo

final case class Sha384Action(raw: String,
                              iterations: Int = 1,
                              salt: Option[String] = None,
                              format: HashFormat.Value = HashFormat.Base64)
  extends HashAction[String] {
  /**
   * Output encoding defaults to Base64.
   */
  override def run(hasher: Hasher): String = hasher.sum(Algo.sha384, raw, iterations, salt, format)
}
