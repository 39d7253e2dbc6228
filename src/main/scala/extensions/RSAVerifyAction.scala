/*
 * Checks a raw-byte signature over raw data against a public key string. Only the key is decoded,
 * Base64 by default, and RSA.verify gives the Boolean result.
 */
package extensions

import extensions.RSAFormat.{ Base64 }

final class RSAVerifyAction(data: Array[Byte], signature: Array[Byte], publicKey: Array[Byte]) extends RSAAction[Boolean] {
  override def run(rsa: RSA): Boolean = rsa.verify(data, signature, publicKey)
}

object RSAVerifyAction {

  def apply(
             data: Array[Byte],
             signature: Array[Byte],
             publicKey: String,
             keyFormat: RSAFormat.Format = Base64
           ): RSAVerifyAction = {
    new RSAVerifyAction(data, signature, RSAAction.decodeString(publicKey, keyFormat))
  }

}
