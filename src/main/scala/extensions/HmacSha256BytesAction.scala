/*
 * Byte-array counterpart of the string action: run gives raw bytes, iterations and salt to the
 * hasher's sum under HMAC-SHA256 keyed by secret.
 */
package extensions

import commons.hashes.Algo

/**
  * HMAC-SHA256-based Array[Byte] hashing action.
  *
  * @param raw The raw input
  * @param secret Secret key
  * @param iterations Number of hashing iterations
  * @param salt An optional salt
  */
final case class HmacSha256BytesAction(
    raw: Array[Byte],
    secret: String,
    iterations: Int = 1,
    salt: Option[String] = None
) extends HashAction[Array[Byte]] {

  /**
   * No format argument is passed here, and the result is the Array[Byte] that sum returns.
   */
  override def run(hasher: Hasher): Array[Byte] =
    hasher.sum(Algo.hmac(secret).sha256, raw, iterations, salt)

}
