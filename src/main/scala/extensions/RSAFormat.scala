/*
 * Lists the text encodings that key, data and signature strings may use.
 */
package extensions

object RSAFormat extends Enumeration {
  type Format = Value
  val Hex, Base64, Base64Url, Plain = Value
}
