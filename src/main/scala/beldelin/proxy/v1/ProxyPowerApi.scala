/*
 * Declares the asynchronous contract for a gRPC proxy-management service, where each operation
 * takes a typed request message plus the call's Metadata and completes a Future with its own
 * response type. Most resource kinds (Ssl, Service, Upstream, Policy, Consumer, ConsumerGroup,
 * DataSource, Discovery, Tap) share one five-operation shape: get, list, add, reset and delete.
 * Tap adds two extra queries, and three parse calls stand apart. The trait holds no state, so any
 * order between calls, such as adding before getting, is for implementations to enforce.
 */
package beldelin.proxy.v1

import org.apache.pekko.grpc.PekkoGrpcGenerated
import org.apache.pekko.grpc.scaladsl.Metadata
import scala.concurrent.Future

/**
 * The marker annotation comes from Pekko gRPC and adds no methods or behaviour of its own to the
 * trait.
 */
@PekkoGrpcGenerated
trait ProxyPowerApi  {
  /**
   * Every method receives the call's Metadata beside the request, so an implementation can read
   * request headers, for example credentials, before answering. Completing the returned Future
   * with a failure ends that call with an error rather than a response.
   */
  def getSsl(in: GetSslRequest, metadata: Metadata): Future[GetSslResponse]
  def listSsl(in: ListSslRequest, metadata: Metadata): Future[ListSslResponse]
  def addSsl(in: AddSslRequest, metadata: Metadata): Future[AddSslResponse]
  def resetSsl(in: ResetSslRequest, metadata: Metadata): Future[ResetSslResponse]
  def deleteSsl(in: DeleteSslRequest, metadata: Metadata): Future[DeleteSslResponse]
  /**
   * Each resource kind repeats the same five signatures, differing only in its request and
   * response types, so adding a kind means adding five matching methods.
   */
  def getService(in: GetServiceRequest, metadata: Metadata): Future[GetServiceResponse]
  def listService(in: ListServiceRequest, metadata: Metadata): Future[ListServiceResponse]
  def addService(in: AddServiceRequest, metadata: Metadata): Future[AddServiceResponse]
  def resetService(in: ResetServiceRequest, metadata: Metadata): Future[ResetServiceResponse]
  def deleteService(in: DeleteServiceRequest, metadata: Metadata): Future[DeleteServiceResponse]
  def getUpstream(in: GetUpstreamRequest, metadata: Metadata): Future[GetUpstreamResponse]
  def listUpstream(in: ListUpstreamRequest, metadata: Metadata): Future[ListUpstreamResponse]
  def addUpstream(in: AddUpstreamRequest, metadata: Metadata): Future[AddUpstreamResponse]
  def resetUpstream(in: ResetUpstreamRequest, metadata: Metadata): Future[ResetUpstreamResponse]
  def deleteUpstream(in: DeleteUpstreamRequest, metadata: Metadata): Future[DeleteUpstreamResponse]
  def getPolicy(in: GetPolicyRequest, metadata: Metadata): Future[GetPolicyResponse]
  def listPolicy(in: ListPolicyRequest, metadata: Metadata): Future[ListPolicyResponse]
  def addPolicy(in: AddPolicyRequest, metadata: Metadata): Future[AddPolicyResponse]
  def resetPolicy(in: ResetPolicyRequest, metadata: Metadata): Future[ResetPolicyResponse]
  def deletePolicy(in: DeletePolicyRequest, metadata: Metadata): Future[DeletePolicyResponse]
  def getConsumer(in: GetConsumerRequest, metadata: Metadata): Future[GetConsumerResponse]
  def listConsumer(in: ListConsumerRequest, metadata: Metadata): Future[ListConsumerResponse]
  def addConsumer(in: AddConsumerRequest, metadata: Metadata): Future[AddConsumerResponse]
  def resetConsumer(in: ResetConsumerRequest, metadata: Metadata): Future[ResetConsumerResponse]
  def deleteConsumer(in: DeleteConsumerRequest, metadata: Metadata): Future[DeleteConsumerResponse]
  /**
   * The consumer group methods use their own request and response types, so calls for groups and
   * for single consumers cannot be confused at compile time.
   */
  def getConsumerGroup(in: GetConsumerGroupRequest, metadata: Metadata): Future[GetConsumerGroupResponse]
  def listConsumerGroup(in: ListConsumerGroupRequest, metadata: Metadata): Future[ListConsumerGroupResponse]
  def addConsumerGroup(in: AddConsumerGroupRequest, metadata: Metadata): Future[AddConsumerGroupResponse]
  def resetConsumerGroup(in: ResetConsumerGroupRequest, metadata: Metadata): Future[ResetConsumerGroupResponse]
  def deleteConsumerGroup(in: DeleteConsumerGroupRequest, metadata: Metadata): Future[DeleteConsumerGroupResponse]
  def getDataSource(in: GetDataSourceRequest, metadata: Metadata): Future[GetDataSourceResponse]
  def listDataSource(in: ListDataSourceRequest, metadata: Metadata): Future[ListDataSourceResponse]
  def addDataSource(in: AddDataSourceRequest, metadata: Metadata): Future[AddDataSourceResponse]
  def resetDataSource(in: ResetDataSourceRequest, metadata: Metadata): Future[ResetDataSourceResponse]
  def deleteDataSource(in: DeleteDataSourceRequest, metadata: Metadata): Future[DeleteDataSourceResponse]
  def getDiscovery(in: GetDiscoveryRequest, metadata: Metadata): Future[GetDiscoveryResponse]
  def listDiscovery(in: ListDiscoveryRequest, metadata: Metadata): Future[ListDiscoveryResponse]
  def addDiscovery(in: AddDiscoveryRequest, metadata: Metadata): Future[AddDiscoveryResponse]
  def resetDiscovery(in: ResetDiscoveryRequest, metadata: Metadata): Future[ResetDiscoveryResponse]
  def deleteDiscovery(in: DeleteDiscoveryRequest, metadata: Metadata): Future[DeleteDiscoveryResponse]
  /**
   * Tap is the only resource with more than five operations: getTapInfo and listTapEvent sit
   * beside the usual five, so an implementation must supply seven tap methods.
   */
  def getTap(in: GetTapRequest, metadata: Metadata): Future[GetTapResponse]
  def getTapInfo(in: GetTapInfoRequest, metadata: Metadata): Future[GetTapInfoResponse]
  def listTap(in: ListTapRequest, metadata: Metadata): Future[ListTapResponse]
  def listTapEvent(in: ListTapEventRequest, metadata: Metadata): Future[ListTapEventResponse]
  def addTap(in: AddTapRequest, metadata: Metadata): Future[AddTapResponse]
  def resetTap(in: ResetTapRequest, metadata: Metadata): Future[ResetTapResponse]
  def deleteTap(in: DeleteTapRequest, metadata: Metadata): Future[DeleteTapResponse]
  /**
   * The three parse operations break the per-resource pattern: each is a single request-response
   * call with no list, add, reset or delete counterpart.
   */
  def parseCertificate(in: ParseCertificateRequest, metadata: Metadata): Future[ParseCertificateResponse]
  def parsePrivateKey(in: ParsePrivateKeyRequest, metadata: Metadata): Future[ParsePrivateKeyResponse]
  def parsePublicKey(in: ParsePublicKeyRequest, metadata: Metadata): Future[ParsePublicKeyResponse]
}
