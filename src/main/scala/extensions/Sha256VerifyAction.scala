/*
 * Bundles an existing digest, a raw string and hashing options; run asks a Hasher to check them
 * under SHA-256.
 */
package extensions

import commons.hashes.Algo

final case class Sha256VerifyAction(strengthened: String, raw: String, iterations: Int = 1, salt: Option[String] = None,
                                    format: HashFormat.Value = HashFormat.Base64) extends HashAction[Boolean] {
  override def run(hasher: Hasher): Boolean = hasher.verify(Algo.sha256, strengthened, raw, iterations, salt, format)
}
