/*
 * Turns an implementation of DaprComponentPowerApi into a Pekko HTTP request handler that serves
 * four unary gRPC calls: Get, Add, Reset and Delete. Every public entry point funnels into
 * partial. It builds one materializer, execution context and telemetry hook per call, then matches
 * request paths of the form /prefix/method. A matched request gets a reader and writer from its
 * content type. Its body is decoded into that method's request message and passed, with the
 * request headers as metadata, to the implementation, and the reply is encoded back. The apply
 * overloads and withServerReflection differ only in the prefix, exception mapper and fallback they
 * wrap around partial.
 */
package beldelin.dapr.v1

import scala.annotation.nowarn
import scala.concurrent.ExecutionContext
import scala.concurrent.Future
import scala.concurrent.Future.successful

import DaprComponent.Serializers._
import org.apache.pekko
import pekko.actor.ActorSystem
import pekko.actor.ClassicActorSystemProvider
import pekko.annotation.ApiMayChange
import pekko.grpc.PekkoGrpcGenerated
import pekko.grpc.internal.TelemetryExtension
import pekko.grpc.internal.TelemetrySpi
import pekko.grpc.scaladsl._
import pekko.grpc.Trailers
import pekko.grpc.scaladsl.MetadataBuilder
import pekko.http.scaladsl.model._
import pekko.http.scaladsl.model.Uri.Path
import pekko.stream.Materializer
import pekko.stream.SystemMaterializer

/**
 * Holds two prebuilt failure responses that every handler built from this object shares.
 */
@ApiMayChange
@PekkoGrpcGenerated
object DaprComponentPowerApiHandler {

  /**
   * Built once and reused: an already completed future with an empty 404. It answers any request
   * the partial function rejects, such as a different prefix or an extra path segment.
   */
  private val notFound = successful(HttpResponse(StatusCodes.NotFound))
  /**
   * Returned when content negotiation yields no reader and writer, so the implementation is never
   * called for a request with an unsupported content type.
   */
  private val unsupportedMediaType = successful(HttpResponse(StatusCodes.UnsupportedMediaType))

  /**
   * Creates a [[PartialFunction]] for a [[DaprComponentPowerApi]] implementation which then can be
   * bound to a [[org.apache.pekko.http.scaladsl.Http]] server. In addition to the service implementation, an
   * implicit [[pekko.actor.ClassicActorSystemProvider]] needs to be available, for example an
   * [[org.apache.pekko.actor.ActorSystem]].
   *
   * The [[PartialFunction]] is defined for HTTP/2 requests to the fully qualified service name, for
   * example: `/helloworld.Greeter/`.
   */
  def apply(implementation: DaprComponentPowerApi)(
      implicit system: ClassicActorSystemProvider): HttpRequest => Future[HttpResponse] =
    // Total function: paths outside /service-name/method fall through orElse to notFound, so it
    // can be bound as the whole server handler. Use partial instead when combining it with other
    // services.
    partial(implementation).orElse { case _ => notFound }

  /**
   * Creates a [[PartialFunction]] for a [[DaprComponentPowerApi]] implementation which then can be
   * bound to a [[org.apache.pekko.http.scaladsl.Http]] server. In addition to the service implementation, an
   * implicit [[org.apache.pekko.actor.ClassicActorSystemProvider]] needs to be available, for example an
   * [[org.apache.pekko.actor.ActorSystem]].
   *
   * The [[PartialFunction]] is defined for HTTP/2 requests to the fully qualified service name, for
   * example: `/helloworld.Greeter/`.
   *
   * A custom [[GrpcExceptionHandler]] is used to map failures to [[pekko.grpc.Trailers]] which may
   * contain a `grpc-status` other than 2 (Unknown). All failure responses need to include at least a
   * non-zero (2) `grpc-status`.
   */
  def apply(implementation: DaprComponentPowerApi, eHandler: ActorSystem => PartialFunction[Throwable, Trailers])(
      implicit system: ClassicActorSystemProvider): HttpRequest => Future[HttpResponse] =
    // The service's own name is passed explicitly here only so that the custom eHandler can be
    // given. Failures are mapped through eHandler instead of the default mapper.
    partial(implementation, DaprComponent.name, eHandler).orElse { case _ => notFound }

