/*
 * Exposes AES encryption and decryption as a Pekko actor-system extension. Pekko creates one
 * AESExtension per system through createExtension, and that extension holds one AES and passes it
 * to each AESAction given to run. AES builds a new javax.crypto Cipher on each call and keys it
 * with the given bytes. Algorithms other than ECBPKCS5PaddingAlgorithm also take a 16-byte IV.
 * Decryption mirrors encryption step for step, so both sides must use the same key, algorithm,
 * padding flag and IV.
 */
package extensions

import org.apache.pekko.actor.{Extension, ExtensionId, ExtensionIdProvider, ExtendedActorSystem}

import commons.util.PKCS7Padding

import javax.crypto.Cipher
import javax.crypto.spec.{IvParameterSpec, SecretKeySpec}

import extensions.AESAlgorithm.{CBCPKCS5PaddingAlgorithm, ECBPKCS5PaddingAlgorithm, Algorithm}

/** AES密码机组件
 * 提供AES加密和解密运算支持
 */
object AESExtension extends ExtensionId[AESExtension] with ExtensionIdProvider {

    override def lookup: ExtensionId[AESExtension] = AESExtension

    override def createExtension(system: ExtendedActorSystem): AESExtension = new AESExtension(system)

}

class AESExtension(system: ExtendedActorSystem) extends Extension {

    /**
     * One AES is shared by every run call and holds no fields, because each call builds its own
     * Cipher.
     */
    private val aes = new AES

    /** 执行AES密码运算
     */
    def run[T](action: AESAction[T]): T = action.run(aes)

}

/** AES密码机
 * 实现根据密钥加密/解密数据
 * 加密解密算法标准：AES + ECB/CBC + PKCS5Padding/PKCS7Padding
 */
class AES private[extensions]() {


    /** 加密原文
     *  实现根据密钥加密原文数据，加密算法默认值为：AES/CBC/PKCS7Padding
     * @param raw 原文数据
     * @param aesKey 加密密钥
     * @param algorithm 加密算法
     * @param pKCS7Padding 是否使用PKCS7Padding填充，值为true则使用PKCS7Padding填充、PKCS5Padding填充否则
     * @param iv cbc偏移向量，为空时默认值为密钥aesKey前16个字节
     * @return 强化数据
     */
    def encrypt(raw: Array[Byte],
                aesKey: Array[Byte],
                algorithm: Algorithm = CBCPKCS5PaddingAlgorithm,
                pKCS7Padding: Boolean = true,
                iv: Option[Array[Byte]] = None): Array[Byte] = {
        // A Cipher keeps state between init and doFinal, so each call gets a new one;
        // algorithm.toString supplies the JCA transformation name.
        val cipher =  Cipher.getInstance(algorithm.toString)
        // Only ECBPKCS5PaddingAlgorithm is initialised without an IV; any other algorithm gets an
        // IvParameterSpec.
        if (algorithm == ECBPKCS5PaddingAlgorithm) {
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"))
        } else {
            // Takes bytes 0 to 15 of iv or, when iv is None, of aesKey; a source shorter than 16
            // bytes makes IvParameterSpec throw IllegalArgumentException.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(iv.getOrElse(aesKey), 0, 16))
        }
        // With the flag set, raw goes through PKCS7Padding.pad before doFinal, and decrypt
        // reverses this only when it gets the same flag.
        if ( pKCS7Padding ) { cipher.doFinal(PKCS7Padding.pad(raw)) }
        else { cipher.doFinal(raw) }
    }

    /** 解密原文
     * 实现根据密钥强化数据，加密算法默认值为：AES/CBC/PKCS7Padding
     * @param strengthened 强化数据
     * @param aesKey 加密密钥
     * @param algorithm 加密算法
     * @param pKCS7Padding 是否使用PKCS7Padding填充，值为true则使用PKCS7Padding填充、PKCS5Padding填充否则
     * @param iv cbc偏移向量，为空时默认值为密钥aesKey前16个字节
     * @return 原文数据
     */
    def decrypt(strengthened: Array[Byte],
                aesKey: Array[Byte],
                algorithm: Algorithm = CBCPKCS5PaddingAlgorithm,
                pKCS7Padding: Boolean = true,
                iv: Option[Array[Byte]] = None): Array[Byte] = {
        val cipher =  Cipher.getInstance(algorithm.toString)
        if ( algorithm == ECBPKCS5PaddingAlgorithm ) {
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"))
        } else {
            // Decryption needs the same IV source as encryption, otherwise the output is wrong.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(iv.getOrElse(aesKey), 0, 16))
        }
        // The steps run in reverse order from encrypt: doFinal runs first, then unpad removes the
        // padding that pad added.
        if (pKCS7Padding) { PKCS7Padding.unpad(cipher.doFinal(strengthened)) }
        else { cipher.doFinal(strengthened) }
    }

}
