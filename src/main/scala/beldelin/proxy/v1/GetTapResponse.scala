/*
 * Models a protobuf message holding one optional embedded Tap at field 1, plus any unrecognised
 * fields kept so they can be written back out. The companion's parseFrom reads tags until end of
 * input and builds the instance. writeTo emits field 1 length-prefixed and relies on
 * serializedSize, which is computed once and cached. The rest maps fields to descriptor values,
 * builds instances from them, and offers lenses for nested updates.
 */
package beldelin.proxy.v1

/** @param result
  *   能检索到就返回 tap, 否则返回空
  */
@SerialVersionUID(0L)
final case class GetTapResponse(
    result: _root_.scala.Option[beldelin.proxy.v1.Tap] = _root_.scala.None,
    unknownFields: _root_.scalapb.UnknownFieldSet = _root_.scalapb.UnknownFieldSet.empty
    ) extends scalapb.GeneratedMessage
    with scalapb.lenses.Updatable[GetTapResponse] {
  /**
   * Cache of size plus one, so 0 means not yet computed; transient, so it is recomputed after Java
   * deserialization.
   */
  @transient
  private[this] var __serializedSizeMemoized: _root_.scala.Int = 0

  private[this] def __computeSerializedSize(): _root_.scala.Int = {
    var __size = 0

    // Tag byte, varint length, then body: a 5-byte Tap adds 1+1+5=7, a 200-byte Tap adds
    // 1+2+200=203.
    if (result.isDefined) {
      val __value = result.get
      __size += 1 + _root_.com.google.protobuf.CodedOutputStream
        .computeUInt32SizeNoTag(__value.serializedSize) + __value.serializedSize
    }

    __size += unknownFields.serializedSize
    __size
  }

  override def serializedSize: _root_.scala.Int = {
    var __size = __serializedSizeMemoized

    // An empty message caches 1 and returns 0, so a zero size is not recomputed on every call.
    if (__size == 0) {
      __size = __computeSerializedSize() + 1
      __serializedSizeMemoized = __size
    }

    __size - 1
  }

  def writeTo(`_output__`: _root_.com.google.protobuf.CodedOutputStream): _root_.scala.Unit = {
    result.foreach { __v =>
      val __m = __v
      // Field 1 with wire type 2 (length-delimited), which is the tag value 10 matched in
      // parseFrom.
      _output__.writeTag(1, 2)
      _output__.writeUInt32NoTag(__m.serializedSize)
      __m.writeTo(_output__)
    }

    unknownFields.writeTo(`_output__`)
  }

  /** @return
    *   能检索到就返回 tap, 否则返回 Tap 的默认实例
    */
  def getResult: beldelin.proxy.v1.Tap = result.getOrElse(beldelin.proxy.v1.Tap.defaultInstance)

  def clearResult: GetTapResponse = copy(result = _root_.scala.None)

  /**
   * Option(null) yields None, so passing null clears the field rather than storing null.
   */
  def withResult(__v: beldelin.proxy.v1.Tap): GetTapResponse = copy(result = Option(__v))

  def withUnknownFields(__v: _root_.scalapb.UnknownFieldSet) = copy(unknownFields = __v)

  def discardUnknownFields = copy(unknownFields = _root_.scalapb.UnknownFieldSet.empty)

  def getFieldByNumber(__fieldNumber: _root_.scala.Int): scala.Any = {
    (__fieldNumber: @ _root_.scala.unchecked) match {
      // The match has no default, so any other number throws MatchError; an unset field returns
      // null.
      case 1 => result.orNull
    }
  }

  def getField(__field: _root_.scalapb.descriptors.FieldDescriptor): _root_.scalapb.descriptors.PValue = {
    // Rejects descriptors from another message type before the field number is trusted.
    _root_.scala.Predef.require(__field.containingMessage eq companion.scalaDescriptor)

    (__field.number: @_root_.scala.unchecked) match {
      case 1 => result.map(_.toPMessage).getOrElse(_root_.scalapb.descriptors.PEmpty)
    }
  }

  def toProtoString: _root_.scala.Predef.String = _root_.scalapb.TextFormat.printToUnicodeString(this)

  def companion: beldelin.proxy.v1.GetTapResponse.type = beldelin.proxy.v1.GetTapResponse

  // @@protoc_insertion_point(GeneratedMessage[beldelin.proxy.v1.GetTapResponse])
}

object GetTapResponse extends scalapb.GeneratedMessageCompanion[beldelin.proxy.v1.GetTapResponse] {
  implicit def messageCompanion: scalapb.GeneratedMessageCompanion[beldelin.proxy.v1.GetTapResponse] = this

