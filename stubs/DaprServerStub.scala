/*
 * Stand-in for a namespace's Dapr sidecar: the beldelin.dapr.v1.DaprComponent gRPC service, served
 * through the generated DaprComponentHandler. Add and Reset keep the component they are sent by
 * its id in a MessageStore; Get answers from it and Delete removes from it.
 * mvn -q -B compile exec:exec@dapr-stub -Dstub.port=50052
 */
package stubs

import beldelin.dapr.v1._
import org.apache.pekko.actor.ActorSystem
import org.apache.pekko.http.scaladsl.Http
import stubs.GrpcStub.reply

import scala.concurrent.Future

object DaprServerStub {
  def start(port: Int, stub: DaprServerStub = new DaprServerStub)(implicit system: ActorSystem): Future[Http.ServerBinding] =
    GrpcStub.bind(DaprComponentHandler(stub), port)

  def main(args: Array[String]): Unit = GrpcStub.main("dapr-stub", args, 50052)(implicit system => DaprComponentHandler(new DaprServerStub))
}

class DaprServerStub(val store: MessageStore = new MessageStore) extends DaprComponent {
  def get(in: GetComponentRequest) = reply(GetComponentResponse(store.get(Component, in.id)))
  def add(in: AddComponentRequest) = reply { store.put(in.payload); AddComponentResponse() }
  def reset(in: ResetComponentRequest) = reply { store.put(in.payload); ResetComponentResponse() }
  def delete(in: DeleteComponentRequest) = reply { store.remove(Component, in.id); DeleteComponentResponse() }
}
