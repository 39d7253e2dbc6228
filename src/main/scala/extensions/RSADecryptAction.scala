/*
 * Decrypts raw bytes with one key of a pair. The companion decodes the key string once when the
 * action is built, and run routes to public- or private-key decryption by keyType.
 */
package extensions

import extensions.RSAFormat.{ Base64 }

final class RSADecryptAction(data: Array[Byte],
                             rsaKey: Array[Byte],
                             keyType: KeyType.KeyType,
                             keySize: Int = 1024) extends RSAAction[Array[Byte]] {
  /**
   * Nothing checks that the decoded key matches keyType here.
   */
  override def run(rsa: RSA): Array[Byte] = keyType match {
    case KeyType.Public => rsa.decryptByPublicKey(data, rsaKey, keySize)
    case KeyType.Private => rsa.decryptByPrivateKey(data, rsaKey, keySize)
  }
}

object RSADecryptAction {

  def apply(
             data: Array[Byte],
             rsaKey: String,
             keyType: KeyType.KeyType = KeyType.Private,
             keyFormat: RSAFormat.Format = Base64,
             keySize: Int = 1024
           ): RSADecryptAction = {
    // Decoding errors surface here. The defaults expect a Base64 private key.
    new RSADecryptAction(data, RSAAction.decodeString(rsaKey, keyFormat), keyType, keySize)
  }

}
