/*
 * Client for the Proxy gRPC service, where every remote operation is a unary call offered in two
 * forms: a method taking the request and returning a Future, and a method returning a request
 * builder that can be adjusted before it is invoked. Construction goes through ProxyClient.apply,
 * which wraps a GrpcChannel in DefaultProxyClient and records whether the client owns that
 * channel. Every call follows the same path: the no-argument method builds a fresh
 * ScalaUnaryRequestBuilder from the operation's method descriptor, the shared call options and the
 * channel's settings, and the one-argument overload invokes that builder with the request.
 * Ownership matters only in close(), which shuts down an owned channel and refuses to close a
 * borrowed one.
 */
package beldelin.proxy.v1

import beldelin.proxy.v1.Proxy.MethodDescriptors._
import org.apache.pekko
import pekko.actor.ClassicActorSystemProvider
import pekko.grpc.GrpcClientCloseException
import pekko.grpc.GrpcClientSettings
import pekko.grpc.internal.ScalaUnaryRequestBuilder
import pekko.grpc.internal.NettyClientUtils
import pekko.grpc.scaladsl.{SingleResponseRequestBuilder, PekkoGrpcClient}
import pekko.grpc.GrpcChannel
import pekko.Done
import scala.concurrent.ExecutionContext
import scala.concurrent.Future

/**
 * A complete client interface (with power APIs) for the Proxy service.
 */
@pekko.grpc.PekkoGrpcGenerated
trait ProxyClient extends Proxy with ProxyClientPowerApi with PekkoGrpcClient

/**
 * Factory for creating a client for the Proxy service.
 */
@pekko.grpc.PekkoGrpcGenerated
object ProxyClient {
  /**
   * Implements every operation against one channel. isChannelOwned is true only when
   * apply(settings) created the channel, and only close() reads it. The implicit actor system
   * supplies the dispatcher that serves as this client's ExecutionContext, so the client cannot be
   * built without a running classic actor system in implicit scope.
   */
  private class DefaultProxyClient(channel: GrpcChannel, isChannelOwned: Boolean)(implicit sys: ClassicActorSystemProvider) extends ProxyClient {
    /**
     * The classic system's default dispatcher, made implicit so it is in scope for anything in
     * this class that needs an implicit ExecutionContext; no separate thread pool is created per
     * client.
     */
    private implicit val ex: ExecutionContext = sys.classicSystem.dispatcher
    /**
     * Settings are read from the channel rather than passed in separately, so the builders always
     * use the configuration the channel was opened with, including when the caller supplied the
     * channel.
     */
    private val settings: GrpcClientSettings = channel.settings
    /**
     * Call options are derived from those settings once, when the client is constructed, and every
     * builder below shares this same value instead of recomputing it per call.
     */
    private val options = NettyClientUtils.callOptions(settings)

    /**
     * Each helper of this shape pairs one method descriptor from Proxy.MethodDescriptors with the
     * shared options and settings and returns a new builder on every call. A change made by one
     * caller to its builder, such as an added header, therefore never reaches another call. The
     * channel is a parameter so the public method chooses which internal channel to use; every
     * public method passes channel.internalChannel.
     */
    private def getSslRequestBuilder(channel: pekko.grpc.internal.InternalChannel) =
      new ScalaUnaryRequestBuilder(getSslDescriptor, channel, options, settings)

    /**
     * Same construction as getSsl; only the descriptor differs, and the descriptor alone fixes the
     * remote method and the request and response types the builder accepts.
     */
    private def listSslRequestBuilder(channel: pekko.grpc.internal.InternalChannel) =
      new ScalaUnaryRequestBuilder(listSslDescriptor, channel, options, settings)

    /**
     * Builder for the add operation of the Ssl group; like the others it holds no state of its own
     * beyond the descriptor, channel, options and settings it is given.
     */
    private def addSslRequestBuilder(channel: pekko.grpc.internal.InternalChannel) =
      new ScalaUnaryRequestBuilder(addSslDescriptor, channel, options, settings)

    private def resetSslRequestBuilder(channel: pekko.grpc.internal.InternalChannel) =
      new ScalaUnaryRequestBuilder(resetSslDescriptor, channel, options, settings)

    private def deleteSslRequestBuilder(channel: pekko.grpc.internal.InternalChannel) =
      new ScalaUnaryRequestBuilder(deleteSslDescriptor, channel, options, settings)

    /**
     * The Service group repeats the get, list, add, reset and delete pattern of the Ssl group,
     * differing only in the descriptors that select the remote methods.
     */
    private def getServiceRequestBuilder(channel: pekko.grpc.internal.InternalChannel) =
      new ScalaUnaryRequestBuilder(getServiceDescriptor, channel, options, settings)

    private def listServiceRequestBuilder(channel: pekko.grpc.internal.InternalChannel) =
      new ScalaUnaryRequestBuilder(listServiceDescriptor, channel, options, settings)

    private def addServiceRequestBuilder(channel: pekko.grpc.internal.InternalChannel) =
      new ScalaUnaryRequestBuilder(addServiceDescriptor, channel, options, settings)

