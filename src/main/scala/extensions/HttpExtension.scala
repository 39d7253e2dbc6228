/*
 * Sends HTTP requests through one shared stream. run pairs each request with a Promise and offers
 * it to a bounded queue. The stream passes it through a restartable connection pool, and the sink
 * completes the promise with the Try result. Pool settings, the optional proxy transport and the
 * queue are built once with the extension and last until the actor system terminates, when the
 * queue is drained and the materializer shut down. The retry helpers wrap run, and queue builds
 * another queue around a caller-supplied flow with the same settings.
 */
package extensions

import java.net.InetSocketAddress

import org.apache.pekko.NotUsed
import org.apache.pekko.actor.{ ExtendedActorSystem, Extension, ExtensionId, ExtensionIdProvider, Scheduler }
import org.apache.pekko.event.Logging
import org.apache.pekko.http.scaladsl.model.{ HttpRequest, HttpResponse }
import org.apache.pekko.http.scaladsl.settings.ConnectionPoolSettings
import org.apache.pekko.http.scaladsl.{ ClientTransport, Http, HttpExt }
import org.apache.pekko.stream.scaladsl.{ Flow, Keep, Sink, Source, SourceQueueWithComplete }
import org.apache.pekko.stream.{ ActorAttributes, Materializer, QueueOfferResult }
import org.apache.pekko.pattern.after

import scala.concurrent.{ Await, ExecutionContext, Future, Promise }
import scala.concurrent.duration.{ Duration, FiniteDuration }
import scala.util.Try

class HttpExtension(system: ExtendedActorSystem) extends Extension {

  implicit val materializer: Materializer = Materializer(system).withNamePrefix("HttpPool")

  private val settings = new HttpSettings(system.settings.config)

  /**
   * A proxy is used only when both host and port are configured; the address is left unresolved
   * until a connection is made.
   */
  private val proxy = for {
    host <- settings.proxyHost
    port <- settings.proxyPort
  } yield InetSocketAddress.createUnresolved(host, port)

  private val requestTransport = proxy.map(ClientTransport.httpsProxy(_)).getOrElse(ClientTransport.TCP)

  private val requestSettings = ConnectionPoolSettings(system)
    .withUpdatedConnectionSettings(_.withConnectingTimeout(settings.connectTimeout))
    .withIdleTimeout(settings.idleTimeout)
    .withMaxConnections(settings.maxConnectionsPerHost)
    .withMaxOpenRequests(math.max(settings.parallelism, settings.maxOpenRequestsPerHost))
    .withTransport(requestTransport)

  private val requestQueue: SourceQueueWithComplete[(HttpRequest, Promise[HttpResponse])] =
    Source.queue[(HttpRequest, Promise[HttpResponse])](settings.overflowSize, settings.overflowStrategy)
      .via(HttpLogic.apply(Http(system).superPool[Promise[HttpResponse]](settings = requestSettings)))
      .toMat(Sink.foreach({
        // tryComplete leaves an already completed promise alone instead of throwing.
        case ((res, p)) => p.tryComplete(res)
      }))(Keep.left)
      .withAttributes(ActorAttributes.logLevels(onFailure = Logging.WarningLevel))
      .withAttributes(ActorAttributes.dispatcher(system.settings.config.getString("beldelin.extensions.http.dispatcher")))
      .run()(materializer)

  system.registerOnTermination({
    import system.dispatcher
    requestQueue.complete()
    val shutdown = for {
      _ <- requestQueue.watchCompletion()
      _ = materializer.shutdown()
    } yield ()
    // Blocks the termination callback until queued requests have drained, and shuts the
    // materializer down only after that.
    Await.result(shutdown, Duration.Inf)
  })

  def runWithRetry(request: HttpRequest, retries: Int, delay: FiniteDuration)(
    implicit ec: ExecutionContext,
    s: Scheduler): Future[HttpResponse] = {
    def retry(r: HttpRequest, retries: Int): Future[HttpResponse] = {
      // With retries 2, a failing request is tried up to three times, waiting delay before each
      // retry. Any failure is retried, including a denied or dropped offer.
      run(r).recoverWith { case _ if retries > 0 => after(delay, s)(retry(r, retries - 1)) }
    }
    retry(request, retries)
  }

  def runWithRetry(request: HttpRequest, delays: Seq[FiniteDuration])(
    implicit ec: ExecutionContext,
    s: Scheduler): Future[HttpResponse] = {
    def retry(r: HttpRequest, baseDelay: Seq[FiniteDuration]): Future[HttpResponse] = {
      // Each retry consumes the next delay: Seq(1s, 2s) gives at most three attempts, waiting 1s
      // and then 2s, and an empty Seq means a single attempt.
      run(r).recoverWith { case _ if baseDelay.nonEmpty => after(baseDelay.head, s)(retry(r, baseDelay.tail)) }
    }
    retry(request, delays)
  }

  def run(request: HttpRequest)(implicit ec: ExecutionContext): Future[HttpResponse] = {
    val promise = Promise[HttpResponse]()
    // The returned future waits on the offer result; a closed or full queue fails the promise at
    // once with a matching exception.
    requestQueue.offer((request, promise)).flatMap({
      case QueueOfferResult.Enqueued    => promise.future
      case QueueOfferResult.QueueClosed => promise.failure(new RequestDeniedException()).future
      case QueueOfferResult.Dropped     => promise.failure(new RequestDroppedException()).future
      case QueueOfferResult.Failure(ex) => promise.failure(ex).future
    })
  }

  def queue[T](
    logic: (HttpExt, ConnectionPoolSettings) => Flow[((HttpRequest, Promise[HttpResponse])), (Try[HttpResponse], Promise[HttpResponse]), NotUsed])
    : SourceQueueWithComplete[(HttpRequest, Promise[HttpResponse])] = {
    Source
      .queue[(HttpRequest, Promise[HttpResponse])](settings.overflowSize, settings.overflowStrategy)
      .via(HttpLogic.apply(logic(Http(system), requestSettings)))
      .toMat(Sink.foreach({
        case ((res, p)) => p.tryComplete(res)
      }))(Keep.left)
      .withAttributes(ActorAttributes.dispatcher(system.settings.config.getString("beldelin.extensions.http.dispatcher")))
      .run()(materializer)
  }
}

object HttpExtension extends ExtensionId[HttpExtension] with ExtensionIdProvider {
  override def lookup: ExtensionId[HttpExtension] = HttpExtension
  override def createExtension(system: ExtendedActorSystem): HttpExtension = new HttpExtension(system)
}
