/*
 * Bundles a string, its secret and the hashing options into an HMAC-MD5 digest request that a
 * Hasher carries out later.
 */
package extensions

import commons.hashes.Algo

final case class HmacMd5Action(raw: String,
                               secret: String,
                               iterations: Int = 1,
                               salt: Option[String] = None,
                               format: HashFormat.Value = HashFormat.Base64) extends HashAction[String] {

  /**
   * The algorithm is keyed with secret; by default it uses one iteration, no salt and Base64 text.
   */
  override def run(hasher: Hasher): String = hasher.sum(
    algo = Algo.hmac(secret).md5,
    raw = raw,
    iterations = iterations,
    salt = salt,
    format = format
  )
}
