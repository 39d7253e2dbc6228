/*
 * Sends add, reset, lookup and delete calls for services to a proxy server, using the client that
 * ProxyGrpcClient hands out for each ProxyServer. The companion object registers the class as a
 * Pekko extension, so each actor system holds one instance, built by createExtension. Add and
 * reset first convert the Service into a proxy payload; lookup and delete need only the id.
 */
package modules

import beldelin.proxy.v1.{
  AddServiceRequest,
  DeleteServiceRequest,
  GetServiceRequest,
  ResetServiceRequest
}
import org.apache.pekko.actor.{ ExtendedActorSystem, Extension, ExtensionId, ExtensionIdProvider }
import org.json4s.Formats
import protocol.NamespaceProtocol.ProxyServer
import protocol.ServiceProtocol.Service

import scala.concurrent.{ ExecutionContext, Future }

object ServiceClient extends ExtensionId[ServiceClient] with ExtensionIdProvider {

  override def lookup: ExtensionId[ServiceClient] = ServiceClient

  override def createExtension(system: ExtendedActorSystem) = new ServiceClient(system)
}

class ServiceClient(system: ExtendedActorSystem) extends Extension {
  /**
   * Built once per extension instance; every call picks its per-proxy client from here through
   * clientOf.
   */
  val proxyClient: ProxyGrpcClient = ProxyGrpcClient(system)

  def addService(proxy: ProxyServer, service: Service)(
      implicit ec: ExecutionContext,
      formats: Formats) = {
    val request = AddServiceRequest(payload = Some(ProxyUtils.toProxyService(service)))
    proxyClient.clientOf(proxy).addService(request)
  }

  def resetService(proxy: ProxyServer, service: Service)(
      implicit ec: ExecutionContext,
      formats: Formats) = {
    val request = ResetServiceRequest(payload = Some(ProxyUtils.toProxyService(service)))
    proxyClient.clientOf(proxy).resetService(request)
  }

  def existService(proxy: ProxyServer, id: String)(implicit ec: ExecutionContext): Future[Boolean] = {
    proxyClient.clientOf(proxy)
      .getService(GetServiceRequest(id = id))
      .map(result => result.result.nonEmpty)
  }

  def deleteService(proxy: ProxyServer, id: String)(implicit ec: ExecutionContext): Future[Unit] = {
    proxyClient.clientOf(proxy)
      .deleteService(DeleteServiceRequest(id = id)).map(_ => ())
  }
}