  /**
   * Creates a [[PartialFunction]] for a [[DaprComponentPowerApi]] implementation which then can be
   * bound to a [[org.apache.pekko.http.scaladsl.Http]] server. In addition to the service implementation, an
   * implicit [[pekko.actor.ClassicActorSystemProvider]] needs to be available, for example an
   * [[org.apache.pekko.actor.ActorSystem]].
   *
   * The [[PartialFunction]] is defined for HTTP/2 requests to the service name provided, for example:
   * `/package.Service/`.
   */
  def apply(implementation: DaprComponentPowerApi, prefix: String)(
      implicit system: ClassicActorSystemProvider): HttpRequest => Future[HttpResponse] =
    // The prefix replaces the default service name as the first path segment. For example, prefix
    // "a.B" matches /a.B/Get and no longer the default path.
    partial(implementation, prefix).orElse { case _ => notFound }

  /**
   * Creates a [[PartialFunction]] for a [[DaprComponentPowerApi]] implementation which then can be
   * bound to a [[org.apache.pekko.http.scaladsl.Http]] server. In addition to the service implementation, an
   * implicit [[pekko.actor.ClassicActorSystemProvider]] needs to be available, for example an
   * [[org.apache.pekko.actor.ActorSystem]].
   *
   * The [[PartialFunction]] is defined for HTTP/2 requests to the service name provided, for example:
   * `/package.Service/`.
   *
   * A custom [[GrpcExceptionHandler]] is used to map failures to [[Trailers]] which may
   * contain a `grpc-status` other than 2 (Unknown). All failure responses need to include at least a
   * non-zero (2) `grpc-status`.
   */
  def apply(
      implementation: DaprComponentPowerApi,
      prefix: String,
      eHandler: ActorSystem => PartialFunction[Throwable, Trailers])(
      implicit system: ClassicActorSystemProvider): HttpRequest => Future[HttpResponse] =
    // Combines a custom prefix with a custom exception mapper; unmatched paths still end in
    // notFound.
    partial(implementation, prefix, eHandler).orElse { case _ => notFound }

  /**
   * Creates a [[PartialFunction]] for a [[DaprComponentPowerApi]] implementation which then can be
   * bound to a [[org.apache.pekko.http.scaladsl.Http]] server. In addition to the service implementation, an
   * implicit [[pekko.actor.ClassicActorSystemProvider]] needs to be available, for example an
   * [[org.apache.pekko.actor.ActorSystem]].
   *
   * Additionally, a partial [[org.apache.pekko.grpc.scaladsl.ServerReflection]] handler, for the provided
   * `immplementation` parameter is bound to the server. That is, the returned partial function can handle
   * all requests destined to this service, as well as serving server reflection info, describing the
   * served methods and types.
   *
   * The [[PartialFunction]] is defined for HTTP/2 requests to the fully qualified service name, for
   * example: `/helloworld.Greeter/`.
   */
  @nowarn("msg=never used") // system implicit param
  def withServerReflection(implementation: DaprComponentPowerApi)(
      implicit system: ClassicActorSystemProvider): HttpRequest => Future[HttpResponse] = ServiceHandler
    .concatOrNotFound(partial(implementation), ServerReflection.partial(List(DaprComponent)))

