/*
 * Checks raw bytes against a strengthened digest, using an HMAC sha512 algorithm keyed by a
 * byte-array rather than String secret.
 */
package extensions

import commons.hashes.Algo
import commons.CommonImplicits._

final case class HmacSha512Bytes2VerifyAction(strengthened: Array[Byte], raw: Array[Byte], secret: Array[Byte], iterations: Int = 1, salt: Option[String] = None) extends HashAction[Boolean] {

  /**
   * The Hasher's verify makes the comparison and also receives the iterations and optional salt.
   */
  override def run(hasher: Hasher): Boolean = hasher.verify(Algo.hmac(secret).sha512, strengthened, raw, iterations, salt)
  
}
