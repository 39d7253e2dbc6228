/*
 * Tests password handling and captcha output. A fixed ciphertext for user admin is decrypted,
 * strengthened and then verified, which must succeed only for the same user and the same password.
 * The captcha bytes must decode as a PNG of the width and height asked for.
 */
package modules.security

import org.apache.pekko.actor.ActorSystem
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import protocol.CredentialsIncorrectException

import java.io.ByteArrayInputStream
import javax.imageio.ImageIO

class SecurityDirectivesTest {

  @Test def passwordRoundTrip(): Unit = {
    val system = ActorSystem("security")
    try {
      val security = new SecurityDirective(system)
      // k=$(printf %s admin | sha256sum | cut -c1-64)
      // printf %s secret | openssl enc -aes-256-cbc -K $k -iv ${k:0:32} | base64
      val password = security.decryptPassword("admin", "+03XY6kAhwHKW9xuZPaMRe==")
      assertEquals("secret", password)
      val stored = security.strengthen("admin", password)
      assertTrue(security.verify("admin", "secret", stored))
      assertFalse(security.verify("admin", "secret2", stored))
      assertFalse(security.verify("root", "secret", stored))
      // By the shell lines above, the key and IV come from the user name, so another name gives
      // another key and the same ciphertext is refused.
      assertThrows(classOf[CredentialsIncorrectException], () => security.decryptPassword("root", "+03XY6kAhwHKW9xuZPaMRe=="))
    } finally system.terminate()
  }

  @Test def captchaIsPng(): Unit = {
    val png = new SecurityCaptchaDirective().issue("4821", 120, 40, 2)
    val image = ImageIO.read(new ByteArrayInputStream(png))
    assertEquals("\u0089PNG", new String(png.take(4), "ISO-8859-1"))
    assertEquals((120, 40), (image.getWidth, image.getHeight))
  }
}
