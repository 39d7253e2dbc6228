/*
 * Serves an in-memory byte array inline or as an HTTP attachment, or answers 304 Not Modified when the
 * client's cached copy still matches. byteDownload first asks conditionalFor to compare the
 * request's validators with an ETag and Last-Modified date derived from the length and
 * modification time. Only when they differ is the by-name body built: _download streams the bytes
 * on the IO dispatcher with the same derived headers.
 */
package modules.server

import play.api.http.{HeaderNames => hn, _}
import play.api.{Environment, Configuration}
import play.api.inject.{Binding, Module}
import play.api.mvc.{ResponseHeader, Request, Result, Results}
import org.apache.pekko.stream.ActorAttributes
import org.apache.pekko.stream.scaladsl.{Source, StreamConverters}
import org.apache.pekko.util.ByteString
import commons.util.Strings
import java.io.ByteArrayInputStream

object ServerDownloadDirective {

  /**
   * Uses URL form encoding in UTF-8, so a space becomes "+" and a quote cannot end the quoted
   * filename early.
   */
  def contentDisposition(filename: String, inline: Boolean = false) = {
    import java.net.URLEncoder
    hn.CONTENT_DISPOSITION -> ((if (inline) "inline" else "attachment") +"; filename=\"" + URLEncoder.encode(filename, "UTF-8") + "\"")
  }    
  
}

@javax.inject.Singleton class ServerDownloadDirective extends Results {

  /**
   * lastModifyTime defaults to the current time, so callers who don't pass a stable time get a new
   * ETag on every call.
   */
  def byteDownload(bytes: Array[Byte], filename: String, contentType: Option[String] = None, inline: Boolean = true, lastModifyTime: Long = System.currentTimeMillis)(implicit request: Request[_]): Result = {
    conditionalFor(bytes.length, lastModifyTime) {
      _download(StreamConverters.fromInputStream(() => new ByteArrayInputStream(bytes)), filename, contentType, bytes.length, lastModifyTime, inline)
    }
  }

  private def _download(stream: Source[ByteString, _], name: String, contentType: Option[String], length: Long, lastModified: Long, inline: Boolean): Result = {
    // The type falls back to binary when it is empty or has no slash, so Some("pdf") becomes
    // binary.
    val ct = if(!Strings.isEmpty(contentType) && contentType.exists(_.contains("/"))) contentType else Some(MimeTypes.BINARY)
    Result(
      header = ResponseHeader(
        status = 200,
        headers = headers(name, length, lastModified, inline).toMap
      ),
      body = HttpEntity.Streamed(
        data = stream.withAttributes(ActorAttributes.dispatcher(ActorAttributes.IODispatcher.dispatcher)),
        contentLength = Some(length),
        contentType = ct
      )
    )
  }

  /**
   * Because block is by-name, a 304 response builds no stream.
   */
  @inline private def conditionalFor(length: Long, lastModified: Long, additional: Set[Long] = Set())(block: => Result)(implicit request: Request[_]): Result = {
    if(notModified(length, lastModified, additional)) NotModified else block
  }

  @inline private def headers(filename: String, length: Long, lastModified: Long, inline: Boolean, additional: Set[Long] = Set()): Seq[(String, String)] = {
    val (tag, lastModifiedDateTime) = parseEtagAndLastModifiedDateTime(length, lastModified, additional)
    Seq(
      "X-Beldelin-Media-Powered-By" -> "Beldelin"
    , ServerDownloadDirective.contentDisposition(filename, inline)
    , hn.ETAG -> tag
    , hn.LAST_MODIFIED -> lastModifiedDateTime
    )
  }

  @inline private def notModified(length: Long, lastModified: Long, additional: Set[Long])(implicit request: Request[_]): Boolean = {
    val (tag, lastModifiedDateTime) = parseEtagAndLastModifiedDateTime(length, lastModified, additional)
    // Both validators must match as exact strings, so a client that sends only one of them gets
    // the full body.
    isGetOrHead && request.headers.get(hn.IF_NONE_MATCH) == Some(tag) && request.headers.get(hn.IF_MODIFIED_SINCE) == Some(lastModifiedDateTime)
  }

  @inline private def parseEtagAndLastModifiedDateTime(length: Long, lastModified: Long, additional: Set[Long]) = {
    import org.apache.pekko.http.scaladsl.model.DateTime
    import java.lang.{Long => JLong}
    // Extra lengths are added to the total, so length 10 with Set(5) gives 15.
    val len = additional.foldLeft(length)(_ + _)
    // ETag derived from the modification time and the total length
    val tag                  = JLong.toHexString(lastModified ^ JLong.reverse(len))
    // Future times are clamped to now, and the RFC 1123 string drops the milliseconds.
    val lastModifiedDateTime = DateTime(math.min(lastModified, System.currentTimeMillis)).toRfc1123DateTimeString
    (tag, lastModifiedDateTime)
  }

  @inline private def isGetOrHead(implicit request: Request[_]): Boolean = request.method == HttpVerbs.GET || request.method == HttpVerbs.HEAD

}

class ServerDownloadModule extends Module {
  override def bindings(environment: Environment, configuration: Configuration): Seq[Binding[_]] = Seq(
    bind[ServerDownloadDirective].toSelf.eagerly()
  )
}
