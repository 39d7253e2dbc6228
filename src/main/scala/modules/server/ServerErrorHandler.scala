/*
 * Turns Play client and server errors into responses built with the injected
 * ServerResultDirective's helpers, after logging request details as warnings through the actor
 * system's log. Client errors other than 404 are logged. A 400 on a request whose method is not
 * GET becomes a failure wrapping BadParameterException with BadRequest. Other client
 * errors return the original message and status through success. Server errors always log and then
 * pass the thrown exception to failure.
 */
package modules.server

import javax.inject.{Inject, Singleton}

import org.apache.pekko.actor.ActorSystem
import play.api.http.HttpErrorHandler
import play.api.mvc.{RequestHeader, Result}
import protocol.BadParameterException

import scala.concurrent.Future

@Singleton
class ServerErrorHandler @Inject()(resultDirective: ServerResultDirective,
                                   system: ActorSystem) extends HttpErrorHandler {

  import resultDirective._

  override def onClientError(request: RequestHeader, statusCode: Int, message: String): Future[Result] = {

    // Not-found errors skip logging, so 404s never write the two warning lines.
    if (statusCode != 404) {
      system.log.warning(s"""[Client error] Request Path: [${request.remoteAddress}][$statusCode][${request.method}][${request.contentType}]${request.path}""")
      system.log.warning(s"""[Client error] Request Query String: ${request.queryString}""")
    }

    if (request.method == "GET") {
      Future.successful {
        resultDirective.success(result = message, status = statusCode)
      }
    } else {
      statusCode match {
        // Only this status swaps the framework's message for BadParameterException; every other
        // code keeps its text and number.
        case 400 =>
          Future.successful(
            failure(new BadParameterException(), httpStatus = BadRequest)
          )
        case _ =>
          Future.successful(
            resultDirective.success(result = message, status = statusCode)
          )
      }
    }
  }

  /**
   * Logs the remote address, content type, method, path and query before delegating the exception.
   */
  override def onServerError(request: RequestHeader, exception: Throwable): Future[Result] = {

    system.log.warning(s"""[Server error] Request Path: [${request.remoteAddress}][${request.contentType}][${request.method}]${request.path}""")
    system.log.warning(s"""[Server error] Request Query String: ${request.queryString}""")

    Future.successful(
      failure(exception)
    )
  }

}
