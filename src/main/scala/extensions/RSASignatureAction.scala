/*
 * Signs raw bytes with a private key that the companion decodes from a string when the action is
 * built, Base64 by default. RSA.signature then yields the raw signature bytes.
 */
package extensions

import extensions.RSAFormat.{ Base64 }

final class RSASignatureAction(data: Array[Byte], privateKey: Array[Byte]) extends RSAAction[Array[Byte]] {
  override def run(rsa: RSA): Array[Byte] = rsa.signature(data, privateKey)
}

object RSASignatureAction {

  def apply(data: Array[Byte], privateKey: String, keyFormat: RSAFormat.Format = Base64): RSASignatureAction = {
    new RSASignatureAction(data, RSAAction.decodeString(privateKey, keyFormat))
  }

}
