/*
 * Bundles the protobuf file descriptor for a group of messages, such as InvokeRequest, StateItem
 * and StateOptions, so that both ScalaPB and protobuf-java can reflect on them. One embedded
 * serialized descriptor is decoded once into ProtoBytes and then parsed twice. One parse gives a
 * ScalaPB FileDescriptor and the other a Java FileDescriptor, and each is linked against the Any
 * descriptor it imports. Every member is lazy, so nothing is decoded or parsed until first use,
 * and dependencies resolve on demand.
 */
package beldelin.dapr.v1

object DaprCommonProto extends _root_.scalapb.GeneratedFileObject {
  /**
   * Files whose descriptors this one imports. scalaDescriptor maps over this list, so it must stay
   * in step with the Array passed in javaDescriptor.
   */
  lazy val dependencies: Seq[_root_.scalapb.GeneratedFileObject] = Seq(
    com.google.protobuf.any.AnyProto
  )
  /**
   * Companions of the messages defined here, exposed through GeneratedFileObject so callers can
   * enumerate every message type of this file without naming each one.
   */
  lazy val messagesCompanions: Seq[_root_.scalapb.GeneratedMessageCompanion[_ <: _root_.scalapb.GeneratedMessage]] =
    Seq[_root_.scalapb.GeneratedMessageCompanion[_ <: _root_.scalapb.GeneratedMessage]](
      beldelin.dapr.v1.InvokeService,
      beldelin.dapr.v1.InvokeRequest,
      beldelin.dapr.v1.InvokeResponse,
      beldelin.dapr.v1.HealthCheckRequest,
      beldelin.dapr.v1.HealthCheckResponse,
      beldelin.dapr.v1.StateItem,
      beldelin.dapr.v1.Etag,
      beldelin.dapr.v1.StateOptions
    )
  // Serialized FileDescriptorProto of the common proto file
  private lazy val ProtoBytes: _root_.scala.Array[Byte] =
    // The base64 pieces are joined with mkString and decoded once. Because the val is lazy, a
    // malformed string throws only on first access, and Scala runs the initializer again on the
    // next access.
    _root_.scalapb.Encoding.fromBase64(scala.collection.immutable.Seq(
"""ChBEYXByQ29tbW9uLnByb3RvEhVrdW5sdW4uZGFwci52MS5jb21tb24aGWdvb2dsZS9wcm90b2J1Zi9hbnkucHJvdG8idgoNS
  W52b2tlU2VydmljZRIXCgJpZBgBIAEoCUIH4j8EEgJpZFICaWQSTAoHbWVzc2FnZRgDIAEoCzIkLmt1bmx1bi5kYXByLnYxLmNvb
  W1vbi5JbnZva2VSZXF1ZXN0QgziPwkSB21lc3NhZ2VSB21lc3NhZ2UingEKDUludm9rZVJlcXVlc3QSIwoGbWV0aG9kGAEgASgJQ
  gviPwgSBm1ldGhvZFIGbWV0aG9kEjMKBGRhdGEYAiABKAsyFC5nb29nbGUucHJvdG9idWYuQW55QgniPwYSBGRhdGFSBGRhdGESM
  woMY29udGVudF90eXBlGAMgASgJQhDiPw0SC2NvbnRlbnRUeXBlUgtjb250ZW50VHlwZSJ6Cg5JbnZva2VSZXNwb25zZRIzCgRkY
  XRhGAEgASgLMhQuZ29vZ2xlLnByb3RvYnVmLkFueUIJ4j8GEgRkYXRhUgRkYXRhEjMKDGNvbnRlbnRfdHlwZRgCIAEoCUIQ4j8NE
  gtjb250ZW50VHlwZVILY29udGVudFR5cGUiPAoSSGVhbHRoQ2hlY2tSZXF1ZXN0EiYKB3NlcnZpY2UYASABKAlCDOI/CRIHc2Vyd
  mljZVIHc2VydmljZSK1AgoTSGVhbHRoQ2hlY2tSZXNwb25zZRJdCgZzdGF0dXMYASABKA4yOC5rdW5sdW4uZGFwci52MS5jb21tb
  24uSGVhbHRoQ2hlY2tSZXNwb25zZS5TZXJ2aW5nU3RhdHVzQgviPwgSBnN0YXR1c1IGc3RhdHVzEikKCHNlcnZpY2VzGAIgAygJQ
  g3iPwoSCHNlcnZpY2VzUghzZXJ2aWNlcyKTAQoNU2VydmluZ1N0YXR1cxIZCgdVTktOT1dOEAAaDOI/CRIHVU5LTk9XThIZCgdTR
  VJWSU5HEAEaDOI/CRIHU0VSVklORxIhCgtOT1RfU0VSVklORxACGhDiPw0SC05PVF9TRVJWSU5HEikKD1NFUlZJQ0VfVU5LTk9XT
  hADGhTiPxESD1NFUlZJQ0VfVU5LTk9XTiKAAwoJU3RhdGVJdGVtEhoKA2tleRgBIAEoCUII4j8FEgNrZXlSA2tleRIgCgV2YWx1Z
  RgCIAEoDEIK4j8HEgV2YWx1ZVIFdmFsdWUSOgoEZXRhZxgDIAEoCzIbLmt1bmx1bi5kYXByLnYxLmNvbW1vbi5FdGFnQgniPwYSB
  GV0YWdSBGV0YWcSWQoIbWV0YWRhdGEYBCADKAsyLi5rdW5sdW4uZGFwci52MS5jb21tb24uU3RhdGVJdGVtLk1ldGFkYXRhRW50c
  nlCDeI/ChIIbWV0YWRhdGFSCG1ldGFkYXRhEksKB29wdGlvbnMYBSABKAsyIy5rdW5sdW4uZGFwci52MS5jb21tb24uU3RhdGVPc
  HRpb25zQgziPwkSB29wdGlvbnNSB29wdGlvbnMaUQoNTWV0YWRhdGFFbnRyeRIaCgNrZXkYASABKAlCCOI/BRIDa2V5UgNrZXkSI
  AoFdmFsdWUYAiABKAlCCuI/BxIFdmFsdWVSBXZhbHVlOgI4ASIoCgRFdGFnEiAKBXZhbHVlGAEgASgJQgriPwcSBXZhbHVlUgV2Y
  Wx1ZSLcBAoMU3RhdGVPcHRpb25zEmgKC2NvbmN1cnJlbmN5GAEgASgOMjQua3VubHVuLmRhcHIudjEuY29tbW9uLlN0YXRlT3B0a
  W9ucy5TdGF0ZUNvbmN1cnJlbmN5QhDiPw0SC2NvbmN1cnJlbmN5Ugtjb25jdXJyZW5jeRJoCgtjb25zaXN0ZW5jeRgCIAEoDjI0L
  mt1bmx1bi5kYXByLnYxLmNvbW1vbi5TdGF0ZU9wdGlvbnMuU3RhdGVDb25zaXN0ZW5jeUIQ4j8NEgtjb25zaXN0ZW5jeVILY29uc
  2lzdGVuY3kiwQEKEFN0YXRlQ29uY3VycmVuY3kSOQoXQ09OQ1VSUkVOQ1lfVU5TUEVDSUZJRUQQABoc4j8ZEhdDT05DVVJSRU5DW
  V9VTlNQRUNJRklFRBI5ChdDT05DVVJSRU5DWV9GSVJTVF9XUklURRABGhziPxkSF0NPTkNVUlJFTkNZX0ZJUlNUX1dSSVRFEjcKF
  kNPTkNVUlJFTkNZX0xBU1RfV1JJVEUQAhob4j8YEhZDT05DVVJSRU5DWV9MQVNUX1dSSVRFIrMBChBTdGF0ZUNvbnNpc3RlbmN5E
  jkKF0NPTlNJU1RFTkNZX1VOU1BFQ0lGSUVEEAAaHOI/GRIXQ09OU0lTVEVOQ1lfVU5TUEVDSUZJRUQSMwoUQ09OU0lTVEVOQ1lfR
  VZFTlRVQUwQARoZ4j8WEhRDT05TSVNURU5DWV9FVkVOVFVBTBIvChJDT05TSVNURU5DWV9TVFJPTkcQAhoX4j8UEhJDT05TSVNUR
  U5DWV9TVFJPTkdCIgoOa3VubHVuLmRhcHIudjFCEERhcHJDb21tb25Qcm90b3NiBnByb3RvMw=="""
    ).mkString)
  /**
   * Builds against each dependency's own scalaDescriptor, so first use forces AnyProto's ScalaPB
   * descriptor before this one is finished.
   */
  lazy val scalaDescriptor: _root_.scalapb.descriptors.FileDescriptor = {
    val scalaProto = com.google.protobuf.descriptor.FileDescriptorProto.parseFrom(ProtoBytes)
    _root_.scalapb.descriptors.FileDescriptor.buildFrom(scalaProto, dependencies.map(_.scalaDescriptor))
  }
  /**
   * Parses the same bytes separately with protobuf-java. buildFrom rejects the file if the
   * supplied dependency array does not match its imports, so this array must change whenever
   * dependencies does.
   */
  lazy val javaDescriptor: com.google.protobuf.Descriptors.FileDescriptor = {
    val javaProto = com.google.protobuf.DescriptorProtos.FileDescriptorProto.parseFrom(ProtoBytes)
    com.google.protobuf.Descriptors.FileDescriptor.buildFrom(javaProto, _root_.scala.Array(
      com.google.protobuf.any.AnyProto.javaDescriptor
    ))
  }
  /**
   * Always returns the Java form, never the ScalaPB one.
   */
  def descriptor: com.google.protobuf.Descriptors.FileDescriptor = javaDescriptor
}
