/*
 * Encrypts raw bytes with one key of a pair. The companion decodes the key string when the action
 * is built, and run picks public- or private-key encryption on RSA according to keyType.
 */
package extensions

import extensions.RSAFormat.{ Base64 }

final class RSAEncryptAction(
                              data: Array[Byte],
                              rsaKey: Array[Byte],
                              keyType: KeyType.KeyType,
                              keySize: Int = 1024
                            ) extends RSAAction[Array[Byte]] {
  /**
   * Nothing checks that the key bytes really are the kind keyType names. They go straight to the
   * chosen method.
   */
  override def run(rsa: RSA): Array[Byte] = keyType match {
    case KeyType.Public => rsa.encryptByPublicKey(data, rsaKey, keySize)
    case KeyType.Private => rsa.encryptByPrivateKey(data, rsaKey, keySize)
  }
}

object RSAEncryptAction {

  def apply(
             data: Array[Byte],
             rsaKey: String,
             keyType: KeyType.KeyType = KeyType.Public,
             keyFormat: RSAFormat.Format = Base64,
             keySize: Int = 1024
           ): RSAEncryptAction = {
    // A malformed key string fails here, at build time, rather than in run. By default the key is
    // a Base64 public key.
    new RSAEncryptAction(data, RSAAction.decodeString(rsaKey, keyFormat), keyType, keySize)
  }

}
