/*
 * Provides a gRPC client for the Dapr service on top of a Pekko gRPC channel. Each RPC has two
 * entry points: a no-argument method that returns a request builder, and a one-argument method
 * that sends a single request through that builder. The builders all share one channel, one set of
 * call options and the actor system's dispatcher, which are fixed when the client is built.
 * Whether close() may shut the channel depends on which factory created the client.
 */
package beldelin.dapr.v1

import org.apache.pekko.actor.ClassicActorSystemProvider
import org.apache.pekko.grpc.internal.{
  NettyClientUtils,
  ScalaBidirectionalStreamingRequestBuilder,
  ScalaUnaryRequestBuilder
}
import org.apache.pekko.grpc.scaladsl.{
  SingleResponseRequestBuilder,
  StreamResponseRequestBuilder
}
import org.apache.pekko.grpc.{
  GrpcChannel,
  GrpcClientCloseException,
  GrpcClientSettings
}
import org.apache.pekko.stream.scaladsl.Source
import org.apache.pekko.{Done, NotUsed}

import scala.concurrent.{ExecutionContext, Future}

/**
 * Combines the plain service methods from Dapr, the builder-returning methods from
 * DaprClientPowerApi, and the close/closed lifecycle from PekkoGrpcClient into a single client
 * type.
 */
@org.apache.pekko.grpc.PekkoGrpcGenerated
trait DaprClient
    extends Dapr
    with DaprClientPowerApi
    with org.apache.pekko.grpc.scaladsl.PekkoGrpcClient

/**
 * The factories differ only in who owns the channel, and that choice later decides whether close()
 * shuts the channel or throws.
 */
@org.apache.pekko.grpc.PekkoGrpcGenerated
object DaprClient {
  /**
   * Builds a new GrpcChannel from the settings and passes true for ownership, so calling close()
   * on this client shuts the channel down.
   */
  def apply(settings: GrpcClientSettings)(
    implicit sys: ClassicActorSystemProvider): DaprClient =
    new DefaultDaprClient(GrpcChannel(settings), true)

  /**
   * Reuses a channel the caller already holds and passes false for ownership, so several clients
   * can share it and close() on one of them never shuts it.
   */
  def apply(channel: GrpcChannel)(
    implicit sys: ClassicActorSystemProvider): DaprClient =
    new DefaultDaprClient(channel, false)

