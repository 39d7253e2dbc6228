/*
 * Hashes a string with SHA-1 through a Hasher, passing the iteration count, an optional salt and
 * an output format.
 */
package extensions

import commons.hashes.Algo

final case class Sha1Action(
                             val raw: String,
                             val iterations: Int = 1,
                             val salt: Option[String] = None,
                             val format: HashFormat.Value = HashFormat.Base64
                           ) extends HashAction[String] {

  override def run(hasher: Hasher) =
    // Unlike the MD5 byte actions, this call also passes a format, which defaults to Base64.
    hasher.sum(
      Algo.sha1,
      raw,
      iterations,
      salt,
      format
    )
}
