/*
 * Exposes a proxy server's upstream gRPC operations as a Pekko extension, so each actor system
 * holds one instance with a shared ProxyGrpcClient. Each method resolves the client for the given
 * proxy with clientOf and sends one request. Add and reset convert the Upstream with
 * ProxyUtils.toProxyUpstream and return the raw response future. The other methods map replies to
 * a Boolean, the refreshed Upstream, or Unit.
 */
package modules

import beldelin.proxy.v1.{ AddUpstreamRequest, DeleteUpstreamRequest, GetUpstreamRequest, ResetUpstreamRequest }
import org.apache.pekko.actor.{ ExtendedActorSystem, Extension, ExtensionId, ExtensionIdProvider }
import org.json4s.Formats
import protocol.NamespaceProtocol.ProxyServer
import protocol.UpstreamProtocol.Upstream

import scala.concurrent.{ ExecutionContext, Future }

class UpstreamClient(system: ExtendedActorSystem) extends Extension {

  val proxyClient = ProxyGrpcClient(system)

  def addUpstream(proxy: ProxyServer, upstream: Upstream)(implicit ec: ExecutionContext, formats: Formats) = {
    val request = AddUpstreamRequest(Some(ProxyUtils.toProxyUpstream(upstream)))
    proxyClient.clientOf(proxy)
      .addUpstream(request)

  }

  def resetUpstream(proxy: ProxyServer, upstream: Upstream)(implicit ec: ExecutionContext, formats: Formats) = {
    val request = ResetUpstreamRequest(Some(ProxyUtils.toProxyUpstream(upstream)))
    proxyClient.clientOf(proxy)
      .resetUpstream(request)
  }

  /**
   * A reply whose result is empty maps to false, while a failed call still fails the returned
   * future.
   */
  def existUpstream(proxy: ProxyServer, id: String)(implicit ec: ExecutionContext): Future[Boolean] = {
    proxyClient.clientOf(proxy)
      .getUpstream(GetUpstreamRequest(id))
      .map(response => response.result.nonEmpty)
  }

  /**
   * Fetches the proxy's copy of this upstream by id and merges it into the given one with
   * ProxyUtils.refreshUpstreamEndpoints. If the reply has no result, the input upstream comes back
   * unchanged.
   */
  def refreshUpstreamEndpoints(proxy: ProxyServer, upstream: Upstream)(implicit ec: ExecutionContext): Future[Upstream] = {
    proxyClient.clientOf(proxy)
      .getUpstream(GetUpstreamRequest(upstream.id))
      .map(response => response.result.map(it => ProxyUtils.refreshUpstreamEndpoints(it, upstream)).getOrElse(upstream))
  }

  /**
   * The reply body is dropped, so callers only observe completion or failure.
   */
  def deleteUpstream(proxy: ProxyServer, id: String)(implicit ec: ExecutionContext): Future[Unit] = {
    proxyClient.clientOf(proxy)
      .deleteUpstream(DeleteUpstreamRequest(id))
      .map(_ => ())
  }

}

/**
 * UpstreamClient(system) returns the one instance registered with that actor system, built by
 * createExtension on first use.
 */
object UpstreamClient extends ExtensionId[UpstreamClient] with ExtensionIdProvider {
  override def lookup: ExtensionId[UpstreamClient] = UpstreamClient

  override def createExtension(system: ExtendedActorSystem) = new UpstreamClient(system)
}
