/*
 * Holds a serialized protobuf file descriptor for the component messages and turns it, on first
 * use, into both a ScalaPB descriptor and a Java protobuf descriptor. The embedded text is decoded
 * once into ProtoBytes, and scalaDescriptor and javaDescriptor each parse those same bytes on
 * their own, while descriptor exposes the Java one. messagesCompanions lists the companion objects
 * of the message types generated alongside it. Every member is lazy or a def over a lazy value, so
 * nothing is decoded or parsed until first access, and each result is computed only once.
 */
package beldelin.dapr.v1

object DaprComponentProto extends _root_.scalapb.GeneratedFileObject {
  /**
   * Empty, so scalaDescriptor is built with no dependency descriptors, matching the empty array
   * that javaDescriptor passes.
   */
  lazy val dependencies: Seq[_root_.scalapb.GeneratedFileObject] = Seq.empty
  lazy val messagesCompanions: Seq[_root_.scalapb.GeneratedMessageCompanion[_ <: _root_.scalapb.GeneratedMessage]] =
    // Lists the nine companions that ScalaPB reads to look up the message types this file defines.
    Seq[_root_.scalapb.GeneratedMessageCompanion[_ <: _root_.scalapb.GeneratedMessage]](
      beldelin.dapr.v1.GetComponentRequest,
      beldelin.dapr.v1.GetComponentResponse,
      beldelin.dapr.v1.AddComponentRequest,
      beldelin.dapr.v1.AddComponentResponse,
      beldelin.dapr.v1.ResetComponentRequest,
      beldelin.dapr.v1.ResetComponentResponse,
      beldelin.dapr.v1.DeleteComponentRequest,
      beldelin.dapr.v1.DeleteComponentResponse,
      beldelin.dapr.v1.Component
    )
  /**
   * The Seq holds one string, so mkString returns it unchanged before base64 decoding; the
   * resulting bytes are shared by both descriptor builders.
   */
  private lazy val ProtoBytes: Array[Byte] =
      scalapb.Encoding.fromBase64(scala.collection.immutable.Seq(
  """ChNEYXByQ29tcG9uZW50LnByb3RvEg5rdW5sdW4uZGFwci52MSIuChNHZXRDb21wb25lbnRSZXF1ZXN0EhcKAmlkGAEgASgJQ
  gfiPwQSAmlkUgJpZCJWChRHZXRDb21wb25lbnRSZXNwb25zZRI+CgZyZXN1bHQYASABKAsyGS5rdW5sdW4uZGFwci52MS5Db21wb
  25lbnRCC+I/CBIGcmVzdWx0UgZyZXN1bHQiWAoTQWRkQ29tcG9uZW50UmVxdWVzdBJBCgdwYXlsb2FkGAEgASgLMhkua3VubHVuL
  mRhcHIudjEuQ29tcG9uZW50QgziPwkSB3BheWxvYWRSB3BheWxvYWQiFgoUQWRkQ29tcG9uZW50UmVzcG9uc2UiWgoVUmVzZXRDb
  21wb25lbnRSZXF1ZXN0EkEKB3BheWxvYWQYASABKAsyGS5rdW5sdW4uZGFwci52MS5Db21wb25lbnRCDOI/CRIHcGF5bG9hZFIHc
  GF5bG9hZCIYChZSZXNldENvbXBvbmVudFJlc3BvbnNlIjEKFkRlbGV0ZUNvbXBvbmVudFJlcXVlc3QSFwoCaWQYASABKAlCB+I/B
  BICaWRSAmlkIhkKF0RlbGV0ZUNvbXBvbmVudFJlc3BvbnNlIoIDCglDb21wb25lbnQSFwoCaWQYASABKAlCB+I/BBICaWRSAmlkE
  h0KBG5hbWUYAiABKAlCCeI/BhIEbmFtZVIEbmFtZRIdCgR0eXBlGAMgASgJQgniPwYSBHR5cGVSBHR5cGUSJgoHdmVyc2lvbhgEI
  AEoCUIM4j8JEgd2ZXJzaW9uUgd2ZXJzaW9uEikKCG1ldGFkYXRhGAUgASgJQg3iPwoSCG1ldGFkYXRhUghtZXRhZGF0YRIyCgtpb
  ml0VGltZW91dBgGIAEoBUIQ4j8NEgtpbml0VGltZW91dFILaW5pdFRpbWVvdXQSNQoMaWdub3JlRXJyb3JzGAcgASgIQhHiPw4SD
  Glnbm9yZUVycm9yc1IMaWdub3JlRXJyb3JzEi8KCmNyZWF0ZVRpbWUYCyABKANCD+I/DBIKY3JlYXRlVGltZVIKY3JlYXRlVGltZ
  RIvCgptb2RpZnlUaW1lGAwgASgDQg/iPwwSCm1vZGlmeVRpbWVSCm1vZGlmeVRpbWUy7gIKDURhcHJDb21wb25lbnQSUgoDR2V0E
  iMua3VubHVuLmRhcHIudjEuR2V0Q29tcG9uZW50UmVxdWVzdBokLmt1bmx1bi5kYXByLnYxLkdldENvbXBvbmVudFJlc3BvbnNlI
  gASUgoDQWRkEiMua3VubHVuLmRhcHIudjEuQWRkQ29tcG9uZW50UmVxdWVzdBokLmt1bmx1bi5kYXByLnYxLkFkZENvbXBvbmVud
  FJlc3BvbnNlIgASWAoFUmVzZXQSJS5rdW5sdW4uZGFwci52MS5SZXNldENvbXBvbmVudFJlcXVlc3QaJi5rdW5sdW4uZGFwci52M
  S5SZXNldENvbXBvbmVudFJlc3BvbnNlIgASWwoGRGVsZXRlEiYua3VubHVuLmRhcHIudjEuRGVsZXRlQ29tcG9uZW50UmVxdWVzd
  BonLmt1bmx1bi5kYXByLnYxLkRlbGV0ZUNvbXBvbmVudFJlc3BvbnNlIgBCJQoOa3VubHVuLmRhcHIudjFCE0RhcHJDb21wb25lb
  nRQcm90b3NiBnByb3RvMw=="""
      ).mkString)
  lazy val scalaDescriptor: _root_.scalapb.descriptors.FileDescriptor = {
    // Parses with ScalaPB's own descriptor proto type, which is separate from the Java type parsed
    // in javaDescriptor.
    val scalaProto = com.google.protobuf.descriptor.FileDescriptorProto.parseFrom(ProtoBytes)
    _root_.scalapb.descriptors.FileDescriptor.buildFrom(scalaProto, dependencies.map(_.scalaDescriptor))
  }
  lazy val javaDescriptor: com.google.protobuf.Descriptors.FileDescriptor = {
    val javaProto = com.google.protobuf.DescriptorProtos.FileDescriptorProto.parseFrom(ProtoBytes)
    // Passes an empty array of dependencies directly rather than mapping over dependencies.
    com.google.protobuf.Descriptors.FileDescriptor.buildFrom(javaProto, Array[com.google.protobuf.Descriptors.FileDescriptor]())
  }
  /**
   * A def over a lazy val, so every call returns the same cached Java descriptor.
   */
  def descriptor: com.google.protobuf.Descriptors.FileDescriptor = javaDescriptor
}
