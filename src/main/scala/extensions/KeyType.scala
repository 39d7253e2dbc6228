/*
 * Tells encrypt and decrypt actions whether their key is public or private.
 */
package extensions

object KeyType extends Enumeration {
  type KeyType = Value
  val Public, Private = Value
}
