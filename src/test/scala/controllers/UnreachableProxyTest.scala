package controllers

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import java.net.ServerSocket

/** Namespace dev whose proxy port has nothing listening. */
class UnreachableProxyTest extends AppSupport {

  @Test def publishFailsAndChangesNothing(): Unit = {
    val closed = { val s = new ServerSocket(0); try s.getLocalPort finally s.close() }
    initialize(proxyPort = closed)
    val alice = aliceWithOtp()
    val id = call("POST", "/admin/upstreams?namespace=dev",
      """{"name":"users","type":"roundrobin","protocol":"http","nodes":[{"host":"10.0.0.1","port":80}]}""", alice).result("id").extract[String]
    val published = call("POST", s"/admin/upstreams/$id/publish?namespace=dev", session = alice)
    assertEquals((BigInt(100000), "UNAVAILABLE"), (published.status, (published.json \ "message").extract[String].takeWhile(_ != ':')))
    assertEquals(false, call("GET", s"/admin/upstreams/$id?namespace=dev", session = alice).result("published").extract[Boolean])
    assertEquals(0, call("GET", s"/admin/upstreams/$id/histories?namespace=dev", session = alice).result("total_count").extract[Int])
  }
}
