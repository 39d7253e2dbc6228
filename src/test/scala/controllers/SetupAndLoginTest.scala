/*
 * Runs the first-run setup and the login flow in the fixed order set by the Order annotations.
 * Setup must come first, because the later tests log in as root and alice, the accounts that
 * initialize creates. Each API answer is judged by its numeric status, where 0 means success and
 * every other code names the refused case. Static routes are judged by their HTTP code and
 * Location header. A second initialize must be refused once the first has succeeded.
 */
package controllers

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{MethodOrderer, Order, Test, TestMethodOrder}
import play.api.mvc.Session
import play.api.test.Helpers._

@TestMethodOrder(classOf[MethodOrderer.OrderAnnotation])
class SetupAndLoginTest extends AppSupport {

  @Test @Order(1) def setupOnce(): Unit = {
    assertEquals(false, (call("GET", "/initialized").json \ "result" \ "initialized").extract[Boolean])
    val done = initialize()
    assertEquals(BigInt(0), done.status)
    // The setup answer carries the global admin with an empty password field, so the stored secret
    // is not sent back to the client.
    assertEquals("", done.result("global_admin").\("password").extract[String])
    assertEquals(true, (call("GET", "/initialized").json \ "result" \ "initialized").extract[Boolean])
    // PilotInitializedException
    assertEquals(BigInt(100007), initialize().status)
  }

  @Test @Order(2) def loginAndLogout(): Unit = {
    // root signs in through the global login (global = true). The same credentials on the
    // namespace login are refused in refusedLogins.
    val root = login("root", "Passw0rd", global = true)
    assertEquals("global", root.result("role").extract[String])
    assertEquals(BigInt(0), call("GET", "/global/namespaces", session = root.session).status)

    val alice = login("alice", "Alice123")
    assertEquals("admin", alice.result("role").extract[String])
    assertEquals(BigInt(0), call("GET", "/admin/groups?namespace=dev", session = alice.session).status)

    // Logout removes the subject behind alice's session, so reusing that same session afterwards
    // must fail authentication.
    val out = call("GET", "/logout", session = alice.session)
    assertEquals(BigInt(0), out.status)
    // AuthenticationException once the subject is gone
    assertEquals(BigInt(100001), call("GET", "/admin/groups?namespace=dev", session = alice.session).status)
  }

  @Test @Order(3) def refusedLogins(): Unit = {
    // CredentialsIncorrectException for a wrong password, an unknown user and a global admin on the
    // namespace login
    assertEquals(BigInt(100004), login("alice", "Wrong123").status)
    assertEquals(BigInt(100004), login("nobody", "Alice123").status)
    assertEquals(BigInt(100004), login("root", "Passw0rd").status)
    // The form is posted directly with a plain password instead of going through the login helper,
    // and the server refuses it as incorrect credentials even for a real user.
    assertEquals(BigInt(100004), call("POST", "/login", form = Map("username" -> "alice", "password" -> "not-encrypted")).status)
    // no session at all
    assertEquals(BigInt(100001), call("GET", "/admin/groups?namespace=dev", session = Session()).status)
  }

  @Test @Order(4) def healthAndPages(): Unit = {
    assertEquals("Service healthy.", call("GET", "/health").json.extract[String])
    assertEquals(OK, call("GET", "/").code)
    assertEquals(OK, call("GET", "/index.html").code)
    val global = call("GET", "/global-admin").result
    // /global-admin redirects with 303 to the admin fragment of the index page, and any unknown
    // page path redirects to /index.html.
    assertEquals((SEE_OTHER, Some("/index.html#/admin")), (global.header.status, global.header.headers.get(LOCATION)))
    assertEquals(Some("/index.html"), call("GET", "/some/page").result.header.headers.get(LOCATION))
  }
}