    private def resetServiceRequestBuilder(channel: pekko.grpc.internal.InternalChannel) =
      new ScalaUnaryRequestBuilder(resetServiceDescriptor, channel, options, settings)

    private def deleteServiceRequestBuilder(channel: pekko.grpc.internal.InternalChannel) =
      new ScalaUnaryRequestBuilder(deleteServiceDescriptor, channel, options, settings)

    /**
     * The Upstream group follows the same five-operation pattern, with each helper bound to its
     * own descriptor and the shared options.
     */
    private def getUpstreamRequestBuilder(channel: pekko.grpc.internal.InternalChannel) =
      new ScalaUnaryRequestBuilder(getUpstreamDescriptor, channel, options, settings)

    private def listUpstreamRequestBuilder(channel: pekko.grpc.internal.InternalChannel) =
      new ScalaUnaryRequestBuilder(listUpstreamDescriptor, channel, options, settings)

    private def addUpstreamRequestBuilder(channel: pekko.grpc.internal.InternalChannel) =
      new ScalaUnaryRequestBuilder(addUpstreamDescriptor, channel, options, settings)

    private def resetUpstreamRequestBuilder(channel: pekko.grpc.internal.InternalChannel) =
      new ScalaUnaryRequestBuilder(resetUpstreamDescriptor, channel, options, settings)

    private def deleteUpstreamRequestBuilder(channel: pekko.grpc.internal.InternalChannel) =
      new ScalaUnaryRequestBuilder(deleteUpstreamDescriptor, channel, options, settings)

    /**
     * The Policy group uses the same pattern; a new builder is created per call here as well, so
     * nothing is cached between requests.
     */
    private def getPolicyRequestBuilder(channel: pekko.grpc.internal.InternalChannel) =
      new ScalaUnaryRequestBuilder(getPolicyDescriptor, channel, options, settings)

    private def listPolicyRequestBuilder(channel: pekko.grpc.internal.InternalChannel) =
      new ScalaUnaryRequestBuilder(listPolicyDescriptor, channel, options, settings)

    private def addPolicyRequestBuilder(channel: pekko.grpc.internal.InternalChannel) =
      new ScalaUnaryRequestBuilder(addPolicyDescriptor, channel, options, settings)

    private def resetPolicyRequestBuilder(channel: pekko.grpc.internal.InternalChannel) =
      new ScalaUnaryRequestBuilder(resetPolicyDescriptor, channel, options, settings)

    private def deletePolicyRequestBuilder(channel: pekko.grpc.internal.InternalChannel) =
      new ScalaUnaryRequestBuilder(deletePolicyDescriptor, channel, options, settings)

    /**
     * The Consumer group's helpers, built exactly like the groups above.
     */
    private def getConsumerRequestBuilder(channel: pekko.grpc.internal.InternalChannel) =
      new ScalaUnaryRequestBuilder(getConsumerDescriptor, channel, options, settings)

    private def listConsumerRequestBuilder(channel: pekko.grpc.internal.InternalChannel) =
      new ScalaUnaryRequestBuilder(listConsumerDescriptor, channel, options, settings)

    private def addConsumerRequestBuilder(channel: pekko.grpc.internal.InternalChannel) =
      new ScalaUnaryRequestBuilder(addConsumerDescriptor, channel, options, settings)

    private def resetConsumerRequestBuilder(channel: pekko.grpc.internal.InternalChannel) =
      new ScalaUnaryRequestBuilder(resetConsumerDescriptor, channel, options, settings)

    private def deleteConsumerRequestBuilder(channel: pekko.grpc.internal.InternalChannel) =
      new ScalaUnaryRequestBuilder(deleteConsumerDescriptor, channel, options, settings)

    /**
     * The ConsumerGroup group's helpers; each takes its descriptor from Proxy.MethodDescriptors
     * and nothing else varies.
     */
    private def getConsumerGroupRequestBuilder(channel: pekko.grpc.internal.InternalChannel) =
      new ScalaUnaryRequestBuilder(getConsumerGroupDescriptor, channel, options, settings)

    private def listConsumerGroupRequestBuilder(channel: pekko.grpc.internal.InternalChannel) =
      new ScalaUnaryRequestBuilder(listConsumerGroupDescriptor, channel, options, settings)

    private def addConsumerGroupRequestBuilder(channel: pekko.grpc.internal.InternalChannel) =
      new ScalaUnaryRequestBuilder(addConsumerGroupDescriptor, channel, options, settings)

    private def resetConsumerGroupRequestBuilder(channel: pekko.grpc.internal.InternalChannel) =
      new ScalaUnaryRequestBuilder(resetConsumerGroupDescriptor, channel, options, settings)

    private def deleteConsumerGroupRequestBuilder(channel: pekko.grpc.internal.InternalChannel) =
      new ScalaUnaryRequestBuilder(deleteConsumerGroupDescriptor, channel, options, settings)

    /**
     * The DataSource group's helpers, following the same get, list, add, reset and delete layout.
     */
    private def getDataSourceRequestBuilder(channel: pekko.grpc.internal.InternalChannel) =
      new ScalaUnaryRequestBuilder(getDataSourceDescriptor, channel, options, settings)

