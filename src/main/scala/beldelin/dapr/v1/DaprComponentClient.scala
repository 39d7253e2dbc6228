/*
 * Builds a Pekko gRPC client for the DaprComponent service's four unary calls: Get, Add, Reset and
 * Delete. The companion's two apply methods differ only in who owns the channel, which decides how
 * close behaves. A private implementation makes a new ScalaUnaryRequestBuilder on every call from
 * the matching method descriptor, the channel's internal channel and shared call options and
 * settings. The plain call forms just invoke such a builder with the request. The closed future is
 * always delegated to the channel.
 */
package beldelin.dapr.v1

import org.apache.pekko
import pekko.grpc.scaladsl.{ SingleResponseRequestBuilder => UnaryBuilder, _ }
import pekko.grpc.internal.{ NettyClientUtils, ScalaUnaryRequestBuilder }
import pekko.actor.ClassicActorSystemProvider
import pekko.grpc.{ GrpcChannel, GrpcClientCloseException, GrpcClientSettings, PekkoGrpcGenerated }
import pekko.Done
import scala.concurrent.ExecutionContext
import scala.concurrent.Future

import beldelin.dapr.v1.DaprComponent.MethodDescriptors

/**
 * gRPC client for the DaprComponent service.
 *
 * User code will usually call `DaprComponentClient(...)` to retrieve an instance of this class:
 * {{{
 *    val client = DaprComponentClient(GrpcClientSettings.connectToServiceAt("localhost", 8080))
 *    ...
 *    client.close()
 * }}}
 *
 * The service offers the unary calls Get, Add, Reset and Delete.
 */
@PekkoGrpcGenerated
trait DaprComponentClient extends DaprComponent with DaprComponentClientPowerApi with PekkoGrpcClient

@PekkoGrpcGenerated
object DaprComponentClient {

  /**
   * Creates a [[DaprComponentClient]] to communicate with a server fulfilling the beldelin.dapr.v1.DaprComponent service using the
   * given [[pekko.grpc.GrpcClientSettings]].
   *
   * The client owns the channel it creates, so `close()` shuts that channel down.
   *
   * The returned [[DaprComponentClient]] is thread-safe and reusable across requests.
   */
  def apply(settings: GrpcClientSettings)(implicit sys: ClassicActorSystemProvider): DaprComponentClient =
    // Wraps the settings in a new channel and marks it owned, so that this client's close shuts
    // that channel down.
    new DefaultDaprComponentClient(GrpcChannel(settings), isChannelOwned = true)(sys)

  /**
   * Creates a [[DaprComponentClient]] to communicate with a server fulfilling the beldelin.dapr.v1.DaprComponent service using the
   * given [[pekko.grpc.GrpcChannel]].
   *
   * The channel stays owned by the caller; calling `close()` on the client fails.
   *
   * The returned [[DaprComponentClient]] is thread-safe and reusable across requests.
   */
  def apply(channel: GrpcChannel)(implicit sys: ClassicActorSystemProvider): DaprComponentClient =
    // The ownership flag is false here, so the caller keeps managing this channel's lifetime.
    new DefaultDaprComponentClient(channel, isChannelOwned = false)(sys)

  /**
   * Fields below are computed once per client, and every request from this client shares them.
   */
  private class DefaultDaprComponentClient(channel: GrpcChannel, isChannelOwned: Boolean)(implicit sys: ClassicActorSystemProvider)
      extends DaprComponentClient {

    /**
     * The classic actor system's dispatcher is the implicit execution context in scope for this
     * client.
     */
    implicit private val ex: ExecutionContext = sys.classicSystem.dispatcher

    private val settings = channel.settings
    /**
     * Call options are derived once from the channel settings and reused by all four builder
     * factories.
     */
    private val options = NettyClientUtils.callOptions(settings)
    /**
     * Each factory takes the internal channel as an argument; the call methods pass
     * channel.internalChannel, read anew on every request.
     */
    private def getRequestBuilder(channel: pekko.grpc.internal.InternalChannel) = new ScalaUnaryRequestBuilder(
        MethodDescriptors.getDescriptor, channel, options, settings)
    private def addRequestBuilder(channel: pekko.grpc.internal.InternalChannel) = new ScalaUnaryRequestBuilder(
        MethodDescriptors.addDescriptor, channel, options, settings)
    private def resetRequestBuilder(channel: pekko.grpc.internal.InternalChannel) = new ScalaUnaryRequestBuilder(
        MethodDescriptors.resetDescriptor, channel, options, settings)
    private def deleteRequestBuilder(channel: pekko.grpc.internal.InternalChannel) = new ScalaUnaryRequestBuilder(
        MethodDescriptors.deleteDescriptor, channel, options, settings)

    /**
     * Builds a new request builder on each call, so the lifted form can be customised per request
     * before invoking.
     */
    override def get(): UnaryBuilder[GetComponentRequest, GetComponentResponse] =
      getRequestBuilder(channel.internalChannel)
    /**
     * The plain form is get() followed by invoke, so no extra request metadata is sent.
     */
    def get(in: GetComponentRequest): Future[GetComponentResponse] =
      get().invoke(in)
    override def add(): UnaryBuilder[AddComponentRequest, AddComponentResponse] =
      addRequestBuilder(channel.internalChannel)
    def add(in: AddComponentRequest): Future[AddComponentResponse] =
      add().invoke(in)
    override def reset(): UnaryBuilder[ResetComponentRequest, ResetComponentResponse] =
      resetRequestBuilder(channel.internalChannel)
    def reset(in: ResetComponentRequest): Future[ResetComponentResponse] =
      reset().invoke(in)
    override def delete(): UnaryBuilder[DeleteComponentRequest, DeleteComponentResponse] =
      deleteRequestBuilder(channel.internalChannel)
    def delete(in: DeleteComponentRequest): Future[DeleteComponentResponse] =
      delete().invoke(in)

    /**
     * An owned client closes its channel; otherwise close throws at once instead of returning a
     * failed future.
     */
    override def close(): Future[Done] =
      if (isChannelOwned) channel.close()
      else throw new GrpcClientCloseException()
    /**
     * Completes when the channel closes, whoever closed it, so it works in both ownership modes.
     */
    override def closed: Future[Done] = channel.closed()
  }
}

/**
 * Lower level "lifted" versions of the calls, giving access to request builders.
 */
@PekkoGrpcGenerated
trait DaprComponentClientPowerApi {

  /**
   * ??? throws NotImplementedError; DefaultDaprComponentClient overrides all four methods with
   * real builders.
   */
  def get(): UnaryBuilder[GetComponentRequest, GetComponentResponse] = ???

  def add(): UnaryBuilder[AddComponentRequest, AddComponentResponse] = ???

  def reset(): UnaryBuilder[ResetComponentRequest, ResetComponentResponse] = ???

  def delete(): UnaryBuilder[DeleteComponentRequest, DeleteComponentResponse] = ???
}
