/*
 * Bundles a stored digest with a candidate input and its options, so that a Hasher can check them
 * against each other under HMAC-MD5.
 */
package extensions

import commons.hashes.Algo

final case class HmacMd5VerifyAction(strengthened: String,
                                     raw: String,
                                     secret: String,
                                     iterations: Int = 1,
                                     salt: Option[String] = None,
                                     format: HashFormat.Value = HashFormat.Base64) extends HashAction[Boolean] {

  /**
   * The keyed algorithm is rebuilt from secret on every run and passed to the hasher alongside the
   * stored digest.
   */
  override def run(hasher: Hasher): Boolean = hasher.verify(
    algo = Algo.hmac(secret).md5,
    strengthened = strengthened,
    raw = raw,
    iterations = iterations,
    salt = salt,
    format = format
  )
}
