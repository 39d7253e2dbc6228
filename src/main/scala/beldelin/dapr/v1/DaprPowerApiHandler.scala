/*
 * Exposes a DaprPowerApi implementation as a gRPC-over-HTTP request handler. Every entry point is
 * built on `partial`, which accepts only paths of the form /<prefix>/<method> and hands them to an
 * inner `handle`. `handle` negotiates the wire protocol, decodes the request with the method's
 * serializer and calls the matching implementation method with metadata taken from the headers. It
 * then encodes the reply, or maps a failure through the error handler. The `apply` overloads and
 * `withServerReflection` wrap that partial function so any request it does not accept gets a 404.
 */
package beldelin.dapr.v1

import org.apache.pekko.actor.{ActorSystem, ClassicActorSystemProvider}
import org.apache.pekko.annotation.ApiMayChange
import org.apache.pekko.grpc.{PekkoGrpcGenerated, Trailers}
import org.apache.pekko.grpc.internal.TelemetryExtension
import org.apache.pekko.grpc.scaladsl.{GrpcExceptionHandler, GrpcMarshalling, MetadataBuilder, ServerReflection, ServiceHandler}
import org.apache.pekko.http.scaladsl.model.{HttpRequest, HttpResponse, StatusCodes, Uri}
import org.apache.pekko.stream.SystemMaterializer

import scala.concurrent.{ExecutionContext, Future}

/**
 * Holds no mutable state, so each handler built here depends only on the implementation, prefix,
 * error handler and actor system passed in.
 */
@ApiMayChange
@PekkoGrpcGenerated
object DaprPowerApiHandler {

  /**
   * Built once as an already-completed future and shared by every handler, so a 404 costs no new
   * allocation per unmatched request.
   */
  private val notFound = Future.successful(HttpResponse(StatusCodes.NotFound))
  /**
   * Returned when protocol negotiation yields nothing, meaning the request's content type is not
   * one this handler can read or write.
   */
  private val unsupportedMediaType =
    Future.successful(HttpResponse(StatusCodes.UnsupportedMediaType))

  /**
   * Service handler that answers unmatched requests with `NotFound`.
   *
   * Uses the default grpc error handler.
   */
  def apply(implementation: DaprPowerApi)(
    implicit system: ClassicActorSystemProvider): HttpRequest => Future[HttpResponse] =
    // `orElse` with a catch-all case turns the partial handler into a total function, so paths
    // outside /<prefix>/<method> get a 404.
    partial(implementation).orElse { case _ => notFound }

  /**
   * Service handler that answers unmatched requests with `NotFound`.
   *
   * @param eHandler
   *   Error handler.
   */
  def apply(implementation: DaprPowerApi, eHandler: ActorSystem => PartialFunction[Throwable, Trailers])(
    implicit system: ClassicActorSystemProvider): HttpRequest => Future[HttpResponse] =
    // The prefix is named explicitly here because this overload skips the middle default parameter
    // of `partial`.
    partial(implementation, Dapr.name, eHandler).orElse { case _ => notFound }

  /**
   * Service handler that answers unmatched requests with `NotFound`.
   *
   * Uses the default grpc error handler.
   *
   * @param prefix
   *   The path prefix to serve on.
   */
  def apply(implementation: DaprPowerApi, prefix: String)(
    implicit system: ClassicActorSystemProvider): HttpRequest => Future[HttpResponse] =
    // The error handler falls back to `partial`'s default, GrpcExceptionHandler.defaultMapper.
    partial(implementation, prefix).orElse { case _ => notFound }

  /**
   * Service handler that answers unmatched requests with `NotFound`.
   *
   * @param prefix
   *   The path prefix to serve on.
   * @param eHandler
   *   Error handler.
   */
  def apply(
    implementation: DaprPowerApi,
    prefix: String,
    eHandler: ActorSystem => PartialFunction[Throwable, Trailers])(
    implicit system: ClassicActorSystemProvider): HttpRequest => Future[HttpResponse] =
    partial(implementation, prefix, eHandler).orElse { case _ => notFound }

  /**
   * Service handler with server reflection support that answers unmatched requests with `NotFound`.
   *
   * Uses the default grpc error handler.
   */
  def withServerReflection(implementation: DaprPowerApi)(
    implicit system: ClassicActorSystemProvider): HttpRequest => Future[HttpResponse] =
    // Requests are offered first to this service, then to reflection for the Dapr descriptor;
    // anything neither accepts gets a 404.
    ServiceHandler.concatOrNotFound(
      partial(implementation),
      ServerReflection.partial(List(Dapr)))

