/*
 * Sends policies to a proxy server over gRPC, as a Pekko extension with one instance per actor
 * system. Each call gets the proxy's stub from ProxyGrpcClient and adds, resets, reads or deletes
 * a policy. Add and reset build their request with ProxyUtils.toProxyPolicy, using the implicit
 * Formats.
 */
package modules
import beldelin.proxy.v1._
import org.apache.pekko.actor._
import org.json4s.Formats
import protocol.{NamespaceProtocol, PolicyProtocol}

import scala.concurrent._

object PolicyClient extends ExtensionId[PolicyClient] with ExtensionIdProvider {
  override def lookup: ExtensionId[PolicyClient] = PolicyClient

  override def createExtension(system: ExtendedActorSystem): PolicyClient = new PolicyClient(system)
}
class PolicyClient(system: ExtendedActorSystem) extends Extension {

  val proxyClient = ProxyGrpcClient.apply(system)

  def addPolicy(proxy: NamespaceProtocol.ProxyServer, policy: PolicyProtocol.Policy)(implicit ec: ExecutionContext, formats: Formats) = {
    val request = AddPolicyRequest(
      Some(ProxyUtils.toProxyPolicy(policy))
    )
    proxyClient.clientOf(proxy).addPolicy(request)
  }

  def resetPolicy(proxy: NamespaceProtocol.ProxyServer, policy: PolicyProtocol.Policy)(implicit ec: ExecutionContext, formats: Formats) = {
    val request = ResetPolicyRequest(
      Some(ProxyUtils.toProxyPolicy(policy))
    )
    proxyClient.clientOf(proxy).resetPolicy(request)
  }

  def existPolicy(proxy: NamespaceProtocol.ProxyServer, id: String)(implicit ec: ExecutionContext) = {
    // True only when the looked-up policy is present in the response; an error in the call fails
    // the future instead.
    proxyClient.clientOf(proxy).getPolicy(GetPolicyRequest(id)).map(!_.result.isEmpty)
  }

  def deletePolicy(proxy: NamespaceProtocol.ProxyServer, id: String)(implicit ec: ExecutionContext) = {
    // Maps the reply to Unit, so only completion or failure reaches the caller.
    proxyClient.clientOf(proxy).deletePolicy(DeletePolicyRequest(id)).map(_ => {})
  }

}
