/*
 * Turns controller values, futures and errors into Play results with JSON bodies. Each value is
 * wrapped in a ServerResult (except in plain), decomposed with json4s using the shared formats
 * plus any caller serializers, and has its keys rewritten from camelCase to underscore form. The
 * implicit Writeable and ContentTypeOf below then send it as JSON. Failed futures are routed to
 * failure, which logs according to settings and picks the status.
 */
package modules.server

import java.util.Base64
import javax.inject.{Inject, Singleton}
import org.apache.pekko.actor.ActorSystem
import org.json4s.JsonAST.JString
import org.json4s.jackson.JsonMethods.{compact, render}
import org.json4s.{CustomSerializer, DefaultFormats, Extraction, Formats, JValue, Serializer, jvalue2monadic}
import play.api.http.Writeable
import play.api.http.ContentTypeOf
import play.api.http.ContentTypes
import play.api.mvc.{Codec, Result, Results}
import protocol.PilotException

import scala.concurrent.{ExecutionContext, Future, Promise}

@Singleton
class ServerResultDirective @Inject()(settings: ServerSettings, system: ActorSystem) extends Results {
  // Byte arrays travel as Base64 strings in JSON
  case object ArrayByteSerializer extends CustomSerializer[Array[Byte]](format => ( {
    // Input that is not valid Base64 makes the JDK decoder throw IllegalArgumentException.
    case JString(s) => Base64.getDecoder.decode(s)
  }, {
    case x: Array[Byte] => JString(Base64.getEncoder.encodeToString(x))
  }
  ))

  /**
   * Empty values stay in the output instead of their fields being dropped, and whole numbers
   * extract as Long rather than BigInt.
   */
  implicit val formats: Formats = DefaultFormats.preservingEmptyValues.withLong + ArrayByteSerializer

  implicit def writeableOf_JValue(implicit codec: Codec): Writeable[JValue] = {
    Writeable(jv => codec.encode(compact(render(jv))))
  }

  implicit def contentTypeOf_JValue(implicit codec: Codec): ContentTypeOf[JValue] = {
    ContentTypeOf(Some(ContentTypes.JSON + "; charset=utf-8"))
  }

  def plain[T](result: T, customFormats: Seq[Serializer[_]] = Seq.empty): Result =
    Ok(Extraction.decompose(result)(formats ++ customFormats).underscoreCamelCaseKeysOnly)

  def result[T](p: Promise[T])(implicit ec: ExecutionContext): Future[Result] = result(p.future)

  def result[T](f: Future[T], customFormats: Seq[Serializer[_]] = Seq.empty)(implicit ec: ExecutionContext): Future[Result] =
    f.map {
      // A Future[Unit] gets the fixed "Ok." body instead of a decomposed unit value.
      case _: Unit => success()
      case x => success(x, customFormats = customFormats)
    } recover {
      // Any throwable becomes a failure body, sent with HTTP 200 by default.
      case x: Throwable =>
        failure(x)
    }

  /**
   * Uses only the implicit formats, never caller serializers.
   */
  def success(): Result = Ok(Extraction.decompose(ServerResult("Ok.")).underscoreCamelCaseKeysOnly)

  def success(result: Any, status: Int = 0, customFormats: Seq[Serializer[_]] = Seq.empty): Result =
    Ok(Extraction.decompose(ServerResult(result, status))(formats ++ customFormats).underscoreCamelCaseKeysOnly)

  /**
   * The error stays in the body's status field while HTTP defaults to 200, and the given result
   * overwrites the one from failureWith.
   */
  def failure(e: Throwable, result: Any = Map.empty, httpStatus: Status = Ok, customFormats: Seq[Serializer[_]] = Seq.empty): Result = {
    httpStatus(Extraction.decompose(failureWith(e).copy(result = result))(formats ++ customFormats).underscoreCamelCaseKeysOnly)
  }

  private def failureWith(e: Throwable): ServerResult = {
    // Verbose logging attaches the stack trace; otherwise only PilotExceptions are logged, without
    // a trace.
    if (settings.logOn) {
      if (settings.logVerbose)
        e match {
          case x: PilotException => system.log.error(e, s"[Server error] Cause: {}, Status: {}, Message: {}", e.getClass.getSimpleName, x.status, e.getMessage)
          case _ => system.log.error(e, s"[Server error] Cause: {}, Message: {}", e.getClass.getSimpleName, e.getMessage)
        }
      else
        e match {
          case x: PilotException => system.log.error(s"[Server error] Cause: {}, Status: {}, Message: {}", x.getClass.getSimpleName, x.status, e.getMessage)
          case _ =>
        }
    }
    // Errors that are not PilotExceptions get the generic status 100000
    e match {
      case x: PilotException => ServerResult(status = x.status, message = e.getMessage)
      case _ => ServerResult(status = 100000, message = e.getMessage)
    }
  }

}
