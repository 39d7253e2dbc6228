/*
 * Models a protocol buffer message with two optional enum settings, one for write concurrency and
 * one for consistency, plus any fields it does not recognize. The case class encodes itself:
 * serializedSize measures and caches the wire size, and writeTo emits only the fields whose enum
 * number is non-zero, followed by the kept unknown fields. The companion decodes the same layout,
 * either from bytes in parseFrom or from a descriptor-level PMessage in messageReads, and maps
 * numbers back through each enum's fromValue. Both enums keep unknown numbers as Unrecognized
 * values, so a message that is read and then written again still carries them.
 */
package beldelin.dapr.v1

/** Represents the set of options that are used with the
  * state operations.
  *
  * The default values for each of the options are the same
  * as those used if the options are not specified.
  *
  * @param concurrency
  *   Define the SaveStateConcurrencyMode semantics
  *   for update (optimistic concurrency)
  * @param consistency
  *   Defines the SaveStateConsistencyMode semantics
  *   for the state operation.
  */
@SerialVersionUID(0L)
final case class StateOptions(
    concurrency: beldelin.dapr.v1.StateOptions.StateConcurrency = beldelin.dapr.v1.StateOptions.StateConcurrency.CONCURRENCY_UNSPECIFIED,
    consistency: beldelin.dapr.v1.StateOptions.StateConsistency = beldelin.dapr.v1.StateOptions.StateConsistency.CONSISTENCY_UNSPECIFIED,
    unknownFields: _root_.scalapb.UnknownFieldSet = _root_.scalapb.UnknownFieldSet.empty
    ) extends scalapb.GeneratedMessage with scalapb.lenses.Updatable[StateOptions] {
    /**
     * Holds the encoded size plus one, so that zero can mean "not yet computed". It is transient,
     * so a Java-deserialized copy starts at zero and recomputes the size.
     */
    @transient
    private[this] var __serializedSizeMemoized: _root_.scala.Int = 0
    /**
     * Adds up the bytes of each field that writeTo will actually write. An enum equal to 0 is the
     * default and is skipped, so a message with both enums at default and no unknown fields
     * measures 0.
     */
    private[this] def __computeSerializedSize(): _root_.scala.Int = {
      var __size = 0
      
      {
        val __value = concurrency.value
        if (__value != 0) {
          __size += _root_.com.google.protobuf.CodedOutputStream.computeEnumSize(1, __value)
        }
      };
      
      {
        val __value = consistency.value
        if (__value != 0) {
          __size += _root_.com.google.protobuf.CodedOutputStream.computeEnumSize(2, __value)
        }
      };
      __size += unknownFields.serializedSize
      __size
    }
    /**
     * Stores size + 1 so that a real size of 0 is still cached. For a default instance, the first
     * call stores 1, and every call returns 1 - 1 = 0 without recomputing. The fields are
     * immutable vals, so the cached value cannot go stale.
     */
    override def serializedSize: _root_.scala.Int = {
      var __size = __serializedSizeMemoized
      if (__size == 0) {
        __size = __computeSerializedSize() + 1
        __serializedSizeMemoized = __size
      }
      __size - 1
      
    }
    /**
     * Writes field 1, then field 2, in number order, and appends unknown fields last. The
     * zero-skipping here must stay in step with __computeSerializedSize, or the reported size and
     * the bytes written would disagree.
     */
    def writeTo(`_output__`: _root_.com.google.protobuf.CodedOutputStream): _root_.scala.Unit = {
      {
        val __v = concurrency.value
        if (__v != 0) {
          _output__.writeEnum(1, __v)
        }
      };
      {
        val __v = consistency.value
        if (__v != 0) {
          _output__.writeEnum(2, __v)
        }
      };
      unknownFields.writeTo(_output__)
    }
    /**
     * Each with* method returns a changed copy and leaves the receiver as it was.
     */
    def withConcurrency(__v: beldelin.dapr.v1.StateOptions.StateConcurrency): StateOptions = copy(concurrency = __v)
    def withConsistency(__v: beldelin.dapr.v1.StateOptions.StateConsistency): StateOptions = copy(consistency = __v)
    def withUnknownFields(__v: _root_.scalapb.UnknownFieldSet): StateOptions = copy(unknownFields = __v)
    /**
     * Drops any fields carried over from parsing, so a later writeTo emits only the two known
     * enums.
     */
    def discardUnknownFields: StateOptions = copy(unknownFields = _root_.scalapb.UnknownFieldSet.empty)
    /**
     * Returns the Java enum value descriptor, or null when the value's number is 0, which is how
     * an unset field shows here. A field number other than 1 or 2 throws MatchError.
     */
    def getFieldByNumber(__fieldNumber: _root_.scala.Int): _root_.scala.Any = {
      (__fieldNumber: @_root_.scala.unchecked) match {
        case 1 => {
          val __t = concurrency.javaValueDescriptor
          if (__t.getNumber() != 0) __t else null
        }
        case 2 => {
          val __t = consistency.javaValueDescriptor
          if (__t.getNumber() != 0) __t else null
        }
      }
    }
    /**
     * Unlike getFieldByNumber, this always wraps the value in PEnum, even for the zero value. The
     * require rejects a descriptor from another message type with IllegalArgumentException before
     * the number is matched.
     */
    def getField(__field: _root_.scalapb.descriptors.FieldDescriptor): _root_.scalapb.descriptors.PValue = {
      _root_.scala.Predef.require(__field.containingMessage eq companion.scalaDescriptor)
      (__field.number: @_root_.scala.unchecked) match {
        case 1 => _root_.scalapb.descriptors.PEnum(concurrency.scalaValueDescriptor)
        case 2 => _root_.scalapb.descriptors.PEnum(consistency.scalaValueDescriptor)
      }
    }
    def toProtoString: _root_.scala.Predef.String = _root_.scalapb.TextFormat.printToUnicodeString(this)
    def companion: beldelin.dapr.v1.StateOptions.type = beldelin.dapr.v1.StateOptions
    // @@protoc_insertion_point(GeneratedMessage[dapr.proto.common.v1.StateOptions])
}

