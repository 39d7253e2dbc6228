/*
 * Asks RSA for a key pair of keySize bits, 1024 by default.
 */
package extensions

final case class RSAKeyPairAction(keySize: Int = 1024) extends RSAAction[KeyPair] {
  override def run(rsa: RSA): KeyPair = rsa.generateKeyPair(keySize)
}

object RSAKeyPairAction {

  /**
   * This overload returns an RSAKeyPairByModulusAction, not this class, so
   * RSAKeyPairAction(modulus, exponent) builds the other action.
   */
  def apply(modulus: String, exponent: String): RSAKeyPairByModulusAction =
    RSAKeyPairByModulusAction(modulus, exponent)

  def keyPair(keySize: Int = 1024): RSAKeyPairBySizeAction =
    RSAKeyPairBySizeAction(keySize)

}
