/*
 * Wraps key-pair generation as an RSAAction, passing keySize to the given RSA's
 * generateRSAKeyPair.
 */
package extensions

/**
 * keySize defaults to 1024 when left out.
 */
final case class RSAKeyPairBySizeAction(keySize:Int = 1024) extends RSAAction[RsaKeyPair] {
  // This is how you define a method in Scala.
  // The return type is after the colon at the end of the declaration.
  override def run(rsa: RSA): RsaKeyPair = rsa.generateRSAKeyPair(keySize)
}
