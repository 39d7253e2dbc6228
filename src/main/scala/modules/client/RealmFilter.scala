/*
 * Once the downstream result is produced, stamps the session with the current time in milliseconds
 * for requests that carry a session id.
 */
package modules.client

import javax.inject._
import org.apache.pekko.stream.Materializer
import play.api.mvc._
import scala.concurrent._

@Singleton
class RealmFilter @Inject()(implicit val mat: Materializer,
                            exec: ExecutionContext, settings: RealmSettings) extends Filter {

  private val excluded: Seq[String] = Seq("/logout", "/login");

  override def apply(nextFilter: RequestHeader => Future[Result])
                    (requestHeader: RequestHeader): Future[Result] = {
    nextFilter(requestHeader).map { result =>
      requestHeader.session.get(settings.sessionId) match {
        case Some(_) =>
          requestHeader.path match {
            // This is a substring match, so paths containing "/logout" or "/login", including
            // "/global-login", keep the result unchanged.
            case s if excluded.exists(s.contains) => result
            case _ => result.addingToSession("current_time" -> System.currentTimeMillis.toString)(requestHeader)
          }
        case _ => result
      }
    }
  }

}
