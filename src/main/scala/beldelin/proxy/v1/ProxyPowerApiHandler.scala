/*
 * Routes gRPC-over-HTTP requests for the Proxy service to a ProxyPowerApi implementation and turns
 * each asynchronous reply back into an HTTP response. Every public entry point builds on partial,
 * which matches paths of the form /prefix/method, passes the request to the telemetry hook and
 * then to handle. handle negotiates the wire codec, decodes the request body with the serializer
 * for that method, calls the matching implementation method with metadata taken from the headers,
 * and encodes the result. The apply overloads and withServerReflection add a fallback so that
 * unmatched paths get 404 Not Found, while errors raised inside a matched call become gRPC error
 * trailers through the exception mapper.
 */
package beldelin.proxy.v1

import scala.concurrent.ExecutionContext
import scala.concurrent.Future

import org.apache.pekko
import pekko.actor.ActorSystem
import pekko.actor.ClassicActorSystemProvider
import pekko.annotation.ApiMayChange
import pekko.grpc.PekkoGrpcGenerated
import pekko.grpc.Trailers
import pekko.grpc.internal.TelemetryExtension
import pekko.grpc.scaladsl.{ GrpcExceptionHandler, GrpcMarshalling, MetadataBuilder, ServerReflection, ServiceHandler }
import pekko.http.scaladsl.model.{ HttpRequest, HttpResponse, StatusCodes, Uri }
import pekko.stream.{ Materializer, SystemMaterializer }

/**
 * Holds only stateless factory methods and two shared constant responses, so one handler function
 * built here can serve any number of concurrent requests without coordination.
 */
@ApiMayChange
@PekkoGrpcGenerated
object ProxyPowerApiHandler {

  /**
   * Built once and handed back for every request whose path no route accepts, so a miss never
   * allocates a new Future; the response carries no body, only the 404 status.
   */
  private val notFound = Future.successful(HttpResponse(StatusCodes.NotFound))
  /**
   * Returned when GrpcMarshalling.negotiated finds no codec it can use for the request, so the
   * implementation is never called and the client gets 415 instead of a gRPC error.
   */
  private val unsupportedMediaType = Future.successful(HttpResponse(StatusCodes.UnsupportedMediaType))

  /**
   * Total handler with the default prefix Proxy.name and the default exception mapper; orElse
   * turns the partial function into one that answers every request, sending unmatched paths to the
   * shared 404.
   */
  def apply(implementation: ProxyPowerApi)(implicit system: ClassicActorSystemProvider): HttpRequest => Future[HttpResponse] =
    partial(implementation).orElse { case _ => notFound }

  /**
   * Same as the plain form, but the caller supplies the mapper from Throwable to Trailers while
   * the prefix stays pinned to Proxy.name; the mapper receives the classic ActorSystem when a call
   * fails.
   */
  def apply(implementation: ProxyPowerApi, eHandler: ActorSystem => PartialFunction[Throwable, Trailers])(implicit system: ClassicActorSystemProvider): HttpRequest => Future[HttpResponse] =
    partial(implementation, Proxy.name, eHandler).orElse { case _ => notFound }

  /**
   * Lets the service be mounted under another first path segment; with prefix "p" a call arrives
   * as /p/GetSsl and /Proxy.name/GetSsl is no longer matched.
   */
  def apply(implementation: ProxyPowerApi, prefix: String)(implicit system: ClassicActorSystemProvider): HttpRequest => Future[HttpResponse] =
    partial(implementation, prefix).orElse { case _ => notFound }

  /**
   * Combines a custom prefix with a custom exception mapper; both are passed straight through to
   * partial, and anything partial rejects becomes 404.
   */
  def apply(implementation: ProxyPowerApi, prefix: String, eHandler: ActorSystem => PartialFunction[Throwable, Trailers])(implicit system: ClassicActorSystemProvider): HttpRequest => Future[HttpResponse] =
    partial(implementation, prefix, eHandler).orElse { case _ => notFound }

  /**
   * Serves both this service and gRPC server reflection for the Proxy descriptor; concatOrNotFound
   * tries this service's routes before the reflection routes and answers 404 only when neither
   * matches. Only the default prefix and default mapper are available here.
   */
  def withServerReflection(implementation: ProxyPowerApi)(implicit system: ClassicActorSystemProvider): HttpRequest => Future[HttpResponse] =
    ServiceHandler.concatOrNotFound(
      partial(implementation),
      ServerReflection.partial(List(Proxy)))

