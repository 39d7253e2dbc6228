/*
 * Defines a gRPC service of four unary calls, get, add, reset and delete, over component request
 * and response messages on Pekko gRPC. Each trait method answers asynchronously through a Future.
 * The companion object holds the service name and the file descriptor, plus one ScalaPB serializer
 * per request and response type. It also holds one io.grpc MethodDescriptor per call, which joins
 * the service name, the method name and the matching pair of serializers.
 */
package beldelin.dapr.v1

import scala.annotation.nowarn
import scala.concurrent.Future

import org.apache.pekko.annotation.ApiMayChange
import org.apache.pekko.grpc.PekkoGrpcGenerated

/**
 * Silences unused-import warnings, matched once by message text and once by category, so builds
 * that turn warnings into errors still compile.
 */
@nowarn("msg=unused import")
@nowarn("cat=unused-imports")
@PekkoGrpcGenerated
trait DaprComponent {

  /**
   * Gets a component.
   */
  def get(in: beldelin.dapr.v1.GetComponentRequest): Future[beldelin.dapr.v1.GetComponentResponse]

  /**
   * Adds a component.
   */
  def add(in: beldelin.dapr.v1.AddComponentRequest): Future[beldelin.dapr.v1.AddComponentResponse]

  /**
   * Resets a component.
   */
  def reset(in: beldelin.dapr.v1.ResetComponentRequest): Future[beldelin.dapr.v1.ResetComponentResponse]

  /**
   * Removes a component.
   */
  def delete(in: beldelin.dapr.v1.DeleteComponentRequest): Future[beldelin.dapr.v1.DeleteComponentResponse]

}
@PekkoGrpcGenerated
object DaprComponent extends org.apache.pekko.grpc.ServiceDescription {
  /**
   * Fully qualified service name; each method descriptor below repeats this exact string, so
   * renaming the service means changing all five places or the call paths stop matching this name.
   */
  val name = "beldelin.dapr.v1.DaprComponent"

  /**
   * Taken from DaprComponentProto rather than DaprCommonProto, so reflection over this service
   * sees the file that declares it.
   */
  val descriptor: com.google.protobuf.Descriptors.FileDescriptor = DaprComponentProto.javaDescriptor

  /**
   * Each serializer wraps a message's companion so it can read and write that type's protobuf
   * bytes. MethodDescriptors imports these, so every request and response type used there needs an
   * entry here.
   */
  object Serializers {
    val GetComponentRequestSerializer = new org.apache.pekko.grpc.scaladsl.ScalapbProtobufSerializer(beldelin.dapr.v1.GetComponentRequest.messageCompanion)
    val AddComponentRequestSerializer = new org.apache.pekko.grpc.scaladsl.ScalapbProtobufSerializer(beldelin.dapr.v1.AddComponentRequest.messageCompanion)
    val ResetComponentRequestSerializer = new org.apache.pekko.grpc.scaladsl.ScalapbProtobufSerializer(beldelin.dapr.v1.ResetComponentRequest.messageCompanion)
    val DeleteComponentRequestSerializer = new org.apache.pekko.grpc.scaladsl.ScalapbProtobufSerializer(beldelin.dapr.v1.DeleteComponentRequest.messageCompanion)

    val GetComponentResponseSerializer = new org.apache.pekko.grpc.scaladsl.ScalapbProtobufSerializer(beldelin.dapr.v1.GetComponentResponse.messageCompanion)
    val AddComponentResponseSerializer = new org.apache.pekko.grpc.scaladsl.ScalapbProtobufSerializer(beldelin.dapr.v1.AddComponentResponse.messageCompanion)
    val ResetComponentResponseSerializer = new org.apache.pekko.grpc.scaladsl.ScalapbProtobufSerializer(beldelin.dapr.v1.ResetComponentResponse.messageCompanion)
    val DeleteComponentResponseSerializer = new org.apache.pekko.grpc.scaladsl.ScalapbProtobufSerializer(beldelin.dapr.v1.DeleteComponentResponse.messageCompanion)

  }
  @ApiMayChange
  @PekkoGrpcGenerated
  object MethodDescriptors {
    import io.grpc.MethodDescriptor.MethodType
    import org.apache.pekko.grpc.internal.Marshaller
    import DaprComponent.Serializers._

    /**
     * generateFullMethodName joins service and method with a slash, giving the path
     * beldelin.dapr.v1.DaprComponent/Get. UNARY means one request and one response, which matches
     * the single Future returned by get. Both marshallers must wrap serializers for the same types
     * named in the type parameters.
     */
    val getDescriptor: io.grpc.MethodDescriptor[beldelin.dapr.v1.GetComponentRequest, beldelin.dapr.v1.GetComponentResponse] =
      io.grpc.MethodDescriptor.newBuilder()
        .setType(MethodType.UNARY)
        .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName("beldelin.dapr.v1.DaprComponent", "Get"))
        .setRequestMarshaller(new Marshaller(GetComponentRequestSerializer))
        .setResponseMarshaller(new Marshaller(GetComponentResponseSerializer))
        .setSampledToLocalTracing(true)
        .build()

    /**
     * Same shape as getDescriptor, for the path beldelin.dapr.v1.DaprComponent/Add with the add
     * serializers.
     */
    val addDescriptor: io.grpc.MethodDescriptor[beldelin.dapr.v1.AddComponentRequest, beldelin.dapr.v1.AddComponentResponse] =
      io.grpc.MethodDescriptor.newBuilder()
        .setType(MethodType.UNARY)
        .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName("beldelin.dapr.v1.DaprComponent", "Add"))
        .setRequestMarshaller(new Marshaller(AddComponentRequestSerializer))
        .setResponseMarshaller(new Marshaller(AddComponentResponseSerializer))
        .setSampledToLocalTracing(true)
        .build()

    /**
     * Same shape again, for beldelin.dapr.v1.DaprComponent/Reset; the method name string is
     * case-sensitive and must match the served name exactly.
     */
    val resetDescriptor: io.grpc.MethodDescriptor[beldelin.dapr.v1.ResetComponentRequest, beldelin.dapr.v1.ResetComponentResponse] =
      io.grpc.MethodDescriptor.newBuilder()
        .setType(MethodType.UNARY)
        .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName("beldelin.dapr.v1.DaprComponent", "Reset"))
        .setRequestMarshaller(new Marshaller(ResetComponentRequestSerializer))
        .setResponseMarshaller(new Marshaller(ResetComponentResponseSerializer))
        .setSampledToLocalTracing(true)
        .build()

    /**
     * Path beldelin.dapr.v1.DaprComponent/Delete, serving the trait's delete method with the delete
     * request and response serializers.
     */
    val deleteDescriptor: io.grpc.MethodDescriptor[beldelin.dapr.v1.DeleteComponentRequest, beldelin.dapr.v1.DeleteComponentResponse] =
      io.grpc.MethodDescriptor.newBuilder()
        .setType(MethodType.UNARY)
        .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName("beldelin.dapr.v1.DaprComponent", "Delete"))
        .setRequestMarshaller(new Marshaller(DeleteComponentRequestSerializer))
        .setResponseMarshaller(new Marshaller(DeleteComponentResponseSerializer))
        .setSampledToLocalTracing(true)
        .build()

  }

}
