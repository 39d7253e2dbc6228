/*
 * Hashes raw bytes with an HMAC sha512 algorithm keyed by a byte-array secret, passing iterations
 * and optional salt to the Hasher's sum.
 */
package extensions

import commons.hashes.Algo
import commons.CommonImplicits._

final case class HmacSha512Bytes2Action(raw: Array[Byte], secret: Array[Byte], iterations: Int = 1, salt: Option[String] = None) extends HashAction[Array[Byte]] {

  override def run(hasher: Hasher): Array[Byte] = hasher.sum(Algo.hmac(secret).sha512, raw, iterations, salt)
  
}