  /**
   * Returns a PartialFunction defined only for paths this service owns, so it can be chained with
   * other services' handlers. The materializer, execution context and telemetry hook are resolved
   * once per call to partial, not per request, and are captured by the returned function.
   */
  def partial(implementation: ProxyPowerApi, prefix: String = Proxy.name, eHandler: ActorSystem => PartialFunction[Throwable, Trailers] = GrpcExceptionHandler.defaultMapper)(implicit system: ClassicActorSystemProvider): PartialFunction[HttpRequest, Future[HttpResponse]] = {
    // Needed by GrpcMarshalling.unmarshal, which reads the streamed request entity; it comes from
    // the system so it lives as long as the actor system does.
    implicit val mat: Materializer = SystemMaterializer(system).materializer
    // Implicit context for the flatMap, map and recoverWith stages in handle, so each step after
    // decoding runs on the materializer's dispatcher.
    implicit val ec: ExecutionContext = mat.executionContext
    // Telemetry hook fetched from the system extension; it is consulted only for requests whose
    // path already matched, just before dispatch.
    val spi = TelemetryExtension(system).spi

    // Result comes from a three-stage pipeline per method: decode the body with the request
    // serializer, call the implementation, encode the reply with the response serializer and the
    // writer chosen by negotiation. Any failed stage, including an unknown method name, is caught
    // by recoverWith and mapped through eHandler into a gRPC error response. If negotiated yields
    // None the whole pipeline is skipped and 415 is returned.
    def handle(request: HttpRequest, method: String): Future[HttpResponse] =
      GrpcMarshalling
        .negotiated(request, (reader, writer) =>
          (method match {
            // Template for every arm below: the request and response serializers must belong to
            // the same RPC as the implementation method, since a mismatched pair would decode or
            // encode the wrong message type without any compile-time error at this point.
            case "GetSsl" =>
              // Metadata is built from the headers before the body is read, so the implementation
              // sees the caller's headers even though decoding happens asynchronously.
              val metadata = MetadataBuilder.fromHeaders(request.headers)
              // unmarshal completes with one decoded message; a malformed body fails this Future,
              // which skips the implementation call and goes straight to the error mapping.
              GrpcMarshalling.unmarshal(request.entity)(Proxy.Serializers.beldelin_proxy_v1_common_GetSslRequestSerializer, mat, reader)
                .flatMap(implementation.getSsl(_, metadata))
                .map(e => GrpcMarshalling.marshal(e, eHandler)(Proxy.Serializers.beldelin_proxy_v1_common_GetSslResponseSerializer, writer, system))
            // List calls still take and return a single message each; nothing in this arm streams,
            // so a large listing is decoded and encoded as one body.
            case "ListSsl" =>
              val metadata = MetadataBuilder.fromHeaders(request.headers)
              GrpcMarshalling.unmarshal(request.entity)(Proxy.Serializers.beldelin_proxy_v1_common_ListSslRequestSerializer, mat, reader)
                .flatMap(implementation.listSsl(_, metadata))
                .map(e => GrpcMarshalling.marshal(e, eHandler)(Proxy.Serializers.beldelin_proxy_v1_common_ListSslResponseSerializer, writer, system))
            // The result of addSsl is marshalled only after its Future completes; if the
            // implementation throws instead of returning a failed Future, the exception escapes
            // flatMap as a failed Future and is mapped the same way.
            case "AddSsl" =>
              val metadata = MetadataBuilder.fromHeaders(request.headers)
              GrpcMarshalling.unmarshal(request.entity)(Proxy.Serializers.beldelin_proxy_v1_common_AddSslRequestSerializer, mat, reader)
                .flatMap(implementation.addSsl(_, metadata))
                .map(e => GrpcMarshalling.marshal(e, eHandler)(Proxy.Serializers.beldelin_proxy_v1_common_AddSslResponseSerializer, writer, system))
            case "ResetSsl" =>
              val metadata = MetadataBuilder.fromHeaders(request.headers)
              GrpcMarshalling.unmarshal(request.entity)(Proxy.Serializers.beldelin_proxy_v1_common_ResetSslRequestSerializer, mat, reader)
                .flatMap(implementation.resetSsl(_, metadata))
                .map(e => GrpcMarshalling.marshal(e, eHandler)(Proxy.Serializers.beldelin_proxy_v1_common_ResetSslResponseSerializer, writer, system))
            case "DeleteSsl" =>
              val metadata = MetadataBuilder.fromHeaders(request.headers)
              GrpcMarshalling.unmarshal(request.entity)(Proxy.Serializers.beldelin_proxy_v1_common_DeleteSslRequestSerializer, mat, reader)
                .flatMap(implementation.deleteSsl(_, metadata))
                .map(e => GrpcMarshalling.marshal(e, eHandler)(Proxy.Serializers.beldelin_proxy_v1_common_DeleteSslResponseSerializer, writer, system))
            // Service arms follow the Get, List, Add, Reset, Delete pattern of the Ssl arms, each
            // with its own serializer pair; the string on each case must match the method segment
            // of the path exactly, including case.
            case "GetService" =>
              val metadata = MetadataBuilder.fromHeaders(request.headers)
              GrpcMarshalling.unmarshal(request.entity)(Proxy.Serializers.beldelin_proxy_v1_common_GetServiceRequestSerializer, mat, reader)
                .flatMap(implementation.getService(_, metadata))
                .map(e => GrpcMarshalling.marshal(e, eHandler)(Proxy.Serializers.beldelin_proxy_v1_common_GetServiceResponseSerializer, writer, system))
            case "ListService" =>
              val metadata = MetadataBuilder.fromHeaders(request.headers)
              GrpcMarshalling.unmarshal(request.entity)(Proxy.Serializers.beldelin_proxy_v1_common_ListServiceRequestSerializer, mat, reader)
                .flatMap(implementation.listService(_, metadata))
                .map(e => GrpcMarshalling.marshal(e, eHandler)(Proxy.Serializers.beldelin_proxy_v1_common_ListServiceResponseSerializer, writer, system))
            case "AddService" =>
              val metadata = MetadataBuilder.fromHeaders(request.headers)
              GrpcMarshalling.unmarshal(request.entity)(Proxy.Serializers.beldelin_proxy_v1_common_AddServiceRequestSerializer, mat, reader)
                .flatMap(implementation.addService(_, metadata))
                .map(e => GrpcMarshalling.marshal(e, eHandler)(Proxy.Serializers.beldelin_proxy_v1_common_AddServiceResponseSerializer, writer, system))
            case "ResetService" =>
              val metadata = MetadataBuilder.fromHeaders(request.headers)
              GrpcMarshalling.unmarshal(request.entity)(Proxy.Serializers.beldelin_proxy_v1_common_ResetServiceRequestSerializer, mat, reader)
                .flatMap(implementation.resetService(_, metadata))
                .map(e => GrpcMarshalling.marshal(e, eHandler)(Proxy.Serializers.beldelin_proxy_v1_common_ResetServiceResponseSerializer, writer, system))
            case "DeleteService" =>
              val metadata = MetadataBuilder.fromHeaders(request.headers)
              GrpcMarshalling.unmarshal(request.entity)(Proxy.Serializers.beldelin_proxy_v1_common_DeleteServiceRequestSerializer, mat, reader)
                .flatMap(implementation.deleteService(_, metadata))
                .map(e => GrpcMarshalling.marshal(e, eHandler)(Proxy.Serializers.beldelin_proxy_v1_common_DeleteServiceResponseSerializer, writer, system))
            // Upstream arms repeat the same five operations; adding an RPC means adding a case
            // here with both serializers and an implementation method, otherwise the new name
            // falls through to the final case.
            case "GetUpstream" =>
              val metadata = MetadataBuilder.fromHeaders(request.headers)
              GrpcMarshalling.unmarshal(request.entity)(Proxy.Serializers.beldelin_proxy_v1_common_GetUpstreamRequestSerializer, mat, reader)
                .flatMap(implementation.getUpstream(_, metadata))
                .map(e => GrpcMarshalling.marshal(e, eHandler)(Proxy.Serializers.beldelin_proxy_v1_common_GetUpstreamResponseSerializer, writer, system))
            case "ListUpstream" =>
              val metadata = MetadataBuilder.fromHeaders(request.headers)
              GrpcMarshalling.unmarshal(request.entity)(Proxy.Serializers.beldelin_proxy_v1_common_ListUpstreamRequestSerializer, mat, reader)
                .flatMap(implementation.listUpstream(_, metadata))
                .map(e => GrpcMarshalling.marshal(e, eHandler)(Proxy.Serializers.beldelin_proxy_v1_common_ListUpstreamResponseSerializer, writer, system))
            case "AddUpstream" =>
              val metadata = MetadataBuilder.fromHeaders(request.headers)
              GrpcMarshalling.unmarshal(request.entity)(Proxy.Serializers.beldelin_proxy_v1_common_AddUpstreamRequestSerializer, mat, reader)
                .flatMap(implementation.addUpstream(_, metadata))
                .map(e => GrpcMarshalling.marshal(e, eHandler)(Proxy.Serializers.beldelin_proxy_v1_common_AddUpstreamResponseSerializer, writer, system))
            case "ResetUpstream" =>
              val metadata = MetadataBuilder.fromHeaders(request.headers)
              GrpcMarshalling.unmarshal(request.entity)(Proxy.Serializers.beldelin_proxy_v1_common_ResetUpstreamRequestSerializer, mat, reader)
                .flatMap(implementation.resetUpstream(_, metadata))
                .map(e => GrpcMarshalling.marshal(e, eHandler)(Proxy.Serializers.beldelin_proxy_v1_common_ResetUpstreamResponseSerializer, writer, system))
            case "DeleteUpstream" =>
              val metadata = MetadataBuilder.fromHeaders(request.headers)
              GrpcMarshalling.unmarshal(request.entity)(Proxy.Serializers.beldelin_proxy_v1_common_DeleteUpstreamRequestSerializer, mat, reader)
                .flatMap(implementation.deleteUpstream(_, metadata))
                .map(e => GrpcMarshalling.marshal(e, eHandler)(Proxy.Serializers.beldelin_proxy_v1_common_DeleteUpstreamResponseSerializer, writer, system))
            // Policy arms use the same decode, call, encode chain; only the serializer objects and
            // the implementation method change between them.
            case "GetPolicy" =>
              val metadata = MetadataBuilder.fromHeaders(request.headers)
              GrpcMarshalling.unmarshal(request.entity)(Proxy.Serializers.beldelin_proxy_v1_common_GetPolicyRequestSerializer, mat, reader)
                .flatMap(implementation.getPolicy(_, metadata))
                .map(e => GrpcMarshalling.marshal(e, eHandler)(Proxy.Serializers.beldelin_proxy_v1_common_GetPolicyResponseSerializer, writer, system))
            case "ListPolicy" =>
              val metadata = MetadataBuilder.fromHeaders(request.headers)
              GrpcMarshalling.unmarshal(request.entity)(Proxy.Serializers.beldelin_proxy_v1_common_ListPolicyRequestSerializer, mat, reader)
                .flatMap(implementation.listPolicy(_, metadata))
                .map(e => GrpcMarshalling.marshal(e, eHandler)(Proxy.Serializers.beldelin_proxy_v1_common_ListPolicyResponseSerializer, writer, system))
            case "AddPolicy" =>
              val metadata = MetadataBuilder.fromHeaders(request.headers)
              GrpcMarshalling.unmarshal(request.entity)(Proxy.Serializers.beldelin_proxy_v1_common_AddPolicyRequestSerializer, mat, reader)
                .flatMap(implementation.addPolicy(_, metadata))
                .map(e => GrpcMarshalling.marshal(e, eHandler)(Proxy.Serializers.beldelin_proxy_v1_common_AddPolicyResponseSerializer, writer, system))
            case "ResetPolicy" =>
              val metadata = MetadataBuilder.fromHeaders(request.headers)
              GrpcMarshalling.unmarshal(request.entity)(Proxy.Serializers.beldelin_proxy_v1_common_ResetPolicyRequestSerializer, mat, reader)
                .flatMap(implementation.resetPolicy(_, metadata))
                .map(e => GrpcMarshalling.marshal(e, eHandler)(Proxy.Serializers.beldelin_proxy_v1_common_ResetPolicyResponseSerializer, writer, system))
            case "DeletePolicy" =>
              val metadata = MetadataBuilder.fromHeaders(request.headers)
              GrpcMarshalling.unmarshal(request.entity)(Proxy.Serializers.beldelin_proxy_v1_common_DeletePolicyRequestSerializer, mat, reader)
                .flatMap(implementation.deletePolicy(_, metadata))
                .map(e => GrpcMarshalling.marshal(e, eHandler)(Proxy.Serializers.beldelin_proxy_v1_common_DeletePolicyResponseSerializer, writer, system))
            // Consumer arms; the method string is matched verbatim, so "getConsumer" in lower case
            // would not reach this arm and would fail as not implemented.
            case "GetConsumer" =>
              val metadata = MetadataBuilder.fromHeaders(request.headers)
              GrpcMarshalling.unmarshal(request.entity)(Proxy.Serializers.beldelin_proxy_v1_common_GetConsumerRequestSerializer, mat, reader)
                .flatMap(implementation.getConsumer(_, metadata))
                .map(e => GrpcMarshalling.marshal(e, eHandler)(Proxy.Serializers.beldelin_proxy_v1_common_GetConsumerResponseSerializer, writer, system))
            case "ListConsumer" =>
              val metadata = MetadataBuilder.fromHeaders(request.headers)
              GrpcMarshalling.unmarshal(request.entity)(Proxy.Serializers.beldelin_proxy_v1_common_ListConsumerRequestSerializer, mat, reader)
                .flatMap(implementation.listConsumer(_, metadata))
                .map(e => GrpcMarshalling.marshal(e, eHandler)(Proxy.Serializers.beldelin_proxy_v1_common_ListConsumerResponseSerializer, writer, system))
            case "AddConsumer" =>
              val metadata = MetadataBuilder.fromHeaders(request.headers)
              GrpcMarshalling.unmarshal(request.entity)(Proxy.Serializers.beldelin_proxy_v1_common_AddConsumerRequestSerializer, mat, reader)
                .flatMap(implementation.addConsumer(_, metadata))
                .map(e => GrpcMarshalling.marshal(e, eHandler)(Proxy.Serializers.beldelin_proxy_v1_common_AddConsumerResponseSerializer, writer, system))
            case "ResetConsumer" =>
              val metadata = MetadataBuilder.fromHeaders(request.headers)
              GrpcMarshalling.unmarshal(request.entity)(Proxy.Serializers.beldelin_proxy_v1_common_ResetConsumerRequestSerializer, mat, reader)
                .flatMap(implementation.resetConsumer(_, metadata))
                .map(e => GrpcMarshalling.marshal(e, eHandler)(Proxy.Serializers.beldelin_proxy_v1_common_ResetConsumerResponseSerializer, writer, system))
            case "DeleteConsumer" =>
              val metadata = MetadataBuilder.fromHeaders(request.headers)
              GrpcMarshalling.unmarshal(request.entity)(Proxy.Serializers.beldelin_proxy_v1_common_DeleteConsumerRequestSerializer, mat, reader)
                .flatMap(implementation.deleteConsumer(_, metadata))
                .map(e => GrpcMarshalling.marshal(e, eHandler)(Proxy.Serializers.beldelin_proxy_v1_common_DeleteConsumerResponseSerializer, writer, system))
            // ConsumerGroup arms sit apart from the Consumer arms because each pair of serializers
            // is distinct even where the operations share a name prefix.
            case "GetConsumerGroup" =>
              val metadata = MetadataBuilder.fromHeaders(request.headers)
              GrpcMarshalling.unmarshal(request.entity)(Proxy.Serializers.beldelin_proxy_v1_common_GetConsumerGroupRequestSerializer, mat, reader)
                .flatMap(implementation.getConsumerGroup(_, metadata))
                .map(e => GrpcMarshalling.marshal(e, eHandler)(Proxy.Serializers.beldelin_proxy_v1_common_GetConsumerGroupResponseSerializer, writer, system))
            case "ListConsumerGroup" =>
              val metadata = MetadataBuilder.fromHeaders(request.headers)
              GrpcMarshalling.unmarshal(request.entity)(Proxy.Serializers.beldelin_proxy_v1_common_ListConsumerGroupRequestSerializer, mat, reader)
                .flatMap(implementation.listConsumerGroup(_, metadata))
                .map(e => GrpcMarshalling.marshal(e, eHandler)(Proxy.Serializers.beldelin_proxy_v1_common_ListConsumerGroupResponseSerializer, writer, system))
            case "AddConsumerGroup" =>
              val metadata = MetadataBuilder.fromHeaders(request.headers)
              GrpcMarshalling.unmarshal(request.entity)(Proxy.Serializers.beldelin_proxy_v1_common_AddConsumerGroupRequestSerializer, mat, reader)
                .flatMap(implementation.addConsumerGroup(_, metadata))
                .map(e => GrpcMarshalling.marshal(e, eHandler)(Proxy.Serializers.beldelin_proxy_v1_common_AddConsumerGroupResponseSerializer, writer, system))
            case "ResetConsumerGroup" =>
              val metadata = MetadataBuilder.fromHeaders(request.headers)
              GrpcMarshalling.unmarshal(request.entity)(Proxy.Serializers.beldelin_proxy_v1_common_ResetConsumerGroupRequestSerializer, mat, reader)
                .flatMap(implementation.resetConsumerGroup(_, metadata))
                .map(e => GrpcMarshalling.marshal(e, eHandler)(Proxy.Serializers.beldelin_proxy_v1_common_ResetConsumerGroupResponseSerializer, writer, system))
            case "DeleteConsumerGroup" =>
              val metadata = MetadataBuilder.fromHeaders(request.headers)
              GrpcMarshalling.unmarshal(request.entity)(Proxy.Serializers.beldelin_proxy_v1_common_DeleteConsumerGroupRequestSerializer, mat, reader)
                .flatMap(implementation.deleteConsumerGroup(_, metadata))
                .map(e => GrpcMarshalling.marshal(e, eHandler)(Proxy.Serializers.beldelin_proxy_v1_common_DeleteConsumerGroupResponseSerializer, writer, system))
            // DataSource arms follow the same five-operation pattern with their own request and
            // response types.
            case "GetDataSource" =>
              val metadata = MetadataBuilder.fromHeaders(request.headers)
              GrpcMarshalling.unmarshal(request.entity)(Proxy.Serializers.beldelin_proxy_v1_common_GetDataSourceRequestSerializer, mat, reader)
                .flatMap(implementation.getDataSource(_, metadata))
                .map(e => GrpcMarshalling.marshal(e, eHandler)(Proxy.Serializers.beldelin_proxy_v1_common_GetDataSourceResponseSerializer, writer, system))
            case "ListDataSource" =>
              val metadata = MetadataBuilder.fromHeaders(request.headers)
              GrpcMarshalling.unmarshal(request.entity)(Proxy.Serializers.beldelin_proxy_v1_common_ListDataSourceRequestSerializer, mat, reader)
                .flatMap(implementation.listDataSource(_, metadata))
                .map(e => GrpcMarshalling.marshal(e, eHandler)(Proxy.Serializers.beldelin_proxy_v1_common_ListDataSourceResponseSerializer, writer, system))
            case "AddDataSource" =>
              val metadata = MetadataBuilder.fromHeaders(request.headers)
              GrpcMarshalling.unmarshal(request.entity)(Proxy.Serializers.beldelin_proxy_v1_common_AddDataSourceRequestSerializer, mat, reader)
                .flatMap(implementation.addDataSource(_, metadata))
                .map(e => GrpcMarshalling.marshal(e, eHandler)(Proxy.Serializers.beldelin_proxy_v1_common_AddDataSourceResponseSerializer, writer, system))
            case "ResetDataSource" =>
              val metadata = MetadataBuilder.fromHeaders(request.headers)
              GrpcMarshalling.unmarshal(request.entity)(Proxy.Serializers.beldelin_proxy_v1_common_ResetDataSourceRequestSerializer, mat, reader)
                .flatMap(implementation.resetDataSource(_, metadata))
                .map(e => GrpcMarshalling.marshal(e, eHandler)(Proxy.Serializers.beldelin_proxy_v1_common_ResetDataSourceResponseSerializer, writer, system))
            case "DeleteDataSource" =>
              val metadata = MetadataBuilder.fromHeaders(request.headers)
              GrpcMarshalling.unmarshal(request.entity)(Proxy.Serializers.beldelin_proxy_v1_common_DeleteDataSourceRequestSerializer, mat, reader)
                .flatMap(implementation.deleteDataSource(_, metadata))
                .map(e => GrpcMarshalling.marshal(e, eHandler)(Proxy.Serializers.beldelin_proxy_v1_common_DeleteDataSourceResponseSerializer, writer, system))
            // Discovery arms, again one serializer pair and one implementation method per
            // operation.
            case "GetDiscovery" =>
              val metadata = MetadataBuilder.fromHeaders(request.headers)
              GrpcMarshalling.unmarshal(request.entity)(Proxy.Serializers.beldelin_proxy_v1_common_GetDiscoveryRequestSerializer, mat, reader)
                .flatMap(implementation.getDiscovery(_, metadata))
                .map(e => GrpcMarshalling.marshal(e, eHandler)(Proxy.Serializers.beldelin_proxy_v1_common_GetDiscoveryResponseSerializer, writer, system))
            case "ListDiscovery" =>
              val metadata = MetadataBuilder.fromHeaders(request.headers)
              GrpcMarshalling.unmarshal(request.entity)(Proxy.Serializers.beldelin_proxy_v1_common_ListDiscoveryRequestSerializer, mat, reader)
                .flatMap(implementation.listDiscovery(_, metadata))
                .map(e => GrpcMarshalling.marshal(e, eHandler)(Proxy.Serializers.beldelin_proxy_v1_common_ListDiscoveryResponseSerializer, writer, system))
            case "AddDiscovery" =>
              val metadata = MetadataBuilder.fromHeaders(request.headers)
              GrpcMarshalling.unmarshal(request.entity)(Proxy.Serializers.beldelin_proxy_v1_common_AddDiscoveryRequestSerializer, mat, reader)
                .flatMap(implementation.addDiscovery(_, metadata))
                .map(e => GrpcMarshalling.marshal(e, eHandler)(Proxy.Serializers.beldelin_proxy_v1_common_AddDiscoveryResponseSerializer, writer, system))
            case "ResetDiscovery" =>
              val metadata = MetadataBuilder.fromHeaders(request.headers)
              GrpcMarshalling.unmarshal(request.entity)(Proxy.Serializers.beldelin_proxy_v1_common_ResetDiscoveryRequestSerializer, mat, reader)
                .flatMap(implementation.resetDiscovery(_, metadata))
                .map(e => GrpcMarshalling.marshal(e, eHandler)(Proxy.Serializers.beldelin_proxy_v1_common_ResetDiscoveryResponseSerializer, writer, system))
            case "DeleteDiscovery" =>
              val metadata = MetadataBuilder.fromHeaders(request.headers)
              GrpcMarshalling.unmarshal(request.entity)(Proxy.Serializers.beldelin_proxy_v1_common_DeleteDiscoveryRequestSerializer, mat, reader)
                .flatMap(implementation.deleteDiscovery(_, metadata))
                .map(e => GrpcMarshalling.marshal(e, eHandler)(Proxy.Serializers.beldelin_proxy_v1_common_DeleteDiscoveryResponseSerializer, writer, system))
            // Tap arms include two extra reads, GetTapInfo and ListTapEvent, beyond the usual five
            // operations; each still has its own serializer pair.
            case "GetTap" =>
              val metadata = MetadataBuilder.fromHeaders(request.headers)
              GrpcMarshalling.unmarshal(request.entity)(Proxy.Serializers.beldelin_proxy_v1_common_GetTapRequestSerializer, mat, reader)
                .flatMap(implementation.getTap(_, metadata))
                .map(e => GrpcMarshalling.marshal(e, eHandler)(Proxy.Serializers.beldelin_proxy_v1_common_GetTapResponseSerializer, writer, system))
            case "GetTapInfo" =>
              val metadata = MetadataBuilder.fromHeaders(request.headers)
              GrpcMarshalling.unmarshal(request.entity)(Proxy.Serializers.beldelin_proxy_v1_common_GetTapInfoRequestSerializer, mat, reader)
                .flatMap(implementation.getTapInfo(_, metadata))
                .map(e => GrpcMarshalling.marshal(e, eHandler)(Proxy.Serializers.beldelin_proxy_v1_common_GetTapInfoResponseSerializer, writer, system))
            case "ListTap" =>
              val metadata = MetadataBuilder.fromHeaders(request.headers)
              GrpcMarshalling.unmarshal(request.entity)(Proxy.Serializers.beldelin_proxy_v1_common_ListTapRequestSerializer, mat, reader)
                .flatMap(implementation.listTap(_, metadata))
                .map(e => GrpcMarshalling.marshal(e, eHandler)(Proxy.Serializers.beldelin_proxy_v1_common_ListTapResponseSerializer, writer, system))
            case "ListTapEvent" =>
              val metadata = MetadataBuilder.fromHeaders(request.headers)
              GrpcMarshalling.unmarshal(request.entity)(Proxy.Serializers.beldelin_proxy_v1_common_ListTapEventRequestSerializer, mat, reader)
                .flatMap(implementation.listTapEvent(_, metadata))
                .map(e => GrpcMarshalling.marshal(e, eHandler)(Proxy.Serializers.beldelin_proxy_v1_common_ListTapEventResponseSerializer, writer, system))
            case "AddTap" =>
              val metadata = MetadataBuilder.fromHeaders(request.headers)
              GrpcMarshalling.unmarshal(request.entity)(Proxy.Serializers.beldelin_proxy_v1_common_AddTapRequestSerializer, mat, reader)
                .flatMap(implementation.addTap(_, metadata))
                .map(e => GrpcMarshalling.marshal(e, eHandler)(Proxy.Serializers.beldelin_proxy_v1_common_AddTapResponseSerializer, writer, system))
            case "ResetTap" =>
              val metadata = MetadataBuilder.fromHeaders(request.headers)
              GrpcMarshalling.unmarshal(request.entity)(Proxy.Serializers.beldelin_proxy_v1_common_ResetTapRequestSerializer, mat, reader)
                .flatMap(implementation.resetTap(_, metadata))
                .map(e => GrpcMarshalling.marshal(e, eHandler)(Proxy.Serializers.beldelin_proxy_v1_common_ResetTapResponseSerializer, writer, system))
            case "DeleteTap" =>
              val metadata = MetadataBuilder.fromHeaders(request.headers)
              GrpcMarshalling.unmarshal(request.entity)(Proxy.Serializers.beldelin_proxy_v1_common_DeleteTapRequestSerializer, mat, reader)
                .flatMap(implementation.deleteTap(_, metadata))
                .map(e => GrpcMarshalling.marshal(e, eHandler)(Proxy.Serializers.beldelin_proxy_v1_common_DeleteTapResponseSerializer, writer, system))
            // The three Parse arms take no entity name and do not follow the Get, List, Add
            // pattern, but they are dispatched exactly like the others.
            case "ParseCertificate" =>
              val metadata = MetadataBuilder.fromHeaders(request.headers)
              GrpcMarshalling.unmarshal(request.entity)(Proxy.Serializers.beldelin_proxy_v1_common_ParseCertificateRequestSerializer, mat, reader)
                .flatMap(implementation.parseCertificate(_, metadata))
                .map(e => GrpcMarshalling.marshal(e, eHandler)(Proxy.Serializers.beldelin_proxy_v1_common_ParseCertificateResponseSerializer, writer, system))
            case "ParsePrivateKey" =>
              val metadata = MetadataBuilder.fromHeaders(request.headers)
              GrpcMarshalling.unmarshal(request.entity)(Proxy.Serializers.beldelin_proxy_v1_common_ParsePrivateKeyRequestSerializer, mat, reader)
                .flatMap(implementation.parsePrivateKey(_, metadata))
                .map(e => GrpcMarshalling.marshal(e, eHandler)(Proxy.Serializers.beldelin_proxy_v1_common_ParsePrivateKeyResponseSerializer, writer, system))
            case "ParsePublicKey" =>
              val metadata = MetadataBuilder.fromHeaders(request.headers)
              GrpcMarshalling.unmarshal(request.entity)(Proxy.Serializers.beldelin_proxy_v1_common_ParsePublicKeyRequestSerializer, mat, reader)
                .flatMap(implementation.parsePublicKey(_, metadata))
                .map(e => GrpcMarshalling.marshal(e, eHandler)(Proxy.Serializers.beldelin_proxy_v1_common_ParsePublicKeyResponseSerializer, writer, system))
            // A path that matched the prefix but names no known method still counts as handled, so
            // the client gets an error built from eHandler for NotImplementedError rather than
            // 404; the message carries the unknown method name.
            case m => Future.failed(new NotImplementedError(s"Not implemented: $m"))
          })
            .recoverWith(GrpcExceptionHandler.from(eHandler(system.classicSystem))(system, writer)))
        .getOrElse(unsupportedMediaType)

    // Only requests of the form /<prefix>/<method> are handled here
    Function.unlift((req: HttpRequest) => req.uri.path match {
      // Path must be exactly a leading slash, the prefix segment, a slash and one method segment.
      // The backticks compare against the prefix value instead of binding a new name. With prefix
      // "p", /p/GetSsl yields method GetSsl, while /p/GetSsl/ fails because a trailing slash
      // follows the method, and /p or /q/GetSsl fail too.
      case Uri.Path.Slash(Uri.Path.Segment(`prefix`, Uri.Path.Slash(Uri.Path.Segment(method, Uri.Path.Empty)))) =>
        // The request passed to handle is the one returned by spi.onRequest, so any change the
        // telemetry hook makes is what gets decoded. Because Function.unlift evaluates this lambda
        // to find out whether the path matches, a match already starts the call; combining through
        // orElse uses applyOrElse and evaluates it once.
        Some(handle(spi.onRequest(prefix, method, req), method))
      // None leaves the request undefined for this partial function, letting the fallback chosen
      // by the caller answer it, such as 404 or the reflection routes.
      case _ => None
    })
  }
}
