/*
 * Each RSA operation is built up front from its inputs and only runs when handed an RSA instance,
 * which produces the result of type T. The companion's helpers convert between strings and bytes
 * under an RSAFormat, and every action uses them.
 */
package extensions

import java.util.Base64.{getDecoder, getEncoder, getUrlDecoder, getUrlEncoder}

import commons.hashes.Hash
import extensions.RSAFormat.{Base64, Base64Url, Format, Hex, Plain}

trait RSAAction[T] {
  def run(rsa: RSA): T
}

object RSAAction {

  /**
   * Base64 and Base64Url input that is not valid makes the JDK decoder throw
   * IllegalArgumentException. Plain reads the text as UTF-8.
   */
  def decodeString(str: String, format: Format): Array[Byte] = format match {
    case Hex => Hash(str).bytes
    case Base64 => getDecoder.decode(str)
    case Base64Url => getUrlDecoder.decode(str)
    case Plain => str.getBytes("UTF-8")
  }

  /**
   * This is the inverse of decodeString for each format.
   */
  def encodeString(bytes: Array[Byte], format: Format): String = {
    format match {
      case Hex => new Hash(bytes).hex
      case Base64 => getEncoder.encodeToString(bytes)
      case Base64Url => getUrlEncoder.encodeToString(bytes)
      case Plain => new String(bytes, "UTF-8")
    }
  }

}