object StateOptions extends scalapb.GeneratedMessageCompanion[beldelin.dapr.v1.StateOptions] {
  implicit def messageCompanion: scalapb.GeneratedMessageCompanion[beldelin.dapr.v1.StateOptions] = this
  /**
   * Reads tags until readTag returns 0, which marks the end of input. A tag packs the field number
   * and wire type as number << 3 | type, so 8 is field 1 and 16 is field 2, both sent as varints
   * (type 0). If a field appears twice, the last value wins, because each case simply overwrites
   * its var.
   */
  def parseFrom(`_input__`: _root_.com.google.protobuf.CodedInputStream): beldelin.dapr.v1.StateOptions = {
    var __concurrency: beldelin.dapr.v1.StateOptions.StateConcurrency = beldelin.dapr.v1.StateOptions.StateConcurrency.CONCURRENCY_UNSPECIFIED
    var __consistency: beldelin.dapr.v1.StateOptions.StateConsistency = beldelin.dapr.v1.StateOptions.StateConsistency.CONSISTENCY_UNSPECIFIED
    // The builder is created only on the first unknown tag, so a message without unknown fields
    // ends up with UnknownFieldSet.empty.
    var `_unknownFields__`: _root_.scalapb.UnknownFieldSet.Builder = null
    var _done__ = false
    while (!_done__) {
      val _tag__ = _input__.readTag()
      _tag__ match {
        case 0 => _done__ = true
        case 8 =>
          // fromValue never fails: a number outside 0..2 becomes Unrecognized. For example, 5
          // yields Unrecognized(5), whose value writeTo encodes again as 5.
          __concurrency = beldelin.dapr.v1.StateOptions.StateConcurrency.fromValue(_input__.readEnum())
        case 16 =>
          __consistency = beldelin.dapr.v1.StateOptions.StateConsistency.fromValue(_input__.readEnum())
        // Any other tag, including field 1 or 2 sent with a non-varint wire type, is passed to the
        // builder together with the tag, so its bytes are kept rather than dropped.
        case tag =>
          if (_unknownFields__ == null) {
            _unknownFields__ = new _root_.scalapb.UnknownFieldSet.Builder()
          }
          _unknownFields__.parseField(tag, _input__)
      }
    }
    beldelin.dapr.v1.StateOptions(
        concurrency = __concurrency,
        consistency = __consistency,
        unknownFields = if (_unknownFields__ == null) _root_.scalapb.UnknownFieldSet.empty else _unknownFields__.result()
    )
  }
  /**
   * Builds a message from a descriptor-level PMessage. A field missing from the map falls back to
   * the zero value's descriptor, and the chosen descriptor's number goes through fromValue. The
   * require fails if any key belongs to another message, and any other PValue throws
   * RuntimeException.
   */
  implicit def messageReads: _root_.scalapb.descriptors.Reads[beldelin.dapr.v1.StateOptions] = _root_.scalapb.descriptors.Reads{
    case _root_.scalapb.descriptors.PMessage(__fieldsMap) =>
      _root_.scala.Predef.require(__fieldsMap.keys.forall(_.containingMessage eq scalaDescriptor), "FieldDescriptor does not match message type.")
      beldelin.dapr.v1.StateOptions(
        concurrency = beldelin.dapr.v1.StateOptions.StateConcurrency.fromValue(__fieldsMap.get(scalaDescriptor.findFieldByNumber(1).get).map(_.as[_root_.scalapb.descriptors.EnumValueDescriptor]).getOrElse(beldelin.dapr.v1.StateOptions.StateConcurrency.CONCURRENCY_UNSPECIFIED.scalaValueDescriptor).number),
        consistency = beldelin.dapr.v1.StateOptions.StateConsistency.fromValue(__fieldsMap.get(scalaDescriptor.findFieldByNumber(2).get).map(_.as[_root_.scalapb.descriptors.EnumValueDescriptor]).getOrElse(beldelin.dapr.v1.StateOptions.StateConsistency.CONSISTENCY_UNSPECIFIED.scalaValueDescriptor).number)
      )
    case _ => throw new RuntimeException("Expected PMessage")
  }
  /**
   * Looked up by position in DaprCommonProto's message list. The Java lookup and the Scala lookup
   * use the same position and must stay in step.
   */
  def javaDescriptor: _root_.com.google.protobuf.Descriptors.Descriptor = DaprCommonProto.javaDescriptor.getMessageTypes().get(7)
  def scalaDescriptor: _root_.scalapb.descriptors.Descriptor = DaprCommonProto.scalaDescriptor.messages(7)
  /**
   * StateOptions has no message-typed fields, so every field number throws MatchError.
   */
  def messageCompanionForFieldNumber(__number: _root_.scala.Int): _root_.scalapb.GeneratedMessageCompanion[_] = {
    throw new MatchError(__number)
  }
  lazy val nestedMessagesCompanions: Seq[_root_.scalapb.GeneratedMessageCompanion[_ <: _root_.scalapb.GeneratedMessage]] = Seq.empty
  /**
   * Maps field 1 to StateConcurrency and field 2 to StateConsistency; any other number throws
   * MatchError.
   */
  def enumCompanionForFieldNumber(__fieldNumber: _root_.scala.Int): _root_.scalapb.GeneratedEnumCompanion[_] = {
    (__fieldNumber: @_root_.scala.unchecked) match {
      case 1 => StateConcurrency
      case 2 => StateConsistency
    }
  }
  /**
   * Equal to StateOptions() with no arguments, with unknownFields empty. It is lazy, so it is
   * built on first use.
   */
  lazy val defaultInstance = beldelin.dapr.v1.StateOptions(
    concurrency = beldelin.dapr.v1.StateOptions.StateConcurrency.CONCURRENCY_UNSPECIFIED,
    consistency = beldelin.dapr.v1.StateOptions.StateConsistency.CONSISTENCY_UNSPECIFIED
  )
  /**
   * Base of the concurrency enum; value is the number sent on the wire. The is* tests default to
   * false and each case object overrides only its own, so Unrecognized answers false to all three.
   */
  sealed abstract class StateConcurrency(val value: _root_.scala.Int) extends _root_.scalapb.GeneratedEnum {
    type EnumType = StateConcurrency
    type RecognizedType = StateConcurrency.Recognized
    def isConcurrencyUnspecified: _root_.scala.Boolean = false
    def isConcurrencyFirstWrite: _root_.scala.Boolean = false
    def isConcurrencyLastWrite: _root_.scala.Boolean = false
    def companion: _root_.scalapb.GeneratedEnumCompanion[StateConcurrency] = StateConcurrency
    /**
     * The cast is reached only after isUnrecognized has ruled out Unrecognized, the one subclass
     * that does not extend Recognized.
     */
    final def asRecognized: _root_.scala.Option[beldelin.dapr.v1.StateOptions.StateConcurrency.Recognized] = if (isUnrecognized) _root_.scala.None else _root_.scala.Some(this.asInstanceOf[beldelin.dapr.v1.StateOptions.StateConcurrency.Recognized])
  }
  
