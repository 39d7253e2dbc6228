/*
 * Holds a key pair as java.security key objects instead of strings.
 */
package extensions

import java.security.{PrivateKey, PublicKey}

final case class RsaKeyPair(publicKey: PublicKey, privateKey: PrivateKey)
