/*
 * The hash algorithms, each named as Hasher dispatches on it: MD5 and SHA through
 * java.security.MessageDigest, HMAC through javax.crypto.Mac keyed with hmac(key), CRC32 as the
 * four big-endian bytes of java.util.zip.CRC32, and BCrypt as the UTF-8 bytes of the jbcrypt string
 * with a fresh salt. An Algo hashes bytes at once or taps a stream. Implicits adds the same
 * algorithms to byte arrays, and salt puts the salt's UTF-8 bytes before them.
 */
package commons.hashes

import java.io.{ByteArrayOutputStream, InputStream}
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.zip.CRC32
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

import org.mindrot.jbcrypt.BCrypt

class Algo private (val name: String, digest: () => MutableDigest) {
  def apply(bytes: Array[Byte]): Hash = {
    val d = digest()
    d.add(bytes, bytes.length)
    d.hash
  }

  def tap(stream: InputStream): InputStreamTap = new InputStreamTap(digest(), stream)
}

object Algo {
  private def md(name: String) = new Algo(name, () => {
    val m = MessageDigest.getInstance(name)
    new MutableDigest(name, m.update(_, 0, _), () => m.digest())
  })

  val md5: Algo = md("MD5")
  val sha1: Algo = md("SHA-1")
  val sha256: Algo = md("SHA-256")
  val sha384: Algo = md("SHA-384")
  val sha512: Algo = md("SHA-512")

  val crc32: Algo = new Algo("CRC32", () => {
    val c = new CRC32
    new MutableDigest("CRC32", c.update(_, 0, _), () => ByteBuffer.allocate(4).putInt(c.getValue.toInt).array)
  })

  val bcrypt: Algo = new Algo("BCrypt", () => {
    val b = new ByteArrayOutputStream
    new MutableDigest("BCrypt", b.write(_, 0, _), () => BCrypt.hashpw(b.toString("UTF-8"), BCrypt.gensalt()).getBytes("UTF-8"))
  })

  def hmac(key: String): Hmac = new Hmac(key.getBytes("UTF-8"))

  def hmac(key: Array[Byte]): Hmac = new Hmac(key)

  class Hmac(key: Array[Byte]) {
    private def mac(name: String) = new Algo(name, () => {
      val m = Mac.getInstance(name)
      m.init(new SecretKeySpec(key, name))
      new MutableDigest(name, m.update(_, 0, _), () => m.doFinal())
    })

    def md5: Algo = mac("HmacMD5")
    def sha1: Algo = mac("HmacSHA1")
    def sha256: Algo = mac("HmacSHA256")
    def sha512: Algo = mac("HmacSHA512")
  }
}

object Implicits {
  implicit class HashBytes(private val bytes: Array[Byte]) extends AnyVal {
    def md5: Hash = Algo.md5(bytes)
    def sha1: Hash = Algo.sha1(bytes)
    def sha256: Hash = Algo.sha256(bytes)
    def sha384: Hash = Algo.sha384(bytes)
    def sha512: Hash = Algo.sha512(bytes)
    def crc32: Hash = Algo.crc32(bytes)
    def bcrypt: Hash = Algo.bcrypt(bytes)
    def salt(s: String): Array[Byte] = s.getBytes("UTF-8") ++ bytes
  }
}