  def parseFrom(`_input__`: _root_.com.google.protobuf.CodedInputStream): beldelin.proxy.v1.GetTapResponse = {
    var __result: _root_.scala.Option[beldelin.proxy.v1.Tap] = _root_.scala.None
    var _unknownFields__ : _root_.scalapb.UnknownFieldSet.Builder = null
    var _done__ = false
    while (!_done__) {
      val _tag__ = _input__.readTag()
      _tag__ match {
        // readTag returns 0 at end of input, which ends the loop.
        case 0 => _done__ = true
        case 10 =>
          // A repeated field 1 is merged into the Tap already read instead of replacing it.
          __result = Option(
            __result.fold(_root_.scalapb.LiteParser.readMessage[beldelin.proxy.v1.Tap](_input__))(__v =>
              _root_.scalapb.LiteParser.readMessage(_input__, __v)
            )
          )
        case tag =>
          // The builder is created only when an unknown tag first appears, so messages without one
          // share the empty set.
          if (_unknownFields__ == null) _unknownFields__ = new _root_.scalapb.UnknownFieldSet.Builder()
          _unknownFields__.parseField(tag, _input__)
      }
    }
    beldelin.proxy.v1.GetTapResponse(
      result = __result,
      unknownFields = if (_unknownFields__ == null) _root_.scalapb.UnknownFieldSet.empty
      else _unknownFields__.result()
    )
  }

  implicit def messageReads: _root_.scalapb.descriptors.Reads[beldelin.proxy.v1.GetTapResponse] =
    _root_.scalapb.descriptors.Reads {
      case _root_.scalapb.descriptors.PMessage(__fieldsMap) =>
        _root_.scala.Predef.require(
          __fieldsMap.keys.forall(_.containingMessage eq scalaDescriptor),
          "FieldDescriptor does not match message type."
        )
        // Unknown fields are not carried through this path; the result always has an empty set.
        beldelin.proxy.v1.GetTapResponse(
          result = __fieldsMap.get(scalaDescriptor.findFieldByNumber(1).get).flatMap(_.as[_root_.scala.Option[
            beldelin.proxy.v1.Tap
          ]])
        )
      case _ => throw new RuntimeException("Expected PMessage")
    }

  /**
   * Position 97 in the file descriptor's message list must match the scalaDescriptor index below.
   */
  def javaDescriptor: _root_.com.google.protobuf.Descriptors.Descriptor = ProxyCommonProto.javaDescriptor.getMessageTypes
    .get(97)

  def scalaDescriptor: _root_.scalapb.descriptors.Descriptor = ProxyCommonProto.scalaDescriptor.messages(97)

  def messageCompanionForFieldNumber(__number: _root_.scala.Int): _root_.scalapb.GeneratedMessageCompanion[_] = {
    var __out: _root_.scalapb.GeneratedMessageCompanion[_] = null
    (__number: @_root_.scala.unchecked) match {
      // With no default case, numbers other than 1 throw MatchError.
      case 1 => __out = beldelin.proxy.v1.Tap
    }
    __out
  }

  lazy val nestedMessagesCompanions: Seq[_root_.scalapb.GeneratedMessageCompanion[_ <: _root_.scalapb.GeneratedMessage]] =
    Seq.empty

  def enumCompanionForFieldNumber(__fieldNumber: _root_.scala.Int): _root_.scalapb.GeneratedEnumCompanion[_] =
    // The message has no enum fields, so every number throws.
    throw new MatchError(__fieldNumber)

  lazy val defaultInstance = beldelin.proxy.v1.GetTapResponse(
    result = _root_.scala.None
  )

  implicit class GetTapResponseLens[UpperPB](_l: _root_.scalapb.lenses.Lens[UpperPB, beldelin.proxy.v1.GetTapResponse])
      extends _root_.scalapb.lenses.ObjectLens[UpperPB, beldelin.proxy.v1.GetTapResponse](_l) {
    def result: _root_.scalapb.lenses.Lens[UpperPB, beldelin.proxy.v1.Tap] =
      // Reading an unset field yields the default Tap; writing always sets it, so the field
      // becomes defined.
      field(_.getResult)((c_, f_) => c_.copy(result = Option(f_)))
    def optionalResult: _root_.scalapb.lenses.Lens[UpperPB, _root_.scala.Option[beldelin.proxy.v1.Tap]] =
      // Reads and writes the Option directly, so None can be set to clear the field.
      field(_.result)((c_, f_) => c_.copy(result = f_))
  }

  final val RESULT_FIELD_NUMBER = 1

  def of(
      result: _root_.scala.Option[beldelin.proxy.v1.Tap]
  ): _root_.beldelin.proxy.v1.GetTapResponse = _root_.beldelin.proxy.v1.GetTapResponse(
    result
  )
  // @@protoc_insertion_point(GeneratedMessageCompanion[beldelin.proxy.v1.GetTapResponse])
}
