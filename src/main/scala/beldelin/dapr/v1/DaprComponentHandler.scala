/*
 * Routes HTTP requests whose path is "/<prefix>/<method>" to the matching DaprComponent call. It
 * decodes the request body with the negotiated gRPC codec, encodes the reply, and turns failures
 * into gRPC error trailers. All apply overloads and withServerReflection build on partial and add
 * a 404 fallback for paths it does not match. The materializer, execution context and telemetry
 * hook are taken from the actor system once per built handler.
 */
package beldelin.dapr.v1

import scala.annotation.nowarn
import scala.concurrent.ExecutionContext
import scala.concurrent.Future
import org.apache.pekko.actor.ActorSystem
import org.apache.pekko.actor.ClassicActorSystemProvider
import org.apache.pekko.annotation.ApiMayChange
import org.apache.pekko.grpc.PekkoGrpcGenerated
import org.apache.pekko.grpc.Trailers
import org.apache.pekko.grpc.internal.TelemetryExtension
import org.apache.pekko.grpc.scaladsl._
import org.apache.pekko.grpc.scaladsl.ServiceHandler
import org.apache.pekko.http.scaladsl.model.HttpRequest
import org.apache.pekko.http.scaladsl.model.HttpResponse
import org.apache.pekko.http.scaladsl.model.StatusCodes
import org.apache.pekko.stream.Materializer
import org.apache.pekko.stream.SystemMaterializer

/**
 * HTTP request handlers serving the [[DaprComponent]] gRPC service.
 */
@PekkoGrpcGenerated
@nowarn("msg=never used")
@ApiMayChange
object DaprComponentHandler {

  /**
   * Creates a handler for [[DaprComponent]] under the service's default name that answers
   * unmatched requests with 404 Not Found.
   * To handle errors, the passed in `eHandler` is used if it matches the error, otherwise the default handler.
   */
  def apply(
      implementation: DaprComponent,
      eHandler: ActorSystem => PartialFunction[Throwable, Trailers])(
      implicit system: ClassicActorSystemProvider)
      : HttpRequest => Future[HttpResponse] =
    // Any request that partial does not match, because of a wrong prefix or path shape, falls
    // through to the 404 future; the prefix used here is DaprComponent.name.
    partial(implementation, DaprComponent.name, eHandler).orElse {
      case _ =>
        notFound
    }
  /**
   * Uses the service name and GrpcExceptionHandler.defaultMapper through partial's default
   * arguments.
   */
  def apply(implementation: DaprComponent)(
      implicit system: ClassicActorSystemProvider)
      : HttpRequest => Future[HttpResponse] =
    partial(implementation).orElse {
      case _ =>
        notFound
    }

  /**
   * Creates a handler for [[DaprComponent]] served under the path `prefix` that answers
   * unmatched requests with 404 Not Found.
   * To handle errors, the passed in `eHandler` is used if it matches the error, otherwise the default handler.
   *
   */
  def apply(
      implementation: DaprComponent,
      prefix: String,
      eHandler: ActorSystem => PartialFunction[Throwable, Trailers])(
      implicit system: ClassicActorSystemProvider)
      : HttpRequest => Future[HttpResponse] =
    partial(implementation, prefix, eHandler).orElse {
      case _ =>
        notFound
    }
  /**
   * Same as the previous overload, but with the default error mapper; the prefix is compared with
   * the first path segment by plain string equality.
   */
  def apply(implementation: DaprComponent, prefix: String)(
      implicit system: ClassicActorSystemProvider)
      : HttpRequest => Future[HttpResponse] =
    partial(implementation, prefix).orElse {
      case _ =>
        notFound
    }

  /**
   * Creates a handler for [[DaprComponent]] combined with gRPC server reflection for it.
   */
  def withServerReflection(implementation: DaprComponent)(
      implicit system: ClassicActorSystemProvider)
      : HttpRequest => Future[HttpResponse] = {
    // Tries this service's partial handler first, then the reflection partial for DaprComponent,
    // and answers 404 only when neither matches the request.
    ServiceHandler.concatOrNotFound(
      partial(implementation),
      ServerReflection.partial(List(DaprComponent))
    )
  }

