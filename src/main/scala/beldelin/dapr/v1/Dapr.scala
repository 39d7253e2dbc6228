/*
 * Declares the contract of a gRPC service named beldelin.dapr.v1.Dapr, using Pekko gRPC with ScalaPB
 * message types. The trait holds one asynchronous method per remote call: unary calls return a
 * Future, and the keep-alive call maps a stream of requests to a stream of responses. The
 * companion object describes the service to the gRPC runtime. Serializers builds one protobuf
 * serializer per message type, and MethodDescriptors wraps those serializers in Marshallers to
 * build io.grpc descriptors that pair each full method name with its call type and
 * request/response encoding. Scala objects initialize on first access, so MethodDescriptors can
 * read Serializers without any call order set up by hand.
 */
package beldelin.dapr.v1

import scala.concurrent.Future
import org.apache.pekko.grpc.internal.Marshaller
import org.apache.pekko.grpc.scaladsl.ScalapbProtobufSerializer

/**
 * Each method here is one remote call, matched by name and shape to a descriptor in
 * MethodDescriptors below. A server implements this trait, and the returned Future or Source
 * carries the reply.
 */
@org.apache.pekko.grpc.PekkoGrpcGenerated
trait Dapr {
  
  /**
   * A unary call: one AbolishRequest in and one AbolishResponse out, encoded through the
   * serializers used by abolishServiceDescriptor.
   */
  def abolishService(in: AbolishRequest): Future[AbolishResponse]
    
  /**
   * A unary call pairing EstablishRequest with EstablishResponse, described by
   * establishServiceDescriptor.
   */
  def establishService(in: EstablishRequest): Future[EstablishResponse]
    
  /**
   * This is the only streaming call, and it matches the BIDI_STREAMING type in
   * keepAliveServiceDescriptor. Both sides are open streams. The signature does not tie responses
   * one-to-one to requests, so an implementation decides when to emit and when to complete its
   * Source.
   */
  def keepAliveService(in: org.apache.pekko.stream.scaladsl.Source[KeepAliveRequest, org.apache.pekko.NotUsed]): org.apache.pekko.stream.scaladsl.Source[KeepAliveResponse, org.apache.pekko.NotUsed]
  
  /**
   * Unlike the other calls, the request type is InvokeService and not a ...Request type. Its
   * serializers are the beldelin_dapr_v1_common_ entries in Serializers.
   */
  def invokeService(in: InvokeService): Future[InvokeResponse]
  
  
  /**
  * InvokeBinding is used to trigger an application output binding.
  */
  def invokeBinding(in: InvokeBindingRequest): Future[InvokeBindingResponse]
  
  
  /**
  * Get method is used to retrieve the state of a value associated with a key.
  */
  def getState(in: GetStateRequest): Future[GetStateResponse]
  
  
  /**
  * Get multiple values from confined state, specify one or more key
  */
  def getBulkState(in: GetBulkStateRequest): Future[GetBulkStateResponse]
  
  
  /**
  * Delete value belongs to specific key
  */
  def deleteState(in: DeleteStateRequest): Future[com.google.protobuf.empty.Empty]
  
  
  /**
  * Delete one or more value
  */
  def deleteBulkState(in: DeleteBulkStateRequest): Future[com.google.protobuf.empty.Empty]
  
  
  /**
  * Save multiple key/value pairs into specific state store
  */
  def setState(in: SetStateRequest): Future[com.google.protobuf.empty.Empty]
  
  
  /**
  * Preform multiple operation on one request
  */
  def executeState(in: ExecuteStateRequest): Future[ExecuteStateResponse]
  
  
  /**
  * Get information from secret store
  */
  def getSecret(in: GetSecretRequest): Future[GetSecretResponse]
  
  /**
   * A unary call for GetBulkSecretRequest, with a reply of type GetBulkSecretResponse.
   */
  def getBulkSecret(in: GetBulkSecretRequest): Future[GetBulkSecretResponse]
  /**
   * Reads metadata through a unary GetMetadata call.
   */
  def getMetadata(in: GetMetadataRequest): Future[GetMetadataResponse]
  /**
   * Writes metadata through a unary SetMetadata call that returns a SetMetadataResponse and not
   * Empty.
   */
  def setMetadata(in: SetMetadataRequest): Future[SetMetadataResponse]
}

/**
 * The service description: a public name plus the protobuf file descriptor, along with the
 * serializers and method descriptors that the transport layer needs.
 */
