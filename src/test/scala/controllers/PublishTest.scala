/*
 * Runs upstreams, services, policies and SSL certificates of namespace dev through the admin
 * endpoints and checks what the ProxyServerStub holds. Most tests call walk, which runs one kind
 * through add, duplicate, reset, get, list, publish, un-publish, histories and delete, then passes
 * the id of the reset item to a check of that kind while it is still published. Setup is a lazy
 * val reached from @BeforeEach, so dev is initialized once per class; each test then signs alice
 * in again through /checkin. All tests share one database and one stub, so list checks look for
 * their own names rather than whole lists.
 */
package controllers

import beldelin.proxy.v1.AddSslRequest
import io.grpc.Status
import org.apache.pekko.grpc.GrpcServiceException
import org.json4s.jackson.JsonMethods.{compact, parse}
import org.json4s.jackson.Serialization.write
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{BeforeEach, Test}
import play.api.mvc.Session
import scalapb.{GeneratedMessage, GeneratedMessageCompanion}
import stubs.ProxyServerStub

import scala.concurrent.Future
import scala.io.Source

/** Upstreams, services, policies and SSL certificates of namespace dev, published to the proxy stand-in. */
class PublishTest extends AppSupport {
  /**
   * Being lazy and touched in signIn, this runs initialize once per class, on the first test, and
   * starts the stubs by reading their ports.
   */
  lazy val setUp: Answer = initialize(proxyPort, daprPort)
  /**
   * Reassigned before each test with a session that has passed the one-time check.
   */
  var alice: Session = Session()
  // the proxy refuses to add a certificate named "refused"
  override lazy val proxy: ProxyServerStub = new ProxyServerStub {
    override def addSsl(in: AddSslRequest) =
      // Any other certificate goes to the stub's own addSsl.
      if (in.payload.exists(_.name == "refused")) Future.failed(new GrpcServiceException(Status.INVALID_ARGUMENT)) else super.addSsl(in)
  }

  /**
   * setUp is touched first, since alice can only log in once initialize has run.
   */
  @BeforeEach def signIn(): Unit = { setUp; alice = aliceWithOtp() }

  /**
   * Fails with the whole JSON answer as its message, so a wrong status shows its text, then hands
   * the answer back for chaining.
   */
  def ok(answer: Answer): Answer = { assertEquals(BigInt(0), answer.status, compact(answer.json)); answer }
  def post(path: String, json: String = "{}"): Answer = call("POST", s"$path?namespace=dev", json, alice)
  /**
   * limit=100 asks for up to 100 records in one page, so items added by other tests in this class
   * stay on it.
   */
  def get(path: String): Answer = call("GET", s"$path?namespace=dev&limit=100", session = alice)
  def add(kind: String, json: String): String = ok(post(s"/admin/$kind", json)).result("id").extract[String]
  /**
   * An empty field reads each record as a string itself, as the hosts lists return plain strings.
   */
  def records(answer: Answer, field: String): List[String] =
    answer.result("records").children.map(r => (if (field.isEmpty) r else r \ field).extract[String])

  def upstream(name: String, host: String) =
    s"""{"name":"$name","type":"roundrobin","protocol":"http","nodes":[{"host":"$host","port":80}]}"""
  def policy(name: String) = s"""{"name":"$name","plugins":{"cors":{"maxAge":60,"allowCredentials":false,"disabled":false}}}"""
  def service(name: String, host: String, upstreamId: String, policyId: String = "") =
    s"""{"name":"$name","sslPreferred":false,"priority":1,"protocols":["http"],"hosts":["$host"],"paths":["/"],"methods":[],
       |"upstreamId":"$upstreamId","policyId":"$policyId","plugins":{"request-id":{"headerName":"X-Id","disabled":false}}}""".stripMargin
  /**
   * Key and certificate are read once from the test resources ssl/site.key and ssl/site.crt.
   */
  lazy val List(key, cert) = List("key", "crt").map(e => Source.fromResource(s"ssl/site.$e").mkString)
  def ssl(name: String, key: String = key, cert: String = cert, labels: List[Map[String, String]] = Nil) =
    // The SNI is built from the name, e.g. site-c gives site-c.example.com, which sslCertificates
    // checks on the held certificate.
    write(Map("name" -> name, "key" -> key, "cert" -> cert, "snis" -> List(s"$name.example.com"), "labels" -> labels))

