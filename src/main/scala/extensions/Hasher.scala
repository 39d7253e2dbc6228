/*
 * Computes digests and repeated, optionally salted hashes of bytes or strings, and checks inputs
 * against stored results. The sum and verify overloads normalize the salt with parseSalt, then
 * call the iterating hash, which repeats the single-round hash that chooses by algorithm name.
 * String results are encoded as hex, Base64 or URL-safe Base64. verify either recomputes and
 * compares, or for BCrypt strings hands off to BCrypt.checkpw, while tap digests a whole stream.
 */
package extensions

import commons.hashes.{Algo, Hash}
import commons.util.Strings._
import org.mindrot.jbcrypt.BCrypt

import java.io.InputStream
import java.util.Base64

/**
 * The package-private constructor lets only code in extensions, such as HashExtension, create an
 * instance; the class keeps no state between calls.
 */
class Hasher private[extensions]() {

  /**
   * Generates the hash for a given {{{InputStream}}} via specified {{{Algo}}}.
   * @param algo The algorithm for generating the hash.
   * @param inputStream The raw input.
   * @return The corresponding hash as a {{{String}}}.
   */
  def tap(algo: Algo, inputStream: InputStream): String = {
    val stream = algo.tap(inputStream)
    // Reads the wrapped stream to its end so the tap has seen every byte before its hash is taken;
    // stopping early would digest only a prefix.
    while (stream.read() != -1) {}
    Hash.hashToString(stream.hash)
  }

  /**
   * A function that attempts to strengthen a {{{Array[Byte]}}} using a given {{{Algo}}}.
   * @param algo The algorithm for generating the strengthened hash.
   * @param raw The raw input.
   * @param iterations The number of times to repeat the hash.
   * @param salt Optional salt.
   * @return The strengthened {{{Array[Byte]}}}.
   */
  def sum(algo: Algo, raw: Array[Byte], iterations: Int, salt: Option[String]): Array[Byte] =
    hash(algo, raw, iterations, parseSalt(salt))

  /**
   * A function that attempts to strengthen a {{{String}}} using a given {{{Algo}}}.
   * @param algo The algorithm for generating the strengthened hash.
   * @param raw The raw input.
   * @param iterations The number of times to repeat the hash.
   * @param salt Optional salt.
   * @param format The desired output format.
   * @return The strengthened {{{String}}}.
   */
  def sum(algo: Algo, raw: String, iterations: Int, salt: Option[String], format: HashFormat.Value): String =
    format match {
      // All three branches compute the same digest over the UTF-8 bytes of raw and differ only in
      // how it is encoded; Base64Url uses the URL-safe alphabet, with padding.
      case HashFormat.Hex => new Hash(hash(algo, raw.getBytes("UTF-8"), iterations, parseSalt(salt))).hex
      case HashFormat.Base64 => Base64.getEncoder.encodeToString(hash(algo, raw.getBytes("UTF-8"), iterations, parseSalt(salt)))
      case HashFormat.Base64Url => Base64.getUrlEncoder.encodeToString(hash(algo, raw.getBytes("UTF-8"), iterations, parseSalt(salt)))
    }

  /**
   * A function that determines if a given {{{Array[Byte]}}} matches a strengthened {{{Array[Byte]}}} via
   * the same mechanism used by the {{{sum}}} function.
   * @param algo The algorithm for generating the strengthened hash.
   * @param strengthened The strengthened input.
   * @param raw The raw input.
   * @param iterations The number of times to repeat the hash.
   * @param salt Optional salt.
   * @return A {{{Boolean}}} indicating whether raw matches strengthened.
   */
  def verify(algo: Algo, strengthened: Array[Byte], raw: Array[Byte], iterations: Int, salt: Option[String]): Boolean =
    // Recomputes with the same inputs and compares element by element, so both length and every
    // byte must match.
    strengthened sameElements sum(algo, raw, iterations, parseSalt(salt))