    private def listDataSourceRequestBuilder(channel: pekko.grpc.internal.InternalChannel) =
      new ScalaUnaryRequestBuilder(listDataSourceDescriptor, channel, options, settings)

    private def addDataSourceRequestBuilder(channel: pekko.grpc.internal.InternalChannel) =
      new ScalaUnaryRequestBuilder(addDataSourceDescriptor, channel, options, settings)

    private def resetDataSourceRequestBuilder(channel: pekko.grpc.internal.InternalChannel) =
      new ScalaUnaryRequestBuilder(resetDataSourceDescriptor, channel, options, settings)

    private def deleteDataSourceRequestBuilder(channel: pekko.grpc.internal.InternalChannel) =
      new ScalaUnaryRequestBuilder(deleteDataSourceDescriptor, channel, options, settings)

    /**
     * The Discovery group's helpers, again one fresh builder per call from the shared options and
     * settings.
     */
    private def getDiscoveryRequestBuilder(channel: pekko.grpc.internal.InternalChannel) =
      new ScalaUnaryRequestBuilder(getDiscoveryDescriptor, channel, options, settings)

    private def listDiscoveryRequestBuilder(channel: pekko.grpc.internal.InternalChannel) =
      new ScalaUnaryRequestBuilder(listDiscoveryDescriptor, channel, options, settings)

    private def addDiscoveryRequestBuilder(channel: pekko.grpc.internal.InternalChannel) =
      new ScalaUnaryRequestBuilder(addDiscoveryDescriptor, channel, options, settings)

    private def resetDiscoveryRequestBuilder(channel: pekko.grpc.internal.InternalChannel) =
      new ScalaUnaryRequestBuilder(resetDiscoveryDescriptor, channel, options, settings)

    private def deleteDiscoveryRequestBuilder(channel: pekko.grpc.internal.InternalChannel) =
      new ScalaUnaryRequestBuilder(deleteDiscoveryDescriptor, channel, options, settings)

    /**
     * The Tap group has seven operations rather than five: besides get, list, add, reset and
     * delete, it has getTapInfo and listTapEvent, which are built the same way.
     */
    private def getTapRequestBuilder(channel: pekko.grpc.internal.InternalChannel) =
      new ScalaUnaryRequestBuilder(getTapDescriptor, channel, options, settings)

    private def getTapInfoRequestBuilder(channel: pekko.grpc.internal.InternalChannel) =
      new ScalaUnaryRequestBuilder(getTapInfoDescriptor, channel, options, settings)

    private def listTapRequestBuilder(channel: pekko.grpc.internal.InternalChannel) =
      new ScalaUnaryRequestBuilder(listTapDescriptor, channel, options, settings)

    private def listTapEventRequestBuilder(channel: pekko.grpc.internal.InternalChannel) =
      new ScalaUnaryRequestBuilder(listTapEventDescriptor, channel, options, settings)

    private def addTapRequestBuilder(channel: pekko.grpc.internal.InternalChannel) =
      new ScalaUnaryRequestBuilder(addTapDescriptor, channel, options, settings)

    private def resetTapRequestBuilder(channel: pekko.grpc.internal.InternalChannel) =
      new ScalaUnaryRequestBuilder(resetTapDescriptor, channel, options, settings)

    private def deleteTapRequestBuilder(channel: pekko.grpc.internal.InternalChannel) =
      new ScalaUnaryRequestBuilder(deleteTapDescriptor, channel, options, settings)

    /**
     * The three parse operations stand outside the resource groups and have no add, reset or
     * delete counterparts, but their builders are made in the same unary way.
     */
    private def parseCertificateRequestBuilder(channel: pekko.grpc.internal.InternalChannel) =
      new ScalaUnaryRequestBuilder(parseCertificateDescriptor, channel, options, settings)

    private def parsePrivateKeyRequestBuilder(channel: pekko.grpc.internal.InternalChannel) =
      new ScalaUnaryRequestBuilder(parsePrivateKeyDescriptor, channel, options, settings)

    private def parsePublicKeyRequestBuilder(channel: pekko.grpc.internal.InternalChannel) =
      new ScalaUnaryRequestBuilder(parsePublicKeyDescriptor, channel, options, settings)

    /**
     * Builder form of the call: returns a builder that has not been sent yet, bound to this
     * client's channel, so callers can add headers or other per-call settings before invoking it.
     * Each call returns a distinct builder.
     */
    override def getSsl(): SingleResponseRequestBuilder[GetSslRequest, GetSslResponse] = getSslRequestBuilder(channel.internalChannel)

    /**
     * One-shot form: builds a default builder and invokes it at once with the request. The Future
     * completes with the server's response or fails with the call's error, and no per-call
     * customisation is possible through this overload.
     */
    def getSsl(in: GetSslRequest): Future[GetSslResponse] = getSsl().invoke(in)

    /**
     * Returns a new builder for listSsl; changes to it apply to that builder's calls only.
     */
    override def listSsl(): SingleResponseRequestBuilder[ListSslRequest, ListSslResponse] = listSslRequestBuilder(channel.internalChannel)

