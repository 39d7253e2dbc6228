/*
 * Runs consumer groups, consumers and namespace recovery through the admin and global endpoints
 * and checks the ProxyServerStub's store. The class initializes dev once, so the three tests share
 * one database and one stub; each names its own resources so they don't collide. Publish,
 * un-publish and delete are checked through the stub and through each resource's histories.
 * recover works the other way: it fills the stub directly and checks that a global recover call
 * brings the entries into dev.
 */
package controllers

import beldelin.proxy.v1.{Consumer, ConsumerGroup, Discovery, Plugin}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{BeforeAll, Test}

/** Consumer groups and consumers published to the proxy stand-in, and recover pulling resources back from it. */
class ConsumersTest extends AppSupport {

  /**
   * Reading the two ports starts the stubs before dev is set up to call them.
   */
  @BeforeAll def setUp(): Unit = initialize(proxyPort, daprPort)

  @Test def consumerGroups(): Unit = {
    val alice = aliceWithOtp()
    // The group carries one label and one plugin keyed by its name; the label is read back below
    // and the plugin name after publish.
    val partners = add("consumer-groups", """{"name":"partners","labels":[{"key":"tier","value":"gold"}],
      |"plugins":{"limit-count":{"count":100,"window":60,"disabled":false}}}""".stripMargin, alice).result("id").extract[String]
    val internal = add("consumer-groups", """{"name":"internal"}""", alice).result("id").extract[String]
    // ConsumerGroupExistsException (its text is copied from consumers)
    assertEquals(BigInt(100801), add("consumer-groups", """{"name":"internal"}""", alice).status)
    // Resetting internal under a new name leaves its id unchanged, so the list now shows
    // internal-apps beside partners.
    assertEquals(BigInt(0), call("POST", s"/admin/consumer-groups/$internal?namespace=dev", """{"name":"internal-apps"}""", alice).status)
    assertEquals(List("internal-apps", "partners"), each(get("consumer-groups", alice).result("records")).sorted)
    assertEquals(List("gold"), each(get(s"consumer-groups/$partners", alice).result("labels"), "value"))

    assertEquals(BigInt(0), on("consumer-groups", partners, "publish", alice).status)
    assertEquals(List("limit-count"), proxy.store.get(ConsumerGroup, partners).toList.flatMap(_.plugins.map(_.name)))
    // A second publish of an already published group still succeeds and adds its own history
    // entry.
    on("consumer-groups", partners, "publish", alice)
    assertEquals(BigInt(0), on("consumer-groups", partners, "un-publish", alice).status)
    assertEquals(None, proxy.store.get(ConsumerGroup, partners))
    // Publish, publish, un-publish give three actions, listed newest first: delete for the
    // un-publish, reset for the second publish, add for the first.
    assertEquals(List("delete", "reset", "add"), actions("consumer-groups", partners, alice))

    // once published it is only marked deleted; never published, its row goes
    assertEquals(BigInt(0), on("consumer-groups", partners, "delete", alice).status)
    // internal was never published, so it is missing from the deleted=true list below, where only
    // partners shows.
    assertEquals(BigInt(0), on("consumer-groups", internal, "delete", alice).status)
    // A group marked deleted is not found by a plain GET.
    assertEquals(BigInt(100802), get(s"consumer-groups/$partners", alice).status)
    assertEquals(List("partners"), each(get("consumer-groups?deleted=true", alice).result("records")))
  }

  @Test def consumers(): Unit = {
    val alice = aliceWithOtp()
    val members = add("consumer-groups", """{"name":"members"}""", alice).result("id").extract[String]
    // mobile belongs to the members group and carries a basic-auth plugin.
    val mobile = add("consumers", s"""{"name":"mobile","consumerGroup":"$members",
      |"plugins":{"basic-auth":{"username":"mob","password":"s3cret","disabled":false}}}""".stripMargin, alice).result("id").extract[String]
    val billing = add("consumers", """{"name":"billing"}""", alice).result("id").extract[String]
    // ConsumerExistsException
    assertEquals(BigInt(100801), add("consumers", """{"name":"billing"}""", alice).status)
    call("POST", s"/admin/consumers/$billing?namespace=dev", """{"name":"billing","desc":"Billing"}""", alice)
    assertEquals("Billing", get(s"consumers/$billing", alice).result("desc").extract[String])
    // The keyword mob matches mobile only.
    assertEquals(List("mobile"), each(get("consumers?kw=mob", alice).result("records")))

    // the consumer's group goes to the proxy along with it
    assertEquals(BigInt(0), on("consumers", mobile, "publish", alice).status)
    // Only the consumer was published, yet the group it names is held too.
    assertEquals(Some(members), proxy.store.get(Consumer, mobile).map(_.consumerGroup))
    assertEquals(Some("members"), proxy.store.get(ConsumerGroup, members).map(_.name))
    assertEquals(BigInt(0), on("consumers", mobile, "un-publish", alice).status)
    assertEquals(None, proxy.store.get(Consumer, mobile))
    // One publish and one un-publish: delete first, then add.
    assertEquals(List("delete", "add"), actions("consumers", mobile, alice))

    on("consumers", billing, "publish", alice)
    assertEquals(BigInt(0), on("consumers", billing, "delete", alice).status)
    assertEquals(None, proxy.store.get(Consumer, billing))
    // Deleting a published consumer records a delete, just as un-publish does.
    assertEquals(List("delete", "add"), actions("consumers", billing, alice))
    // ConsumerNotFoundException
    assertEquals(BigInt(100802), get(s"consumers/$billing", alice).status)
    // An unknown id gives the same not-found code on publish as on GET.
    assertEquals(BigInt(100802), on("consumers", "none", "publish", alice).status)
  }

  /**
   * Entries go straight into the stub's store, not through the admin API, so only the recover call
   * can bring them into the database.
   */
  @Test def recover(): Unit = {
    val auth = Plugin("basic-auth", """{"username":"u","password":"p"}""")
    proxy.store.put(Some(ConsumerGroup("g-1", "restored-group", createTime = 1, modifyTime = 2)))
    proxy.store.put(Some(Consumer("c-1", "restored", "g-1", Seq(auth), createTime = 1, modifyTime = 2)))
    proxy.store.put(Some(Discovery("d-1", "restored-consul", "consul", """{"host":"127.0.0.1","port":8500}""", Seq("orders"))))
    val root = login("root", "Passw0rd", global = true).session
    // Recover runs under a global login of root, without a one-time check.
    assertEquals(BigInt(0), call("POST", "/global/namespaces/dev/recover", session = root).status)

    // A plain login, without the one-time check, is enough for the GETs below.
    val alice = login("alice", "Alice123").session
    val consumer = get("consumers/c-1", alice)
    // The recovered consumer keeps its id and group id and counts as published, since the proxy
    // already holds it.
    assertEquals(("restored", "g-1", true), (consumer.result("name").extract[String],
      consumer.result("consumer_group").extract[String], consumer.result("published").extract[Boolean]))
    // Plugins come back as an object keyed by plugin name, so its keys are the plugin names.
    assertEquals(List("basic-auth"), consumer.result("plugins").asInstanceOf[org.json4s.JObject].values.keys.toList)
    assertEquals("restored-group", get("consumer-groups/g-1", alice).result("name").extract[String])
    // The discovery's options, held by the stub as a JSON string, are read back as an object, so
    // port is a number.
    assertEquals(8500, (get("discoveries/d-1", alice).result("driver_options") \ "port").extract[Int])
  }
}