  /**
   * A function that determines if a given {{{String}}} matches a strengthened {{{String}}} via the same mechanism
   * used by the {{{sum}}} function. In the case of bcrypt, {{{BCrypt.checkpw}}} takes the place of {{{sum}}}.
   * @param algo The algorithm for generating the strengthened hash.
   * @param strengthened The strengthened input.
   * @param raw The raw input.
   * @param iterations The number of times to repeat the hash.
   * @param salt Optional salt.
   * @param format The format in which strengthened was presented.
   * @return A {{{Boolean}}} indicating whether raw matches strengthened.
   */
  def verify(algo: Algo, strengthened: String, raw: String, iterations: Int, salt: Option[String],
             format: HashFormat.Value): Boolean = algo.name match {
    // For BCrypt the iterations argument is not used: the stored value is decoded according to
    // format back into a String and checked against raw, with any salt prepended.
    case "BCrypt" => format match {
      case HashFormat.Hex =>
        BCrypt.checkpw(parseSalt(salt).fold(raw)(s => s + raw), new String(Hash(strengthened).bytes))
      case HashFormat.Base64 => BCrypt.checkpw(
        parseSalt(salt).fold(raw)(s => s + raw),
        new String(Base64.getDecoder.decode(strengthened)))
      case HashFormat.Base64Url => BCrypt.checkpw(
        parseSalt(salt).fold(raw)(s => s + raw),
        new String(Base64.getUrlDecoder.decode(strengthened)))
    }
    // Other algorithms recompute the encoded string and compare it exactly, so strengthened must
    // be in the same format that is passed here.
    case _ => strengthened == sum(algo, raw, iterations, parseSalt(salt), format)
  }

  private def hash(algo: Algo, hashMe: Array[Byte], iterations: Int, salt: Option[String]): Array[Byte] = {
    def doHash(hashMe: Array[Byte], iteration: Int): Array[Byte] =
      // Counts rounds up from zero and applies the same salt again in each round; with iterations
      // 3 the input is hashed in rounds 0, 1 and 2 and returned at 3, while iterations 0 returns
      // hashMe unchanged.
      if(iteration == iterations) hashMe else doHash(hash(algo, hashMe, parseSalt(salt)), iteration + 1)
    doHash(hashMe, 0)
  }

  private def hash(algo: Algo, hashMe: Array[Byte], salt: Option[String]): Array[Byte] = {
    import commons.hashes.Implicits._
    // Chooses by algo.name: the Hmac names append the salt bytes and call algo directly, the
    // others use the imported byte extensions, and any name not listed falls back to MD5.
    algo.name match {
      case "HmacMD5" => salt.fold(algo(hashMe).bytes)(s => algo(hashMe ++ s.getBytes("UTF-8")).bytes)
      case "SHA-1" => salt.fold(hashMe.sha1.bytes)(s => hashMe.salt(s).sha1.bytes)
      case "SHA-256" => salt.fold(hashMe.sha256.bytes)(s => hashMe.salt(s).sha256.bytes)
      case "SHA-384" => salt.fold(hashMe.sha384.bytes)(s => hashMe.salt(s).sha384.bytes)
      case "SHA-512" => salt.fold(hashMe.sha512.bytes)(s => hashMe.salt(s).sha512.bytes)
      case "HmacSHA256" => salt.fold(algo(hashMe).bytes)(s => algo(hashMe ++ s.getBytes("UTF-8")).bytes)
      case "HmacSHA512" => salt.fold(algo(hashMe).bytes)(s => algo(hashMe ++ s.getBytes("UTF-8")).bytes)
      case "HmacSHA1" => salt.fold(algo(hashMe).bytes)(s => algo(hashMe ++ s.getBytes("UTF-8")).bytes)
      case "BCrypt" => salt.fold(hashMe.bcrypt.bytes)(s => hashMe.salt(s).bcrypt.bytes)
      case "CRC32" => salt.fold(hashMe.crc32.bytes)(s => hashMe.salt(s).crc32.bytes)
      case _ => salt.fold(hashMe.md5.bytes)(s => hashMe.salt(s).md5.bytes)
    }
  }

  /**
   * Keeps Some(s) only when nonEmpty(s) holds, so otherwise every caller's fold takes the unsalted
   * branch.
   */
  private def parseSalt(salt: Option[String]): Option[String] = salt match {
    case Some(s) if nonEmpty(s) => salt
    case _ => None
  }
}