  /**
   * The jobs every kind shares, on two new items a and b: add (a second a is refused with status
   * `exists`), reset a to a2, get, list, publish both (the proxy then holds them; `published` checks a
   * then), unpublish a (the proxy drops it), histories of a, delete both.
   */
  def walk[M <: GeneratedMessage](kind: String, held: GeneratedMessageCompanion[M], exists: Int, a: String, b: String,
                                  a2: String)(published: String => Unit): Unit = {
    val List(idA, idB) = List(a, b).map(add(kind, _))
    // a is posted a second time, and the name it already holds makes the answer's status equal
    // exists.
    assertEquals(BigInt(exists), post(s"/admin/$kind", a).status)
    // The names are read from the request bodies, so a2's name is what a must carry after its
    // reset.
    val List(nameA2, nameB) = List(a2, b).map(j => (parse(j) \ "name").extract[String])
    ok(post(s"/admin/$kind/$idA", a2))
    assertEquals(nameA2, ok(get(s"/admin/$kind/$idA")).result("name").extract[String])
    // Only a subset is required, since the list also holds items from other tests in this class.
    assertTrue(Set(nameA2, nameB).subsetOf(records(ok(get(s"/admin/$kind")), "name").toSet))

    for (id <- List(idA, idB)) assertTrue(ok(post(s"/admin/$kind/$id/publish")).result("published").extract[Boolean])
    // Field number 2 of each held message is compared with the name, so every kind passed in must
    // keep its name as field 2.
    assertEquals(List(nameA2, nameB), List(idA, idB).map(id => proxy.store.get(held, id).get.getFieldByNumber(2)))
    // The check runs while a and b are both held, with a's id.
    published(idA)
    ok(post(s"/admin/$kind/$idA/un-publish"))
    // Un-publishing a leaves b held.
    assertEquals((None, true), (proxy.store.get(held, idA), proxy.store.get(held, idB).isDefined))
    // One publish and one un-publish give two actions for a, newest first.
    assertEquals(List("delete", "add"), records(ok(get(s"/admin/$kind/$idA/histories")), "publish_action"))

    for (id <- List(idA, idB)) ok(post(s"/admin/$kind/$id/delete"))
    assertEquals(None, proxy.store.get(held, idB))
    // After delete neither name is listed any more.
    assertTrue(records(ok(get(s"/admin/$kind")), "name").intersect(List(nameA2, nameB)).isEmpty)
  }

  @Test def upstreams(): Unit =
    walk("upstreams", beldelin.proxy.v1.Upstream, 100501, upstream("users", "10.0.0.1"), upstream("orders", "10.0.0.2"),
      upstream("people", "10.0.0.3")) { people =>
      assertTrue(Set("10.0.0.2", "10.0.0.3").subsetOf(records(ok(get("/admin/upstreams/hosts")), "").toSet))
      // the endpoints as the proxy holds them
      val held = proxy.store.get(beldelin.proxy.v1.Upstream, people).get
      // Every node weight in the stub is set to 7, a value the database never held.
      proxy.store.put(Some(held.copy(nodes = held.nodes.map(_.copy(weight = 7)))))
      val nodes = ok(get(s"/admin/upstreams/$people/endpoints")).result("nodes").children
      // The endpoints answer shows weight 7, so it is read from the proxy rather than from the
      // stored upstream.
      assertEquals(List(("10.0.0.3", 7)), nodes.map(n => ((n \ "host").extract[String], (n \ "weight").extract[Int])))
    }

  @Test def services(): Unit = {
    val up = add("upstreams", upstream("shop", "10.0.1.1"))
    val pol = add("policies", policy("shop-policy"))
    // cart and basket name both the upstream and the policy; pay names only the upstream.
    walk("services", beldelin.proxy.v1.Service, 100601, service("cart", "cart.example.com", up, pol),
      service("pay", "pay.example.com", up), service("basket", "basket.example.com", up, pol)) { basket =>
      assertTrue(Set("basket.example.com", "pay.example.com").subsetOf(records(ok(get("/admin/services/hosts")), "").toSet))
      // publishing a service first publishes its upstream and policy
      assertEquals((true, true), (proxy.store.get(beldelin.proxy.v1.Upstream, up).isDefined, proxy.store.get(beldelin.proxy.v1.Policy, pol).isDefined))
      // The held service carries its own request-id plugin.
      assertEquals(List("request-id"), proxy.store.get(beldelin.proxy.v1.Service, basket).get.plugins.map(_.name))
      // Setting plugins to an empty object, with the same policy, leaves the service with no
      // plugins of its own.
      ok(post(s"/admin/services/$basket/plugins", s"""{"policyId":"$pol","plugins":{}}"""))
      assertEquals(0, ok(get(s"/admin/services/$basket")).result("plugins").children.size)
    }
  }

  @Test def policies(): Unit =
    walk("policies", beldelin.proxy.v1.Policy, 100301, policy("strict"), policy("loose"), policy("stricter")) { stricter =>
      assertEquals(List("cors"), proxy.store.get(beldelin.proxy.v1.Policy, stricter).get.plugins.map(_.name))
    }

