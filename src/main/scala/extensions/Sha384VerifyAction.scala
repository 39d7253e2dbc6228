/*
 * Describes a SHA-384 check of raw against strengthened, carried out by the Hasher given to run.
 */
package extensions

import commons.hashes.Algo

final case class Sha384VerifyAction(strengthened: String,
                                    raw: String,
                                    iterations: Int = 1,
                                    salt: Option[String] = None,
                                    format: HashFormat.Value = HashFormat.Base64
                                   ) extends HashAction[Boolean] {
  /**
   * Format, Base64 by default, goes to the hasher along with the other fields.
   */
  override def run(hasher: Hasher): Boolean = hasher.verify(Algo.sha384, strengthened, raw, iterations, salt, format)
}
