/*
 * Checks the matcher on endpoint and path patterns, on variable and path extraction, on combining
 * and on the comparator's order.
 */
package commons.util

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

class AntPathMatcherTest {
  private val m = new AntPathMatcher

  @Test def matching(): Unit = {
    Seq("*" -> "127.0.0.1:8080", "10.0.?.1:*" -> "10.0.0.1:80", "/a/**/c" -> "/a/c", "/a/**/c" -> "/a/b/b/c",
      "/user/{id}" -> "/user/42", "/**" -> "/x/y", "/a.b" -> "/a.b")
      .foreach { case (p, s) => assertTrue(m(p, s), s"$p ~ $s") }
    Seq("*" -> "a/b", "/a/?" -> "/a/bc", "/a/**/c" -> "/a/b/d", "/a/*" -> "a/b", "/a.b" -> "/axb")
      .foreach { case (p, s) => assertFalse(m(p, s), s"$p !~ $s") }
    assertTrue(m.matchStart("/a/*/c", "/a/b"))
    assertFalse(m.matchStart("/a/*/c", "/x"))
    assertTrue(m.isPattern("/a/{id}"))
    assertFalse(m.isPattern("/a/b"))
  }

  @Test def extractingCombiningSorting(): Unit = {
    assertEquals(Map("ns" -> "n1", "id" -> "42").asJava, m.extractUriTemplateVariables("/{ns}/users/{id}.json", "/n1/users/42.json"))
    assertThrows(classOf[IllegalStateException], () => m.extractUriTemplateVariables("/{id}", "/a/b"))
    // Extraction starts at the first wildcard segment, index 2, so b/c.html remains; a pattern
    // without wildcards gives an empty string.
    assertEquals("b/c.html", m.extractPathWithinPattern("/a/*/*.html", "/a/b/c.html"))
    assertEquals("", m.extractPathWithinPattern("/a/b", "/a/b"))
    assertEquals("/hotels/bookings", m.combine("/hotels/*", "/bookings"))
    assertEquals("/hotels/**/bookings", m.combine("/hotels/**", "bookings"))
    assertEquals("/hotels/1", m.combine("/hotels/*", "/hotels/1"))
    assertEquals(Seq("/a/b", "/a/{x}", "/a/**", "/**"),
      Seq("/**", "/a/**", "/a/{x}", "/a/b").sorted(Ordering.comparatorToOrdering(m.getPatternComparator("/a/b"))))
  }
}
