/*
 * Sends discovery records to a proxy server over gRPC, as a Pekko extension, so each actor system
 * holds one DiscoveryClient. Every call asks the shared ProxyGrpcClient for the stub of the given
 * proxy, then adds, resets, reads or deletes by id. Add and reset first convert the record with
 * ProxyUtils, which needs the implicit Formats.
 */
package modules
import beldelin.proxy.v1._
import org.apache.pekko.actor._
import org.json4s.Formats
import protocol.{DiscoveryProtocol, NamespaceProtocol}

import scala.concurrent._
object DiscoveryClient extends ExtensionId[DiscoveryClient] with ExtensionIdProvider {
  override def lookup: ExtensionId[DiscoveryClient] = DiscoveryClient

  override def createExtension(system: ExtendedActorSystem): DiscoveryClient = new DiscoveryClient(system)
}
class DiscoveryClient(system: ExtendedActorSystem) extends Extension {

  val proxyClient = ProxyGrpcClient.apply(system)

  def addDiscovery(proxy: NamespaceProtocol.ProxyServer, discovery: DiscoveryProtocol.Discovery)(implicit ec: ExecutionContext, formats: Formats) = {
    val request = AddDiscoveryRequest(
      Some(ProxyUtils.toProxyDiscovery(discovery))
    )
    proxyClient.clientOf(proxy).addDiscovery(request)
  }

  def resetDiscovery(proxy: NamespaceProtocol.ProxyServer, discovery: DiscoveryProtocol.Discovery)(implicit ec: ExecutionContext, formats: Formats) = {
    val request = ResetDiscoveryRequest(
      Some(ProxyUtils.toProxyDiscovery(discovery))
    )
    proxyClient.clientOf(proxy).resetDiscovery(request)
  }

  def existDiscovery(proxy: NamespaceProtocol.ProxyServer, id: String)(implicit ec: ExecutionContext) = {
    // Yields true when the response carries a result and false when it is empty; a failed call
    // stays a failed future rather than becoming false.
    proxyClient.clientOf(proxy).getDiscovery(GetDiscoveryRequest(id)).map(!_.result.isEmpty)
  }

  def deleteDiscovery(proxy: NamespaceProtocol.ProxyServer, id: String)(implicit ec: ExecutionContext) = {
    // The reply is dropped, so callers only learn whether the delete completed or failed.
    proxyClient.clientOf(proxy).deleteDiscovery(DeleteDiscoveryRequest(id)).map(_ => {})
  }


}