  /**
   * Every public RPC method reads the same private fields, so the channel, options and executor
   * are fixed for the whole life of the client instance.
   */
  private class DefaultDaprClient(channel: GrpcChannel, isChannelOwned: Boolean)(
    implicit sys: ClassicActorSystemProvider)
      extends DaprClient {

    import Dapr.MethodDescriptors._

    /**
     * Callbacks on the futures and streams these builders produce run on the classic actor
     * system's default dispatcher, which is why an actor system must be in implicit scope.
     */
    private implicit val ex: ExecutionContext = sys.classicSystem.dispatcher

    /**
     * Reads the settings from the channel and not from a separate argument, so the call options
     * and builders always match the channel that carries the calls.
     */
    private val settings = channel.settings
    /**
     * Derived once at construction from the settings and passed to every builder, so changing the
     * settings afterwards has no effect on this client.
     */
    private val options = NettyClientUtils.callOptions(settings)

    /**
     * Each private builder factory takes the channel's internal channel and joins it with one
     * method descriptor from Dapr.MethodDescriptors. A descriptor paired with the wrong request
     * and response types would still compile here, but the call would go to a different RPC on the
     * wire.
     */
    private def abolishServiceRequestBuilder(channel: org.apache.pekko.grpc.internal.InternalChannel)
    : ScalaUnaryRequestBuilder[AbolishRequest, AbolishResponse] =
      new ScalaUnaryRequestBuilder(abolishServiceDescriptor, channel, options, settings)

    private def establishServiceRequestBuilder(channel: org.apache.pekko.grpc.internal.InternalChannel)
    : ScalaUnaryRequestBuilder[EstablishRequest, EstablishResponse] =
      new ScalaUnaryRequestBuilder(establishServiceDescriptor, channel, options, settings)

    private def keepAliveServiceRequestBuilder(channel: org.apache.pekko.grpc.internal.InternalChannel)
    : ScalaBidirectionalStreamingRequestBuilder[KeepAliveRequest, KeepAliveResponse] =
      // This is the only builder that streams in both directions; all the others are unary, with
      // one request and one response.
      new ScalaBidirectionalStreamingRequestBuilder(keepAliveServiceDescriptor, channel, options, settings)

    private def invokeServiceRequestBuilder(channel: org.apache.pekko.grpc.internal.InternalChannel)
    : ScalaUnaryRequestBuilder[InvokeService, InvokeResponse] =
      new ScalaUnaryRequestBuilder(invokeServiceDescriptor, channel, options, settings)

    private def invokeBindingRequestBuilder(channel: org.apache.pekko.grpc.internal.InternalChannel)
    : ScalaUnaryRequestBuilder[InvokeBindingRequest, InvokeBindingResponse] =
      new ScalaUnaryRequestBuilder(invokeBindingDescriptor, channel, options, settings)

    private def getStateRequestBuilder(channel: org.apache.pekko.grpc.internal.InternalChannel)
    : ScalaUnaryRequestBuilder[GetStateRequest, GetStateResponse] =
      new ScalaUnaryRequestBuilder(getStateDescriptor, channel, options, settings)

    private def getBulkStateRequestBuilder(channel: org.apache.pekko.grpc.internal.InternalChannel)
    : ScalaUnaryRequestBuilder[GetBulkStateRequest, GetBulkStateResponse] =
      new ScalaUnaryRequestBuilder(getBulkStateDescriptor, channel, options, settings)

    private def deleteStateRequestBuilder(channel: org.apache.pekko.grpc.internal.InternalChannel)
    : ScalaUnaryRequestBuilder[
      DeleteStateRequest,
      com.google.protobuf.empty.Empty] =
      new ScalaUnaryRequestBuilder(deleteStateDescriptor, channel, options, settings)

    private def deleteBulkStateRequestBuilder(channel: org.apache.pekko.grpc.internal.InternalChannel)
    : ScalaUnaryRequestBuilder[
      DeleteBulkStateRequest,
      com.google.protobuf.empty.Empty] =
      new ScalaUnaryRequestBuilder(deleteBulkStateDescriptor, channel, options, settings)

    private def setStateRequestBuilder(channel: org.apache.pekko.grpc.internal.InternalChannel)
    : ScalaUnaryRequestBuilder[
      SetStateRequest,
      com.google.protobuf.empty.Empty] =
      new ScalaUnaryRequestBuilder(setStateDescriptor, channel, options, settings)

    private def executeStateRequestBuilder(channel: org.apache.pekko.grpc.internal.InternalChannel)
    : ScalaUnaryRequestBuilder[ExecuteStateRequest, ExecuteStateResponse] =
      new ScalaUnaryRequestBuilder(executeStateDescriptor, channel, options, settings)

    private def getSecretRequestBuilder(channel: org.apache.pekko.grpc.internal.InternalChannel)
    : ScalaUnaryRequestBuilder[GetSecretRequest, GetSecretResponse] =
      new ScalaUnaryRequestBuilder(getSecretDescriptor, channel, options, settings)

    private def getBulkSecretRequestBuilder(channel: org.apache.pekko.grpc.internal.InternalChannel)
    : ScalaUnaryRequestBuilder[GetBulkSecretRequest, GetBulkSecretResponse] =
      new ScalaUnaryRequestBuilder(getBulkSecretDescriptor, channel, options, settings)

    private def getMetadataRequestBuilder(channel: org.apache.pekko.grpc.internal.InternalChannel)
    : ScalaUnaryRequestBuilder[GetMetadataRequest, GetMetadataResponse] =
      new ScalaUnaryRequestBuilder(getMetadataDescriptor, channel, options, settings)

    private def setMetadataRequestBuilder(channel: org.apache.pekko.grpc.internal.InternalChannel)
    : ScalaUnaryRequestBuilder[SetMetadataRequest, SetMetadataResponse] =
      new ScalaUnaryRequestBuilder(setMetadataDescriptor, channel, options, settings)

    /**
     * Called again for each request, so every call gets a new builder and two callers never share
     * one builder instance.
     */
    override def abolishService()
    : SingleResponseRequestBuilder[AbolishRequest, AbolishResponse] =
      abolishServiceRequestBuilder(channel.internalChannel)

    /**
     * Goes through the builder with its default settings. To add per-call options, call the
     * no-argument overload and configure the builder before calling invoke.
     */
    def abolishService(in: AbolishRequest): Future[AbolishResponse] =
      abolishService().invoke(in)

    override def establishService()
    : SingleResponseRequestBuilder[EstablishRequest, EstablishResponse] =
      establishServiceRequestBuilder(channel.internalChannel)

    def establishService(in: EstablishRequest): Future[EstablishResponse] =
      establishService().invoke(in)

    /**
     * Returns a streaming builder whose input is a Source of requests, so the caller decides how
     * many keep-alive messages to send and when.
     */
    override def keepAliveService(): StreamResponseRequestBuilder[
      Source[KeepAliveRequest, NotUsed],
      KeepAliveResponse] =
      keepAliveServiceRequestBuilder(channel.internalChannel)

    /**
     * Returns the response Source straight from invoke; no Future wraps it, and responses arrive
     * as elements of that stream.
     */
    def keepAliveService(in: Source[KeepAliveRequest, NotUsed])
    : Source[KeepAliveResponse, NotUsed] =
      keepAliveService().invoke(in)

    override def invokeService()
    : SingleResponseRequestBuilder[InvokeService, InvokeResponse] =
      invokeServiceRequestBuilder(channel.internalChannel)

    def invokeService(in: InvokeService): Future[InvokeResponse] =
      invokeService().invoke(in)

    override def invokeBinding()
    : SingleResponseRequestBuilder[InvokeBindingRequest, InvokeBindingResponse] =
      invokeBindingRequestBuilder(channel.internalChannel)

    def invokeBinding(in: InvokeBindingRequest)
    : Future[InvokeBindingResponse] =
      invokeBinding().invoke(in)

    override def getState()
    : SingleResponseRequestBuilder[GetStateRequest, GetStateResponse] =
      getStateRequestBuilder(channel.internalChannel)

    def getState(in: GetStateRequest): Future[GetStateResponse] =
      getState().invoke(in)

    override def getBulkState()
    : SingleResponseRequestBuilder[GetBulkStateRequest, GetBulkStateResponse] =
      getBulkStateRequestBuilder(channel.internalChannel)

    def getBulkState(in: GetBulkStateRequest): Future[GetBulkStateResponse] =
      getBulkState().invoke(in)

    override def deleteState(): SingleResponseRequestBuilder[
      DeleteStateRequest,
      com.google.protobuf.empty.Empty] =
      deleteStateRequestBuilder(channel.internalChannel)

    def deleteState(in: DeleteStateRequest)
    : Future[com.google.protobuf.empty.Empty] =
      deleteState().invoke(in)

    override def deleteBulkState(): SingleResponseRequestBuilder[
      DeleteBulkStateRequest,
      com.google.protobuf.empty.Empty] =
      deleteBulkStateRequestBuilder(channel.internalChannel)

    def deleteBulkState(in: DeleteBulkStateRequest)
    : Future[com.google.protobuf.empty.Empty] =
      deleteBulkState().invoke(in)

    override def setState(): SingleResponseRequestBuilder[
      SetStateRequest,
      com.google.protobuf.empty.Empty] =
      setStateRequestBuilder(channel.internalChannel)

    def setState(in: SetStateRequest): Future[com.google.protobuf.empty.Empty] =
      setState().invoke(in)

    override def executeState(): SingleResponseRequestBuilder[
      ExecuteStateRequest,
      ExecuteStateResponse] =
      executeStateRequestBuilder(channel.internalChannel)

    def executeState(in: ExecuteStateRequest)
    : Future[ExecuteStateResponse] =
      executeState().invoke(in)

    override def getSecret()
    : SingleResponseRequestBuilder[GetSecretRequest, GetSecretResponse] =
      getSecretRequestBuilder(channel.internalChannel)

    def getSecret(in: GetSecretRequest): Future[GetSecretResponse] =
      getSecret().invoke(in)

    override def getBulkSecret()
    : SingleResponseRequestBuilder[GetBulkSecretRequest, GetBulkSecretResponse] =
      getBulkSecretRequestBuilder(channel.internalChannel)

    def getBulkSecret(in: GetBulkSecretRequest)
    : Future[GetBulkSecretResponse] =
      getBulkSecret().invoke(in)

    override def getMetadata()
    : SingleResponseRequestBuilder[GetMetadataRequest, GetMetadataResponse] =
      getMetadataRequestBuilder(channel.internalChannel)

    def getMetadata(in: GetMetadataRequest): Future[GetMetadataResponse] =
      getMetadata().invoke(in)

    override def setMetadata()
    : SingleResponseRequestBuilder[SetMetadataRequest, SetMetadataResponse] =
      setMetadataRequestBuilder(channel.internalChannel)

    def setMetadata(in: SetMetadataRequest): Future[SetMetadataResponse] =
      setMetadata().invoke(in)

    /**
     * Closes the channel, but only when this client created it itself;
     * a channel passed in from outside has to be closed by its owner.
     */
    override def close(): scala.concurrent.Future[Done] =
      // Without ownership the exception is thrown directly, not returned inside a failed Future,
      // so a caller who only maps over the result never sees it.
      if (isChannelOwned) channel.close()
      else throw new GrpcClientCloseException()

    /**
     * Follows the channel's own completion whatever the ownership flag says, so on a shared
     * channel this completes only when the owner closes it.
     */
    override def closed: scala.concurrent.Future[Done] =
      channel.closed
  }
}