  /**
   * Creates a [[DaprComponentHandler]] which isn't wrapped in a org.apache.pekko.http.scaladsl.model.HttpRequest function.
   * To handle errors, the passed in `eHandler` is used if it matches the error, otherwise the default handler.
   */
  def partial(
      implementation: DaprComponent,
      prefix: String = DaprComponent.name,
      eHandler: ActorSystem => PartialFunction[Throwable, Trailers] =
        GrpcExceptionHandler.defaultMapper
  )(implicit system: ClassicActorSystemProvider)
      : PartialFunction[HttpRequest, Future[HttpResponse]] = {
    // Computed once when partial is called and then shared by every request the returned function
    // handles.
    val mat: Materializer = SystemMaterializer(system).materializer
    implicit val ec: ExecutionContext = mat.executionContext
    // Each matched request is passed through spi.onRequest before dispatch, and the request it
    // returns is the one decoded and answered.
    val spi = TelemetryExtension(system).spi

    // The negotiated call picks a reader and writer from the request's content type and yields
    // None when that type is unsupported, which getOrElse turns into 415. Each known method runs
    // the same chain: unmarshal the body, call the implementation, marshal the result, and map any
    // failure to trailers with eHandler.
    def handle(request: HttpRequest, method: String): Future[HttpResponse] = GrpcMarshalling
      .negotiated(request, (reader, writer) =>
          method match {
            // The method segment is matched case-sensitively, so "get" falls through to the
            // default case.
            case "Get" =>
              GrpcMarshalling
                .unmarshal(request.entity)(
                  DaprComponent.Serializers.GetComponentRequestSerializer,
                  mat,
                  reader)
                .flatMap(e => implementation.get(e))
                .map(
                  e =>
                    GrpcMarshalling
                      .marshal(e, eHandler)(
                        DaprComponent.Serializers.GetComponentResponseSerializer,
                        writer,
                        system))
                .recoverWith(
                  GrpcExceptionHandler
                    .from(eHandler(system.classicSystem))(system, writer))

            // A failure while decoding, inside implementation.add, or while encoding fails the
            // future, so recoverWith converts it into a gRPC error response.
            case "Add" =>
              GrpcMarshalling
                .unmarshal(request.entity)(
                  DaprComponent.Serializers.AddComponentRequestSerializer,
                  mat,
                  reader)
                .flatMap(e => implementation.add(e))
                .map(
                  e =>
                    GrpcMarshalling
                      .marshal(e, eHandler)(
                        DaprComponent.Serializers.AddComponentResponseSerializer,
                        writer,
                        system))
                .recoverWith(
                  GrpcExceptionHandler
                    .from(eHandler(system.classicSystem))(system, writer))

            case "Reset" =>
              GrpcMarshalling
                .unmarshal(request.entity)(
                  DaprComponent.Serializers.ResetComponentRequestSerializer,
                  mat,
                  reader)
                .flatMap(e => implementation.reset(e))
                .map(
                  e =>
                    GrpcMarshalling
                      .marshal(e, eHandler)(
                        DaprComponent.Serializers.ResetComponentResponseSerializer,
                        writer,
                        system))
                .recoverWith(
                  GrpcExceptionHandler
                    .from(eHandler(system.classicSystem))(system, writer))

            case "Delete" =>
              GrpcMarshalling
                .unmarshal(request.entity)(
                  DaprComponent.Serializers.DeleteComponentRequestSerializer,
                  mat,
                  reader)
                .flatMap(e => implementation.delete(e))
                .map(
                  e =>
                    GrpcMarshalling
                      .marshal(e, eHandler)(
                        DaprComponent.Serializers.DeleteComponentResponseSerializer,
                        writer,
                        system))
                .recoverWith(
                  GrpcExceptionHandler
                    .from(eHandler(system.classicSystem))(system, writer))

            // An unknown method under a matching prefix gets a gRPC error built by eHandler from
            // NotImplementedError rather than a 404, because the path has already been accepted.
            case _ =>
              Future
                .failed[HttpResponse](new NotImplementedError(
                  s"Not implemented: ${method}"))
                .recoverWith(
                  GrpcExceptionHandler
                    .from(eHandler(system.classicSystem))(system, writer))
          }
      ) getOrElse unsupportedMediaType

    // Matches "/<prefix>/<method>"
    Function.unlift { (req: HttpRequest) =>
      // The path must be exactly two segments after the leading slash. For example, "/svc/Get"
      // gives head "svc" and tail "Get", while "/svc/Get/" or "/a/svc/Get" do not match and yield
      // None.
      req.uri.path match {
        case org.apache.pekko.http.scaladsl.model.Uri.Path.Slash(
            org.apache.pekko.http.scaladsl.model.Uri.Path
              .Segment(head, org.apache.pekko.http.scaladsl.model.Uri.Path.Slash(
                org.apache.pekko.http.scaladsl.model.Uri.Path
                  .Segment(tail, org.apache.pekko.http.scaladsl.model.Uri.Path.Empty)))
            )
            // A mismatch returns None, so orElse or concatOrNotFound can offer the request to
            // other handlers.
            if prefix == head => Some(handle(spi.onRequest(prefix, tail, req), tail))
        case _ => None
      }
    }
  }

  /**
   * These completed futures are reused for every unmatched or unsupported-media request.
   */
  private val notFound = Future.successful(HttpResponse(StatusCodes.NotFound))
  private val unsupportedMediaType =
    Future.successful(HttpResponse(StatusCodes.UnsupportedMediaType))
}
