/*
 * Sets up the app with the proxy server and Dapr sidecar of namespace dev on a closed loopback
 * port. Publish, un-publish and delete then fail with the gRPC status UNAVAILABLE. The test checks
 * that each failed call leaves the resource unpublished and writes no history entry, and that a
 * namespace recover by root fails the same way.
 */
package controllers

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{BeforeAll, Test}

import java.net.ServerSocket

/** The namespace's proxy server and Dapr sidecar on a closed port: the calls that need them fail, the rows stay. */
class UnreachableServersTest extends AppSupport {

  /**
   * Bound to a free loopback port and closed at once, so nothing listens there when initialize
   * passes it for both servers.
   */
  private val closed = { val socket = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress); try socket.getLocalPort finally socket.close() }

  @BeforeAll def setUp(): Unit = initialize(closed, closed)

  @Test def proxyAndSidecarDown(): Unit = {
    val alice = aliceWithOtp()
    def add(kind: String, body: String) = call("POST", s"/admin/$kind?namespace=dev", body, alice).result("id").extract[String]
    // the gRPC failure, not a PilotException, so the generic status with the call's message
    val down = (BigInt(100000), "UNAVAILABLE")
    // Keeps the message only up to its first colon, so only the gRPC status name is compared and
    // not the details.
    def failed(answer: Answer) = (answer.status, (answer.json \ "message").extract[String].takeWhile(_ != ':'))
    def on(kind: String, id: String, verb: String) = failed(call("POST", s"/admin/$kind/$id/$verb?namespace=dev", session = alice))
    def published(kind: String, id: String) = call("GET", s"/admin/$kind/$id?namespace=dev", session = alice).result("published").extract[Boolean]

    val consumer = add("consumers", """{"name":"mobile"}""")
    for (verb <- Seq("publish", "un-publish", "delete")) assertEquals(down, on("consumers", consumer, verb))
    assertFalse(published("consumers", consumer))
    // A failed publish records no history, so the count stays at 0.
    assertEquals(0, call("GET", s"/admin/consumers/$consumer/histories?namespace=dev", session = alice).result("total_count").extract[Int])

    val component = add("components", """{"name":"ids","componentType":"distributed.uuid","componentOptions":{}}""")
    for (verb <- Seq("un-publish", "delete")) assertEquals(down, on("components", component, verb))
    assertFalse(published("components", component))
    // The failed delete left the component in place, so publish can still be tried and must fail
    // the same way.
    assertEquals(down, on("components", component, "publish"))
    assertFalse(published("components", component))
    assertEquals(0, call("GET", s"/admin/components/$component/histories?namespace=dev", session = alice).result("total_count").extract[Int])

    // Recovering the namespace needs the same unreachable servers, so root's call fails with the
    // same status and message.
    assertEquals(down, failed(call("POST", "/global/namespaces/dev/recover", session = login("root", "Passw0rd", global = true).session)))
  }
}