  object StateConcurrency extends _root_.scalapb.GeneratedEnumCompanion[StateConcurrency] {
    sealed trait Recognized extends StateConcurrency
    implicit def enumCompanion: _root_.scalapb.GeneratedEnumCompanion[StateConcurrency] = this
    @SerialVersionUID(0L)
    case object CONCURRENCY_UNSPECIFIED extends StateConcurrency(0) with StateConcurrency.Recognized {
      val index = 0
      val name = "CONCURRENCY_UNSPECIFIED"
      override def isConcurrencyUnspecified: _root_.scala.Boolean = true
    }
    
    @SerialVersionUID(0L)
    case object CONCURRENCY_FIRST_WRITE extends StateConcurrency(1) with StateConcurrency.Recognized {
      val index = 1
      val name = "CONCURRENCY_FIRST_WRITE"
      override def isConcurrencyFirstWrite: _root_.scala.Boolean = true
    }
    
    @SerialVersionUID(0L)
    case object CONCURRENCY_LAST_WRITE extends StateConcurrency(2) with StateConcurrency.Recognized {
      val index = 2
      val name = "CONCURRENCY_LAST_WRITE"
      override def isConcurrencyLastWrite: _root_.scala.Boolean = true
    }
    
    /**
     * Carries a number outside 0..2 so it survives a parse and a rewrite. It is left out of
     * values.
     */
    @SerialVersionUID(0L)
    final case class Unrecognized(unrecognizedValue: _root_.scala.Int) extends StateConcurrency(unrecognizedValue) with _root_.scalapb.UnrecognizedEnum
    /**
     * Lists only the three known constants, in index order.
     */
    lazy val values: scala.collection.immutable.Seq[ValueType] = scala.collection.immutable.Seq(CONCURRENCY_UNSPECIFIED, CONCURRENCY_FIRST_WRITE, CONCURRENCY_LAST_WRITE)
    /**
     * Total over Int: 0 to 2 map to the shared case objects, and every other number, negative ones
     * included, builds a new Unrecognized.
     */
    def fromValue(__value: _root_.scala.Int): StateConcurrency = __value match {
      case 0 => CONCURRENCY_UNSPECIFIED
      case 1 => CONCURRENCY_FIRST_WRITE
      case 2 => CONCURRENCY_LAST_WRITE
      case __other => Unrecognized(__other)
    }
    /**
     * Nested enum descriptors are taken by position: this enum at 0 and StateConsistency at 1.
     */
    def javaDescriptor: _root_.com.google.protobuf.Descriptors.EnumDescriptor = beldelin.dapr.v1.StateOptions.javaDescriptor.getEnumTypes().get(0)
    def scalaDescriptor: _root_.scalapb.descriptors.EnumDescriptor = beldelin.dapr.v1.StateOptions.scalaDescriptor.enums(0)
  }
  
