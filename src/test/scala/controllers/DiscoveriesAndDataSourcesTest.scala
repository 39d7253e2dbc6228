/*
 * Runs discoveries and data sources through namespace dev's admin endpoints and checks the
 * ProxyServerStub after each publish, un-publish and delete. Setup initializes once per class with
 * the stubs' ports, so both tests share one database and one proxy. The discovery test also checks
 * that delete needs the one-time password window. The data source test checks that publishing an
 * HTTP source also pushes the upstream it names, and that this upstream can't be deleted while the
 * source uses it.
 */
package controllers

import beldelin.proxy.v1.{DataSource, Discovery, Upstream}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{BeforeAll, Test}

/** Discoveries and data sources published to the proxy stand-in; an upstream in use by a data source. */
class DiscoveriesAndDataSourcesTest extends AppSupport {

  /**
   * The port values start both stubs before dev's servers are stored.
   */
  @BeforeAll def setUp(): Unit = initialize(proxyPort, daprPort)

  @Test def discoveries(): Unit = {
    val alice = aliceWithOtp()
    val consul = add("discoveries", """{"name":"consul","driverType":"consul",
      |"driverOptions":{"host":"127.0.0.1","port":8500},"services":["orders"]}""".stripMargin, alice).result("id").extract[String]
    // nacos starts with empty options; its reset below adds servers.
    val nacos = add("discoveries", """{"name":"nacos","driverType":"nacos","driverOptions":{},"services":[]}""", alice).result("id").extract[String]
    // DiscoveryExistsException (its text is copied from data sources)
    assertEquals(BigInt(100901), add("discoveries", """{"name":"nacos","driverType":"nacos","driverOptions":{},"services":[]}""", alice).status)
    // The reset omits driverType; the GET below checks only that the new driver options were
    // stored.
    call("POST", s"/admin/discoveries/$nacos?namespace=dev", """{"name":"nacos","driverOptions":{"servers":"127.0.0.1:8848"},"services":["pay"]}""", alice)
    assertEquals("127.0.0.1:8848", (get(s"discoveries/$nacos", alice).result("driver_options") \ "servers").extract[String])
    assertEquals(List("consul", "nacos"), each(get("discoveries", alice).result("records")).sorted)

    assertEquals(BigInt(0), on("discoveries", consul, "publish", alice).status)
    assertEquals(Some(Seq("orders")), proxy.store.get(Discovery, consul).map(_.services))
    assertEquals(BigInt(0), on("discoveries", consul, "un-publish", alice).status)
    assertEquals(None, proxy.store.get(Discovery, consul))
    // consul is published again so that the delete below acts on a held discovery.
    on("discoveries", consul, "publish", alice)
    // delete, like unpublish, needs the one-time window (NeedVerifyPasswordException)
    assertEquals(BigInt(100016), on("discoveries", consul, "delete", login("alice", "Alice123").session).status)
    assertEquals(BigInt(0), on("discoveries", consul, "delete", alice).status)
    assertEquals(None, proxy.store.get(Discovery, consul))
    // publish, un-publish, publish, delete give four actions, newest first, so a delete of a
    // published discovery records delete.
    assertEquals(List("delete", "add", "delete", "add"), actions("discoveries", consul, alice))
    // DiscoveryNotFoundException
    assertEquals(BigInt(100902), get(s"discoveries/$consul", alice).status)
  }

  @Test def dataSources(): Unit = {
    val alice = aliceWithOtp()
    val upstream = add("upstreams", """{"name":"orders","type":"roundrobin","protocol":"http",
      |"nodes":[{"host":"127.0.0.1","port":8081}]}""".stripMargin, alice).result("id").extract[String]
    // The HTTP source names the upstream by id in its options; that link makes publishing push the
    // upstream too.
    val http = add("data-sources", s"""{"name":"orders-api","sourceType":"http",
      |"sourceOptions":{"uri":"/orders","upstreamId":"$upstream","retries":1,"timeout":3000}}""".stripMargin, alice).result("id").extract[String]
    val mysql = add("data-sources", """{"name":"reports","sourceType":"mysql","sourceOptions":{"host":"127.0.0.1"}}""", alice).result("id").extract[String]
    // DataSourceExistsException
    assertEquals(BigInt(100901), add("data-sources", """{"name":"reports","sourceType":"mock","sourceOptions":{}}""", alice).status)
    // The reset adds a port, read back from source_options below.
    call("POST", s"/admin/data-sources/$mysql?namespace=dev", """{"name":"reports","sourceOptions":{"host":"127.0.0.2","port":3306}}""", alice)
    assertEquals(3306, (get(s"data-sources/$mysql", alice).result("source_options") \ "port").extract[Int])
    assertEquals(List("orders-api", "reports"), each(get("data-sources", alice).result("records")).sorted)

    // the upstream an HTTP source names goes to the proxy first
    assertEquals(BigInt(0), on("data-sources", http, "publish", alice).status)
    // The upstream was never published on its own, yet the stub holds it under its name.
    assertEquals((Some("http"), Some("orders")), (proxy.store.get(DataSource, http).map(_.sourceType), proxy.store.get(Upstream, upstream).map(_.name)))
    // UpstreamInUsedByDatasourceException
    assertEquals(BigInt(100504), on("upstreams", upstream, "delete", alice).status)
    assertEquals(BigInt(0), on("data-sources", http, "un-publish", alice).status)
    assertEquals(None, proxy.store.get(DataSource, http))
    // One publish and one un-publish: delete first, then add.
    assertEquals(List("delete", "add"), actions("data-sources", http, alice))

    on("data-sources", mysql, "publish", alice)
    assertEquals(BigInt(0), on("data-sources", mysql, "delete", alice).status)
    // Deleting a published source removes it from the stub as well.
    assertEquals(None, proxy.store.get(DataSource, mysql))
    // DataSourceNotFoundException
    assertEquals(BigInt(100902), get(s"data-sources/$mysql", alice).status)
  }
}