    /**
     * Invokes a default listSsl builder, so this call runs with the shared call options unchanged.
     */
    def listSsl(in: ListSslRequest): Future[ListSslResponse] = listSsl().invoke(in)

    override def addSsl(): SingleResponseRequestBuilder[AddSslRequest, AddSslResponse] = addSslRequestBuilder(channel.internalChannel)

    def addSsl(in: AddSslRequest): Future[AddSslResponse] = addSsl().invoke(in)

    override def resetSsl(): SingleResponseRequestBuilder[ResetSslRequest, ResetSslResponse] = resetSslRequestBuilder(channel.internalChannel)

    def resetSsl(in: ResetSslRequest): Future[ResetSslResponse] = resetSsl().invoke(in)

    override def deleteSsl(): SingleResponseRequestBuilder[DeleteSslRequest, DeleteSslResponse] = deleteSslRequestBuilder(channel.internalChannel)

    def deleteSsl(in: DeleteSslRequest): Future[DeleteSslResponse] = deleteSsl().invoke(in)

    /**
     * Service operations follow the Ssl pattern: the no-argument method hands out a fresh builder,
     * and the overload taking a request invokes one straight away.
     */
    override def getService(): SingleResponseRequestBuilder[GetServiceRequest, GetServiceResponse] = getServiceRequestBuilder(channel.internalChannel)

    /**
     * Each call builds its own builder before invoking, so concurrent calls through this method
     * share only the channel and options.
     */
    def getService(in: GetServiceRequest): Future[GetServiceResponse] = getService().invoke(in)

    override def listService(): SingleResponseRequestBuilder[ListServiceRequest, ListServiceResponse] = listServiceRequestBuilder(channel.internalChannel)

    def listService(in: ListServiceRequest): Future[ListServiceResponse] = listService().invoke(in)

    override def addService(): SingleResponseRequestBuilder[AddServiceRequest, AddServiceResponse] = addServiceRequestBuilder(channel.internalChannel)

    def addService(in: AddServiceRequest): Future[AddServiceResponse] = addService().invoke(in)

    override def resetService(): SingleResponseRequestBuilder[ResetServiceRequest, ResetServiceResponse] = resetServiceRequestBuilder(channel.internalChannel)

    def resetService(in: ResetServiceRequest): Future[ResetServiceResponse] = resetService().invoke(in)

    override def deleteService(): SingleResponseRequestBuilder[DeleteServiceRequest, DeleteServiceResponse] = deleteServiceRequestBuilder(channel.internalChannel)

    def deleteService(in: DeleteServiceRequest): Future[DeleteServiceResponse] = deleteService().invoke(in)

    /**
     * Upstream operations pair a builder method with a one-shot overload, as above.
     */
    override def getUpstream(): SingleResponseRequestBuilder[GetUpstreamRequest, GetUpstreamResponse] = getUpstreamRequestBuilder(channel.internalChannel)

    /**
     * The returned Future fails if the call fails; there is no retry logic in this method.
     */
    def getUpstream(in: GetUpstreamRequest): Future[GetUpstreamResponse] = getUpstream().invoke(in)

    override def listUpstream(): SingleResponseRequestBuilder[ListUpstreamRequest, ListUpstreamResponse] = listUpstreamRequestBuilder(channel.internalChannel)

    def listUpstream(in: ListUpstreamRequest): Future[ListUpstreamResponse] = listUpstream().invoke(in)

    override def addUpstream(): SingleResponseRequestBuilder[AddUpstreamRequest, AddUpstreamResponse] = addUpstreamRequestBuilder(channel.internalChannel)

    def addUpstream(in: AddUpstreamRequest): Future[AddUpstreamResponse] = addUpstream().invoke(in)

    override def resetUpstream(): SingleResponseRequestBuilder[ResetUpstreamRequest, ResetUpstreamResponse] = resetUpstreamRequestBuilder(channel.internalChannel)

    def resetUpstream(in: ResetUpstreamRequest): Future[ResetUpstreamResponse] = resetUpstream().invoke(in)

    override def deleteUpstream(): SingleResponseRequestBuilder[DeleteUpstreamRequest, DeleteUpstreamResponse] = deleteUpstreamRequestBuilder(channel.internalChannel)

    def deleteUpstream(in: DeleteUpstreamRequest): Future[DeleteUpstreamResponse] = deleteUpstream().invoke(in)

    /**
     * Policy operations, same two-form pattern.
     */
    override def getPolicy(): SingleResponseRequestBuilder[GetPolicyRequest, GetPolicyResponse] = getPolicyRequestBuilder(channel.internalChannel)

    def getPolicy(in: GetPolicyRequest): Future[GetPolicyResponse] = getPolicy().invoke(in)

    override def listPolicy(): SingleResponseRequestBuilder[ListPolicyRequest, ListPolicyResponse] = listPolicyRequestBuilder(channel.internalChannel)

    def listPolicy(in: ListPolicyRequest): Future[ListPolicyResponse] = listPolicy().invoke(in)

