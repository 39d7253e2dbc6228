/*
 * Bundles a string with hashing options; run asks a Hasher for its formatted SHA-256 digest.
 */
package extensions

import commons.hashes.Algo

final case class Sha256Action(raw: String, iterations: Int = 1, salt: Option[String] = None, format: HashFormat.Value = HashFormat.Base64) extends HashAction[String] {
  override def run(hasher: Hasher): String = hasher.sum(Algo.sha256, raw, iterations, salt, format)
}
