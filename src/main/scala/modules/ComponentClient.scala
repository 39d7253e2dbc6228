/*
 * Wraps DaprGrpcClient as a Pekko extension that adds, resets and deletes components on a given
 * Dapr server. The companion object is the ExtensionId, so ComponentClient(system) returns one
 * shared instance per actor system, built by createExtension on first lookup. Each method first
 * picks the per-server client with clientOf and then makes exactly one call on it.
 */
package modules

import beldelin.dapr.v1.{AddComponentRequest, DeleteComponentRequest, ResetComponentRequest}
import org.apache.pekko.actor._
import org.json4s.Formats
import protocol.ComponentProtocol.Component
import protocol.NamespaceProtocol.DaprServer

import scala.concurrent.ExecutionContext

//noinspection TypeAnnotation
object ComponentClient extends ExtensionId[ComponentClient] with ExtensionIdProvider {
  //---------------------------------------------------------------------------------------------------------------
  override def lookup: ExtensionId[ComponentClient] = ComponentClient

  //---------------------------------------------------------------------------------------------------------------
  override def createExtension(system: ExtendedActorSystem) = new ComponentClient(system)
}

//noinspection TypeAnnotation
class ComponentClient(system: ExtendedActorSystem) extends Extension {
  //---------------------------------------------------------------------------------------------------------------
  val daprClient = DaprGrpcClient(system)

  //---------------------------------------------------------------------------------------------------------------
  def addComponent(server: DaprServer, component: Component)(implicit ec: ExecutionContext, formats: Formats) =
    // Whatever add returns goes back to the caller unmapped; ComponentDirective.publishComponent
    // only waits for it to finish before yielding its own result.
    daprClient.clientOf(server)
      .add(AddComponentRequest(Some(ProxyUtils.toDaprComponent(component))))

  //---------------------------------------------------------------------------------------------------------------
  def resetComponent(server: DaprServer, component: Component)(implicit ec: ExecutionContext, formats: Formats) =
    daprClient.clientOf(server)
      .reset(ResetComponentRequest(Some(ProxyUtils.toDaprComponent(component))))

  //---------------------------------------------------------------------------------------------------------------
  def deleteComponent(server: DaprServer, id: String)(implicit ec: ExecutionContext) =
    // The request carries only the id, and the reply is mapped to Unit, so callers learn success
    // or failure from the Future alone.
    daprClient.clientOf(server)
      .delete(DeleteComponentRequest(id))
      .map(_ => ())

  //---------------------------------------------------------------------------------------------------------------
}