/**
 * Every builder method defaults to ???, which throws scala.NotImplementedError when called.
 * DefaultDaprClient overrides all of them, and any other implementation must do the same before
 * its builder methods can be used.
 */
@org.apache.pekko.grpc.PekkoGrpcGenerated
trait DaprClientPowerApi {

  /**
   * Each signature here must match the override in DefaultDaprClient exactly. If a type changes
   * here but not there, the override no longer compiles.
   */
  def abolishService()
      : SingleResponseRequestBuilder[AbolishRequest, AbolishResponse] = ???

  def establishService()
      : SingleResponseRequestBuilder[EstablishRequest, EstablishResponse] = ???

  def keepAliveService(): StreamResponseRequestBuilder[
    Source[KeepAliveRequest, NotUsed],
    KeepAliveResponse] = ???

  def invokeService(): SingleResponseRequestBuilder[
    InvokeService,
    InvokeResponse] = ???

  def invokeBinding(): SingleResponseRequestBuilder[
    InvokeBindingRequest,
    InvokeBindingResponse] = ???

  def getState(): SingleResponseRequestBuilder[
    GetStateRequest,
    GetStateResponse] = ???

  def getBulkState(): SingleResponseRequestBuilder[
    GetBulkStateRequest,
    GetBulkStateResponse] = ???

  def deleteState(): SingleResponseRequestBuilder[
    DeleteStateRequest,
    com.google.protobuf.empty.Empty] = ???

  def deleteBulkState(): SingleResponseRequestBuilder[
    DeleteBulkStateRequest,
    com.google.protobuf.empty.Empty] = ???

  def setState(): SingleResponseRequestBuilder[
    SetStateRequest,
    com.google.protobuf.empty.Empty] = ???

  def executeState(): SingleResponseRequestBuilder[
    ExecuteStateRequest,
    ExecuteStateResponse] = ???

  def getSecret(): SingleResponseRequestBuilder[
    GetSecretRequest,
    GetSecretResponse] = ???

  def getBulkSecret(): SingleResponseRequestBuilder[
    GetBulkSecretRequest,
    GetBulkSecretResponse] = ???

  def getMetadata(): SingleResponseRequestBuilder[
    GetMetadataRequest,
    GetMetadataResponse] = ???

  def setMetadata(): SingleResponseRequestBuilder[
    SetMetadataRequest,
    SetMetadataResponse] = ???
}
