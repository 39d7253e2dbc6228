/*
 * Caches one Dapr component gRPC client per server setting, shared across the actor system.
 * clientOf maps each namespace and endpoint to the latest settings, drops the client built for
 * older settings and builds plain-text clients on demand, while clientOff drops every cached
 * client of one namespace.
 */
package modules

import beldelin.dapr.v1.DaprComponentClient
import org.apache.pekko.actor.{ExtendedActorSystem, Extension, ExtensionId, ExtensionIdProvider}
import org.apache.pekko.grpc.GrpcClientSettings
import protocol.NamespaceProtocol.{DaprServer, GrpcServer}

import java.util.concurrent.ConcurrentHashMap
import scala.concurrent.duration.DurationInt

object DaprGrpcClient extends ExtensionId[DaprGrpcClient] with ExtensionIdProvider {
  override def lookup: ExtensionId[DaprGrpcClient] = DaprGrpcClient

  override def createExtension(system: ExtendedActorSystem): DaprGrpcClient = new DaprGrpcClient(system)
}

class DaprGrpcClient(system: ExtendedActorSystem) extends Extension {
  private val serverMap = new ConcurrentHashMap[String, GrpcServer]
  private val clientMap = new ConcurrentHashMap[GrpcServer, DaprComponentClient]

  def clientOf(dapr: DaprServer): DaprComponentClient = {

    // Namespace "a" with endpoint "e" gives key "a/e".
    val key = dapr.namespace + "/" + dapr.server.endpoint

    // the settings known for this key changed, so the cached client is dropped and closed
    val server = serverMap.computeIfAbsent(key, _ => dapr.server)
    if (dapr.server != server) {
      Option(clientMap.remove(server)).foreach(_.close())
    }

    // Clients are keyed by the whole GrpcServer value, so changing host, port, deadline or size
    // limits yields a separate client; the key is pointed at these settings only when a new client
    // is built.
    clientMap.computeIfAbsent(dapr.server, s => {
      val clientSettings = {
        GrpcClientSettings.connectToServiceAt(s.host, s.port)(system)
          .withDeadline(s.deadline.seconds)
          .withTls(false)
          .withChannelBuilderOverrides(_.maxInboundMessageSize(s.maxInboundMessageSize))
          .withChannelBuilderOverrides(_.maxInboundMetadataSize(s.maxInboundMetadataSize))

      }
      val client = DaprComponentClient(clientSettings)(system)
      serverMap.put(key, dapr.server)
      client
    })
  }

  def clientOff(namespace: String): Unit = {
    serverMap.forEach((k, v) => {
      // The trailing slash keeps namespace "a" from matching keys of namespace "ab"; serverMap
      // keeps its entries, so the next clientOf builds a fresh client; the dropped one is closed.
      if (k.startsWith(namespace + "/")) {
        Option(clientMap.remove(v)).foreach(_.close())
      }
    })
  }
}
