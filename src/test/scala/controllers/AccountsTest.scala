/*
 * Drives the account endpoints of the running application through the call, login, checkin and
 * encrypt helpers, comparing the status field, where 0 means success. The tests run in Order
 * sequence on one shared application state, so accounts they create, rename or delete stay that
 * way for the tests after them.
 */
package controllers

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{BeforeAll, MethodOrderer, Order, Test, TestMethodOrder}
import play.api.test.Helpers._

import java.io.ByteArrayInputStream
import javax.imageio.ImageIO
import scala.concurrent.Future
import scala.concurrent.duration.DurationInt

/** Captcha, one's own credentials, global admins and namespace admins. */
@TestMethodOrder(classOf[MethodOrderer.OrderAnnotation])
class AccountsTest extends AppSupport {

  /**
   * initialize runs once before the ordered tests, which then share its data.
   */
  @BeforeAll def setUp(): Unit = initialize()

  /**
   * A fresh global login for each use, returning only the session, without a check-in.
   */
  private def root = login("root", "Passw0rd", global = true).session

  @Test @Order(1) def captcha(): Unit = {
    // A 16-character nonce and the image size in pixels; the answer carries the PNG and a session.
    val answer = call("GET", "/captcha?nonce=0123456789abcdef&width=200&height=60")
    // The body is read within 10 seconds and decoded to check the drawn size.
    val png = ImageIO.read(new ByteArrayInputStream(contentAsBytes(Future.successful(answer.result))(10.seconds, app.materializer).toArray))
    assertEquals((200, 60), (png.getWidth, png.getHeight))
    assertTrue(answer.session.get("captcha_owner").isDefined)
    // BadParameterException for a nonce shorter than 16 characters
    assertEquals(BigInt(100040), call("GET", "/captcha?nonce=0123456789abcde").status)
  }

  @Test @Order(2) def ownCredentials(): Unit = {
    val alice = login("alice", "Alice123").session
    // NeedVerifyPasswordException before the check-in, CredentialsIncorrectException for a wrong password
    assertEquals(BigInt(100016), call("GET", "/auth", session = alice).status)
    assertEquals(BigInt(100004), call("POST", "/checkin", s"""{"password":"${encrypt("alice", "Wrong123")}"}""", alice).status)
    val otp = call("POST", "/checkin", s"""{"password":"${encrypt("alice", "Alice123")}"}""", alice)
    // A successful check-in yields a new session whose expiry /auth reports back unchanged.
    assertEquals(otp.result("expire_at"), call("GET", "/auth", session = otp.session).result("expire_at"))

    // Changing needs the current password; old and new are both encrypted under alice's username.
    def change(old: String) = call("POST", "/credentials",
      s"""{"password":"${encrypt("alice", old)}","newPassword":"${encrypt("alice", "Alice456")}"}""", alice).status
    assertEquals(BigInt(100004), change("Wrong123"))
    assertEquals(BigInt(0), change("Alice123"))
    // After the change only the new password logs in.
    assertEquals(BigInt(100004), login("alice", "Alice123").status)
    assertEquals(BigInt(0), login("alice", "Alice456").status)
  }

