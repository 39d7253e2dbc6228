/*
 * Turns an implementation of the Dapr service trait into a Pekko HTTP request handler that serves
 * its gRPC methods. Every public entry point goes through partial, which accepts only paths of the
 * form /prefix/method, passes the request to the telemetry SPI, negotiates the gRPC wire format,
 * and then dispatches on the method name to unmarshal the message, call the implementation and
 * marshal the reply. The apply overloads and withServerReflection differ only in what they fall
 * back to when partial does not match: a 404 response, or the reflection service before that.
 * Failures anywhere in a call are mapped to gRPC trailers by the supplied exception mapper.
 */
package beldelin.dapr.v1

import org.apache.pekko
import pekko.actor.{ ActorSystem, ClassicActorSystemProvider }
import pekko.annotation.ApiMayChange
import pekko.grpc.internal.TelemetryExtension
import pekko.grpc.scaladsl.{ GrpcExceptionHandler, GrpcMarshalling, ServerReflection }
import pekko.grpc.Trailers
import pekko.http.scaladsl.model.{ HttpRequest, HttpResponse, StatusCodes }
import pekko.http.scaladsl.model.Uri.Path
import pekko.stream.{ Materializer, SystemMaterializer }

import scala.concurrent.{ ExecutionContext, Future }

@ApiMayChange
@pekko.grpc.PekkoGrpcGenerated
object DaprHandler {

  /**
   * A single completed future, shared by every apply fallback, so unmatched requests allocate
   * nothing new.
   */
  private val notFound = Future.successful(HttpResponse(StatusCodes.NotFound))

  /**
   * Returned when GrpcMarshalling.negotiated yields None, meaning no reader and writer pair fits
   * the request's content type.
   */
  private val unsupportedMediaType =
    Future.successful(HttpResponse(StatusCodes.UnsupportedMediaType))

  /**
   * Creates a pekko.http.scaladsl.model.HttpRequest => Future[pekko.http.scaladsl.model.HttpResponse] from the supplied implementation and configuration.
   */
  def apply(implementation: Dapr)(implicit
      system: ClassicActorSystemProvider)
      : HttpRequest => Future[HttpResponse] =
    // orElse makes the handler total: any request partial rejects, such as a wrong prefix or extra
    // path segments, gets 404 instead of a MatchError.
    partial(implementation).orElse {
      case _ => notFound
    }

  /**
   * Creates a pekko.http.scaladsl.model.HttpRequest => Future[pekko.http.scaladsl.model.HttpResponse] from the supplied implementation and configuration.
   */
  def apply(
      implementation: Dapr,
      eHandler: ActorSystem => PartialFunction[Throwable, Trailers])(
      implicit system: ClassicActorSystemProvider)
      : HttpRequest => Future[HttpResponse] =
    // Passes Dapr.name, the same value the default would give, so only the exception mapper
    // differs from the single-argument form.
    partial(implementation, Dapr.name, eHandler).orElse {
      case _ => notFound
    }

  /**
   * Creates a pekko.http.scaladsl.model.HttpRequest => Future[pekko.http.scaladsl.model.HttpResponse] from the supplied implementation and configuration.
   */
  def apply(implementation: Dapr, prefix: String)(implicit
      system: ClassicActorSystemProvider)
      : HttpRequest => Future[HttpResponse] =
    // Only paths under this prefix are served. For example, with prefix "api", /api/GetState is
    // handled, while /<Dapr.name>/GetState falls through to 404.
    partial(implementation, prefix).orElse {
      case _ => notFound
    }

  /**
   * Creates a pekko.http.scaladsl.model.HttpRequest => Future[pekko.http.scaladsl.model.HttpResponse] from the supplied implementation and configuration.
   */
  def apply(
      implementation: Dapr,
      prefix: String,
      eHandler: ActorSystem => PartialFunction[Throwable, Trailers])(implicit
      system: ClassicActorSystemProvider)
      : HttpRequest => Future[HttpResponse] =
    partial(implementation, prefix, eHandler).orElse {
      case _ => notFound
    }

  /**
   * Creates a pekko.http.scaladsl.model.HttpRequest => Future[pekko.http.scaladsl.model.HttpResponse] that also serves the
   * server reflection interface, reflecting on the
   * supplied implementation and configuration.
   */
  def withServerReflection(implementation: Dapr)(implicit
      system: ClassicActorSystemProvider)
      : HttpRequest => Future[HttpResponse] = {
    // Tries the service routes first and then the reflection routes for List(Dapr), answering
    // NotFound when neither matches.
    pekko.grpc.scaladsl.ServiceHandler.concatOrNotFound(
      partial(implementation),
      ServerReflection.partial(List(Dapr)))
  }

