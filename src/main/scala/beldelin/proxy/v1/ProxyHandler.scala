/*
 * Serves the Proxy gRPC service over Pekko HTTP by turning an HttpRequest into a
 * Future[HttpResponse] for a supplied Proxy implementation. partial does the work: it matches
 * paths of the form /prefix/method and lets the telemetry hook see the request. It then negotiates
 * a reader and writer, decodes the body with the method's request serializer, calls the matching
 * implementation method and encodes the result with the response serializer. Any failure along
 * that chain becomes an error response through the exception mapper eHandler. The apply overloads
 * and withServerReflection wrap partial so unmatched requests receive NotFound. All requests
 * handled by one partial share the materializer, execution context and telemetry hook captured
 * when it was built.
 */
package beldelin.proxy.v1

import scala.concurrent.ExecutionContext
import scala.concurrent.Future
import scala.concurrent.Future.successful
import org.apache.pekko
import pekko.annotation.ApiMayChange
import pekko.http.scaladsl.model._
import pekko.grpc.Trailers
import pekko.grpc.internal.TelemetryExtension
import pekko.grpc.scaladsl.GrpcExceptionHandler
import pekko.grpc.scaladsl.GrpcMarshalling
import pekko.grpc.scaladsl.ServiceHandler
import pekko.stream.SystemMaterializer

/**
 * pekko-grpc generated object for service handling
 */
@ApiMayChange
@pekko.grpc.PekkoGrpcGenerated
object ProxyHandler {

  /** Creates a handler for the service [[Proxy]] that responds with `NotFound` if the request doesn't match.
   */
  def apply(implementation: Proxy)(implicit system: pekko.actor.ClassicActorSystemProvider): HttpRequest => Future[HttpResponse] =
    // Uses the defaults of partial, so the path prefix is Proxy.name and errors go through
    // GrpcExceptionHandler.defaultMapper. The orElse makes the partial function total: any request
    // whose path is not /prefix/method completes with the shared NotFound future instead of
    // failing with a MatchError.
    partial(implementation).orElse { case _ => notFound }

  /** Creates a handler for the service [[Proxy]] that responds with `NotFound` if the request doesn't match.
   */
  def apply(implementation: Proxy, eHandler: pekko.actor.ActorSystem => PartialFunction[Throwable, Trailers])(implicit system: pekko.actor.ClassicActorSystemProvider): HttpRequest => Future[HttpResponse] =
    // Proxy.name is passed explicitly only because eHandler is the third positional parameter of
    // partial. Routing is the same as in the default overload, but failures are mapped to trailers
    // by the caller's eHandler.
    partial(implementation, Proxy.name, eHandler).orElse { case _ => notFound }

  /** Creates a handler for the service [[Proxy]] that responds with `NotFound` if the request doesn't match.
   */
  def apply(implementation: Proxy, prefix: String)(implicit system: pekko.actor.ClassicActorSystemProvider): HttpRequest => Future[HttpResponse] =
    // Mounts the service under a first path segment the caller chooses. The prefix is compared
    // with one whole segment, so with prefix "p" the path /p/AddTap is served, while /q/AddTap or
    // /p/x/AddTap fall through to NotFound.
    partial(implementation, prefix).orElse { case _ => notFound }

  /** Creates a handler for the service [[Proxy]] that responds with `NotFound` if the request doesn't match.
   */
  def apply(implementation: Proxy, prefix: String, eHandler: pekko.actor.ActorSystem => PartialFunction[Throwable, Trailers])(implicit system: pekko.actor.ClassicActorSystemProvider): HttpRequest => Future[HttpResponse] =
    // Combines a custom prefix with a custom exception mapper. Both are forwarded unchanged to
    // partial, and only the NotFound fallback is added here.
    partial(implementation, prefix, eHandler).orElse { case _ => notFound }

  /** Compose this service's handler with the server reflection service, responding with `NotFound` if neither matches. */
  def withServerReflection(implementation: Proxy)(implicit system: pekko.actor.ClassicActorSystemProvider): HttpRequest => Future[HttpResponse] =
    // Tries the Proxy handler first and then a reflection handler that describes only Proxy;
    // requests that neither accepts get NotFound. partial accepts every two-segment path under
    // Proxy.name, so an unknown method name there is answered by the Proxy handler with an error,
    // not by the reflection handler.
    ServiceHandler.concatOrNotFound(
      partial(implementation),
      pekko.grpc.scaladsl.ServerReflection.partial(List(Proxy)),
    )