@org.apache.pekko.grpc.PekkoGrpcGenerated
object Dapr extends org.apache.pekko.grpc.ServiceDescription {
  /**
   * This must equal the service string passed to generateFullMethodName in every descriptor below.
   * For example, "beldelin.dapr.v1.Dapr" with "GetState" gives "beldelin.dapr.v1.Dapr/GetState".
   * Changing only this value would make the advertised name disagree with the routed method names.
   */
  val name = "beldelin.dapr.v1.Dapr"
  /**
   * The protobuf file descriptor from DaprProto, which exposes the message and service schema at
   * runtime, for example for server reflection.
   */
  val descriptor: com.google.protobuf.Descriptors.FileDescriptor = beldelin.dapr.v1.DaprProto.javaDescriptor

  /**
   * Holds one ScalapbProtobufSerializer per distinct message type, each built from that type's
   * messageCompanion. The same instances are shared by every descriptor that uses a type, so a
   * type appears here only once even when several calls use it.
   */
  object Serializers {
    val AbolishRequestSerializer = new ScalapbProtobufSerializer(AbolishRequest.messageCompanion)
    val EstablishRequestSerializer = new ScalapbProtobufSerializer(EstablishRequest.messageCompanion)
    val KeepAliveRequestSerializer = new ScalapbProtobufSerializer(KeepAliveRequest.messageCompanion)
    /**
     * Named with a package-style prefix, unlike its neighbours. Both this entry and the one for
     * InvokeResponse are referenced by exactly these names in invokeServiceDescriptor, so a rename
     * must change both places.
     */
    val beldelin_dapr_v1_common_InvokeServiceSerializer = new ScalapbProtobufSerializer(InvokeService.messageCompanion)
    val InvokeBindingRequestSerializer = new ScalapbProtobufSerializer(InvokeBindingRequest.messageCompanion)
    val GetStateRequestSerializer = new ScalapbProtobufSerializer(GetStateRequest.messageCompanion)
    val GetBulkStateRequestSerializer = new ScalapbProtobufSerializer(GetBulkStateRequest.messageCompanion)
    val DeleteStateRequestSerializer = new ScalapbProtobufSerializer(DeleteStateRequest.messageCompanion)
    val DeleteBulkStateRequestSerializer = new ScalapbProtobufSerializer(DeleteBulkStateRequest.messageCompanion)
    val SetStateRequestSerializer = new ScalapbProtobufSerializer(SetStateRequest.messageCompanion)
    val ExecuteStateRequestSerializer = new ScalapbProtobufSerializer(ExecuteStateRequest.messageCompanion)
    val GetSecretRequestSerializer = new ScalapbProtobufSerializer(GetSecretRequest.messageCompanion)
    val GetBulkSecretRequestSerializer = new ScalapbProtobufSerializer(GetBulkSecretRequest.messageCompanion)
    val GetMetadataRequestSerializer = new ScalapbProtobufSerializer(GetMetadataRequest.messageCompanion)
    val SetMetadataRequestSerializer = new ScalapbProtobufSerializer(SetMetadataRequest.messageCompanion)
    val AbolishResponseSerializer = new ScalapbProtobufSerializer(AbolishResponse.messageCompanion)
    val EstablishResponseSerializer = new ScalapbProtobufSerializer(EstablishResponse.messageCompanion)
    val KeepAliveResponseSerializer = new ScalapbProtobufSerializer(KeepAliveResponse.messageCompanion)
    val beldelin_dapr_v1_common_InvokeResponseSerializer = new ScalapbProtobufSerializer(InvokeResponse.messageCompanion)
    val InvokeBindingResponseSerializer = new ScalapbProtobufSerializer(InvokeBindingResponse.messageCompanion)
    val GetStateResponseSerializer = new ScalapbProtobufSerializer(GetStateResponse.messageCompanion)
    val GetBulkStateResponseSerializer = new ScalapbProtobufSerializer(GetBulkStateResponse.messageCompanion)
    /**
     * Shared by deleteState, deleteBulkState and setState, whose replies are all the empty
     * protobuf message.
     */
    val google_protobuf_EmptySerializer = new ScalapbProtobufSerializer(com.google.protobuf.empty.Empty.messageCompanion)
    val ExecuteStateResponseSerializer = new ScalapbProtobufSerializer(ExecuteStateResponse.messageCompanion)
    val GetSecretResponseSerializer = new ScalapbProtobufSerializer(GetSecretResponse.messageCompanion)
    val GetBulkSecretResponseSerializer = new ScalapbProtobufSerializer(GetBulkSecretResponse.messageCompanion)
    val GetMetadataResponseSerializer = new ScalapbProtobufSerializer(GetMetadataResponse.messageCompanion)
    val SetMetadataResponseSerializer = new ScalapbProtobufSerializer(SetMetadataResponse.messageCompanion)
  }

