/*
 * Asks RSA for an RsaKeyPair built from a modulus string and an exponent string.
 */
package extensions

final case class RSAKeyPairByModulusAction(modulus: String, exponent: String) extends RSAAction[RsaKeyPair] {
  override def run(rsa: RSA): RsaKeyPair = rsa.generateRSAKeyPair(modulus, exponent)
}
