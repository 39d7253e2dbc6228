/*
 * Runs the component admin endpoints of namespace dev against the whole application and checks
 * what the Dapr stub holds after each step. Setup initializes once per class, pointing dev's Dapr
 * server at the stub's port. The single test adds two components, is refused a duplicate name and
 * an unknown type, resets one, publishes and unpublishes it, then deletes both. Each step asserts
 * the status field of the JSON answer or the stub's store.
 */
package controllers

import beldelin.dapr.v1.Component
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{BeforeAll, Test}

/** Dapr components published to the sidecar stand-in. */
class ComponentsTest extends AppSupport {

  /**
   * Reading proxyPort and daprPort starts both stubs before initialize stores their ports, so
   * later publishes reach them.
   */
  @BeforeAll def setUp(): Unit = initialize(proxyPort, daprPort)

  @Test def components(): Unit = {
    val alice = aliceWithOtp()
    // These local helpers shadow the inherited add, on and get: they build the component body from
    // name, options and a type that defaults to distributed.uuid.
    def add(name: String, options: String, kind: String = "distributed.uuid") =
      call("POST", "/admin/components?namespace=dev", s"""{"name":"$name","componentType":"$kind","componentOptions":$options}""", alice)
    def on(id: String, verb: String) = call("POST", s"/admin/components/$id/$verb?namespace=dev", session = alice)
    def get(path: String) = call("GET", s"/admin/components$path?namespace=dev", session = alice)

    val orders = add("order-ids", """{"workerBits":19,"epoch":"2024-01-01"}""").result("id").extract[String]
    val users = add("user-ids", "{}").result("id").extract[String]
    // ComponentExistsException (its text and code are copied from consumers); an unknown type
    assertEquals(BigInt(100801), add("user-ids", "{}").status)
    assertEquals(BigInt(100040), add("cache", "{}", "state.redis").status)
    // The reset's status goes unchecked; the GET below checks it instead, since sequenceBits 17
    // must come back under the snake_case key sequence_bits.
    call("POST", s"/admin/components/$users?namespace=dev",
      """{"name":"user-ids","desc":"Users","componentType":"distributed.uuid","componentOptions":{"sequenceBits":17}}""", alice)
    assertEquals(17, (get(s"/$users").result("component_options") \ "sequence_bits").extract[Int])
    assertEquals(List("order-ids", "user-ids"), each(get("").result("records")).sorted)

    assertEquals(BigInt(0), on(orders, "publish").status)
    // The stub keys held components by id; the metadata is matched as text that must contain the
    // workerBits fragment sent at add.
    val held = dapr.store.get(Component, orders)
    assertEquals((Some("distributed.uuid"), true), (held.map(_.`type`), held.exists(_.metadata.contains("\"workerBits\":19"))))
    assertEquals(BigInt(0), on(orders, "un-publish").status)
    assertEquals(None, dapr.store.get(Component, orders))
    assertEquals(List("delete", "reset"), each(get(s"/$orders/histories").result("records"), "publish_action"))

    // users is published first so that the delete below has a held component to remove from the
    // stub.
    on(users, "publish")
    assertEquals(BigInt(0), on(users, "delete").status)
    assertEquals(None, dapr.store.get(Component, users))
    // ComponentNotFoundException
    assertEquals(BigInt(100802), get(s"/$users").status)
    // once published, a deleted component is kept as deleted, whether it was still published or not
    on(orders, "delete")
    // deleted=true lists both names: orders was unpublished before its delete, users was still
    // published.
    assertEquals(List("order-ids", "user-ids"),
      each(call("GET", "/admin/components?namespace=dev&deleted=true", session = alice).result("records")).sorted)
  }
}
