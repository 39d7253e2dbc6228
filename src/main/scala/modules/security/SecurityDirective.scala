/*
 * Decrypts the passwords that clients send and strengthens and checks stored ones, through the AES
 * and hash extensions of the actor system. A client encrypts its password (UTF-8) with
 * AES-256-CBC and PKCS#5 padding, keyed with the SHA-256 digest of its username (UTF-8) and with the
 * first 16 bytes of that digest as IV, and sends the ciphertext in Base64. Text that does not
 * decrypt counts as incorrect credentials. The stored password is the Base64 of a BCrypt hash of
 * the username followed by the password.
 */
package modules.security

import extensions._
import javax.inject.{Inject, Singleton}
import org.apache.pekko.actor.ActorSystem
import protocol.CredentialsIncorrectException

import scala.util.control.NonFatal

@Singleton
class SecurityDirective @Inject()(system: ActorSystem) {

  private val aes = AESExtension(system)
  private val hasher = HashExtension(system)

  def decryptPassword(username: String, password: String): String =
    try aes.run(AESDecryptStringAction(password, hasher.run(Sha256Action(username)), pKCS7Padding = false))
    catch { case NonFatal(_) => throw new CredentialsIncorrectException }

  def strengthen(username: String, password: String): Credentials =
    Credentials(username, hasher.run(BcryptAction(password, Some(username))))

  def verify(username: String, password: String, credentials: Credentials): Boolean =
    credentials.username == username && hasher.run(BcryptVerifyAction(credentials.password, password, Some(username)))
}
