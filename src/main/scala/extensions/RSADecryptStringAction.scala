package extensions

import extensions.RSAFormat.{ Base64, Plain }

/**
 * Decrypts text end to end. The companion decodes the ciphertext and key strings and rejects a
 * Plain input format. run decrypts with the key chosen by keyType and encodes the recovered bytes
 * under the output format. With the defaults, Base64 ciphertext and a Base64 private key come back
 * as UTF-8 text.
 */
final class RSADecryptStringAction(
                                    data: Array[Byte],
                                    rsaKey: Array[Byte],
                                    keyType: KeyType.KeyType,
                                    dataFormat: RSAFormat.Format,
                                    keySize: Int = 1024
                                  ) extends RSAAction[String] {
  /**
   * Plain output is allowed here because decrypted data is usually the original text. Bytes that
   * are not valid UTF-8 would be altered by the Plain conversion.
   */
  override def run(rsa: RSA): String = RSAAction.encodeString(keyType match {
    case KeyType.Public => rsa.decryptByPublicKey(data, rsaKey, keySize)
    case KeyType.Private => rsa.decryptByPrivateKey(data, rsaKey, keySize)
  }, dataFormat)
}

object RSADecryptStringAction {

  def apply(
             data: String,
             rsaKey: String,
             keyType: KeyType.KeyType = KeyType.Private,
             keyFormat: RSAFormat.Format = Base64,
             dataInFormat: RSAFormat.Format = Base64,
             dataOutFormat: RSAFormat.Format = Plain,
             keySize: Int = 1024
           ): RSADecryptStringAction = {
    // The input is ciphertext, which cannot be faithfully carried as Plain UTF-8 text, so Plain is
    // refused before any decoding happens.
    if (dataInFormat == Plain) {
      throw new MalformedRSADataInFormatException()
    }

    new RSADecryptStringAction(
      RSAAction.decodeString(data, dataInFormat),
      RSAAction.decodeString(rsaKey, keyFormat),
      keyType,
      dataOutFormat,
      keySize
    )
  }

}
