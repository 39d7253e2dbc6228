/*
 * Ant-style path patterns, split on '/': '?' matches one character and '*' any characters within a
 * segment, '**' any number of whole segments, and {name} a part of a segment that is kept as a
 * template variable. RealmRequest matches node endpoints with apply, so "*" allows any endpoint
 * without a '/'. The comparator puts the pattern equal to the path first, then fewer wildcards and
 * variables, then longer patterns; the catch-all pattern of one slash and two stars comes last.
 */
package commons.util

import java.util.{Comparator, Map => JMap}
import java.util.regex.Pattern

import scala.jdk.CollectionConverters._
import scala.util.matching.Regex

class AntPathMatcher extends PathMatcher {

  private val Token = """\{([^}]+)\}|\*|\?|[^{*?]+|.""".r

  /** A segment pattern as an anchored regex, with the names of its variables in group order. */
  private def segment(p: String): (Regex, List[String]) = {
    val tokens = Token.findAllMatchIn(p).toList
    (tokens.map(t => if (t.group(1) != null) "(.*)" else t.matched match {
      case "*" => ".*"
      case "?" => "."
      case s => Pattern.quote(s)
    }).mkString.r, tokens.flatMap(t => Option(t.group(1))))
  }

  /**
   * The variables when the segments match, None otherwise. Unless full, a path that runs out while
   * pattern segments remain matches too.
   */
  private def walk(pattern: List[String], path: List[String], full: Boolean): Option[Map[String, String]] =
    (pattern, path) match {
      case (Nil, Nil) => Some(Map.empty)
      case (_, Nil) if !full => Some(Map.empty)
      case ("**" :: rest, _) => walk(rest, path, full).orElse(path.headOption.flatMap(_ => walk(pattern, path.tail, full)))
      case (p :: ps, s :: ss) =>
        val (regex, names) = segment(p)
        regex.unapplySeq(s).flatMap(vs => walk(ps, ss, full).map(_ ++ names.zip(vs)))
      case _ => None
    }

  private def split(path: String) = path.split("/", -1).toList

  override def isPattern(path: String): Boolean = path.exists("*?{".contains(_))

  override def apply(pattern: String, path: String): Boolean = walk(split(pattern), split(path), full = true).isDefined

  override def matchStart(pattern: String, path: String): Boolean = walk(split(pattern), split(path), full = false).isDefined

  override def extractPathWithinPattern(pattern: String, path: String): String = {
    val i = split(pattern).indexWhere(isPattern)
    if (i < 0) "" else split(path).drop(i).mkString("/")
  }

  override def extractUriTemplateVariables(pattern: String, path: String): JMap[String, String] =
    walk(split(pattern), split(path), full = true)
      .getOrElse(throw new IllegalStateException(s"Pattern $pattern does not match $path")).asJava

  override def getPatternComparator(path: String): Comparator[String] =
    Ordering.by((p: String) => (p != path, p == "/**", p.count("{*".contains(_)), -p.length))

  /** The second pattern when the first already matches it; a trailing slash and star of the first is dropped. */
  override def combine(pattern1: String, pattern2: String): String =
    if (Strings.isEmpty(pattern1)) pattern2
    else if (Strings.isEmpty(pattern2)) pattern1
    else if (!pattern1.contains('{') && apply(pattern1, pattern2)) pattern2
    else pattern1.stripSuffix("/*").stripSuffix("/") + "/" + pattern2.stripPrefix("/")
}
