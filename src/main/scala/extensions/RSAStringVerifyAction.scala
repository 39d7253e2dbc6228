/*
 * Verifies a text signature over text data. The companion decodes the data, signature and key
 * strings by their separate formats, and RSA.verify returns the Boolean result. The data may be
 * Plain, but the signature may not.
 */
package extensions

import extensions.RSAFormat._

final class RSAStringVerifyAction(
                                   data: Array[Byte],
                                   signature: Array[Byte],
                                   publicKey: Array[Byte]) extends RSAAction[Boolean] {
  override def run(rsa: RSA): Boolean = rsa.verify(data, signature, publicKey)
}

object RSAStringVerifyAction {

  def apply(
             data: String,
             signature: String,
             publicKey: String,
             keyFormat: RSAFormat.Format = Base64,
             dataInFormat: RSAFormat.Format = Plain,
             signatureFormat: RSAFormat.Format = Base64
           ): RSAStringVerifyAction = {
    // A raw signature does not survive as UTF-8 text, so Plain is refused before decoding.
    if (signatureFormat == Plain) {
      throw new MalformedSignatureFormatException()
    }

    new RSAStringVerifyAction(
      RSAAction.decodeString(data, dataInFormat),
      RSAAction.decodeString(signature, signatureFormat),
      RSAAction.decodeString(publicKey, keyFormat)
    )
  }

}
