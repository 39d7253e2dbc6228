/*
 * Null-tolerant string helpers cover parsing with fallbacks, HTML escaping, placeholder
 * substitution, random codes from fixed alphabets, trimming, splitting and file-name parsing. Most
 * helpers treat null and blank text alike through isEmpty, returning the input unchanged or an
 * empty result. The random helpers all go through randomString, which uses ThreadLocalRandom and
 * so keeps no shared state across threads.
 */
package commons.util

import java.io.File
import java.util.concurrent.ThreadLocalRandom
import java.util.regex.Pattern
import scala.util.Try
import scala.util.matching.Regex

object Strings {

  /**
   * Any string gains parse methods that return the fallback when conversion throws, e.g.
   * "12a".integer() is 0.
   */
  implicit class StringFormatter(val s: String) {
    def integer(orElse: Int = 0): Int = Try(s.toInt).getOrElse(orElse)
    def long(orElse: Long = 0L): Long = Try(s.toLong).getOrElse(orElse)
    def float(orElse: Float = 0.0f): Float = Try(s.toFloat).getOrElse(orElse)
    def double(orElse: Double = .0D): Double = Try(s.toDouble).getOrElse(orElse)
    def boolean: Boolean = Try(s.toBoolean).getOrElse(false)
  }

  private val Number       = "123456789"
  private val Digits       = "0123456789"
  private val Alphabets    = "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
  private val Letters      = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
  private val Alphanumeric = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
  private val FileNameRegex: Regex = "(.*)\\.([^.]*)".r
  private val pattern = Pattern.compile("[^0-9]")

  def escape(html: String): String = {
    if (isEmpty(html)) return html
    val builder = new StringBuilder()
    html.foreach {
      case '<'  => builder.append("&lt;")
      case '>'  => builder.append("&gt;")
      case '&'  => builder.append("&amp;")
      case '"'  => builder.append("&quot;")
      case '\'' => builder.append("&#39;")
      case '`'  => builder.append("&#96;")
      case '{'  => builder.append("&#123;")
      case '}'  => builder.append("&#125;")
      case c    => builder.append(c)
    }
    builder.toString
  }

  /**
   * Strips every non-digit and parses what remains, e.g. "a1b2" gives 12, while text with no
   * digits or a value too large for Int gives 0.
   */
  def escapeToNumber(str: String): Int = {
    val matches = pattern.matcher(str)
    matches.replaceAll("").trim.integer()
  }

  def format(str: String, props: Map[String, String])
            (implicit startDelimiter: Char = '{', stopDelimiter: Char = '}'): String = {
    // Each delimited name that holds no delimiters is looked up in props, and unknown names stay
    // as written, e.g. "Hi {who}" with who=Ann gives "Hi Ann"; values are inserted literally.
    s"""\\$startDelimiter([^\\$startDelimiter\\$stopDelimiter]*)\\$stopDelimiter""".r.replaceSomeIn(str, {
      case Regex.Groups(name) => props.get(name).map(Regex.quoteReplacement)
    })
  }

  /**
   * The first digit is drawn from 1 to 9, so the length holds, e.g. bits 4 yields 1000 to 9999,
   * and bits below 1 still yields one digit.
   */
  def number(bits: Int): Long = (
    if (bits <= 1) randomString(1, Number)
    else randomString(1, Number) + randomString(bits - 1, Digits)
  ).toLong

  def digits(bits: Int): String = randomString(bits, Digits)

  def alphabets(bits: Int): String = randomString(bits, Alphabets)

  def letters(bits: Int): String = randomString(bits, Letters)

  def alphanumeric(bits: Int): String = randomString(bits, Alphanumeric)

  def lower(str: String): String = if (isEmpty(str)) str else str.toLowerCase

  def upper(str: String): String = if (isEmpty(str)) str else str.toUpperCase

  def nullToEmpty(str: String): String = if (str == null) "" else str

  def emptyToNull(str: String): String = if (isEmpty(str)) null else str

  def isEmpty(str: String): Boolean = str == null || str.trim.isEmpty

  def isEmpty(str: Option[String]): Boolean = isEmpty(str.orNull)

  def nonEmpty(str: String): Boolean = !isEmpty(str)

  def nonEmpty(str: Option[String]): Boolean = nonEmpty(str.orNull)

  def splitTrim(str: String)(implicit regex: String = ","): Seq[String] = split(str)(regex)

  /**
   * Pieces are trimmed and blank ones dropped, so "a, ,b" gives List(a, b).
   */
  def split(str: String)(implicit regex: String = ","): Seq[String] = {
    if (isEmpty(str)) Seq.empty
    else str.split(regex).map(_.trim).filterNot(_.isEmpty).toList
  }

  def trim(str: String): String = nullToEmpty(str).trim

  def trimAll(str: String): String = nullToEmpty(str).replaceAll("\\s+", "")

  def slice(str: String, len: Int): String = {
    if (isEmpty(str)) return str
    if (str.length <= len) str else str.substring(0, len)
  }

  def slice(str: Option[String], len: Int): Option[String] = str.map(slice(_, len))

  def fold(str: String, start: String, end: String): String =
    if (isEmpty(str)) str else start + str + end

  def fold(str: String)(fn: String => String): String =
    if (isEmpty(str)) str else fn(str)

  def fold(option: Option[String], f: String => String = identity)(implicit defaultValue: String = ""): String =
    option.fold(defaultValue)(f)

  def fileBaseName(fileName: String): String = {
    // Takes the last path segment, then the part before its final dot, e.g. a.b.txt gives a.b,
    // while a name with no dot comes back whole.
    fileName.split(Pattern.quote(File.separator)).last match {
      case FileNameRegex(baseName, _) =>
        splitTrim(baseName)(Pattern.quote(File.separator)) match {
          case arr if arr.nonEmpty => arr.last
          case _ => fileName
        }
      case _ => fileName
    }
  }

  def fileExtension(fileName: String): String = {
    fileName.split(Pattern.quote(File.separator)).last match {
      // The text after the final dot counts only if it is non-empty and alphanumeric, so
      // archive.tar.gz gives gz and "notes." gives empty.
      case FileNameRegex(_, extension) if extension.matches("[0-9a-zA-Z]+") => extension
      case _ => ""
    }
  }

  private def randomString(bits: Int, charsets: String) =
    // Each character is picked by nextInt(1024) modulo the alphabet length, and a count of zero or
    // less gives an empty string.
    LazyList.continually(charsets(ThreadLocalRandom.current().nextInt(1024) % charsets.length)).take(bits).mkString

}
