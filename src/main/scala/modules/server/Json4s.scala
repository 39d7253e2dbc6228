/*
 * A body parser that reads the request body as JSON with json4s-jackson, whatever its content
 * type. An empty body parses to JNothing, so actions that read no body accept none. Malformed JSON
 * goes to the HTTP error handler as a 400 client error. It brings no Formats of its own.
 */
package modules.server

import javax.inject.{Inject, Singleton}
import org.json4s.{JNothing, JValue}
import org.json4s.jackson.JsonMethods.parse
import play.api.http.HttpErrorHandler
import play.api.mvc.{BodyParser, PlayBodyParsers}

import scala.concurrent.{ExecutionContext, Future}
import scala.util.Try

@Singleton
class Json4s @Inject()(parsers: PlayBodyParsers, errorHandler: HttpErrorHandler)(implicit ec: ExecutionContext) {

  val parser: BodyParser[JValue] = BodyParser("json4s") { request =>
    parsers.byteString(request).mapFuture {
      case Right(bytes) if bytes.isEmpty => Future.successful(Right(JNothing))
      case Right(bytes) => Try(parse(bytes.utf8String)).fold(
        e => errorHandler.onClientError(request, 400, s"Invalid Json: ${e.getMessage}").map(Left(_)),
        json => Future.successful(Right(json)))
      case Left(result) => Future.successful(Left(result))
    }
  }
}