    override def addPolicy(): SingleResponseRequestBuilder[AddPolicyRequest, AddPolicyResponse] = addPolicyRequestBuilder(channel.internalChannel)

    def addPolicy(in: AddPolicyRequest): Future[AddPolicyResponse] = addPolicy().invoke(in)

    override def resetPolicy(): SingleResponseRequestBuilder[ResetPolicyRequest, ResetPolicyResponse] = resetPolicyRequestBuilder(channel.internalChannel)

    def resetPolicy(in: ResetPolicyRequest): Future[ResetPolicyResponse] = resetPolicy().invoke(in)

    override def deletePolicy(): SingleResponseRequestBuilder[DeletePolicyRequest, DeletePolicyResponse] = deletePolicyRequestBuilder(channel.internalChannel)

    def deletePolicy(in: DeletePolicyRequest): Future[DeletePolicyResponse] = deletePolicy().invoke(in)

    /**
     * Consumer operations, same two-form pattern; the builder form is the way to attach per-call
     * headers.
     */
    override def getConsumer(): SingleResponseRequestBuilder[GetConsumerRequest, GetConsumerResponse] = getConsumerRequestBuilder(channel.internalChannel)

    def getConsumer(in: GetConsumerRequest): Future[GetConsumerResponse] = getConsumer().invoke(in)

    override def listConsumer(): SingleResponseRequestBuilder[ListConsumerRequest, ListConsumerResponse] = listConsumerRequestBuilder(channel.internalChannel)

    def listConsumer(in: ListConsumerRequest): Future[ListConsumerResponse] = listConsumer().invoke(in)

    override def addConsumer(): SingleResponseRequestBuilder[AddConsumerRequest, AddConsumerResponse] = addConsumerRequestBuilder(channel.internalChannel)

    def addConsumer(in: AddConsumerRequest): Future[AddConsumerResponse] = addConsumer().invoke(in)

    override def resetConsumer(): SingleResponseRequestBuilder[ResetConsumerRequest, ResetConsumerResponse] = resetConsumerRequestBuilder(channel.internalChannel)

    def resetConsumer(in: ResetConsumerRequest): Future[ResetConsumerResponse] = resetConsumer().invoke(in)

    override def deleteConsumer(): SingleResponseRequestBuilder[DeleteConsumerRequest, DeleteConsumerResponse] = deleteConsumerRequestBuilder(channel.internalChannel)

    def deleteConsumer(in: DeleteConsumerRequest): Future[DeleteConsumerResponse] = deleteConsumer().invoke(in)

    /**
     * ConsumerGroup operations, exposed both as builders and as one-shot calls.
     */
    override def getConsumerGroup(): SingleResponseRequestBuilder[GetConsumerGroupRequest, GetConsumerGroupResponse] = getConsumerGroupRequestBuilder(channel.internalChannel)

    def getConsumerGroup(in: GetConsumerGroupRequest): Future[GetConsumerGroupResponse] = getConsumerGroup().invoke(in)

    override def listConsumerGroup(): SingleResponseRequestBuilder[ListConsumerGroupRequest, ListConsumerGroupResponse] = listConsumerGroupRequestBuilder(channel.internalChannel)

    def listConsumerGroup(in: ListConsumerGroupRequest): Future[ListConsumerGroupResponse] = listConsumerGroup().invoke(in)

    override def addConsumerGroup(): SingleResponseRequestBuilder[AddConsumerGroupRequest, AddConsumerGroupResponse] = addConsumerGroupRequestBuilder(channel.internalChannel)

    def addConsumerGroup(in: AddConsumerGroupRequest): Future[AddConsumerGroupResponse] = addConsumerGroup().invoke(in)

    override def resetConsumerGroup(): SingleResponseRequestBuilder[ResetConsumerGroupRequest, ResetConsumerGroupResponse] = resetConsumerGroupRequestBuilder(channel.internalChannel)

    def resetConsumerGroup(in: ResetConsumerGroupRequest): Future[ResetConsumerGroupResponse] = resetConsumerGroup().invoke(in)

    override def deleteConsumerGroup(): SingleResponseRequestBuilder[DeleteConsumerGroupRequest, DeleteConsumerGroupResponse] = deleteConsumerGroupRequestBuilder(channel.internalChannel)

    def deleteConsumerGroup(in: DeleteConsumerGroupRequest): Future[DeleteConsumerGroupResponse] = deleteConsumerGroup().invoke(in)

    /**
     * DataSource operations, same layout as the groups above.
     */
    override def getDataSource(): SingleResponseRequestBuilder[GetDataSourceRequest, GetDataSourceResponse] = getDataSourceRequestBuilder(channel.internalChannel)

    def getDataSource(in: GetDataSourceRequest): Future[GetDataSourceResponse] = getDataSource().invoke(in)

    override def listDataSource(): SingleResponseRequestBuilder[ListDataSourceRequest, ListDataSourceResponse] = listDataSourceRequestBuilder(channel.internalChannel)

    def listDataSource(in: ListDataSourceRequest): Future[ListDataSourceResponse] = listDataSource().invoke(in)