  /**
   * Same shape as StateConcurrency: the wire number is in value, there is one is* test per known
   * constant, and all three are false for Unrecognized.
   */
  sealed abstract class StateConsistency(val value: _root_.scala.Int) extends _root_.scalapb.GeneratedEnum {
    type EnumType = StateConsistency
    type RecognizedType = StateConsistency.Recognized
    def isConsistencyUnspecified: _root_.scala.Boolean = false
    def isConsistencyEventual: _root_.scala.Boolean = false
    def isConsistencyStrong: _root_.scala.Boolean = false
    def companion: _root_.scalapb.GeneratedEnumCompanion[StateConsistency] = StateConsistency
    final def asRecognized: _root_.scala.Option[beldelin.dapr.v1.StateOptions.StateConsistency.Recognized] = if (isUnrecognized) _root_.scala.None else _root_.scala.Some(this.asInstanceOf[beldelin.dapr.v1.StateOptions.StateConsistency.Recognized])
  }
  
  object StateConsistency extends _root_.scalapb.GeneratedEnumCompanion[StateConsistency] {
    sealed trait Recognized extends StateConsistency
    implicit def enumCompanion: _root_.scalapb.GeneratedEnumCompanion[StateConsistency] = this
    @SerialVersionUID(0L)
    case object CONSISTENCY_UNSPECIFIED extends StateConsistency(0) with StateConsistency.Recognized {
      val index = 0
      val name = "CONSISTENCY_UNSPECIFIED"
      override def isConsistencyUnspecified: _root_.scala.Boolean = true
    }
    