  @Test def sslCertificates(): Unit = {
    // The labels that SSL item id owns, read through the labels catalog.
    def owned(id: String) = ok(call("GET", s"/admin/labels?namespace=dev&catalog=ssl&owner_id=$id", session = alice)).json \ "result"
    // Keeps site-c's id so its labels can be checked after walk has deleted it.
    var labelled = ""
    walk("ssls", beldelin.proxy.v1.Ssl, 100701, ssl("site-a"), ssl("site-b"),
      ssl("site-c", labels = List(Map("key" -> "cert-owner", "value" -> "site-a")))) { siteC =>
      val held = proxy.store.get(beldelin.proxy.v1.Ssl, siteC).get
      assertEquals((cert, List("site-c.example.com")), (held.cert, held.snis.toList))
      // not_after is a time in epoch milliseconds and must lie in the future for the test
      // certificate.
      assertTrue(ok(get(s"/admin/ssls/$siteC")).result("not_after").extract[Long] > System.currentTimeMillis)
      // the labels stay through publish, and go with delete
      val listed = records(call("GET", "/admin/ssls?namespace=dev&labels=cert-owner", session = alice), "name")
      assertEquals((List("cert-owner"), List("site-c")), (each(owned(siteC), "key"), listed))
      labelled = siteC
    }
    // After walk deleted site-c it owns no labels.
    assertEquals(Nil, owned(labelled).children)
  }

  @Test def invalidCertificateOrKey(): Unit = {
    // SslInvalidException when the proxy finds no certificate in cert, or no key in key
    assertEquals(BigInt(100702), post("/admin/ssls", ssl("bad-cert", cert = "not a certificate")).status)
    val site = add("ssls", ssl("site-k"))
    // The reset passes the certificate text as the key, so no key is found and the same code comes
    // back.
    assertEquals(BigInt(100702), post(s"/admin/ssls/$site", ssl("site-k", key = cert)).status)
    // a certificate the proxy refuses stays unpublished, with no history
    val refused = add("ssls", ssl("refused"))
    // The failed addSsl in the overridden stub turns into status 100000.
    assertEquals(BigInt(100000), post(s"/admin/ssls/$refused/publish").status)
    assertFalse(ok(get(s"/admin/ssls/$refused")).result("published").extract[Boolean])
    assertEquals(Nil, records(ok(get(s"/admin/ssls/$refused/histories")), "publish_action"))
  }

  @Test def hostsPaged(): Unit = {
    // two services name one host, two endpoints of an upstream too: the pages follow the distinct host names
    val up = add("upstreams", """{"name":"twice","type":"roundrobin","protocol":"http",
      |"nodes":[{"host":"10.0.4.1","port":80},{"host":"10.0.4.1","port":81},{"host":"10.0.4.2","port":80}]}""".stripMargin)
    // Services one and two share a.page.test, so it appears once in the services hosts list.
    List(("one", "a.page.test"), ("two", "a.page.test"), ("three", "b.page.test")).foreach { case (name, host) => add("services", service(name, host, up)) }
    for (kind <- List("services", "upstreams")) {
      val all = records(ok(get(s"/admin/$kind/hosts")), "")
      // Fetching one record per page at each skip from 0 to the list's size minus one must rebuild
      // the full list in order; a host counted twice would shift the pages.
      val paged = all.indices.flatMap(skip => records(ok(call("GET", s"/admin/$kind/hosts?namespace=dev&skip=$skip&limit=1", session = alice)), ""))
      assertEquals(all, paged.toList)
    }
  }

  @Test def deleteRefusedWhileAServiceUsesIt(): Unit = {
    val up = add("upstreams", upstream("used", "10.0.2.1"))
    val pol = add("policies", policy("used-policy"))
    val svc = add("services", service("user", "user.example.com", up, pol))
    // UpstreamInUsedByServiceException, PolicyInUsedByServiceException
    assertEquals(List(100503, 100303), List(s"upstreams/$up", s"policies/$pol").map(p => post(s"/admin/$p/delete").status.toInt))
    ok(post(s"/admin/services/$svc/delete"))
    // With the service gone, both deletes succeed.
    List(s"upstreams/$up", s"policies/$pol").foreach(p => ok(post(s"/admin/$p/delete")))
  }

  /**
   * One upstream is real so that the only unknown id in each service request is the one under
   * test.
   */
  @Test def unknownIds(): Unit = {
    val up = add("upstreams", upstream("known", "10.0.3.1"))
    // Upstream/Policy/Service/Ssl NotFoundException, also for ids a service names
    assertEquals(List(100502, 100302, 100602, 100702, 100502, 100302), List(
      get("/admin/upstreams/nope"), post("/admin/policies/nope/publish"), post("/admin/services/nope", service("s", "h", up)),
      post("/admin/ssls/nope/delete"), post("/admin/services", service("s", "h", "nope")), post("/admin/services", service("s", "h", up, "nope"))
    ).map(_.status.toInt))
  }
}