    override def addDataSource(): SingleResponseRequestBuilder[AddDataSourceRequest, AddDataSourceResponse] = addDataSourceRequestBuilder(channel.internalChannel)

    def addDataSource(in: AddDataSourceRequest): Future[AddDataSourceResponse] = addDataSource().invoke(in)

    override def resetDataSource(): SingleResponseRequestBuilder[ResetDataSourceRequest, ResetDataSourceResponse] = resetDataSourceRequestBuilder(channel.internalChannel)

    def resetDataSource(in: ResetDataSourceRequest): Future[ResetDataSourceResponse] = resetDataSource().invoke(in)

    override def deleteDataSource(): SingleResponseRequestBuilder[DeleteDataSourceRequest, DeleteDataSourceResponse] = deleteDataSourceRequestBuilder(channel.internalChannel)

    def deleteDataSource(in: DeleteDataSourceRequest): Future[DeleteDataSourceResponse] = deleteDataSource().invoke(in)

    /**
     * Discovery operations, same layout.
     */
    override def getDiscovery(): SingleResponseRequestBuilder[GetDiscoveryRequest, GetDiscoveryResponse] = getDiscoveryRequestBuilder(channel.internalChannel)

    def getDiscovery(in: GetDiscoveryRequest): Future[GetDiscoveryResponse] = getDiscovery().invoke(in)

    override def listDiscovery(): SingleResponseRequestBuilder[ListDiscoveryRequest, ListDiscoveryResponse] = listDiscoveryRequestBuilder(channel.internalChannel)

    def listDiscovery(in: ListDiscoveryRequest): Future[ListDiscoveryResponse] = listDiscovery().invoke(in)

    override def addDiscovery(): SingleResponseRequestBuilder[AddDiscoveryRequest, AddDiscoveryResponse] = addDiscoveryRequestBuilder(channel.internalChannel)

    def addDiscovery(in: AddDiscoveryRequest): Future[AddDiscoveryResponse] = addDiscovery().invoke(in)

    override def resetDiscovery(): SingleResponseRequestBuilder[ResetDiscoveryRequest, ResetDiscoveryResponse] = resetDiscoveryRequestBuilder(channel.internalChannel)

    def resetDiscovery(in: ResetDiscoveryRequest): Future[ResetDiscoveryResponse] = resetDiscovery().invoke(in)

    override def deleteDiscovery(): SingleResponseRequestBuilder[DeleteDiscoveryRequest, DeleteDiscoveryResponse] = deleteDiscoveryRequestBuilder(channel.internalChannel)

    def deleteDiscovery(in: DeleteDiscoveryRequest): Future[DeleteDiscoveryResponse] = deleteDiscovery().invoke(in)

    /**
     * Tap operations, including the getTapInfo and listTapEvent extras, keep the same two forms.
     */
    override def getTap(): SingleResponseRequestBuilder[GetTapRequest, GetTapResponse] = getTapRequestBuilder(channel.internalChannel)

    def getTap(in: GetTapRequest): Future[GetTapResponse] = getTap().invoke(in)

    override def getTapInfo(): SingleResponseRequestBuilder[GetTapInfoRequest, GetTapInfoResponse] = getTapInfoRequestBuilder(channel.internalChannel)

    def getTapInfo(in: GetTapInfoRequest): Future[GetTapInfoResponse] = getTapInfo().invoke(in)

    override def listTap(): SingleResponseRequestBuilder[ListTapRequest, ListTapResponse] = listTapRequestBuilder(channel.internalChannel)

    def listTap(in: ListTapRequest): Future[ListTapResponse] = listTap().invoke(in)

    /**
     * Although named as a listing of events, this is still a unary call that yields a single
     * ListTapEventResponse, not a stream.
     */
    override def listTapEvent(): SingleResponseRequestBuilder[ListTapEventRequest, ListTapEventResponse] = listTapEventRequestBuilder(channel.internalChannel)

    def listTapEvent(in: ListTapEventRequest): Future[ListTapEventResponse] = listTapEvent().invoke(in)

    override def addTap(): SingleResponseRequestBuilder[AddTapRequest, AddTapResponse] = addTapRequestBuilder(channel.internalChannel)

    def addTap(in: AddTapRequest): Future[AddTapResponse] = addTap().invoke(in)

    override def resetTap(): SingleResponseRequestBuilder[ResetTapRequest, ResetTapResponse] = resetTapRequestBuilder(channel.internalChannel)

    def resetTap(in: ResetTapRequest): Future[ResetTapResponse] = resetTap().invoke(in)

    override def deleteTap(): SingleResponseRequestBuilder[DeleteTapRequest, DeleteTapResponse] = deleteTapRequestBuilder(channel.internalChannel)

    def deleteTap(in: DeleteTapRequest): Future[DeleteTapResponse] = deleteTap().invoke(in)

    /**
     * Parse operations send a single request and receive a single parsed response through the same
     * unary path.
     */
    override def parseCertificate(): SingleResponseRequestBuilder[ParseCertificateRequest, ParseCertificateResponse] = parseCertificateRequestBuilder(channel.internalChannel)

