/*
 * Exercises the resources that namespace dev shares, working as its namespace admin alice:
 * resource groups with their unique names, sort priorities and deletion guard, labels collected
 * from the resources that carry them, and the constant lists. initialize runs once before all
 * tests. alice logs in lazily on first use, so every test uses one session against one database.
 * No Order annotation is set, so each test must not rely on another having run.
 */
package controllers

import org.json4s.JValue
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{BeforeAll, Test}

/** What a namespace's resources share: resource groups, labels and the constants. */
class SharedResourcesTest extends AppSupport {

  @BeforeAll def setUp(): Unit = initialize()

  private lazy val alice = login("alice", "Alice123").session

  /**
   * A null body sends a GET, and any other body, even an empty one, sends a POST. namespace=dev is
   * joined with & when path already holds a query and with ? otherwise. For example,
   * groups("?kw=fir") becomes GET /admin/groups?kw=fir&namespace=dev.
   */
  private def groups(path: String = "", body: String = null) =
    call(if (body == null) "GET" else "POST", s"/admin/groups$path${if (path.contains("?")) "&" else "?"}namespace=dev", body, alice)

  @Test def resourceGroups(): Unit = {
    // The ids returned by creation are used as path segments for update, swap and delete below.
    val g1 = groups(body = """{"name":"g1","sort":1,"desc":"first"}""").result("id").extract[String]
    val g2 = groups(body = """{"name":"g2","sort":2}""").result("id").extract[String]
    // GroupNameExistsException, GroupPriorityExistsException, BadParameterException past MaxSort
    assertEquals(List(100102, 100103, 100040), List("""{"name":"g1","sort":3}""", """{"name":"g3","sort":2}""",
      """{"name":"g3","sort":100000}""").map(it => groups(body = it).status.toInt))
    // "fir" appears only in g1's description "first", not in its name, so the keyword search also
    // matches desc.
    assertEquals(List("g1"), each(groups("?kw=fir").json \ "result"))

    assertEquals(BigInt(0), groups(s"/$g1", """{"name":"g1x","sort":1}""").status)
    assertEquals("g1x", groups(s"/$g1").result("name").extract[String])
    // swap exchanges the sort values of the two groups, so the listing, which follows sort order,
    // becomes g2 and then the renamed g1x.
    assertEquals(BigInt(0), groups("/swap", s"""{"up":"$g1","down":"$g2"}""").status)
    assertEquals(List("g2", "g1x"), each(groups().json \ "result"))
    // GroupInUsedException while an upstream names the group, unless forced
    call("POST", "/admin/upstreams?namespace=dev", s"""{"name":"u1","type":"roundrobin","protocol":"http","group":"$g2","nodes":[{"host":"10.0.0.1","port":80}]}""", alice)
    // The delete is refused while upstream u1 names g2 as its group. force=true deletes the group
    // anyway.
    assertEquals(BigInt(100101), groups(s"/$g2/delete", "").status)
    assertEquals(BigInt(0), groups(s"/$g2/delete?force=true", "").status)
    // GroupNotFoundException
    assertEquals(BigInt(100104), groups(s"/$g2").status)
    assertEquals(List("g1x"), each(groups().json \ "result"))
  }

  @Test def labels(): Unit = {
    // labels come with the resources that carry them, here a policy
    call("POST", "/admin/policies?namespace=dev",
      """{"name":"p1","labels":[{"key":"env","value":"test"},{"key":"team","value":"a"}]}""", alice)
    // all-labels gathers keys from every catalog. labels with catalog=policy returns only the keys
    // found on policies, and ssl has none.
    assertEquals(List("env", "team"), each(call("GET", "/admin/all-labels?namespace=dev", session = alice).json \ "result", "key"))
    assertEquals(List("env", "team"), each(call("GET", "/admin/labels?namespace=dev&catalog=policy", session = alice).json \ "result", "key"))
    assertEquals(Nil, each(call("GET", "/admin/labels?namespace=dev&catalog=ssl", session = alice).json \ "result", "key"))
    // Deleting env/test removes only that key–value pair, so team stays in the list.
    assertEquals(BigInt(0), call("POST", "/admin/labels/delete?namespace=dev", """{"key":"env","value":"test"}""", alice).status)
    assertEquals(List("team"), each(call("GET", "/admin/all-labels?namespace=dev", session = alice).json \ "result", "key"))
    // a label to delete needs its value
    assertEquals(BigInt(100000), call("POST", "/admin/labels/delete?namespace=dev", """{"key":"team"}""", alice).status)
  }

  @Test def constants(): Unit = {
    assertEquals(List("security", "traffic", "authentication", "other"), each(call("GET", "/plugins", session = alice).json \ "result", "key"))
    assertEquals(Set("username_regex", "password_regex", "ops", "environs", "scopes"),
      (call("GET", "/constants", session = alice).json \ "result").extract[Map[String, JValue]].keySet)
    assertEquals(List("distributed"), each(call("GET", "/components", session = alice).json \ "result", "key"))
    // the username rule holds 2 to 20 characters
    val username = (call("GET", "/constants", session = alice).json \ "result" \ "username_regex").extract[String].r
    // A name of 21 characters is rejected, and so is one that starts with "-", while "alice"
    // passes.
    assertEquals(List(true, false, false), List("alice", "a" * 21, "-alice").map(username.findFirstIn(_).isDefined))
  }
}
