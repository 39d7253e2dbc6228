package extensions

import java.math.BigInteger
import java.security.{ KeyFactory, KeyPairGenerator, PrivateKey, PublicKey, Signature }
import java.security.spec.{ PKCS8EncodedKeySpec, RSAKeyGenParameterSpec, RSAPrivateKeySpec, RSAPublicKeySpec, X509EncodedKeySpec }
import javax.crypto.Cipher

import org.apache.commons.codec.binary.Base64
import org.apache.pekko.actor.{ ExtendedActorSystem, Extension, ExtensionId, ExtensionIdProvider }

class RSAExtension(system: ExtendedActorSystem) extends Extension {
  private val rsa = new RSA()

  def run[T](action: RSAAction[T]): T = action.run(rsa)
}

object RSAExtension extends ExtensionId[RSAExtension] with ExtensionIdProvider {
  override def lookup: ExtensionId[RSAExtension] = RSAExtension

  override def createExtension(system: ExtendedActorSystem) = new RSAExtension(system)
}

/**
 * RSA Tool
 */
class RSA private[extensions] () {
  // algorithm
  private val Algorithm          = "RSA"
  private val SignatureAlgorithm = "MD5withRSA"

  /**
   * Generate RSA key pair by modulus and private exponent; the public key takes the public
   * exponent 65537, the one generateRSAKeyPair(keySize) gives
   *
   * @param modulus the modulus
   * @param exponent the private Exponent
   */
  def generateRSAKeyPair(modulus: String, exponent: String): RsaKeyPair = {
    val bigIntModulus         = new BigInteger(1, Base64.decodeBase64(modulus))
    val bigIntPrivateExponent = new BigInteger(1, Base64.decodeBase64(exponent))
    val keyPairGen            = KeyFactory.getInstance(Algorithm)
    val publicKey             = keyPairGen generatePublic new RSAPublicKeySpec(bigIntModulus, RSAKeyGenParameterSpec.F4)
    val privateKey            = keyPairGen generatePrivate new RSAPrivateKeySpec(bigIntModulus, bigIntPrivateExponent)
    RsaKeyPair(publicKey, privateKey)
  }

  /**
   * Generate RSA key pair
   *
   * @param keySize the rsa key size
   */
  def generateRSAKeyPair(keySize: Int): RsaKeyPair = {
    val keyPairGen = KeyPairGenerator.getInstance(Algorithm)
    keyPairGen.initialize(keySize)
    val kp = keyPairGen.generateKeyPair()
    RsaKeyPair(kp.getPublic, kp.getPrivate)
  }

  /**
   * Generate key pair
   *
   * @param keySize the key size
   */
  def generateKeyPair(keySize: Int): KeyPair = {
    val keyPairGen = KeyPairGenerator.getInstance(Algorithm)
    keyPairGen.initialize(keySize)
    val kp = keyPairGen.generateKeyPair()
    KeyPair(Base64.encodeBase64String(kp.getPublic.getEncoded), Base64.encodeBase64String(kp.getPrivate.getEncoded), keySize)
  }

  /**
   * Encrypt the raw string use the private key
   *
   * @param raw the raw data
   * @param privateKey the privateKey
   * @param keySize the rsa key size
   */
  def encryptByPrivateKey(raw: Array[Byte], privateKey: Array[Byte], keySize: Int): Array[Byte] = {
    val pk     = generatePrivateKey(privateKey)
    val cipher = Cipher.getInstance(Algorithm)
    cipher.init(Cipher.ENCRYPT_MODE, pk)
    encrypt(cipher, raw, keySize)
  }

  /**
   * Decrypt the strengthen data with the public key
   *
   * @param strengthened the strengthened data
   * @param publicKey the publicKey
   * @param keySize the rsa key size
   */
  def decryptByPublicKey(strengthened: Array[Byte], publicKey: Array[Byte], keySize: Int): Array[Byte] = {
    val pk     = generatePublicKey(publicKey)
    val cipher = Cipher.getInstance(Algorithm)
    cipher.init(Cipher.DECRYPT_MODE, pk)
    decrypt(cipher, strengthened, keySize)
  }

  /**
   * Encrypt the raw string use the public key
   *
   * @param raw the raw data
   * @param publicKey the publicKey
   * @param keySize the rsa key size
   */
  def encryptByPublicKey(raw: Array[Byte], publicKey: Array[Byte], keySize: Int): Array[Byte] = {
    val pk     = generatePublicKey(publicKey)
    val cipher = Cipher.getInstance(Algorithm)
    cipher.init(Cipher.ENCRYPT_MODE, pk)
    encrypt(cipher, raw, keySize)
  }

  /**
   * Decrypt the strengthen data with the private key
   *
   * @param strengthened the strengthened data
   * @param privateKey the privateKey
   * @param keySize the rsa key size
   */
  def decryptByPrivateKey(strengthened: Array[Byte], privateKey: Array[Byte], keySize: Int): Array[Byte] = {
    val pk     = generatePrivateKey(privateKey)
    val cipher = Cipher.getInstance(Algorithm)
    cipher.init(Cipher.DECRYPT_MODE, pk)
    decrypt(cipher, strengthened, keySize)
  }

  /**
   * Sign with md5
   *
   * @param signData the sign data
   * @param privateKey the privateKey
   */
  def signature(signData: Array[Byte], privateKey: Array[Byte]): Array[Byte] = {
    val pk = generatePrivateKey(privateKey)
    val sa = Signature.getInstance(SignatureAlgorithm)
    sa.initSign(pk)
    sa.update(signData)
    sa.sign()
  }

  /**
   * Verify signature use the publicKey
   *
   * @param signData the sign data
   * @param signature the signature
   * @param publicKey the publicKey
   */
  def verify(signData: Array[Byte], signature: Array[Byte], publicKey: Array[Byte]): Boolean = {
    val pk = generatePublicKey(publicKey)
    val sa = Signature.getInstance(SignatureAlgorithm)
    sa.initVerify(pk)
    sa.update(signData)
    sa.verify(signature)
  }

  /**
   * Generate rsa privateKey
   *
   * @param privateKey the private key
   */
  def generatePrivateKey(privateKey: Array[Byte]): PrivateKey = {
    val ks = new PKCS8EncodedKeySpec(privateKey)
    KeyFactory.getInstance(Algorithm).generatePrivate(ks)
  }

  /**
   * Generate rsa publicKey
   *
   * @param publicKey the public key
   */
  def generatePublicKey(publicKey: Array[Byte]): PublicKey = {
    val ks = new X509EncodedKeySpec(publicKey)
    KeyFactory.getInstance(Algorithm).generatePublic(ks)
  }

  // encrypt
  private def encrypt(cipher: Cipher, content: Array[Byte], keySize: Int): Array[Byte] =
    content
      .grouped(keySize / 8 - 11)
      .flatMap { group =>
        cipher.doFinal(group).toSeq
      }
      .toArray

  // decrypt
  private def decrypt(cipher: Cipher, content: Array[Byte], keySize: Int): Array[Byte] =
    content
      .grouped(keySize / 8)
      .flatMap { group =>
        cipher.doFinal(group).toSeq
      }
      .toArray
}
