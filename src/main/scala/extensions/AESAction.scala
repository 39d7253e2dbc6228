/*
 * Packages AES encryption and decryption requests as action objects that do nothing until run is
 * handed an AES instance, which they call with their stored inputs. Companion apply methods accept
 * key, data and IV as text in a named format and turn them into bytes through
 * AESAction.decodeString when the action is built. The string actions also re-encode the result
 * with encodeString. The two enumerations supply the cipher transformation and text format choices
 * shared by every action.
 */
package extensions

import java.util.{Base64 => JBase64}

import commons.hashes.Hash

object AESAlgorithm extends Enumeration {
  type Algorithm = Value

  /**
   * Each value's name has the form of a standard Java cipher transformation string, giving cipher,
   * mode and padding.
   */
  val ECBPKCS5PaddingAlgorithm = Value("AES/ECB/PKCS5Padding")
  val CBCPKCS5PaddingAlgorithm = Value("AES/CBC/PKCS5Padding")
  /**
   * This value also selects CBC mode, so an IV option applies to it as well.
   */
  val NoPaddingAlgorithm = Value("AES/CBC/NoPadding")
}
object AESFormat extends Enumeration {
  type Format = Value

  val Hex = Value("hex")
  val Base64 = Value("base64")
  val Base64Url = Value("base64url")
  val Plain = Value("plain")
}

import AESAlgorithm._

import AESFormat._

object AESAction {
  /**
   * Turns text into bytes by format, for example Plain "ab" gives the two UTF-8 bytes 0x61 0x62.
   * The Base64 decoders throw IllegalArgumentException on text outside their alphabet.
   */
  def decodeString(str: String, format: Format): Array[Byte] = format match {
    case Hex => Hash(str).bytes()
    case Base64 => JBase64.getDecoder.decode(str)
    case Base64Url => JBase64.getUrlDecoder.decode(str)
    case Plain => str.getBytes("UTF-8")
  }

  /**
   * Reverses decodeString for the same format. Plain reads the bytes as UTF-8, and the Java String
   * constructor replaces invalid sequences, so arbitrary bytes are not kept intact.
   */
  def encodeString(bytes: Array[Byte], format: Format): String = format match {
    case Hex => new Hash(bytes).hex()
    case Base64 => JBase64.getEncoder.encodeToString(bytes)
    case Base64Url => JBase64.getUrlEncoder.encodeToString(bytes)
    case Plain => new String(bytes, "UTF-8")
  }
}

/**
 * T is what run returns: raw bytes for the byte actions and encoded text for the string actions.
 */
trait AESAction[T] {
  def run(aes: AES): T
}

final class AESEncryptAction(data: Array[Byte], aesKey: Array[Byte],
                             algorithm: Algorithm = CBCPKCS5PaddingAlgorithm, pKCS7Padding: Boolean = true,
                             iv: Option[Array[Byte]] = None) extends AESAction[Array[Byte]] {
  override def run(aes: AES): Array[Byte] = aes.encrypt(data, aesKey, algorithm, pKCS7Padding, iv)
}
object AESEncryptAction {
  def apply(data: Array[Byte], aesKey: String,
            keyFormat: Format = Base64,
            algorithm: Algorithm = CBCPKCS5PaddingAlgorithm, pKCS7Padding: Boolean = true,
            iv: Option[Array[Byte]] = None): AESEncryptAction =
      // The key string is decoded here, so a badly formatted key throws when the action is built,
      // not when it runs.
      new AESEncryptAction(data, AESAction.decodeString(aesKey, keyFormat), algorithm, pKCS7Padding, iv)
}

final class AESDecryptAction(data: Array[Byte], aesKey: Array[Byte],
                             algorithm: Algorithm = CBCPKCS5PaddingAlgorithm, pKCS7Padding: Boolean = true,
                             iv: Option[Array[Byte]] = None) extends AESAction[Array[Byte]] {
  override def run(aes: AES): Array[Byte] = aes.decrypt(data, aesKey, algorithm, pKCS7Padding, iv)
}
object AESDecryptAction {
  def apply(data: Array[Byte], aesKey: String,
            keyFormat: Format = Base64,
            algorithm: Algorithm = CBCPKCS5PaddingAlgorithm, pKCS7Padding: Boolean = true,
            iv: Option[Array[Byte]] = None): AESDecryptAction =
      new AESDecryptAction(data, AESAction.decodeString(aesKey, keyFormat), algorithm, pKCS7Padding, iv)
}

final class AESEncryptStringAction(data: Array[Byte], aesKey: Array[Byte], dataFormat: Format,
                                   algorithm: Algorithm = CBCPKCS5PaddingAlgorithm, pKCS7Padding: Boolean = true,
                                   iv: Option[Array[Byte]] = None) extends AESAction[String] {
  /**
   * Encrypts first, then encodes the ciphertext in dataFormat, which the companion never lets be
   * Plain.
   */
  override def run(aes: AES): String = AESAction.encodeString(aes.encrypt(data, aesKey, algorithm, pKCS7Padding, iv), dataFormat)
}
object AESEncryptStringAction {
  def apply(data: String, aesKey: String,
            keyFormat: Format = Base64,
            dataInFormat: Format = Plain, dataOutFormat: Format = Base64,
            algorithm: Algorithm = CBCPKCS5PaddingAlgorithm, pKCS7Padding: Boolean = true,
            iv: Option[String] = None, ivFormat: Format = Base64): AESEncryptStringAction = dataOutFormat match {
    // Ciphertext is arbitrary bytes that Plain would corrupt through UTF-8 replacement, so Plain
    // output is refused here.
    case Plain => throw new MalformedAESDataOutFormatException()
    // The IV is decoded only when one is given, and None is passed through to encrypt.
    case _ => new AESEncryptStringAction(AESAction.decodeString(data, dataInFormat),
      AESAction.decodeString(aesKey, keyFormat), dataOutFormat,
      algorithm, pKCS7Padding, iv.map(AESAction.decodeString(_, ivFormat)))
  }
}

final class AESDecryptStringAction(data: Array[Byte], aesKey: Array[Byte], dataFormat: Format,
                                   algorithm: Algorithm = CBCPKCS5PaddingAlgorithm, pKCS7Padding: Boolean = true,
                                   iv: Option[Array[Byte]] = None) extends AESAction[String] {
  /**
   * Decrypts, then encodes the plaintext in dataFormat; the Plain default yields the UTF-8 text.
   */
  override def run(aes: AES): String = AESAction.encodeString(aes.decrypt(data, aesKey, algorithm, pKCS7Padding, iv), dataFormat)
}
object AESDecryptStringAction {
  def apply(data: String, aesKey: String,
            keyFormat: Format = Base64,
            dataInFormat: Format = Base64, dataOutFormat: Format = Plain,
            algorithm: Algorithm = CBCPKCS5PaddingAlgorithm, pKCS7Padding: Boolean = true,
            iv: Option[String] = None, ivFormat: Format = Base64): AESDecryptStringAction = dataInFormat match {
    // Ciphertext cannot arrive as Plain text, matching the encrypt side, so only Hex, Base64 or
    // Base64Url input is accepted.
    case Plain => throw new MalformedAESDataInFormatException()
    case _ => new AESDecryptStringAction(AESAction.decodeString(data, dataInFormat),
      AESAction.decodeString(aesKey, keyFormat), dataOutFormat,
      algorithm, pKCS7Padding, iv.map(AESAction.decodeString(_, ivFormat)))
  }
}