  /**
   * Creates a partial function from pekko.http.scaladsl.model.HttpRequest => Future[pekko.http.scaladsl.model.HttpResponse] from the supplied implementation and configuration.
   */
  def partial(
      implementation: Dapr,
      prefix: String = Dapr.name,
      eHandler: ActorSystem => PartialFunction[Throwable, Trailers] =
        GrpcExceptionHandler.defaultMapper)(implicit
      system: ClassicActorSystemProvider)
      : PartialFunction[HttpRequest, Future[HttpResponse]] = {
    // The materializer is fetched once per partial call and shared by all requests. Its execution
    // context runs the flatMap, map and recoverWith callbacks below.
    implicit val mat: Materializer = SystemMaterializer(system).materializer
    implicit val ec: ExecutionContext = mat.executionContext

    // Telemetry hook. Each matched request passes through spi.onRequest, and the request it
    // returns is the one that gets handled.
    val spi = TelemetryExtension(system).spi

    import Dapr.Serializers._

    // Negotiation chooses a reader and writer from the request's content type. Using the same
    // writer for replies and errors keeps the response in the encoding the client sent.
    def handle(request: HttpRequest, method: String): Future[HttpResponse] =
      GrpcMarshalling
        .negotiated(
          request,
          (reader, writer) => {
            // Unary methods share one shape: unmarshal gives a Future of the request message,
            // flatMap chains the implementation's Future, and map encodes the reply with the
            // matching serializer.
            val response: Future[HttpResponse] = method match {
              case "AbolishService" =>
                GrpcMarshalling
                  .unmarshal(request.entity)(AbolishRequestSerializer, mat, reader)
                  .flatMap(implementation.abolishService(_))
                  .map(e =>
                    GrpcMarshalling.marshal(e, eHandler)(
                      AbolishResponseSerializer,
                      writer,
                      system))

              case "EstablishService" =>
                GrpcMarshalling
                  .unmarshal(request.entity)(EstablishRequestSerializer, mat, reader)
                  .flatMap(implementation.establishService(_))
                  .map(e =>
                    GrpcMarshalling.marshal(e, eHandler)(
                      EstablishResponseSerializer,
                      writer,
                      system))

              // KeepAliveService is a stream in both directions. unmarshalStream yields a source
              // of requests, map (not flatMap) hands it to the implementation, which returns a
              // stream directly, and marshalStream encodes the response stream.
              case "KeepAliveService" =>
                GrpcMarshalling
                  .unmarshalStream(request.entity)(KeepAliveRequestSerializer, mat, reader)
                  .map(implementation.keepAliveService(_))
                  .map(e =>
                    GrpcMarshalling.marshalStream(e, eHandler)(
                      KeepAliveResponseSerializer,
                      writer,
                      system))

              // Request and response serializers come from a shared common package rather than
              // from per-method request types.
              case "InvokeService" =>
                GrpcMarshalling
                  .unmarshal(request.entity)(beldelin_dapr_v1_common_InvokeServiceSerializer, mat, reader)
                  .flatMap(implementation.invokeService(_))
                  .map(e =>
                    GrpcMarshalling.marshal(e, eHandler)(
                      beldelin_dapr_v1_common_InvokeResponseSerializer,
                      writer,
                      system))

              case "InvokeBinding" =>
                GrpcMarshalling
                  .unmarshal(request.entity)(InvokeBindingRequestSerializer, mat, reader)
                  .flatMap(implementation.invokeBinding(_))
                  .map(e =>
                    GrpcMarshalling.marshal(e, eHandler)(
                      InvokeBindingResponseSerializer,
                      writer,
                      system))

              case "GetState" =>
                GrpcMarshalling
                  .unmarshal(request.entity)(GetStateRequestSerializer, mat, reader)
                  .flatMap(implementation.getState(_))
                  .map(e =>
                    GrpcMarshalling.marshal(e, eHandler)(
                      GetStateResponseSerializer,
                      writer,
                      system))

              case "GetBulkState" =>
                GrpcMarshalling
                  .unmarshal(request.entity)(GetBulkStateRequestSerializer, mat, reader)
                  .flatMap(implementation.getBulkState(_))
                  .map(e =>
                    GrpcMarshalling.marshal(e, eHandler)(
                      GetBulkStateResponseSerializer,
                      writer,
                      system))

              // DeleteState, DeleteBulkState and SetState all reply with google.protobuf.Empty, so
              // they use google_protobuf_EmptySerializer.
              case "DeleteState" =>
                GrpcMarshalling
                  .unmarshal(request.entity)(DeleteStateRequestSerializer, mat, reader)
                  .flatMap(implementation.deleteState(_))
                  .map(e =>
                    GrpcMarshalling.marshal(e, eHandler)(
                      google_protobuf_EmptySerializer,
                      writer,
                      system))

              case "DeleteBulkState" =>
                GrpcMarshalling
                  .unmarshal(request.entity)(DeleteBulkStateRequestSerializer, mat, reader)
                  .flatMap(implementation.deleteBulkState(_))
                  .map(e =>
                    GrpcMarshalling.marshal(e, eHandler)(
                      google_protobuf_EmptySerializer,
                      writer,
                      system))

              case "SetState" =>
                GrpcMarshalling
                  .unmarshal(request.entity)(SetStateRequestSerializer, mat, reader)
                  .flatMap(implementation.setState(_))
                  .map(e =>
                    GrpcMarshalling.marshal(e, eHandler)(
                      google_protobuf_EmptySerializer,
                      writer,
                      system))

              case "ExecuteState" =>
                GrpcMarshalling
                  .unmarshal(request.entity)(ExecuteStateRequestSerializer, mat, reader)
                  .flatMap(implementation.executeState(_))
                  .map(e =>
                    GrpcMarshalling.marshal(e, eHandler)(
                      ExecuteStateResponseSerializer,
                      writer,
                      system))

              case "GetSecret" =>
                GrpcMarshalling
                  .unmarshal(request.entity)(GetSecretRequestSerializer, mat, reader)
                  .flatMap(implementation.getSecret(_))
                  .map(e =>
                    GrpcMarshalling.marshal(e, eHandler)(
                      GetSecretResponseSerializer,
                      writer,
                      system))

              case "GetBulkSecret" =>
                GrpcMarshalling
                  .unmarshal(request.entity)(GetBulkSecretRequestSerializer, mat, reader)
                  .flatMap(implementation.getBulkSecret(_))
                  .map(e =>
                    GrpcMarshalling.marshal(e, eHandler)(
                      GetBulkSecretResponseSerializer,
                      writer,
                      system))

              case "GetMetadata" =>
                GrpcMarshalling
                  .unmarshal(request.entity)(GetMetadataRequestSerializer, mat, reader)
                  .flatMap(implementation.getMetadata(_))
                  .map(e =>
                    GrpcMarshalling.marshal(e, eHandler)(
                      GetMetadataResponseSerializer,
                      writer,
                      system))

              case "SetMetadata" =>
                GrpcMarshalling
                  .unmarshal(request.entity)(SetMetadataRequestSerializer, mat, reader)
                  .flatMap(implementation.setMetadata(_))
                  .map(e =>
                    GrpcMarshalling.marshal(e, eHandler)(
                      SetMetadataResponseSerializer,
                      writer,
                      system))

              // A correct prefix with an unknown method yields a failed future rather than a 404.
              // For example, /prefix/Foo becomes NotImplementedError("Not implemented: Foo"),
              // which recoverWith below hands to the exception mapper.
              case m =>
                Future.failed(new NotImplementedError(s"Not implemented: $m"))
            }

            // Covers failures from unmarshalling, from the implementation and from the
            // unknown-method case. eHandler is applied to the classic ActorSystem for each failing
            // request, and the resulting trailers are written with the negotiated writer.
            response.recoverWith(
              GrpcExceptionHandler.from(eHandler(system.classicSystem))(
                system,
                writer))
          })
        .getOrElse(unsupportedMediaType)

    // Only paths of the form /<prefix>/<method> are handled
    Function.unlift { (req: HttpRequest) =>
      // The pattern requires exactly two segments, and the backticks compare against the prefix
      // value instead of binding a new name. With prefix "svc", /svc/GetState gives method
      // "GetState", while /svc, /svc/GetState/ and /svc/a/b give None, which leaves the request to
      // the orElse fallback.
      req.uri.path match {
        case Path.Slash(Path.Segment(`prefix`, Path.Slash(Path.Segment(method, Path.Empty)))) =>
          // Telemetry sees the prefix and method before any decoding happens.
          Some(handle(spi.onRequest(prefix, method, req), method))
        case _ =>
          None
      }
    }
  }

}