  @Test @Order(3) def globalAdmins(): Unit = {
    val rootLogin = login("root", "Passw0rd", global = true)
    // root's own client_id, used later to try deleting root.
    val (rootSession, rootId) = (rootLogin.session, rootLogin.result("client_id").extract[String])
    val body = s"""{"username":"bob","password":"${encrypt("bob", "Bob12345")}","name":"Bob"}"""
    val bob = call("POST", "/global/global-admins", body, rootSession).result("id").extract[String]
    // GlobalAdminExistsException
    assertEquals(BigInt(100010), call("POST", "/global/global-admins", body, rootSession).status)
    // the answer is the renamed admin
    assertEquals("Bobby", call("POST", s"/global/global-admins/$bob", """{"name":"Bobby"}""", rootSession).result("name").extract[String])
    // The list shows the renamed Bobby before Root.
    assertEquals(List("Bobby", "Root"), each(call("GET", "/global/global-admins", session = rootSession).result("records")))
    // the new password comes encrypted with the caller's username
    assertEquals(BigInt(0), call("POST", s"/global/global-admins/$bob/credentials",
      s"""{"password":"","newPassword":"${encrypt("root", "Bob67890")}"}""", rootSession).status)
    val bobOtp = checkin("bob", "Bob67890", login("bob", "Bob67890", global = true).session)

    // Deletions are sent with a checked-in session.
    val rootOtp = checkin("root", "Passw0rd", rootSession)
    // GlobalAdminOpsNotSupportException on oneself
    assertEquals(BigInt(100012), call("POST", s"/global/global-admins/$rootId/delete", session = rootOtp).status)
    assertEquals(BigInt(0), call("POST", s"/global/global-admins/$bob/delete", session = rootOtp).status)
    // A deleted global admin can no longer log in.
    assertEquals(BigInt(100004), login("bob", "Bob67890", global = true).status)
    // DeleteLastGlobalAdminException: bob's session outlives him, but root is the last one left
    assertEquals(BigInt(100013), call("POST", s"/global/global-admins/$rootId/delete", session = bobOtp).status)

    // kw=Ali selects alice only, and the first namespaces entry lists her namespace dev.
    val all = call("GET", "/global/all-admins?kw=Ali", session = rootSession)
    assertEquals(List("alice"), each(all.result("records"), "username"))
    assertEquals(List("dev"), each(all.result("namespaces").children.head, "namespace"))
  }

  @Test @Order(4) def namespaceAdmins(): Unit = {
    val rootSession = root
    val body = s"""{"namespaces":["dev"],"name":"Ben","username":"ben","password":"${encrypt("ben", "Ben12345")}"}"""
    // ben is created as an admin of namespace dev.
    val ben = call("POST", "/global/admins", body, rootSession).result("id").extract[String]
    // AdminExistsException
    assertEquals(BigInt(100008), call("POST", "/global/admins", body, rootSession).status)
    val listed = call("GET", "/global/admins?namespace=dev", session = rootSession).result("records")
    // Listed admins come back with empty passwords.
    assertEquals((List("Ben", "Alice"), List("", "")), (each(listed), each(listed, "password")))
    assertEquals(BigInt(0), call("POST", s"/global/admins/$ben", """{"namespaces":["dev"],"name":"Benjamin"}""", rootSession).status)
    val got = call("GET", s"/global/admins/$ben", session = rootSession)
    assertEquals(("Benjamin", List("dev")), (got.result("admin").\("name").extract[String], each(got.result("namespaces"), "namespace")))
    // an admin as the other actions give it: node lists as lists, password blanked
    assertEquals((List("*"), ""), ((got.result("admin") \ "allow_nodes").extract[List[String]], (got.result("admin") \ "password").extract[String]))

    // a disabled admin loses his session and cannot log in
    val benSession = login("ben", "Ben12345").session
    assertEquals(BigInt(0), call("POST", s"/global/admins/$ben/disable", session = rootSession).status)
    // The session ben held before the disable is refused with status 100001.
    assertEquals(BigInt(100001), call("GET", "/admin/groups?namespace=dev", session = benSession).status)
    assertEquals(BigInt(100004), login("ben", "Ben12345").status)
    assertEquals(BigInt(0), call("POST", s"/global/admins/$ben/enable", session = rootSession).status)
    assertEquals(BigInt(0), login("ben", "Ben12345").status)

    // Unlike the global admin reset, only the new password is sent, encrypted under ben's
    // username.
    assertEquals(BigInt(0), call("POST", s"/global/admins/$ben/credentials",
      s"""{"password":"${encrypt("ben", "Ben67890")}"}""", rootSession).status)
    // The reset password takes effect at the next login.
    assertEquals(BigInt(0), login("ben", "Ben67890").status)

    assertEquals(BigInt(0), call("POST", s"/global/admins/$ben/delete", session = checkin("root", "Passw0rd", rootSession)).status)
    assertEquals(BigInt(100004), login("ben", "Ben67890").status)
    // With deleted=false, ben no longer appears among dev's admins.
    assertEquals(List("Alice"), each(call("GET", "/global/admins?namespace=dev&deleted=false", session = rootSession).result("records")))
  }
}
