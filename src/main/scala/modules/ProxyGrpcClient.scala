/*
 * Caches one gRPC ProxyClient per server configuration inside a Pekko actor-system extension.
 * clientOf maps each namespace/endpoint key to the last server settings seen. It drops the cached
 * client when those settings change and builds clients on demand. clientOff drops the clients of a
 * whole namespace.
 */
package modules

import org.apache.pekko.actor.{ExtendedActorSystem, Extension, ExtensionId, ExtensionIdProvider}
import org.apache.pekko.grpc.GrpcClientSettings
import beldelin.proxy.v1.*
import protocol.NamespaceProtocol
import protocol.NamespaceProtocol.GrpcServer

import java.util.concurrent.*
import scala.concurrent.duration.*

object ProxyGrpcClient extends ExtensionId[ProxyGrpcClient] with ExtensionIdProvider {
  override def lookup: ExtensionId[ProxyGrpcClient] = ProxyGrpcClient

  override def createExtension(system: ExtendedActorSystem): ProxyGrpcClient = new ProxyGrpcClient(system)
}

class ProxyGrpcClient(system: ExtendedActorSystem) extends Extension {

  // 真正对接的 server 地址
  private val serverMap: ConcurrentHashMap[String, GrpcServer] = new ConcurrentHashMap[String, GrpcServer]()
  // 真正 client
  private val clientMap: ConcurrentHashMap[GrpcServer, ProxyClient] = new ConcurrentHashMap[GrpcServer, ProxyClient]()

  def clientOf(proxy: NamespaceProtocol.ProxyServer): ProxyClient = {
    // 缓存真正对接的 server 地址
    val key = s"${proxy.namespace}/${proxy.server.endpoint}"
    // The first call for a key records this server, and later calls get the recorded one, so
    // inequality means the settings changed.
    val server = serverMap.computeIfAbsent(key, k => proxy.server)
    if (proxy.server != server) {
      // server 发生变化
      Option(clientMap.remove(server)).foreach(_.close())
    }

    // 客户端
    clientMap.computeIfAbsent(proxy.server, s => {
      // The deadline is read as seconds, and TLS is off.
      val clientSettings = GrpcClientSettings.connectToServiceAt(s.host, s.port)(system)
        .withDeadline(s.deadline.seconds)
        .withTls(false)
        .withChannelBuilderOverrides(_.maxInboundMessageSize(s.maxInboundMessageSize))
        .withChannelBuilderOverrides(_.maxInboundMetadataSize(s.maxInboundMetadataSize))
      val client = ProxyClient(clientSettings)(system)
      // Records the new settings so the next call with them sees no change.
      serverMap.put(key, proxy.server)
      client
    })
  }

  def clientOff(namespace: String): Unit =
    serverMap.forEach((k: String, v: GrpcServer) => {
      // The trailing slash keeps namespace a from matching keys of namespace ab, and the serverMap
      // entries stay; the dropped clients are closed.
      if (k.startsWith(s"$namespace/")) {
        Option(clientMap.remove(v)).foreach(_.close())
      }
    })
}
