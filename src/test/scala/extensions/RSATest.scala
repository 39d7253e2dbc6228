/*
 * Checks that RSA rebuilds a working key pair from only the base64 modulus and private exponent of
 * a generated 2048-bit key, by carrying a string through encryption and back.
 */
package extensions

import org.apache.commons.codec.binary.Base64
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import java.security.interfaces.RSAPrivateKey
import javax.crypto.Cipher

class RSATest {

  @Test def keyPairFromModulusAndPrivateExponent(): Unit = {
    val rsa = new RSA
    val key = rsa.generateRSAKeyPair(2048).privateKey.asInstanceOf[RSAPrivateKey]
    // BigInteger.toByteArray is two's-complement, so a modulus with its top bit set is encoded
    // with a leading zero byte.
    val pair = rsa.generateRSAKeyPair(Base64.encodeBase64String(key.getModulus.toByteArray),
      Base64.encodeBase64String(key.getPrivateExponent.toByteArray))
    // what the public key encrypts, the private key decrypts
    val cipher = Cipher.getInstance("RSA")
    cipher.init(Cipher.ENCRYPT_MODE, pair.publicKey)
    val encrypted = cipher.doFinal("secret".getBytes)
    cipher.init(Cipher.DECRYPT_MODE, pair.privateKey)
    assertEquals("secret", new String(cipher.doFinal(encrypted)))
  }
}
