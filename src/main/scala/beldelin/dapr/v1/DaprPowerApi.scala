/*
 * Declares a Pekko gRPC service contract in which each method receives a request message plus the
 * call's metadata and answers asynchronously. All methods except keepAliveService are unary: one
 * request in, and one Future that completes with the response or fails. keepAliveService is
 * bidirectionally streaming, taking a Source of requests and returning a Source of responses, so
 * the two streams are not paired one to one by the signature. Implementations supply the behaviour
 * and are then bound to a server.
 */
package beldelin.dapr.v1

/**
 * Marks the trait as produced by Pekko gRPC code generation.
 */
@_root_.org.apache.pekko.grpc.PekkoGrpcGenerated
trait DaprPowerApi {
  /**
   * The metadata parameter carries the incoming call's headers, which the plain service signature
   * would not expose.
   */
  def abolishService(in: beldelin.dapr.v1.AbolishRequest, metadata: _root_.org.apache.pekko.grpc.scaladsl.Metadata): _root_.scala.concurrent.Future[beldelin.dapr.v1.AbolishResponse]
  def establishService(in: beldelin.dapr.v1.EstablishRequest, metadata: _root_.org.apache.pekko.grpc.scaladsl.Metadata): _root_.scala.concurrent.Future[beldelin.dapr.v1.EstablishResponse]
  /**
   * Both sides use NotUsed as the materialized value, so the request stream carries data only and
   * the response Source may emit at its own pace.
   */
  def keepAliveService(in: _root_.org.apache.pekko.stream.scaladsl.Source[beldelin.dapr.v1.KeepAliveRequest, _root_.org.apache.pekko.NotUsed], metadata: _root_.org.apache.pekko.grpc.scaladsl.Metadata): _root_.org.apache.pekko.stream.scaladsl.Source[beldelin.dapr.v1.KeepAliveResponse, _root_.org.apache.pekko.NotUsed]
  def invokeService(in: beldelin.dapr.v1.InvokeService, metadata: _root_.org.apache.pekko.grpc.scaladsl.Metadata): _root_.scala.concurrent.Future[beldelin.dapr.v1.InvokeResponse]
  def invokeBinding(in: beldelin.dapr.v1.InvokeBindingRequest, metadata: _root_.org.apache.pekko.grpc.scaladsl.Metadata): _root_.scala.concurrent.Future[beldelin.dapr.v1.InvokeBindingResponse]
  def getState(in: beldelin.dapr.v1.GetStateRequest, metadata: _root_.org.apache.pekko.grpc.scaladsl.Metadata): _root_.scala.concurrent.Future[beldelin.dapr.v1.GetStateResponse]
  def getBulkState(in: beldelin.dapr.v1.GetBulkStateRequest, metadata: _root_.org.apache.pekko.grpc.scaladsl.Metadata): _root_.scala.concurrent.Future[beldelin.dapr.v1.GetBulkStateResponse]
  /**
   * Returns Empty, like deleteBulkState and setState, so success is signalled only by the Future
   * completing and failure by it failing.
   */
  def deleteState(in: beldelin.dapr.v1.DeleteStateRequest, metadata: _root_.org.apache.pekko.grpc.scaladsl.Metadata): _root_.scala.concurrent.Future[com.google.protobuf.empty.Empty]
  def deleteBulkState(in: beldelin.dapr.v1.DeleteBulkStateRequest, metadata: _root_.org.apache.pekko.grpc.scaladsl.Metadata): _root_.scala.concurrent.Future[com.google.protobuf.empty.Empty]
  def setState(in: beldelin.dapr.v1.SetStateRequest, metadata: _root_.org.apache.pekko.grpc.scaladsl.Metadata): _root_.scala.concurrent.Future[com.google.protobuf.empty.Empty]
  def executeState(in: beldelin.dapr.v1.ExecuteStateRequest, metadata: _root_.org.apache.pekko.grpc.scaladsl.Metadata): _root_.scala.concurrent.Future[beldelin.dapr.v1.ExecuteStateResponse]
  def getSecret(in: beldelin.dapr.v1.GetSecretRequest, metadata: _root_.org.apache.pekko.grpc.scaladsl.Metadata): _root_.scala.concurrent.Future[beldelin.dapr.v1.GetSecretResponse]
  def getBulkSecret(in: beldelin.dapr.v1.GetBulkSecretRequest, metadata: _root_.org.apache.pekko.grpc.scaladsl.Metadata): _root_.scala.concurrent.Future[beldelin.dapr.v1.GetBulkSecretResponse]
  def getMetadata(in: beldelin.dapr.v1.GetMetadataRequest, metadata: _root_.org.apache.pekko.grpc.scaladsl.Metadata): _root_.scala.concurrent.Future[beldelin.dapr.v1.GetMetadataResponse]
  def setMetadata(in: beldelin.dapr.v1.SetMetadataRequest, metadata: _root_.org.apache.pekko.grpc.scaladsl.Metadata): _root_.scala.concurrent.Future[beldelin.dapr.v1.SetMetadataResponse]
}
