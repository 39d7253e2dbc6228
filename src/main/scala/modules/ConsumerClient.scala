/*
 * A Pekko extension that gives each actor system one client for managing consumers on proxy
 * servers over gRPC. Every call first picks the stub for the target proxy with
 * proxyClient.clientOf(proxy). Add and reset send the consumer converted by
 * ProxyUtils.toProxyConsumer. Existence checks and deletes work by id alone.
 */
package modules

import beldelin.proxy.v1._
import org.apache.pekko.actor._
import org.json4s.Formats
import protocol.ConsumerProtocol.Consumer
import protocol.NamespaceProtocol.ProxyServer

import scala.concurrent.{ExecutionContext, Future}

/**
 * The companion registers the extension, so ConsumerClient(system) returns one shared instance for
 * each actor system.
 */
object ConsumerClient extends ExtensionId[ConsumerClient] with ExtensionIdProvider {
  override def lookup: ExtensionId[ConsumerClient] = ConsumerClient

  override def createExtension(system: ExtendedActorSystem) = new ConsumerClient(system)
}

class ConsumerClient(system: ExtendedActorSystem) extends Extension {
  val proxyClient: ProxyGrpcClient = ProxyGrpcClient(system)

  def addConsumer(proxy: ProxyServer, consumer: Consumer)(implicit ec: ExecutionContext,
                                                          formats: Formats): Future[AddConsumerResponse] = {
    val request = AddConsumerRequest(Some(ProxyUtils.toProxyConsumer(consumer)))
    proxyClient.clientOf(proxy).addConsumer(request)
  }

  def resetConsumer(proxy: ProxyServer, consumer: Consumer)(implicit ec: ExecutionContext,
                                                            formats: Formats): Future[ResetConsumerResponse] = {
    val request = ResetConsumerRequest(Some(ProxyUtils.toProxyConsumer(consumer)))
    proxyClient.clientOf(proxy).resetConsumer(request)
  }

  def existConsumer(proxy: ProxyServer, id: String)(implicit ec: ExecutionContext): Future[Boolean] = {
    // A consumer counts as present only when the response's result is nonEmpty. A failed gRPC call
    // fails the future instead of yielding false.
    proxyClient.clientOf(proxy).getConsumer(GetConsumerRequest(id)).map(result => result.result.nonEmpty)
  }

  def deleteConsumer(proxy: ProxyServer, id: String)(implicit ec: ExecutionContext): Future[Unit] = {
    // The delete response is dropped, so callers learn only whether the call succeeded.
    proxyClient.clientOf(proxy).deleteConsumer(DeleteConsumerRequest(id)).map(response => {})
  }
}