  /**
   * Partial service handler for binding to a route.
   *
   * @param prefix
   *   The path prefix to serve on.
   * @param eHandler
   *   Error handler.
   */
  def partial(
    implementation: DaprPowerApi,
    prefix: String = Dapr.name,
    eHandler: ActorSystem => PartialFunction[Throwable, Trailers] = GrpcExceptionHandler.defaultMapper)(
    implicit system: ClassicActorSystemProvider): PartialFunction[HttpRequest, Future[HttpResponse]] = {
    // Request bodies are read as streams, so the unmarshal and marshal steps below need a
    // materializer taken from the actor system.
    implicit val mat = SystemMaterializer(system).materializer
    // Every future continuation in `handle` runs on the materializer's dispatcher rather than a
    // caller-supplied context.
    implicit val ec: ExecutionContext = mat.executionContext
    // The telemetry hook is looked up once per built handler and reused for every request it
    // serves.
    val spi = TelemetryExtension(system).spi

    // Negotiates the protocol, then dispatches the call to the implementation by method name
    def handle(request: HttpRequest, method: String): Future[HttpResponse] =
      // `negotiated` picks a reader and writer from the request's headers and returns an Option.
      // None becomes `unsupportedMediaType` instead of running any method.
      GrpcMarshalling.negotiated(
        request,
        (reader, writer) =>
          (method match {
            // Single-message pattern shared by most cases: read one request, wait for the
            // implementation's future, then encode one response. A decode failure skips the
            // implementation call and goes straight to `recoverWith`.
            case "GetSecret" =>
              // Metadata is built from the request headers before decoding, so the implementation
              // sees the caller's headers alongside the decoded message.
              val metadata = MetadataBuilder.fromHeaders(request.headers)
              GrpcMarshalling
                .unmarshal(request.entity)(Dapr.Serializers.GetSecretRequestSerializer, mat, reader)
                .flatMap(implementation.getSecret(_, metadata))
                .map(e => GrpcMarshalling.marshal(e, eHandler)(Dapr.Serializers.GetSecretResponseSerializer, writer, system))

            case "AbolishService" =>
              val metadata = MetadataBuilder.fromHeaders(request.headers)
              GrpcMarshalling
                .unmarshal(request.entity)(Dapr.Serializers.AbolishRequestSerializer, mat, reader)
                .flatMap(implementation.abolishService(_, metadata))
                .map(e => GrpcMarshalling.marshal(e, eHandler)(Dapr.Serializers.AbolishResponseSerializer, writer, system))

            // This case uses serializers from a shared common package instead of names tied to
            // this service's own request types.
            case "InvokeService" =>
              val metadata = MetadataBuilder.fromHeaders(request.headers)
              GrpcMarshalling
                .unmarshal(request.entity)(
                  Dapr.Serializers.beldelin_dapr_v1_common_InvokeServiceSerializer, mat, reader)
                .flatMap(implementation.invokeService(_, metadata))
                .map(e => GrpcMarshalling.marshal(e, eHandler)(
                  Dapr.Serializers.beldelin_dapr_v1_common_InvokeResponseSerializer, writer, system))

            case "ExecuteState" =>
              val metadata = MetadataBuilder.fromHeaders(request.headers)
              GrpcMarshalling
                .unmarshal(request.entity)(Dapr.Serializers.ExecuteStateRequestSerializer, mat, reader)
                .flatMap(implementation.executeState(_, metadata))
                .map(e => GrpcMarshalling.marshal(e, eHandler)(Dapr.Serializers.ExecuteStateResponseSerializer, writer, system))

            case "SetMetadata" =>
              val metadata = MetadataBuilder.fromHeaders(request.headers)
              GrpcMarshalling
                .unmarshal(request.entity)(Dapr.Serializers.SetMetadataRequestSerializer, mat, reader)
                .flatMap(implementation.setMetadata(_, metadata))
                .map(e => GrpcMarshalling.marshal(e, eHandler)(Dapr.Serializers.SetMetadataResponseSerializer, writer, system))

            case "GetMetadata" =>
              val metadata = MetadataBuilder.fromHeaders(request.headers)
              GrpcMarshalling
                .unmarshal(request.entity)(Dapr.Serializers.GetMetadataRequestSerializer, mat, reader)
                .flatMap(implementation.getMetadata(_, metadata))
                .map(e => GrpcMarshalling.marshal(e, eHandler)(Dapr.Serializers.GetMetadataResponseSerializer, writer, system))

            case "GetBulkSecret" =>
              val metadata = MetadataBuilder.fromHeaders(request.headers)
              GrpcMarshalling
                .unmarshal(request.entity)(Dapr.Serializers.GetBulkSecretRequestSerializer, mat, reader)
                .flatMap(implementation.getBulkSecret(_, metadata))
                .map(e => GrpcMarshalling.marshal(e, eHandler)(Dapr.Serializers.GetBulkSecretResponseSerializer, writer, system))

            // The reply is encoded with the Empty serializer, so whatever the implementation
            // completes with is sent back as an empty message body; SetState and DeleteBulkState
            // work the same way.
            case "DeleteState" =>
              val metadata = MetadataBuilder.fromHeaders(request.headers)
              GrpcMarshalling
                .unmarshal(request.entity)(Dapr.Serializers.DeleteStateRequestSerializer, mat, reader)
                .flatMap(implementation.deleteState(_, metadata))
                .map(e => GrpcMarshalling.marshal(e, eHandler)(Dapr.Serializers.google_protobuf_EmptySerializer, writer, system))

            // The only streaming case. `unmarshalStream` gives a future of a request stream, and
            // `map` is used instead of `flatMap` because the implementation returns the response
            // stream itself rather than a future. `marshalStream` then encodes each element as it
            // arrives.
            case "KeepAliveService" =>
              val metadata = MetadataBuilder.fromHeaders(request.headers)
              GrpcMarshalling
                .unmarshalStream(request.entity)(Dapr.Serializers.KeepAliveRequestSerializer, mat, reader)
                .map(implementation.keepAliveService(_, metadata))
                .map(e => GrpcMarshalling.marshalStream(e, eHandler)(Dapr.Serializers.KeepAliveResponseSerializer, writer, system))

            case "InvokeBinding" =>
              val metadata = MetadataBuilder.fromHeaders(request.headers)
              GrpcMarshalling
                .unmarshal(request.entity)(Dapr.Serializers.InvokeBindingRequestSerializer, mat, reader)
                .flatMap(implementation.invokeBinding(_, metadata))
                .map(e => GrpcMarshalling.marshal(e, eHandler)(Dapr.Serializers.InvokeBindingResponseSerializer, writer, system))

            case "DeleteBulkState" =>
              val metadata = MetadataBuilder.fromHeaders(request.headers)
              GrpcMarshalling
                .unmarshal(request.entity)(Dapr.Serializers.DeleteBulkStateRequestSerializer, mat, reader)
                .flatMap(implementation.deleteBulkState(_, metadata))
                .map(e => GrpcMarshalling.marshal(e, eHandler)(Dapr.Serializers.google_protobuf_EmptySerializer, writer, system))

            case "GetBulkState" =>
              val metadata = MetadataBuilder.fromHeaders(request.headers)
              GrpcMarshalling
                .unmarshal(request.entity)(Dapr.Serializers.GetBulkStateRequestSerializer, mat, reader)
                .flatMap(implementation.getBulkState(_, metadata))
                .map(e => GrpcMarshalling.marshal(e, eHandler)(Dapr.Serializers.GetBulkStateResponseSerializer, writer, system))

            case "SetState" =>
              val metadata = MetadataBuilder.fromHeaders(request.headers)
              GrpcMarshalling
                .unmarshal(request.entity)(Dapr.Serializers.SetStateRequestSerializer, mat, reader)
                .flatMap(implementation.setState(_, metadata))
                .map(e => GrpcMarshalling.marshal(e, eHandler)(Dapr.Serializers.google_protobuf_EmptySerializer, writer, system))

            case "GetState" =>
              val metadata = MetadataBuilder.fromHeaders(request.headers)
              GrpcMarshalling
                .unmarshal(request.entity)(Dapr.Serializers.GetStateRequestSerializer, mat, reader)
                .flatMap(implementation.getState(_, metadata))
                .map(e => GrpcMarshalling.marshal(e, eHandler)(Dapr.Serializers.GetStateResponseSerializer, writer, system))

            case "EstablishService" =>
              val metadata = MetadataBuilder.fromHeaders(request.headers)
              GrpcMarshalling
                .unmarshal(request.entity)(Dapr.Serializers.EstablishRequestSerializer, mat, reader)
                .flatMap(implementation.establishService(_, metadata))
                .map(e => GrpcMarshalling.marshal(e, eHandler)(Dapr.Serializers.EstablishResponseSerializer, writer, system))

            // A method name that matches the path pattern but no case here fails with
            // NotImplementedError. That failure, like any failure above, goes through the error
            // handler in `recoverWith` and comes back as a gRPC error response, not a 404.
            case unknown =>
              Future.failed(new NotImplementedError(s"Not implemented: $unknown"))
          }).recoverWith(GrpcExceptionHandler.from(eHandler(system.classicSystem))(system, writer)))
        .getOrElse(unsupportedMediaType)

    // Serves paths of the form /<prefix>/<method>
    Function.unlift { (req: HttpRequest) =>
      import Uri.Path._
      // `Function.unlift` turns this Option-returning function into a partial function, so
      // returning None is what lets `orElse` and `concatOrNotFound` try the next handler.
      req.uri.path match {
        // The backquoted prefix is compared to the parameter's value instead of binding a new
        // name, and `Empty` rejects any further segment. With prefix "svc", "/svc/GetState" yields
        // method "GetState", while "/svc/GetState/x" and "/other/GetState" yield None.
        case Slash(Segment(`prefix`, Slash(Segment(method, Empty)))) =>
          // The telemetry hook sees the request first, and the request it returns is the one
          // passed on to `handle`.
          Some(handle(spi.onRequest(prefix, method, req), method))
        case _ => None
      }
    }
  }

}