  /** Creates a partial function that will handle any request to the service [[Proxy]]. */
  def partial(
    implementation: Proxy,
    prefix: String = Proxy.name,
    eHandler: pekko.actor.ActorSystem => PartialFunction[Throwable, Trailers] =
      (actorSystem: pekko.actor.ActorSystem) => GrpcExceptionHandler.defaultMapper(actorSystem)
  )(implicit system: pekko.actor.ClassicActorSystemProvider): PartialFunction[HttpRequest, Future[HttpResponse]] = {
    // Built once when partial is called, not once per request. unmarshal needs this materializer
    // to read the streamed request entity.
    implicit val mat = SystemMaterializer(system).materializer
    // Every map, flatMap and recoverWith below runs on the materializer's executor. It is made
    // implicit here so no other ExecutionContext has to be in scope.
    implicit val ec: ExecutionContext = mat.executionContext

    // The telemetry hook is looked up once and shared by all requests this partial function
    // handles. It sees each matched request before any decoding starts.
    val spi = TelemetryExtension(system).spi

    // Runs one call for a request already matched to this service. method is the raw second path
    // segment and selects both the serializers and the implementation method. If negotiation finds
    // no usable reader and writer for the request, the result is a 415 response and the body is
    // never read.
    def handle(request: HttpRequest, method: String): Future[HttpResponse] = {
      // The reader decodes the request, and the writer encodes both the normal response and any
      // error response. A reply therefore uses the same encoding the request was negotiated to.
      GrpcMarshalling.negotiated(
        request,
        (reader, writer) => {
          // Dispatch is by exact, case-sensitive string equality on the method segment. Every
          // known name builds the same three-stage chain; only the serializer pair and the
          // implementation method differ.
          val result: Future[HttpResponse] = method match {
            // Decodes the entity into the request type, passes it to implementation.getSsl, then
            // encodes the result with the matching response serializer. A decode error, a failed
            // Future from the implementation or an encode error all leave result failed. That
            // failure is handled once after the match, not in each branch.
            case "GetSsl" =>
              GrpcMarshalling.unmarshal(request.entity)(Proxy.Serializers.beldelin_proxy_v1_common_GetSslRequestSerializer, mat, reader)
                .flatMap(req => implementation.getSsl(req))
                .map(resp => GrpcMarshalling.marshal(resp, eHandler)(Proxy.Serializers.beldelin_proxy_v1_common_GetSslResponseSerializer, writer, system))

            // A path ending in /listSsl, with a lower-case first letter, does not reach this
            // branch. It falls to the default case and is answered with an error rather than
            // NotFound.
            case "ListSsl" =>
              GrpcMarshalling.unmarshal(request.entity)(Proxy.Serializers.beldelin_proxy_v1_common_ListSslRequestSerializer, mat, reader)
                .flatMap(req => implementation.listSsl(req))
                .map(resp => GrpcMarshalling.marshal(resp, eHandler)(Proxy.Serializers.beldelin_proxy_v1_common_ListSslResponseSerializer, writer, system))

            // Routing here looks only at the URI path, not at the HTTP method, so this branch is
            // chosen purely by the name AddSsl.
            case "AddSsl" =>
              GrpcMarshalling.unmarshal(request.entity)(Proxy.Serializers.beldelin_proxy_v1_common_AddSslRequestSerializer, mat, reader)
                .flatMap(req => implementation.addSsl(req))
                .map(resp => GrpcMarshalling.marshal(resp, eHandler)(Proxy.Serializers.beldelin_proxy_v1_common_AddSslResponseSerializer, writer, system))

            // The two serializers have to be the ones for resetSsl's request and response types.
            // The types tie unmarshal's output to the implementation call, so a mismatched
            // serializer fails to type-check.
            case "ResetSsl" =>
              GrpcMarshalling.unmarshal(request.entity)(Proxy.Serializers.beldelin_proxy_v1_common_ResetSslRequestSerializer, mat, reader)
                .flatMap(req => implementation.resetSsl(req))
                .map(resp => GrpcMarshalling.marshal(resp, eHandler)(Proxy.Serializers.beldelin_proxy_v1_common_ResetSslResponseSerializer, writer, system))

            // DeleteSsl ends the Ssl group. The families below follow the same Get, List, Add,
            // Reset and Delete set; Tap adds two extra calls, and the Parse calls stand alone.
            case "DeleteSsl" =>
              GrpcMarshalling.unmarshal(request.entity)(Proxy.Serializers.beldelin_proxy_v1_common_DeleteSslRequestSerializer, mat, reader)
                .flatMap(req => implementation.deleteSsl(req))
                .map(resp => GrpcMarshalling.marshal(resp, eHandler)(Proxy.Serializers.beldelin_proxy_v1_common_DeleteSslResponseSerializer, writer, system))

            // The implementation call starts only after the whole request message has been
            // decoded, because flatMap waits on the unmarshal Future.
            case "GetService" =>
              GrpcMarshalling.unmarshal(request.entity)(Proxy.Serializers.beldelin_proxy_v1_common_GetServiceRequestSerializer, mat, reader)
                .flatMap(req => implementation.getService(req))
                .map(resp => GrpcMarshalling.marshal(resp, eHandler)(Proxy.Serializers.beldelin_proxy_v1_common_GetServiceResponseSerializer, writer, system))

            case "ListService" =>
              GrpcMarshalling.unmarshal(request.entity)(Proxy.Serializers.beldelin_proxy_v1_common_ListServiceRequestSerializer, mat, reader)
                .flatMap(req => implementation.listService(req))
                .map(resp => GrpcMarshalling.marshal(resp, eHandler)(Proxy.Serializers.beldelin_proxy_v1_common_ListServiceResponseSerializer, writer, system))

            case "AddService" =>
              GrpcMarshalling.unmarshal(request.entity)(Proxy.Serializers.beldelin_proxy_v1_common_AddServiceRequestSerializer, mat, reader)
                .flatMap(req => implementation.addService(req))
                .map(resp => GrpcMarshalling.marshal(resp, eHandler)(Proxy.Serializers.beldelin_proxy_v1_common_AddServiceResponseSerializer, writer, system))

            case "ResetService" =>
              GrpcMarshalling.unmarshal(request.entity)(Proxy.Serializers.beldelin_proxy_v1_common_ResetServiceRequestSerializer, mat, reader)
                .flatMap(req => implementation.resetService(req))
                .map(resp => GrpcMarshalling.marshal(resp, eHandler)(Proxy.Serializers.beldelin_proxy_v1_common_ResetServiceResponseSerializer, writer, system))

            case "DeleteService" =>
              GrpcMarshalling.unmarshal(request.entity)(Proxy.Serializers.beldelin_proxy_v1_common_DeleteServiceRequestSerializer, mat, reader)
                .flatMap(req => implementation.deleteService(req))
                .map(resp => GrpcMarshalling.marshal(resp, eHandler)(Proxy.Serializers.beldelin_proxy_v1_common_DeleteServiceResponseSerializer, writer, system))

            // If implementation.getUpstream throws instead of returning a failed Future, flatMap
            // captures the exception as a failed Future. The exception therefore still reaches the
            // recoverWith after the match.
            case "GetUpstream" =>
              GrpcMarshalling.unmarshal(request.entity)(Proxy.Serializers.beldelin_proxy_v1_common_GetUpstreamRequestSerializer, mat, reader)
                .flatMap(req => implementation.getUpstream(req))
                .map(resp => GrpcMarshalling.marshal(resp, eHandler)(Proxy.Serializers.beldelin_proxy_v1_common_GetUpstreamResponseSerializer, writer, system))

            case "ListUpstream" =>
              GrpcMarshalling.unmarshal(request.entity)(Proxy.Serializers.beldelin_proxy_v1_common_ListUpstreamRequestSerializer, mat, reader)
                .flatMap(req => implementation.listUpstream(req))
                .map(resp => GrpcMarshalling.marshal(resp, eHandler)(Proxy.Serializers.beldelin_proxy_v1_common_ListUpstreamResponseSerializer, writer, system))

            case "AddUpstream" =>
              GrpcMarshalling.unmarshal(request.entity)(Proxy.Serializers.beldelin_proxy_v1_common_AddUpstreamRequestSerializer, mat, reader)
                .flatMap(req => implementation.addUpstream(req))
                .map(resp => GrpcMarshalling.marshal(resp, eHandler)(Proxy.Serializers.beldelin_proxy_v1_common_AddUpstreamResponseSerializer, writer, system))

            case "ResetUpstream" =>
              GrpcMarshalling.unmarshal(request.entity)(Proxy.Serializers.beldelin_proxy_v1_common_ResetUpstreamRequestSerializer, mat, reader)
                .flatMap(req => implementation.resetUpstream(req))
                .map(resp => GrpcMarshalling.marshal(resp, eHandler)(Proxy.Serializers.beldelin_proxy_v1_common_ResetUpstreamResponseSerializer, writer, system))

            // Calls that change state are dispatched exactly like read calls. This handler adds no
            // ordering, retry or validation of its own for them.
            case "DeleteUpstream" =>
              GrpcMarshalling.unmarshal(request.entity)(Proxy.Serializers.beldelin_proxy_v1_common_DeleteUpstreamRequestSerializer, mat, reader)
                .flatMap(req => implementation.deleteUpstream(req))
                .map(resp => GrpcMarshalling.marshal(resp, eHandler)(Proxy.Serializers.beldelin_proxy_v1_common_DeleteUpstreamResponseSerializer, writer, system))

            // The response is encoded inside map, so encoding happens only after the
            // implementation's Future succeeds. A failed implementation Future skips encoding
            // entirely.
            case "GetPolicy" =>
              GrpcMarshalling.unmarshal(request.entity)(Proxy.Serializers.beldelin_proxy_v1_common_GetPolicyRequestSerializer, mat, reader)
                .flatMap(req => implementation.getPolicy(req))
                .map(resp => GrpcMarshalling.marshal(resp, eHandler)(Proxy.Serializers.beldelin_proxy_v1_common_GetPolicyResponseSerializer, writer, system))

            case "ListPolicy" =>
              GrpcMarshalling.unmarshal(request.entity)(Proxy.Serializers.beldelin_proxy_v1_common_ListPolicyRequestSerializer, mat, reader)
                .flatMap(req => implementation.listPolicy(req))
                .map(resp => GrpcMarshalling.marshal(resp, eHandler)(Proxy.Serializers.beldelin_proxy_v1_common_ListPolicyResponseSerializer, writer, system))

            case "AddPolicy" =>
              GrpcMarshalling.unmarshal(request.entity)(Proxy.Serializers.beldelin_proxy_v1_common_AddPolicyRequestSerializer, mat, reader)
                .flatMap(req => implementation.addPolicy(req))
                .map(resp => GrpcMarshalling.marshal(resp, eHandler)(Proxy.Serializers.beldelin_proxy_v1_common_AddPolicyResponseSerializer, writer, system))

            case "ResetPolicy" =>
              GrpcMarshalling.unmarshal(request.entity)(Proxy.Serializers.beldelin_proxy_v1_common_ResetPolicyRequestSerializer, mat, reader)
                .flatMap(req => implementation.resetPolicy(req))
                .map(resp => GrpcMarshalling.marshal(resp, eHandler)(Proxy.Serializers.beldelin_proxy_v1_common_ResetPolicyResponseSerializer, writer, system))

            case "DeletePolicy" =>
              GrpcMarshalling.unmarshal(request.entity)(Proxy.Serializers.beldelin_proxy_v1_common_DeletePolicyRequestSerializer, mat, reader)
                .flatMap(req => implementation.deletePolicy(req))
                .map(resp => GrpcMarshalling.marshal(resp, eHandler)(Proxy.Serializers.beldelin_proxy_v1_common_DeletePolicyResponseSerializer, writer, system))

            // Each request is one unary call: a single message is decoded from the entity and a
            // single response message is encoded.
            case "GetConsumer" =>
              GrpcMarshalling.unmarshal(request.entity)(Proxy.Serializers.beldelin_proxy_v1_common_GetConsumerRequestSerializer, mat, reader)
                .flatMap(req => implementation.getConsumer(req))
                .map(resp => GrpcMarshalling.marshal(resp, eHandler)(Proxy.Serializers.beldelin_proxy_v1_common_GetConsumerResponseSerializer, writer, system))

            case "ListConsumer" =>
              GrpcMarshalling.unmarshal(request.entity)(Proxy.Serializers.beldelin_proxy_v1_common_ListConsumerRequestSerializer, mat, reader)
                .flatMap(req => implementation.listConsumer(req))
                .map(resp => GrpcMarshalling.marshal(resp, eHandler)(Proxy.Serializers.beldelin_proxy_v1_common_ListConsumerResponseSerializer, writer, system))

            case "AddConsumer" =>
              GrpcMarshalling.unmarshal(request.entity)(Proxy.Serializers.beldelin_proxy_v1_common_AddConsumerRequestSerializer, mat, reader)
                .flatMap(req => implementation.addConsumer(req))
                .map(resp => GrpcMarshalling.marshal(resp, eHandler)(Proxy.Serializers.beldelin_proxy_v1_common_AddConsumerResponseSerializer, writer, system))

            case "ResetConsumer" =>
              GrpcMarshalling.unmarshal(request.entity)(Proxy.Serializers.beldelin_proxy_v1_common_ResetConsumerRequestSerializer, mat, reader)
                .flatMap(req => implementation.resetConsumer(req))
                .map(resp => GrpcMarshalling.marshal(resp, eHandler)(Proxy.Serializers.beldelin_proxy_v1_common_ResetConsumerResponseSerializer, writer, system))

            case "DeleteConsumer" =>
              GrpcMarshalling.unmarshal(request.entity)(Proxy.Serializers.beldelin_proxy_v1_common_DeleteConsumerRequestSerializer, mat, reader)
                .flatMap(req => implementation.deleteConsumer(req))
                .map(resp => GrpcMarshalling.marshal(resp, eHandler)(Proxy.Serializers.beldelin_proxy_v1_common_DeleteConsumerResponseSerializer, writer, system))

            // Matched as the whole string GetConsumerGroup. It never collides with the GetConsumer
            // branch, even though that name is a prefix of this one.
            case "GetConsumerGroup" =>
              GrpcMarshalling.unmarshal(request.entity)(Proxy.Serializers.beldelin_proxy_v1_common_GetConsumerGroupRequestSerializer, mat, reader)
                .flatMap(req => implementation.getConsumerGroup(req))
                .map(resp => GrpcMarshalling.marshal(resp, eHandler)(Proxy.Serializers.beldelin_proxy_v1_common_GetConsumerGroupResponseSerializer, writer, system))

            case "ListConsumerGroup" =>
              GrpcMarshalling.unmarshal(request.entity)(Proxy.Serializers.beldelin_proxy_v1_common_ListConsumerGroupRequestSerializer, mat, reader)
                .flatMap(req => implementation.listConsumerGroup(req))
                .map(resp => GrpcMarshalling.marshal(resp, eHandler)(Proxy.Serializers.beldelin_proxy_v1_common_ListConsumerGroupResponseSerializer, writer, system))

            case "AddConsumerGroup" =>
              GrpcMarshalling.unmarshal(request.entity)(Proxy.Serializers.beldelin_proxy_v1_common_AddConsumerGroupRequestSerializer, mat, reader)
                .flatMap(req => implementation.addConsumerGroup(req))
                .map(resp => GrpcMarshalling.marshal(resp, eHandler)(Proxy.Serializers.beldelin_proxy_v1_common_AddConsumerGroupResponseSerializer, writer, system))

            case "ResetConsumerGroup" =>
              GrpcMarshalling.unmarshal(request.entity)(Proxy.Serializers.beldelin_proxy_v1_common_ResetConsumerGroupRequestSerializer, mat, reader)
                .flatMap(req => implementation.resetConsumerGroup(req))
                .map(resp => GrpcMarshalling.marshal(resp, eHandler)(Proxy.Serializers.beldelin_proxy_v1_common_ResetConsumerGroupResponseSerializer, writer, system))

            case "DeleteConsumerGroup" =>
              GrpcMarshalling.unmarshal(request.entity)(Proxy.Serializers.beldelin_proxy_v1_common_DeleteConsumerGroupRequestSerializer, mat, reader)
                .flatMap(req => implementation.deleteConsumerGroup(req))
                .map(resp => GrpcMarshalling.marshal(resp, eHandler)(Proxy.Serializers.beldelin_proxy_v1_common_DeleteConsumerGroupResponseSerializer, writer, system))

            // eHandler is handed to marshal as well as to recoverWith, so one mapper is used for
            // both kinds of error.
            case "GetDataSource" =>
              GrpcMarshalling.unmarshal(request.entity)(Proxy.Serializers.beldelin_proxy_v1_common_GetDataSourceRequestSerializer, mat, reader)
                .flatMap(req => implementation.getDataSource(req))
                .map(resp => GrpcMarshalling.marshal(resp, eHandler)(Proxy.Serializers.beldelin_proxy_v1_common_GetDataSourceResponseSerializer, writer, system))

            case "ListDataSource" =>
              GrpcMarshalling.unmarshal(request.entity)(Proxy.Serializers.beldelin_proxy_v1_common_ListDataSourceRequestSerializer, mat, reader)
                .flatMap(req => implementation.listDataSource(req))
                .map(resp => GrpcMarshalling.marshal(resp, eHandler)(Proxy.Serializers.beldelin_proxy_v1_common_ListDataSourceResponseSerializer, writer, system))

            case "AddDataSource" =>
              GrpcMarshalling.unmarshal(request.entity)(Proxy.Serializers.beldelin_proxy_v1_common_AddDataSourceRequestSerializer, mat, reader)
                .flatMap(req => implementation.addDataSource(req))
                .map(resp => GrpcMarshalling.marshal(resp, eHandler)(Proxy.Serializers.beldelin_proxy_v1_common_AddDataSourceResponseSerializer, writer, system))

            case "ResetDataSource" =>
              GrpcMarshalling.unmarshal(request.entity)(Proxy.Serializers.beldelin_proxy_v1_common_ResetDataSourceRequestSerializer, mat, reader)
                .flatMap(req => implementation.resetDataSource(req))
                .map(resp => GrpcMarshalling.marshal(resp, eHandler)(Proxy.Serializers.beldelin_proxy_v1_common_ResetDataSourceResponseSerializer, writer, system))

            case "DeleteDataSource" =>
              GrpcMarshalling.unmarshal(request.entity)(Proxy.Serializers.beldelin_proxy_v1_common_DeleteDataSourceRequestSerializer, mat, reader)
                .flatMap(req => implementation.deleteDataSource(req))
                .map(resp => GrpcMarshalling.marshal(resp, eHandler)(Proxy.Serializers.beldelin_proxy_v1_common_DeleteDataSourceResponseSerializer, writer, system))

            // A new RPC needs a case like this one with its own serializer pair. A name with no
            // case is still claimed by this handler and ends in the default branch.
            case "GetDiscovery" =>
              GrpcMarshalling.unmarshal(request.entity)(Proxy.Serializers.beldelin_proxy_v1_common_GetDiscoveryRequestSerializer, mat, reader)
                .flatMap(req => implementation.getDiscovery(req))
                .map(resp => GrpcMarshalling.marshal(resp, eHandler)(Proxy.Serializers.beldelin_proxy_v1_common_GetDiscoveryResponseSerializer, writer, system))

            case "ListDiscovery" =>
              GrpcMarshalling.unmarshal(request.entity)(Proxy.Serializers.beldelin_proxy_v1_common_ListDiscoveryRequestSerializer, mat, reader)
                .flatMap(req => implementation.listDiscovery(req))
                .map(resp => GrpcMarshalling.marshal(resp, eHandler)(Proxy.Serializers.beldelin_proxy_v1_common_ListDiscoveryResponseSerializer, writer, system))

            case "AddDiscovery" =>
              GrpcMarshalling.unmarshal(request.entity)(Proxy.Serializers.beldelin_proxy_v1_common_AddDiscoveryRequestSerializer, mat, reader)
                .flatMap(req => implementation.addDiscovery(req))
                .map(resp => GrpcMarshalling.marshal(resp, eHandler)(Proxy.Serializers.beldelin_proxy_v1_common_AddDiscoveryResponseSerializer, writer, system))

            case "ResetDiscovery" =>
              GrpcMarshalling.unmarshal(request.entity)(Proxy.Serializers.beldelin_proxy_v1_common_ResetDiscoveryRequestSerializer, mat, reader)
                .flatMap(req => implementation.resetDiscovery(req))
                .map(resp => GrpcMarshalling.marshal(resp, eHandler)(Proxy.Serializers.beldelin_proxy_v1_common_ResetDiscoveryResponseSerializer, writer, system))

            case "DeleteDiscovery" =>
              GrpcMarshalling.unmarshal(request.entity)(Proxy.Serializers.beldelin_proxy_v1_common_DeleteDiscoveryRequestSerializer, mat, reader)
                .flatMap(req => implementation.deleteDiscovery(req))
                .map(resp => GrpcMarshalling.marshal(resp, eHandler)(Proxy.Serializers.beldelin_proxy_v1_common_DeleteDiscoveryResponseSerializer, writer, system))

            // The Tap family has two extra read calls, GetTapInfo and ListTapEvent, each with its
            // own serializer pair. They are separate cases, not variants of GetTap or ListTap.
            case "GetTap" =>
              GrpcMarshalling.unmarshal(request.entity)(Proxy.Serializers.beldelin_proxy_v1_common_GetTapRequestSerializer, mat, reader)
                .flatMap(req => implementation.getTap(req))
                .map(resp => GrpcMarshalling.marshal(resp, eHandler)(Proxy.Serializers.beldelin_proxy_v1_common_GetTapResponseSerializer, writer, system))

            case "GetTapInfo" =>
              GrpcMarshalling.unmarshal(request.entity)(Proxy.Serializers.beldelin_proxy_v1_common_GetTapInfoRequestSerializer, mat, reader)
                .flatMap(req => implementation.getTapInfo(req))
                .map(resp => GrpcMarshalling.marshal(resp, eHandler)(Proxy.Serializers.beldelin_proxy_v1_common_GetTapInfoResponseSerializer, writer, system))

            case "ListTap" =>
              GrpcMarshalling.unmarshal(request.entity)(Proxy.Serializers.beldelin_proxy_v1_common_ListTapRequestSerializer, mat, reader)
                .flatMap(req => implementation.listTap(req))
                .map(resp => GrpcMarshalling.marshal(resp, eHandler)(Proxy.Serializers.beldelin_proxy_v1_common_ListTapResponseSerializer, writer, system))

            case "ListTapEvent" =>
              GrpcMarshalling.unmarshal(request.entity)(Proxy.Serializers.beldelin_proxy_v1_common_ListTapEventRequestSerializer, mat, reader)
                .flatMap(req => implementation.listTapEvent(req))
                .map(resp => GrpcMarshalling.marshal(resp, eHandler)(Proxy.Serializers.beldelin_proxy_v1_common_ListTapEventResponseSerializer, writer, system))

            case "AddTap" =>
              GrpcMarshalling.unmarshal(request.entity)(Proxy.Serializers.beldelin_proxy_v1_common_AddTapRequestSerializer, mat, reader)
                .flatMap(req => implementation.addTap(req))
                .map(resp => GrpcMarshalling.marshal(resp, eHandler)(Proxy.Serializers.beldelin_proxy_v1_common_AddTapResponseSerializer, writer, system))

            case "ResetTap" =>
              GrpcMarshalling.unmarshal(request.entity)(Proxy.Serializers.beldelin_proxy_v1_common_ResetTapRequestSerializer, mat, reader)
                .flatMap(req => implementation.resetTap(req))
                .map(resp => GrpcMarshalling.marshal(resp, eHandler)(Proxy.Serializers.beldelin_proxy_v1_common_ResetTapResponseSerializer, writer, system))

            case "DeleteTap" =>
              GrpcMarshalling.unmarshal(request.entity)(Proxy.Serializers.beldelin_proxy_v1_common_DeleteTapRequestSerializer, mat, reader)
                .flatMap(req => implementation.deleteTap(req))
                .map(resp => GrpcMarshalling.marshal(resp, eHandler)(Proxy.Serializers.beldelin_proxy_v1_common_DeleteTapResponseSerializer, writer, system))

            // The three Parse calls sit outside the resource families but use the identical
            // decode, call and encode chain.
            case "ParseCertificate" =>
              GrpcMarshalling.unmarshal(request.entity)(Proxy.Serializers.beldelin_proxy_v1_common_ParseCertificateRequestSerializer, mat, reader)
                .flatMap(req => implementation.parseCertificate(req))
                .map(resp => GrpcMarshalling.marshal(resp, eHandler)(Proxy.Serializers.beldelin_proxy_v1_common_ParseCertificateResponseSerializer, writer, system))

            case "ParsePrivateKey" =>
              GrpcMarshalling.unmarshal(request.entity)(Proxy.Serializers.beldelin_proxy_v1_common_ParsePrivateKeyRequestSerializer, mat, reader)
                .flatMap(req => implementation.parsePrivateKey(req))
                .map(resp => GrpcMarshalling.marshal(resp, eHandler)(Proxy.Serializers.beldelin_proxy_v1_common_ParsePrivateKeyResponseSerializer, writer, system))

            case "ParsePublicKey" =>
              GrpcMarshalling.unmarshal(request.entity)(Proxy.Serializers.beldelin_proxy_v1_common_ParsePublicKeyRequestSerializer, mat, reader)
                .flatMap(req => implementation.parsePublicKey(req))
                .map(resp => GrpcMarshalling.marshal(resp, eHandler)(Proxy.Serializers.beldelin_proxy_v1_common_ParsePublicKeyResponseSerializer, writer, system))

            // Reached for any other method name under this prefix. The path has already matched,
            // so the request is claimed here instead of falling to NotFound. The
            // NotImplementedError then becomes an error response through the recoverWith below,
            // using whatever eHandler maps it to.
            case _ => Future.failed(new NotImplementedError(s"Not implemented: $method"))
          }
          // Single recovery point for every branch. eHandler is applied to the classic ActorSystem
          // on each request to get the Throwable-to-Trailers mapping, and
          // GrpcExceptionHandler.from uses it with the negotiated writer to build the error
          // response. Successful results pass through unchanged.
          result.recoverWith(GrpcExceptionHandler.from(eHandler(system.classicSystem))(system, writer))
        }
      ).getOrElse(unsupportedMediaType)
    }

    // Function.unlift turns this Option-returning function into the PartialFunction that callers
    // compose with orElse. Some means the request belongs to this service and its handling has
    // started; None means another handler may take it.
    Function.unlift { (req: HttpRequest) =>
      req.uri.path match {
        // Requires exactly two segments: a leading slash, a segment equal to prefix, a slash, and
        // the method segment with nothing after it. The backticks compare against the value of
        // prefix instead of binding a new name. With prefix "p", /p/GetTap binds method to GetTap,
        // while /p/GetTap/ ends in a slash and /p has no method, so both give None.
        case Uri.Path.Slash(Uri.Path.Segment(`prefix`, Uri.Path.Slash(Uri.Path.Segment(method, Uri.Path.Empty)))) =>
          // The telemetry hook receives prefix and method and returns the request that is then
          // handled, so anything it attaches is visible to handle. The method string is passed
          // separately as the dispatch key.
          Some(handle(spi.onRequest(prefix, method, req), method))
        // Any other path shape is left undefined, so the NotFound fallback or the next
        // concatenated handler receives it.
        case _ => None
      }
    }
  }

  /**
   * One already-completed Future is shared by every unmatched request, so the fallback builds no
   * new response per call. HttpResponse is an immutable value, so the same instance can be
   * returned each time.
   */
  private val notFound = successful(HttpResponse(StatusCodes.NotFound))

  /**
   * Returned when negotiation yields no reader and writer. It is produced before the request
   * entity is read or any implementation method is called.
   */
  private val unsupportedMediaType = successful(HttpResponse(StatusCodes.UnsupportedMediaType))
}
