/*
 * Checks raw bytes against an already strengthened digest, using an HMAC sha512 algorithm keyed by
 * a String secret.
 */
package extensions

import commons.hashes.Algo
import commons.CommonImplicits._

final case class HmacSha512BytesVerifyAction(strengthened: Array[Byte], raw: Array[Byte], secret: String, iterations: Int = 1, salt: Option[String] = None) extends HashAction[Boolean] {

  /**
   * The Hasher's verify makes the comparison and also receives the iterations and optional salt.
   */
  override def run(hasher: Hasher): Boolean = hasher.verify(Algo.hmac(secret).sha512, strengthened, raw, iterations, salt)
  
}
