/*
 * Runs namespace management under the global admin root: add, init, reset, enable and disable,
 * binding admins, proxy and Dapr server lists, and delete. The tests run in @Order and share
 * namespace qa: the first creates it and each later one builds on the state left behind, up to its
 * deletion in the last. Setup initializes with the default ports, so neither stub is started;
 * server entries are only stored and read back. Requests that remove servers or a namespace use a
 * session that has passed /checkin.
 */
package controllers

import org.json4s.JValue
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{BeforeAll, MethodOrderer, Order, Test, TestMethodOrder}

/**
 * Namespaces, their admins and their proxy and Dapr servers. Recover is left out: it lists the
 * resources of a running proxy.
 */
@TestMethodOrder(classOf[MethodOrderer.OrderAnnotation])
class NamespacesTest extends AppSupport {

  /**
   * The default port 1 is used for both server kinds, so no stub is started for this class.
   */
  @BeforeAll def setUp(): Unit = initialize()

  /**
   * root logs in once, on first use, and the ordered tests all share that session.
   */
  private lazy val root = login("root", "Passw0rd", global = true).session

  /**
   * Builds one server entry in the body shape used by initialize; only the port differs between
   * calls.
   */
  private def server(port: Int) = s"""{"server":{"host":"127.0.0.1","port":$port,"deadline":3}}"""

  /**
   * Reads the port of each server entry in order, e.g. two entries on ports 5 and 6 give List(5,
   * 6).
   */
  private def ports(servers: JValue) = servers.children.map(it => (it \ "server" \ "port").extract[Int])

  @Test @Order(1) def addInitGetAndReset(): Unit = {
    val add = s"""{"namespace":{"namespace":"qa","name":"QA"},"proxies":[${server(2)}]}"""
    // The add answer returns the stored proxies, so the port 2 sent comes back.
    assertEquals(List(2), ports(call("POST", "/global/namespaces", add, root).result("proxies")))
    // NamespaceExistsException
    assertEquals(BigInt(100201), call("POST", "/global/namespaces", add, root).status)
    // init creates namespace ops together with its admin olga in one request; the admin's password
    // goes encrypted, as at login.
    val init = call("POST", "/global/namespaces/init", s"""{"namespace":{"namespace":"ops","name":"Ops"},
      |"admin":{"namespaces":[],"name":"Olga","username":"olga","password":"${encrypt("olga", "Olga1234")}"}}""".stripMargin, root)
    assertEquals(("ops", "olga"), (init.result("namespace").\("namespace").extract[String], init.result("admin").\("username").extract[String]))
    // olga can sign in straight away, so init also made her login usable.
    assertEquals(BigInt(0), login("olga", "Olga1234").status)
    // dev comes from initialize, then qa and ops in the order these tests created them.
    assertEquals(List("dev", "qa", "ops"), each(call("GET", "/global/namespaces", session = root).result("records"), "namespace"))

    // The reset renames qa and replaces its proxy list, port 2 becoming 3, and adds a Dapr server
    // on port 4.
    val reset = s"""{"namespace":{"namespace":"qa","name":"Quality"},"proxies":[${server(3)}],"daprs":[${server(4)}]}"""
    assertEquals(BigInt(0), call("POST", "/global/namespaces/qa", reset, root).status)
    val qa = call("GET", "/global/namespaces/qa", session = root)
    assertEquals(("Quality", List(3), List(4)), (qa.result("name").extract[String], ports(qa.result("proxies")), ports(qa.result("daprs"))))
    // NamespaceNotFoundException
    assertEquals(BigInt(100202), call("GET", "/global/namespaces/none", session = root).status)
  }

  @Test @Order(2) def enableAndDisable(): Unit = {
    // A def, not a val, so each read fetches qa again after the enable or disable call.
    def disabled = call("GET", "/global/namespaces/qa", session = root).result("disabled").extract[Boolean]
    assertEquals(BigInt(0), call("POST", "/global/namespaces/qa/disable", session = root).status)
    assertTrue(disabled)
    assertEquals(BigInt(0), call("POST", "/global/namespaces/qa/enable", session = root).status)
    assertFalse(disabled)
  }

  @Test @Order(3) def bindAndUnbindAdmins(): Unit = {
    val aliceLogin = login("alice", "Alice123")
    // The client_id from alice's login answer is the admin id the add-admins and delete-admins
    // bodies carry.
    val (alice, body) = (aliceLogin.session, s"""{"adminIds":["${aliceLogin.result("client_id").extract[String]}"]}""")
    // Each read asks again, so the calls in between show up.
    def namespaces = each(call("GET", "/admin/namespaces", session = alice).result("records"), "namespace")
    assertEquals(List("dev"), namespaces)
    assertEquals(BigInt(0), call("POST", "/global/namespaces/qa/add-admins", body, root).status)
    assertEquals(List("dev", "qa"), namespaces)
    // While bound, alice reads qa through the admin path and sees the name Quality set by the
    // reset in the first test.
    assertEquals("Quality", call("GET", "/admin/namespaces/qa", session = alice).result("name").extract[String])
    assertEquals(BigInt(0), call("POST", "/global/namespaces/qa/delete-admins", body, root).status)
    assertEquals(List("dev"), namespaces)
    val aliceId = aliceLogin.result("client_id").extract[String]
    // The global view of alice's record agrees: after unbinding she is left with dev only.
    assertEquals(List("dev"), each(call("GET", s"/global/admins/$aliceId", session = root).result("namespaces"), "namespace"))
    // Unbound, alice gets not-found for qa, the same code as for a namespace that does not exist.
    assertEquals(BigInt(100202), call("GET", "/admin/namespaces/qa", session = alice).status)
    assertEquals(BigInt(100202), call("POST", "/global/namespaces/none/add-admins", body, root).status)
  }

  @Test @Order(4) def proxyAndDaprServers(): Unit = {
    // Setting the proxies replaces qa's list, port 3 from the reset becoming 5 and 6; the Dapr
    // call does the same with 7.
    val proxies = call("POST", "/global/namespaces/qa/proxy", s"""{"proxies":[${server(5)},${server(6)}]}""", root)
    assertEquals(List(5, 6), ports(proxies.result("proxies")))
    assertEquals(List(7), ports(call("POST", "/global/namespaces/qa/dapr", s"""{"daprs":[${server(7)}]}""", root).result("daprs")))
    // Removing servers needs the one-time check, so root's session passes /checkin first.
    val otp = checkin("root", "Passw0rd", root)
    assertEquals(BigInt(0), call("POST", "/global/namespaces/qa/proxy/delete", session = otp).status)
    assertEquals(BigInt(0), call("POST", "/global/namespaces/qa/dapr/delete", session = otp).status)
    val qa = call("GET", "/global/namespaces/qa", session = root)
    // After both delete calls qa keeps no proxy and no Dapr server.
    assertEquals((Nil, Nil), (ports(qa.result("proxies")), ports(qa.result("daprs"))))
  }

  @Test @Order(5) def deleteNamespace(): Unit = {
    // Deleting a namespace needs a session that has passed /checkin.
    assertEquals(BigInt(0), call("POST", "/global/namespaces/qa/delete", session = checkin("root", "Passw0rd", root)).status)
    assertEquals(BigInt(100202), call("GET", "/global/namespaces/qa?deleted=false", session = root).status)
    // With deleted=false, qa is gone from both the single GET and the list, leaving dev and ops.
    assertEquals(List("dev", "ops"), each(call("GET", "/global/namespaces?deleted=false", session = root).result("records"), "namespace"))
  }
}
