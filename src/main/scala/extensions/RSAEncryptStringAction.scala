/*
 * Encrypts text end to end. The companion decodes the data and key strings, each by its own
 * format, and rejects a Plain output format. run encrypts with the key chosen by keyType and then
 * encodes the ciphertext as text. With the defaults, the text "hi" is read as UTF-8 bytes,
 * encrypted with a Base64 public key and returned as Base64.
 */
package extensions

import extensions.RSAFormat.{ Base64, Plain }

final class RSAEncryptStringAction(
                                    data: Array[Byte],
                                    rsaKey: Array[Byte],
                                    keyType: KeyType.KeyType,
                                    dataFormat: RSAFormat.Format,
                                    keySize: Int = 1024
                                  ) extends RSAAction[String] {
  /**
   * dataFormat is the output format that apply already checked, so it is never Plain here.
   */
  override def run(rsa: RSA): String = RSAAction.encodeString(keyType match {
    case KeyType.Public => rsa.encryptByPublicKey(data, rsaKey, keySize)
    case KeyType.Private => rsa.encryptByPrivateKey(data, rsaKey, keySize)
  }, dataFormat)
}

object RSAEncryptStringAction {

  def apply(
             data: String,
             rsaKey: String,
             keyType: KeyType.KeyType = KeyType.Public,
             keyFormat: RSAFormat.Format = Base64,
             dataInFormat: RSAFormat.Format = Plain,
             dataOutFormat: RSAFormat.Format = Base64,
             keySize: Int = 1024
           ): RSAEncryptStringAction = {

    // Ciphertext is arbitrary bytes. A UTF-8 String would replace invalid sequences, so Plain
    // output could not be decoded back to the same bytes.
    if (dataOutFormat == Plain) {
      throw new MalformedRSADataOutFormatException()
    }

    new RSAEncryptStringAction(
      RSAAction.decodeString(data, dataInFormat),
      RSAAction.decodeString(rsaKey, keyFormat),
      keyType,
      dataOutFormat,
      keySize
    )
  }

}
