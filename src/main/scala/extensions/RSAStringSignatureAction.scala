/*
 * Signs text and returns the signature as text. The companion decodes the data, Plain by default,
 * and the private key, Base64 by default, and refuses Plain as the signature's output format. run
 * signs and then encodes the signature bytes, Base64 unless stated otherwise.
 */
package extensions

import extensions.RSAFormat.{ Base64, Plain }

final class RSAStringSignatureAction(
                                      data: Array[Byte],
                                      privateKey: Array[Byte],
                                      dataFormat: RSAFormat.Format
                                    ) extends RSAAction[String] {
  /**
   * The signature is encoded with the output format checked in apply.
   */
  override def run(rsa: RSA): String = RSAAction.encodeString(
    rsa.signature(data, privateKey),
    dataFormat
  )
}

object RSAStringSignatureAction {

  def apply(
             data: String,
             privateKey: String,
             keyFormat: RSAFormat.Format = Base64,
             dataInFormat: RSAFormat.Format = Plain,
             dataOutFormat: RSAFormat.Format = Base64
           ): RSAStringSignatureAction = {
    // Signature bytes are arbitrary, so a Plain UTF-8 string could corrupt them.
    if (dataOutFormat == Plain) {
      throw new MalformedRSADataOutFormatException()
    }

    new RSAStringSignatureAction(
      RSAAction.decodeString(data, dataInFormat),
      RSAAction.decodeString(privateKey, keyFormat),
      dataOutFormat
    )
  }

}
