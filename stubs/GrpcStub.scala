/*
 * What the gRPC stand-ins in this folder share: ProxyServerStub stands in for a namespace's proxy
 * server and DaprServerStub for its Dapr sidecar. bind serves a generated service handler with
 * Pekko HTTP over plaintext HTTP/2, as the program's clients call with TLS off. MessageStore keeps
 * in memory the messages that Add and Reset send, keyed by message type and id.
 */
package stubs

import io.grpc.Status
import org.apache.pekko.actor.ActorSystem
import org.apache.pekko.grpc.GrpcServiceException
import org.apache.pekko.http.scaladsl.Http
import org.apache.pekko.http.scaladsl.model.{HttpRequest, HttpResponse}
import scalapb.{GeneratedMessage, GeneratedMessageCompanion}

import scala.collection.concurrent.TrieMap
import scala.concurrent.duration.DurationInt
import scala.concurrent.{Await, Future}
import scala.util.Try

object GrpcStub {
  type Handler = HttpRequest => Future[HttpResponse]

  // Port 0 takes a free port: the binding's localAddress tells which.
  def bind(handler: Handler, port: Int, host: String = "127.0.0.1")(implicit system: ActorSystem): Future[Http.ServerBinding] =
    Http().newServerAt(host, port).adaptSettings(_.mapPreviewServerSettings(_.withEnableHttp2(true))).bind(handler)

  // For a stand-in's main: the port is the first argument, and a failed bind stops the actor system.
  def main(name: String, args: Array[String], default: Int)(handler: ActorSystem => Handler): Unit = {
    implicit val system: ActorSystem = ActorSystem(name)
    val binding = Try(Await.result(bind(handler(system), args.headOption.filter(_.nonEmpty).fold(default)(_.toInt)), 30.seconds))
    binding.failed.foreach(_ => system.terminate())
    println(s"$name listening on ${binding.get.localAddress}")
  }

  def invalid(what: String) = new GrpcServiceException(Status.INVALID_ARGUMENT.withDescription(what))

  val unimplemented: Future[Nothing] = Future.failed(new GrpcServiceException(Status.UNIMPLEMENTED))

  // Runs a call's body; what it throws fails the call.
  def reply[A](a: => A): Future[A] = Future.fromTry(Try(a))
}

final class MessageStore {
  val entries: TrieMap[(String, String), GeneratedMessage] = TrieMap.empty

  private def key(c: GeneratedMessageCompanion[_], id: String) = c.scalaDescriptor.name -> id

  // Field 1 is the id of every message kept here.
  def put(m: Option[GeneratedMessage]): Unit =
    m.fold(throw GrpcStub.invalid("payload"))(m => entries(key(m.companion, m.getFieldByNumber(1).toString)) = m)

  def get[A <: GeneratedMessage](c: GeneratedMessageCompanion[A], id: String): Option[A] =
    entries.get(key(c, id)).map(_.asInstanceOf[A])

  def list[A <: GeneratedMessage](c: GeneratedMessageCompanion[A]): Seq[A] =
    entries.collect { case ((k, _), m) if k == c.scalaDescriptor.name => m.asInstanceOf[A] }.toSeq

  def remove(c: GeneratedMessageCompanion[_], id: String): Unit = entries.remove(key(c, id))
}