    def parseCertificate(in: ParseCertificateRequest): Future[ParseCertificateResponse] = parseCertificate().invoke(in)

    override def parsePrivateKey(): SingleResponseRequestBuilder[ParsePrivateKeyRequest, ParsePrivateKeyResponse] = parsePrivateKeyRequestBuilder(channel.internalChannel)

    def parsePrivateKey(in: ParsePrivateKeyRequest): Future[ParsePrivateKeyResponse] = parsePrivateKey().invoke(in)

    override def parsePublicKey(): SingleResponseRequestBuilder[ParsePublicKeyRequest, ParsePublicKeyResponse] = parsePublicKeyRequestBuilder(channel.internalChannel)

    /**
     * Last of the one-shot calls; like every other, it builds a builder from
     * channel.internalChannel and invokes it with the given request.
     */
    def parsePublicKey(in: ParsePublicKeyRequest): Future[ParsePublicKeyResponse] = parsePublicKey().invoke(in)

    /**
     * Only an owned channel is closed here, and the returned Future completes when that shutdown
     * does. When the channel was supplied by the caller, the exception is thrown directly from
     * close() rather than returned as a failed Future, so callers must catch it, and the channel
     * stays open for its owner.
     */
    override def close(): Future[Done] =
      // Every builder this client hands out shares this one channel, so closing it affects all of
      // them at once.
      if (isChannelOwned) channel.close()
      else throw new GrpcClientCloseException()

    /**
     * Follows the channel's own lifecycle whatever the ownership, so for a borrowed channel it
     * completes when the owner closes that channel, even though close() on this client throws.
     */
    override def closed: Future[Done] = channel.closed()
  }

  /**
   * Creates a [[ProxyClient]] using settings from the passed in
   * [[pekko.grpc.GrpcClientSettings]] configuration.
   */
  def apply(settings: GrpcClientSettings)(implicit sys: ClassicActorSystemProvider): ProxyClient = {
    // Opens a new channel from the settings and marks it as owned, so close() on the returned
    // client shuts it down. Each call opens a separate channel, so clients built this way never
    // share connections.
    new DefaultProxyClient(GrpcChannel(settings), isChannelOwned = true)
  }

  /**
   * Creates a [[ProxyClient]] using the given [[pekko.grpc.GrpcChannel]].
   */
  def apply(channel: GrpcChannel)(implicit sys: ClassicActorSystemProvider): ProxyClient =
    // Borrows an existing channel, which several clients may share; the client marks it as not
    // owned, so close() throws and the caller remains responsible for closing the channel.
    new DefaultProxyClient(channel, isChannelOwned = false)
}

/**
 * Power APIs for the Proxy service.
 */
@pekko.grpc.PekkoGrpcGenerated
trait ProxyClientPowerApi {

  /**
   * Each default here throws NotImplementedError through ???, so a builder method works only where
   * an implementation such as DefaultProxyClient overrides it. ProxyClient mixes this trait in so
   * that the builder methods are reachable through the client type.
   */
  def getSsl(): SingleResponseRequestBuilder[GetSslRequest, GetSslResponse] = ???

  def listSsl(): SingleResponseRequestBuilder[ListSslRequest, ListSslResponse] = ???

  def addSsl(): SingleResponseRequestBuilder[AddSslRequest, AddSslResponse] = ???

  def resetSsl(): SingleResponseRequestBuilder[ResetSslRequest, ResetSslResponse] = ???

  def deleteSsl(): SingleResponseRequestBuilder[DeleteSslRequest, DeleteSslResponse] = ???

  /**
   * Service builder declarations: same default, overridden in DefaultProxyClient.
   */
  def getService(): SingleResponseRequestBuilder[GetServiceRequest, GetServiceResponse] = ???

  def listService(): SingleResponseRequestBuilder[ListServiceRequest, ListServiceResponse] = ???

  def addService(): SingleResponseRequestBuilder[AddServiceRequest, AddServiceResponse] = ???

  def resetService(): SingleResponseRequestBuilder[ResetServiceRequest, ResetServiceResponse] = ???

  def deleteService(): SingleResponseRequestBuilder[DeleteServiceRequest, DeleteServiceResponse] = ???

  /**
   * Upstream builder declarations, all throwing unless overridden.
   */
  def getUpstream(): SingleResponseRequestBuilder[GetUpstreamRequest, GetUpstreamResponse] = ???

  def listUpstream(): SingleResponseRequestBuilder[ListUpstreamRequest, ListUpstreamResponse] = ???

  def addUpstream(): SingleResponseRequestBuilder[AddUpstreamRequest, AddUpstreamResponse] = ???

  def resetUpstream(): SingleResponseRequestBuilder[ResetUpstreamRequest, ResetUpstreamResponse] = ???

  def deleteUpstream(): SingleResponseRequestBuilder[DeleteUpstreamRequest, DeleteUpstreamResponse] = ???

  /**
   * Policy builder declarations; DefaultProxyClient overrides each of them with a fresh
   * ScalaUnaryRequestBuilder.
   */
  def getPolicy(): SingleResponseRequestBuilder[GetPolicyRequest, GetPolicyResponse] = ???

