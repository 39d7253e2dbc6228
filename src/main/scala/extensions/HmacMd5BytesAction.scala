/*
 * The byte-array counterpart of the string digest request: a Hasher receives the bytes, secret,
 * iterations and salt.
 */
package extensions

import commons.hashes.Algo

final case class HmacMd5BytesAction(raw: Array[Byte],
                                    secret: String,
                                    iterations: Int = 1,
                                    salt: Option[String] = None) extends HashAction[Array[Byte]] {

  /**
   * No format is passed because the result stays as raw bytes.
   */
  override def run(hasher: Hasher): Array[Byte] = hasher.sum(
    algo = Algo.hmac(secret).md5,
    raw = raw,
    iterations = iterations,
    salt = salt
  )
}
