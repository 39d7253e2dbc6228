/*
 * Holds a generated key pair as two strings, with its key size.
 */
package extensions

final case class KeyPair(publicKey: String, privateKey: String, keySize: Int)
