/*
 * Wraps a pool flow so that its failures restart it rather than ending the request stream.
 */
package extensions

import org.apache.pekko.NotUsed
import org.apache.pekko.http.scaladsl.model.{HttpRequest, HttpResponse}
import org.apache.pekko.stream._
import org.apache.pekko.stream.scaladsl.{Flow, RestartFlow}

import scala.concurrent.Promise
import scala.concurrent.duration._
import scala.util.Try

trait HttpLogic {

  // Restarts the handler flow with exponential backoff when it fails
  def apply(handler: Flow[(HttpRequest, Promise[HttpResponse]), (Try[HttpResponse], Promise[HttpResponse]), NotUsed])
    : Flow[(HttpRequest, Promise[HttpResponse]), (Try[HttpResponse], Promise[HttpResponse]), NotUsed] = {
    // Each restart rematerializes the same handler blueprint. Waits start at 1s and double up to a
    // 5s cap, with up to 20% random jitter.
    RestartFlow.withBackoff(
      RestartSettings(minBackoff = 1.seconds, maxBackoff = 5.seconds, randomFactor = 0.2))(
      () => handler)
  }

}

object HttpLogic extends HttpLogic