  /**
   * Creates a [[PartialFunction]] for a [[DaprComponentPowerApi]] implementation which then can be
   * bound to a [[org.apache.pekko.http.scaladsl.Http]] server. The resulting partial function can
   * be combined with another (for example with another service, or rpc methods) using
   * [[org.apache.pekko.grpc.scaladsl.ServiceHandler.concatOrNotFound]] or a manually implemented route eventually using
   * [[org.apache.pekko.grpc.scaladsl.ServiceHandler.convert]] if no additional http directives or routes are needed. In
   * addition to the service implementation, an implicit [[pekko.actor.ClassicActorSystemProvider]] needs
   * to be available, for example an [[org.apache.pekko.actor.ActorSystem]].
   *
   * The [[PartialFunction]] is defined for HTTP/2 requests to the service name provided (by default the
   * fully qualified service name), for example: `/package.Service/`.
   *
   * A custom [[GrpcExceptionHandler]] is used to map failures to [[Trailers]] which may
   * contain a `grpc-status` other than 2 (Unknown). All failure responses need to include at least a
   * non-zero (2) `grpc-status`.
   */
  def partial(
      implementation: DaprComponentPowerApi,
      prefix: String = DaprComponent.name,
      eHandler: ActorSystem => PartialFunction[Throwable, Trailers] = GrpcExceptionHandler.defaultMapper)(
      implicit system: ClassicActorSystemProvider): PartialFunction[HttpRequest, Future[HttpResponse]] = {
    // The materializer reads the streamed request entity during unmarshalling, and its execution
    // context runs the flatMap and map steps below.
    implicit val mat: Materializer = SystemMaterializer(system).materializer
    implicit val ec: ExecutionContext = mat.executionContext
    // Resolved once per partial call; spi.onRequest sees each matched request, and the request it
    // returns is the one handled.
    implicit val spi: TelemetrySpi = TelemetryExtension(system).spi

    // The method parameter is the raw second path segment, so matching is case-sensitive: "get"
    // reaches the not-implemented branch.
    def handle(request: HttpRequest, method: String): Future[HttpResponse] =
      // negotiated picks a reader and writer from the request's content type; the reader decodes
      // the body and the writer encodes both success and error replies.
      GrpcMarshalling
        .negotiated(
          request,
          (reader, writer) => {
            // Every branch follows the same steps: decode the body with the request serializer,
            // call the implementation with the message and metadata, and encode its reply with the
            // response serializer.
            val response = method match {
              case "Get" =>
                // Headers are turned into metadata for the implementation, so it sees caller
                // headers alongside the decoded message.
                val metadata = MetadataBuilder.fromHeaders(request.headers)
                GrpcMarshalling
                  .unmarshal(request.entity)(GetComponentRequestSerializer, mat, reader)
                  .flatMap(implementation.get(_, metadata))
                  .map(e => GrpcMarshalling.marshal(e, eHandler)(GetComponentResponseSerializer, writer, system))

              // Same pipeline as Get, routed to implementation.add with the Add request and
              // response serializers.
              case "Add" =>
                val metadata = MetadataBuilder.fromHeaders(request.headers)
                GrpcMarshalling
                  .unmarshal(request.entity)(AddComponentRequestSerializer, mat, reader)
                  .flatMap(implementation.add(_, metadata))
                  .map(e => GrpcMarshalling.marshal(e, eHandler)(AddComponentResponseSerializer, writer, system))

              // Same pipeline, routed to implementation.reset with the Reset serializers.
              case "Reset" =>
                val metadata = MetadataBuilder.fromHeaders(request.headers)
                GrpcMarshalling
                  .unmarshal(request.entity)(ResetComponentRequestSerializer, mat, reader)
                  .flatMap(implementation.reset(_, metadata))
                  .map(e => GrpcMarshalling.marshal(e, eHandler)(ResetComponentResponseSerializer, writer, system))

              // Same pipeline, routed to implementation.delete with the Delete serializers.
              case "Delete" =>
                val metadata = MetadataBuilder.fromHeaders(request.headers)
                GrpcMarshalling
                  .unmarshal(request.entity)(DeleteComponentRequestSerializer, mat, reader)
                  .flatMap(implementation.delete(_, metadata))
                  .map(e => GrpcMarshalling.marshal(e, eHandler)(DeleteComponentResponseSerializer, writer, system))

              // An unknown method under a matching prefix still enters the gRPC pipeline. It
              // becomes a failed future that the recovery below turns into a gRPC error, not a
              // 404.
              case m =>
                Future.failed(new NotImplementedError(s"Not implemented: $m"))
            }
            // Catches failures from unmarshalling, from the implementation and from unknown
            // methods. eHandler maps each throwable to trailers, and the negotiated writer encodes
            // the error response.
            response.recoverWith(GrpcExceptionHandler.from(eHandler(system.classicSystem))(system, writer))
          })
        .getOrElse(unsupportedMediaType)

    // Only paths of the form /<prefix>/<method> are handled
    Function.unlift { (req: HttpRequest) =>
      // Decides membership in the partial function before any body is read, so unmatched requests
      // cost only a path comparison.
      req.uri.path match {
        // Matches exactly two segments. The backticks compare the first segment against prefix
        // rather than binding a new name, and Path.Empty rejects a trailing slash. For example,
        // /p/Get gives method Get, while /p/Get/ and /p/x/Get do not match.
        case Path.Slash(Path.Segment(`prefix`, Path.Slash(Path.Segment(method, Path.Empty)))) =>
          Some(handle(spi.onRequest(prefix, method, req), method))
        // None places the request outside this partial function's domain, so orElse or
        // concatOrNotFound can try the next handler.
        case _ => None
      }
    }
  }

}
