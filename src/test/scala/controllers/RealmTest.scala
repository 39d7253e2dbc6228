package controllers

import extensions.DBExtension
import modules.security.SecurityTables
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{MethodOrderer, Order, Test, TestMethodOrder}
import play.api.mvc.Session

import scala.concurrent.Await
import scala.concurrent.duration.DurationInt

/** The checks of RealmAction and of the one-time window (RealmService.checkOutOtp). */
@TestMethodOrder(classOf[MethodOrderer.OrderAnnotation])
class RealmTest extends AppSupport {

  @Test @Order(1) def refusedBeforeInitialization(): Unit = {
    // PilotUnInitializationException before any session check
    assertEquals(BigInt(100005), call("GET", "/admin/groups?namespace=dev").status)
    initialize()
  }

  @Test @Order(2) def rolesAndNamespaces(): Unit = {
    val root = login("root", "Passw0rd", global = true).session
    val alice = login("alice", "Alice123").session
    // AuthorizationException: a global admin on an admin path, a namespace admin on a global path
    assertEquals(BigInt(100002), call("GET", "/admin/groups?namespace=dev", session = root).status)
    assertEquals(BigInt(100002), call("GET", "/global/namespaces", session = alice).status)
    // a global admin passes elsewhere
    assertEquals(BigInt(0), call("GET", "/plugins", session = root).status)
    // IllegalNamespaceException for a namespace alice is not bound to
    call("POST", "/global/namespaces", """{"namespace":{"namespace":"qa","name":"QA"}}""", root)
    assertEquals(BigInt(100203), call("GET", "/admin/groups?namespace=qa", session = alice).status)
  }

  @Test @Order(3) def oneTimeWindow(): Unit = {
    val alice = aliceWithOtp()
    val root = login("root", "Passw0rd", global = true).session
    // NeedVerifyPasswordException for a pin issued to another client
    assertEquals(BigInt(100016), call("GET", "/auth", session = root + ("@auth_id" -> alice("@auth_id"))).status)
    // and for an expired one
    assertEquals(BigInt(0), call("GET", "/auth", session = alice).status)
    val tables = new SecurityTables(DBExtension(app.actorSystem).db, DBExtension(app.actorSystem).profile)
    import tables.profile.api._
    Await.result(tables.db.run(tables.securityPins.map(_.expireTime).update(0L)), 10.seconds)
    assertEquals(BigInt(100016), call("GET", "/auth", session = alice).status)
  }

  @Test @Order(4) def nodeRules(): Unit = {
    val root = login("root", "Passw0rd", global = true).session
    def admin(name: String, nodes: String): Session = {
      call("POST", "/global/admins", s"""{"namespaces":["dev"],"name":"$name","username":"$name",
        |"password":"${encrypt(name, "Secret123")}",$nodes}""".stripMargin, root)
      login(name, "Secret123").session
    }
    def upstream(host: String, admin: Session): BigInt =
      add("upstreams", s"""{"name":"$host","type":"roundrobin","protocol":"http","nodes":[{"host":"$host","port":80}]}""", admin).status
    // IP and CIDR entries match the host of a node host:port; NodeException when refused
    assertEquals(BigInt(0), upstream("10.1.2.3", admin("carol", """"allowNodes":["10.0.0.0/8"]""")))
    assertEquals(BigInt(100020), upstream("10.0.0.9", admin("dave", """"allowNodes":[],"blockNodes":["10.0.0.9"]""")))
  }
}
