/*
 * Checks Hasher's actions against fixed expected hex digests, and checks round trips for salted,
 * streamed and bcrypt hashing. Each action is run by handing it the hasher. Hashing actions return
 * the formatted digest, and verify actions return a Boolean. The streamed path, tap, must match
 * hashing the same bytes in one call.
 */
package extensions

import commons.hashes.{Algo, Hash}
import extensions.HashFormat.Hex
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import java.io.ByteArrayInputStream

class HasherTest {
  private val hasher = new Hasher
  private val jefe = "what do ya want for nothing?"

  /**
   * Pairs each action with its expected hex digest. action.toString is the failure message, so a
   * mismatch names the action that failed.
   */
  @Test def publishedVectors(): Unit = Seq(
    Md5Action("abc", format = Hex) -> "900150983cd24fb0d6963f7d28e17f72",
    Sha1Action("abc", format = Hex) -> "a9993e364706816aba3e25717850c26c9cd0d89d",
    Sha256Action("abc", format = Hex) -> "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
    Sha384Action("abc", format = Hex) -> ("cb00753f45a35e8bb5a03d699ac65007272c32ab0eded163" +
      "1a8b605a43ff5bed8086072ba1e7cc2358baeca134c825a7"),
    Sha512Action("abc", format = Hex) -> ("ddaf35a193617abacc417349ae20413112e6fa4e89a97ea20a9eeee64b55d39a" +
      "2192992a274fc1a836ba3c23a3feebbd454d4423643ce80e2a9ac94fa54ca49f"),
    Crc32Action("123456789", format = Hex) -> "cbf43926",
    HmacMd5Action(jefe, "Jefe", format = Hex) -> "750c783e6ab0b503eaa86e310a5db738",
    HmacSha1Action(jefe, "Jefe", format = Hex) -> "effcdf6ae5eb2fa2d27416d5f184df9c259a7c79",
    HmacSha256Action(jefe, "Jefe", format = Hex) -> "5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843",
    HmacSha512Action(jefe, "Jefe", format = Hex) -> ("164b7a7bfcf819e2e395fbe73b56e0a387bd64222e831fd610270cd7ea250554" +
      "9758bf75c05a994a6d034f65f8f0e6fdcaeab1a34d4a6b4b636e070a38bce737")
  ).foreach { case (action, hex) => assertEquals(hex, action.run(hasher), action.toString) }

  @Test def saltedTappedAndBcrypt(): Unit = {
    val salted = Sha256Action("pw", 3, Some("salt")).run(hasher)
    // Verification needs the same count and salt the hash was made with, so a different salt must
    // fail.
    assertTrue(Sha256VerifyAction(salted, "pw", 3, Some("salt")).run(hasher))
    assertFalse(Sha256VerifyAction(salted, "pw", 3, Some("pepper")).run(hasher))
    // 3000 bytes with wrapping values, long enough that tap has to read the stream more than once.
    // The result is compared with the one-shot digest turned into hex.
    val bytes = Array.tabulate(3000)(_.toByte)
    assertEquals(new Hash(Sha256BytesAction(bytes).run(hasher)).hex, hasher.tap(Algo.sha256, new ByteArrayInputStream(bytes)))
    // A bcrypt round trip for every HashFormat: the right password verifies and a wrong one does
    // not.
    for (format <- HashFormat.values) {
      val stored = BcryptAction("pw", Some("salt"), format).run(hasher)
      assertTrue(BcryptVerifyAction(stored, "pw", Some("salt"), format).run(hasher))
      assertFalse(BcryptVerifyAction(stored, "pw2", Some("salt"), format).run(hasher))
    }
  }
}
