package controllers

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/**
 * The demo filter on a server not initialized: a request it lets through gets the application's
 * own answer, one it stops gets PilotDemoException (100003).
 */
class DemoFilterTest extends AppSupport {
  // the allowed methods also read as a separated string
  override protected def settings: Map[String, Any] =
    Map("beldelin.server.demo" -> true, "beldelin.server.demo-admin" -> false, "beldelin.server.demo-methods" -> "GET;HEAD")

  @Test def demoStopsWritesOutsideGlobalPaths(): Unit = {
    assertEquals(BigInt(100003), call("POST", "/initialize", "{}").status)
    assertEquals(BigInt(100003), call("POST", "/admin/groups?namespace=dev", "{}").status)
    // PilotUnInitializationException, CredentialsIncorrectException: passed through
    assertEquals(BigInt(100005), call("GET", "/admin/groups?namespace=dev").status)
    assertEquals(BigInt(100004), login("root", "Passw0rd").status)
    assertEquals(BigInt(100005), call("POST", "/global/namespaces", "{}").status)
  }
}

class DemoAdminFilterTest extends AppSupport {
  override protected def settings: Map[String, Any] = Map("beldelin.server.demo" -> true, "beldelin.server.demo-admin" -> true)

  @Test def demoAdminStopsGlobalWritesToo(): Unit = {
    assertEquals(BigInt(100003), call("POST", "/global/namespaces", "{}").status)
    assertEquals(BigInt(100005), call("GET", "/global/namespaces").status)
    assertEquals(BigInt(100004), login("root", "Passw0rd", global = true).status)
  }
}
