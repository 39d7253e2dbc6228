/*
 * Exposes a proxy server's SSL gRPC operations as a Pekko extension, so each actor system holds
 * one instance with a shared ProxyGrpcClient. Every method resolves the client for the given proxy
 * with clientOf, sends one request built from its arguments, and maps the reply to a plain Scala
 * value.
 */
package modules

import beldelin.proxy.v1.{ AddSslRequest, DeleteSslRequest, GetSslRequest, ParseCertificateRequest, ParsePrivateKeyRequest, ParsedCertificate, ParsedKey, ResetSslRequest }
import org.apache.pekko.actor.{ ExtendedActorSystem, Extension, ExtensionId, ExtensionIdProvider }
import protocol.NamespaceProtocol.ProxyServer
import protocol.SslProtocol.Ssl

import scala.concurrent.{ ExecutionContext, Future }

class SslClient(system: ExtendedActorSystem) extends Extension {

  val proxyClient = ProxyGrpcClient(system)

  def parsePrivateKey(proxy: ProxyServer, privateKey: String)(implicit ec: ExecutionContext): Future[Option[ParsedKey]] = {
    proxyClient.clientOf(proxy)
      .parsePrivateKey(ParsePrivateKeyRequest(privateKey)).map(response => response.result)
  }

  def parseCertificate(proxy: ProxyServer, certificate: String)(implicit ec: ExecutionContext): Future[Seq[ParsedCertificate]] = {
    proxyClient.clientOf(proxy)
      .parseCertificate(ParseCertificateRequest(certificate)).map(response => response.results)
  }

  def addSsl(proxy: ProxyServer, ssl: Ssl)(implicit ec: ExecutionContext) = {
    // The Ssl is converted with ProxyUtils.toProxySsl and wrapped in Some, and the gRPC response
    // future is returned unmapped, as in resetSsl.
    val request = AddSslRequest(Some(ProxyUtils.toProxySsl(ssl)))
    proxyClient.clientOf(proxy).addSsl(request)
  }

  def resetSsl(proxy: ProxyServer, ssl: Ssl)(implicit ec: ExecutionContext) = {
    val request = ResetSslRequest(Some(ProxyUtils.toProxySsl(ssl)))
    proxyClient.clientOf(proxy).resetSsl(request)
  }

  /**
   * A reply whose result is empty maps to false, while a failed call still fails the returned
   * future.
   */
  def existSsl(proxy: ProxyServer, id: String)(implicit ec: ExecutionContext): Future[Boolean] = {
    proxyClient.clientOf(proxy)
      .getSsl(GetSslRequest(id))
      .map(response => response.result.nonEmpty)
  }

  /**
   * The reply body is dropped, so callers only observe completion or failure.
   */
  def deleteSsl(proxy: ProxyServer, id: String)(implicit ec: ExecutionContext): Future[Unit] = {
    proxyClient.clientOf(proxy)
      .deleteSsl(DeleteSslRequest(id)).map(_ => ())
  }

}

/**
 * SslClient(system) returns the one instance registered with that actor system, built by
 * createExtension on first use.
 */
object SslClient extends ExtensionId[SslClient] with ExtensionIdProvider {
  override def lookup: ExtensionId[SslClient] = SslClient

  override def createExtension(system: ExtendedActorSystem) = new SslClient(system)
}