  /**
   * Builds the io.grpc.MethodDescriptor values for each call. They are vals, so each descriptor is
   * built once, when this object is first accessed.
   */
  @org.apache.pekko.annotation.ApiMayChange
  @org.apache.pekko.grpc.PekkoGrpcGenerated
  object MethodDescriptors {
    /**
     * Every descriptor follows the same steps. It sets the call type, builds the "service/method"
     * full name, wraps the request and response serializers in Marshallers, and marks the call as
     * sampled for local tracing. The type and the method name must agree with the trait, or the
     * call will not route or decode correctly.
     */
    val abolishServiceDescriptor =
      io.grpc.MethodDescriptor.newBuilder()
        .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
        .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName("beldelin.dapr.v1.Dapr", "AbolishService"))
        .setRequestMarshaller(new Marshaller(Serializers.AbolishRequestSerializer))
        .setResponseMarshaller(new Marshaller(Serializers.AbolishResponseSerializer))
        .setSampledToLocalTracing(true)
        .build()
    val establishServiceDescriptor =
      io.grpc.MethodDescriptor.newBuilder()
        .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
        .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName("beldelin.dapr.v1.Dapr", "EstablishService"))
        .setRequestMarshaller(new Marshaller(Serializers.EstablishRequestSerializer))
        .setResponseMarshaller(new Marshaller(Serializers.EstablishResponseSerializer))
        .setSampledToLocalTracing(true)
        .build()
    /**
     * BIDI_STREAMING here matches the Source-to-Source signature of keepAliveService. Declaring it
     * UNARY would not fit a handler that exchanges streams.
     */
    val keepAliveServiceDescriptor =
      io.grpc.MethodDescriptor.newBuilder()
        .setType(io.grpc.MethodDescriptor.MethodType.BIDI_STREAMING)
        .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName("beldelin.dapr.v1.Dapr", "KeepAliveService"))
        .setRequestMarshaller(new Marshaller(Serializers.KeepAliveRequestSerializer))
        .setResponseMarshaller(new Marshaller(Serializers.KeepAliveResponseSerializer))
        .setSampledToLocalTracing(true)
        .build()
    /**
     * The request and response marshallers use the two prefixed serializers, matching the
     * InvokeService and InvokeResponse types of invokeService.
     */
    val invokeServiceDescriptor =
      io.grpc.MethodDescriptor.newBuilder()
        .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
        .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName("beldelin.dapr.v1.Dapr", "InvokeService"))
        .setRequestMarshaller(new Marshaller(Serializers.beldelin_dapr_v1_common_InvokeServiceSerializer))
        .setResponseMarshaller(new Marshaller(Serializers.beldelin_dapr_v1_common_InvokeResponseSerializer))
        .setSampledToLocalTracing(true)
        .build()
    val invokeBindingDescriptor =
      io.grpc.MethodDescriptor.newBuilder()
        .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
        .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName("beldelin.dapr.v1.Dapr", "InvokeBinding"))
        .setRequestMarshaller(new Marshaller(Serializers.InvokeBindingRequestSerializer))
        .setResponseMarshaller(new Marshaller(Serializers.InvokeBindingResponseSerializer))
        .setSampledToLocalTracing(true)
        .build()
    val getStateDescriptor =
      io.grpc.MethodDescriptor.newBuilder()
        .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
        .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName("beldelin.dapr.v1.Dapr", "GetState"))
        .setRequestMarshaller(new Marshaller(Serializers.GetStateRequestSerializer))
        .setResponseMarshaller(new Marshaller(Serializers.GetStateResponseSerializer))
        .setSampledToLocalTracing(true)
        .build()
    val getBulkStateDescriptor =
      io.grpc.MethodDescriptor.newBuilder()
        .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
        .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName("beldelin.dapr.v1.Dapr", "GetBulkState"))
        .setRequestMarshaller(new Marshaller(Serializers.GetBulkStateRequestSerializer))
        .setResponseMarshaller(new Marshaller(Serializers.GetBulkStateResponseSerializer))
        .setSampledToLocalTracing(true)
        .build()
    /**
     * The response marshaller is the shared Empty serializer, so a successful delete returns an
     * empty message whose fields all hold default values.
     */
    val deleteStateDescriptor =
      io.grpc.MethodDescriptor.newBuilder()
        .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
        .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName("beldelin.dapr.v1.Dapr", "DeleteState"))
        .setRequestMarshaller(new Marshaller(Serializers.DeleteStateRequestSerializer))
        .setResponseMarshaller(new Marshaller(Serializers.google_protobuf_EmptySerializer))
        .setSampledToLocalTracing(true)
        .build()
    /**
     * Like deleteState, this call takes its own request type and replies with the shared Empty
     * marshaller.
     */
    val deleteBulkStateDescriptor =
      io.grpc.MethodDescriptor.newBuilder()
        .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
        .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName("beldelin.dapr.v1.Dapr", "DeleteBulkState"))
        .setRequestMarshaller(new Marshaller(Serializers.DeleteBulkStateRequestSerializer))
        .setResponseMarshaller(new Marshaller(Serializers.google_protobuf_EmptySerializer))
        .setSampledToLocalTracing(true)
        .build()
    /**
     * Also replies with Empty, so callers of setState get no per-key result, only completion or
     * failure.
     */
    val setStateDescriptor =
      io.grpc.MethodDescriptor.newBuilder()
        .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
        .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName("beldelin.dapr.v1.Dapr", "SetState"))
        .setRequestMarshaller(new Marshaller(Serializers.SetStateRequestSerializer))
        .setResponseMarshaller(new Marshaller(Serializers.google_protobuf_EmptySerializer))
        .setSampledToLocalTracing(true)
        .build()
    /**
     * Unlike the other state writes, this call has its own ExecuteStateResponse type, so it can
     * return data about the operations it ran.
     */
    val executeStateDescriptor =
      io.grpc.MethodDescriptor.newBuilder()
        .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
        .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName("beldelin.dapr.v1.Dapr", "ExecuteState"))
        .setRequestMarshaller(new Marshaller(Serializers.ExecuteStateRequestSerializer))
        .setResponseMarshaller(new Marshaller(Serializers.ExecuteStateResponseSerializer))
        .setSampledToLocalTracing(true)
        .build()
    /**
     * A unary secret read that pairs GetSecretRequest with GetSecretResponse.
     */
    val getSecretDescriptor =
      io.grpc.MethodDescriptor.newBuilder()
        .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
        .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName("beldelin.dapr.v1.Dapr", "GetSecret"))
        .setRequestMarshaller(new Marshaller(Serializers.GetSecretRequestSerializer))
        .setResponseMarshaller(new Marshaller(Serializers.GetSecretResponseSerializer))
        .setSampledToLocalTracing(true)
        .build()
    /**
     * The bulk variant of getSecretDescriptor, with its own request and response serializers.
     */
    val getBulkSecretDescriptor =
      io.grpc.MethodDescriptor.newBuilder()
        .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
        .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName("beldelin.dapr.v1.Dapr", "GetBulkSecret"))
        .setRequestMarshaller(new Marshaller(Serializers.GetBulkSecretRequestSerializer))
        .setResponseMarshaller(new Marshaller(Serializers.GetBulkSecretResponseSerializer))
        .setSampledToLocalTracing(true)
        .build()
    /**
     * A unary read whose method name, "GetMetadata", must match the server's route exactly,
     * including case.
     */
    val getMetadataDescriptor =
      io.grpc.MethodDescriptor.newBuilder()
        .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
        .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName("beldelin.dapr.v1.Dapr", "GetMetadata"))
        .setRequestMarshaller(new Marshaller(Serializers.GetMetadataRequestSerializer))
        .setResponseMarshaller(new Marshaller(Serializers.GetMetadataResponseSerializer))
        .setSampledToLocalTracing(true)
        .build()
    /**
     * This is the last descriptor. Adding a new call means adding its serializers above, a
     * descriptor here and a method in the trait, all under the same service name.
     */
    val setMetadataDescriptor =
      io.grpc.MethodDescriptor.newBuilder()
        .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
        .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName("beldelin.dapr.v1.Dapr", "SetMetadata"))
        .setRequestMarshaller(new Marshaller(Serializers.SetMetadataRequestSerializer))
        .setResponseMarshaller(new Marshaller(Serializers.SetMetadataResponseSerializer))
        .setSampledToLocalTracing(true)
        .build()
  }
}
