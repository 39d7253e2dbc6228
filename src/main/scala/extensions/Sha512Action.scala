/*
 * Hashes a string with SHA-512 through the supplied hasher, returning text in the chosen format,
 * which defaults to Base64.
 */
package extensions

import commons.hashes.Algo

import extensions.HashFormat.Base64

final case class Sha512Action(
  raw: String,
  iterations: Int = 1,
  salt: Option[String] = None,
  format: HashFormat.Value = Base64
) extends HashAction[String] {

  override def run(hasher: Hasher): String =
    hasher.sum(Algo.sha512, raw, iterations, salt, format)
}