  def listPolicy(): SingleResponseRequestBuilder[ListPolicyRequest, ListPolicyResponse] = ???

  def addPolicy(): SingleResponseRequestBuilder[AddPolicyRequest, AddPolicyResponse] = ???

  def resetPolicy(): SingleResponseRequestBuilder[ResetPolicyRequest, ResetPolicyResponse] = ???

  def deletePolicy(): SingleResponseRequestBuilder[DeletePolicyRequest, DeletePolicyResponse] = ???

  /**
   * Consumer builder declarations, same default behaviour.
   */
  def getConsumer(): SingleResponseRequestBuilder[GetConsumerRequest, GetConsumerResponse] = ???

  def listConsumer(): SingleResponseRequestBuilder[ListConsumerRequest, ListConsumerResponse] = ???

  def addConsumer(): SingleResponseRequestBuilder[AddConsumerRequest, AddConsumerResponse] = ???

  def resetConsumer(): SingleResponseRequestBuilder[ResetConsumerRequest, ResetConsumerResponse] = ???

  def deleteConsumer(): SingleResponseRequestBuilder[DeleteConsumerRequest, DeleteConsumerResponse] = ???

  /**
   * ConsumerGroup builder declarations, same default behaviour.
   */
  def getConsumerGroup(): SingleResponseRequestBuilder[GetConsumerGroupRequest, GetConsumerGroupResponse] = ???

  def listConsumerGroup(): SingleResponseRequestBuilder[ListConsumerGroupRequest, ListConsumerGroupResponse] = ???

  def addConsumerGroup(): SingleResponseRequestBuilder[AddConsumerGroupRequest, AddConsumerGroupResponse] = ???

  def resetConsumerGroup(): SingleResponseRequestBuilder[ResetConsumerGroupRequest, ResetConsumerGroupResponse] = ???

  def deleteConsumerGroup(): SingleResponseRequestBuilder[DeleteConsumerGroupRequest, DeleteConsumerGroupResponse] = ???

  /**
   * DataSource builder declarations, same default behaviour.
   */
  def getDataSource(): SingleResponseRequestBuilder[GetDataSourceRequest, GetDataSourceResponse] = ???

  def listDataSource(): SingleResponseRequestBuilder[ListDataSourceRequest, ListDataSourceResponse] = ???

  def addDataSource(): SingleResponseRequestBuilder[AddDataSourceRequest, AddDataSourceResponse] = ???

  def resetDataSource(): SingleResponseRequestBuilder[ResetDataSourceRequest, ResetDataSourceResponse] = ???

  def deleteDataSource(): SingleResponseRequestBuilder[DeleteDataSourceRequest, DeleteDataSourceResponse] = ???

  /**
   * Discovery builder declarations, same default behaviour.
   */
  def getDiscovery(): SingleResponseRequestBuilder[GetDiscoveryRequest, GetDiscoveryResponse] = ???

  def listDiscovery(): SingleResponseRequestBuilder[ListDiscoveryRequest, ListDiscoveryResponse] = ???

  def addDiscovery(): SingleResponseRequestBuilder[AddDiscoveryRequest, AddDiscoveryResponse] = ???

  def resetDiscovery(): SingleResponseRequestBuilder[ResetDiscoveryRequest, ResetDiscoveryResponse] = ???

  def deleteDiscovery(): SingleResponseRequestBuilder[DeleteDiscoveryRequest, DeleteDiscoveryResponse] = ???

  /**
   * Tap builder declarations, covering all seven Tap operations.
   */
  def getTap(): SingleResponseRequestBuilder[GetTapRequest, GetTapResponse] = ???

  def getTapInfo(): SingleResponseRequestBuilder[GetTapInfoRequest, GetTapInfoResponse] = ???

  def listTap(): SingleResponseRequestBuilder[ListTapRequest, ListTapResponse] = ???

  def listTapEvent(): SingleResponseRequestBuilder[ListTapEventRequest, ListTapEventResponse] = ???

  def addTap(): SingleResponseRequestBuilder[AddTapRequest, AddTapResponse] = ???

  def resetTap(): SingleResponseRequestBuilder[ResetTapRequest, ResetTapResponse] = ???

  def deleteTap(): SingleResponseRequestBuilder[DeleteTapRequest, DeleteTapResponse] = ???

  /**
   * Parse builder declarations; calling one on an implementation that does not override it fails
   * with NotImplementedError rather than sending any request.
   */
  def parseCertificate(): SingleResponseRequestBuilder[ParseCertificateRequest, ParseCertificateResponse] = ???

  def parsePrivateKey(): SingleResponseRequestBuilder[ParsePrivateKeyRequest, ParsePrivateKeyResponse] = ???

  /**
   * Last declaration; any new operation needs a matching builder here, an override and a one-shot
   * overload in DefaultProxyClient, and a descriptor in Proxy.MethodDescriptors.
   */
  def parsePublicKey(): SingleResponseRequestBuilder[ParsePublicKeyRequest, ParsePublicKeyResponse] = ???
}