    @SerialVersionUID(0L)
    case object CONSISTENCY_EVENTUAL extends StateConsistency(1) with StateConsistency.Recognized {
      val index = 1
      val name = "CONSISTENCY_EVENTUAL"
      override def isConsistencyEventual: _root_.scala.Boolean = true
    }
    
    @SerialVersionUID(0L)
    case object CONSISTENCY_STRONG extends StateConsistency(2) with StateConsistency.Recognized {
      val index = 2
      val name = "CONSISTENCY_STRONG"
      override def isConsistencyStrong: _root_.scala.Boolean = true
    }
    
    @SerialVersionUID(0L)
    final case class Unrecognized(unrecognizedValue: _root_.scala.Int) extends StateConsistency(unrecognizedValue) with _root_.scalapb.UnrecognizedEnum
    lazy val values: scala.collection.immutable.Seq[ValueType] = scala.collection.immutable.Seq(CONSISTENCY_UNSPECIFIED, CONSISTENCY_EVENTUAL, CONSISTENCY_STRONG)
    /**
     * Total, as with StateConcurrency.fromValue: 1 gives CONSISTENCY_EVENTUAL, and 3 gives
     * Unrecognized(3).
     */
    def fromValue(__value: _root_.scala.Int): StateConsistency = __value match {
      case 0 => CONSISTENCY_UNSPECIFIED
      case 1 => CONSISTENCY_EVENTUAL
      case 2 => CONSISTENCY_STRONG
      case __other => Unrecognized(__other)
    }
    def javaDescriptor: _root_.com.google.protobuf.Descriptors.EnumDescriptor = beldelin.dapr.v1.StateOptions.javaDescriptor.getEnumTypes().get(1)
    def scalaDescriptor: _root_.scalapb.descriptors.EnumDescriptor = beldelin.dapr.v1.StateOptions.scalaDescriptor.enums(1)
  }
  
  /**
   * Lets a lens on an enclosing type UpperPB continue with .concurrency or .consistency. Setting
   * goes through copy, so unknownFields are kept.
   */
  implicit class StateOptionsLens[UpperPB](_l: _root_.scalapb.lenses.Lens[UpperPB, beldelin.dapr.v1.StateOptions]) extends _root_.scalapb.lenses.ObjectLens[UpperPB, beldelin.dapr.v1.StateOptions](_l) {
    def concurrency: _root_.scalapb.lenses.Lens[UpperPB, beldelin.dapr.v1.StateOptions.StateConcurrency] = field(_.concurrency)((c_, f_) => c_.copy(concurrency = f_))
    def consistency: _root_.scalapb.lenses.Lens[UpperPB, beldelin.dapr.v1.StateOptions.StateConsistency] = field(_.consistency)((c_, f_) => c_.copy(consistency = f_))
  }
  /**
   * These are the numbers packed into tags 8 and 16 in parseFrom.
   */
  final val CONCURRENCY_FIELD_NUMBER = 1
  final val CONSISTENCY_FIELD_NUMBER = 2
  /**
   * Positional constructor that leaves unknownFields empty.
   */
  def of(
    concurrency: beldelin.dapr.v1.StateOptions.StateConcurrency,
    consistency: beldelin.dapr.v1.StateOptions.StateConsistency
  ): _root_.beldelin.dapr.v1.StateOptions = _root_.beldelin.dapr.v1.StateOptions(
    concurrency,
    consistency
  )
  // @@protoc_insertion_point(GeneratedMessageCompanion[dapr.proto.common.v1.StateOptions])
}
