/*
 * Runs consumer-group operations against a proxy server as a Pekko actor-system extension. Each
 * method builds a gRPC request, selects the client for the given ProxyServer through the shared
 * ProxyGrpcClient, and returns the reply as a Future. Add and reset first convert the
 * ConsumerGroup with ProxyUtils, while exist and delete send only the id.
 */
package modules

import beldelin.proxy.v1._
import org.apache.pekko.actor.{ ExtendedActorSystem, Extension, ExtensionId, ExtensionIdProvider }
import org.json4s.Formats
import protocol.ConsumerGroupProtocol.ConsumerGroup
import protocol.NamespaceProtocol.ProxyServer

import scala.concurrent.{ ExecutionContext, Future }

class ConsumerGroupClient(system: ExtendedActorSystem) extends Extension {

  /**
   * Created once per extension instance, so every call on this actor system shares one
   * ProxyGrpcClient.
   */
  val proxyClient: ProxyGrpcClient = ProxyGrpcClient.apply(system)

  def addConsumerGroup(proxy: ProxyServer, consumerGroup: ConsumerGroup)(implicit
      ec: ExecutionContext,
      formats: Formats
  ): Future[AddConsumerGroupResponse] = {
    val request = AddConsumerGroupRequest(Some(ProxyUtils.toProxyConsumerGroup(consumerGroup)))
    proxyClient.clientOf(proxy).addConsumerGroup(request)
  }

  def resetConsumerGroup(proxy: ProxyServer, consumerGroup: ConsumerGroup)(implicit
      ec: ExecutionContext,
      formats: Formats
  ): Future[ResetConsumerGroupResponse] = {
    val request: ResetConsumerGroupRequest =
      ResetConsumerGroupRequest(Some(ProxyUtils.toProxyConsumerGroup(consumerGroup)))
    proxyClient.clientOf(proxy).resetConsumerGroup(request)
  }

  def existConsumerGroup(proxy: ProxyServer, id: String)(implicit ec: ExecutionContext): Future[Boolean] = {
    // An empty result maps to false, and a failed call still fails the Future.
    proxyClient.clientOf(proxy).getConsumerGroup(GetConsumerGroupRequest(id)).map(result => result.result.nonEmpty)
  }

  def deleteConsumerGroup(proxy: ProxyServer, id: String)(implicit ec: ExecutionContext): Future[Unit] = {
    // The response is discarded, so the caller sees only whether the Future succeeds or fails.
    proxyClient.clientOf(proxy).deleteConsumerGroup(DeleteConsumerGroupRequest(id)).map { case response => () }
  }

}

/**
 * Pekko calls createExtension at most once per system, so ConsumerGroupClient(system) always
 * yields the same instance.
 */
object ConsumerGroupClient extends ExtensionId[ConsumerGroupClient] with ExtensionIdProvider {
  override def lookup: ExtensionId[ConsumerGroupClient] = ConsumerGroupClient

  override def createExtension(system: ExtendedActorSystem): ConsumerGroupClient = new ConsumerGroupClient(system)
}
