/*
 * Defines a Protocol Buffers lite message that reports a delivery state together with a status
 * code, a flag, a task id and a free-text message, plus the DeliverState enum whose numbers fill
 * its first field. Callers build an instance through Builder, whose setters copy-on-write into a
 * private instance and forward to the message's private setters. writeTo and getSerializedSize
 * emit only fields that differ from their defaults, in ascending field-number order. Parsing goes
 * through the static parseFrom overloads into the library, which calls back into dynamicMethod's
 * MERGE_FROM_STREAM case to read tags one at a time. DEFAULT_INSTANCE is created and frozen in a
 * static block and serves as the prototype for every parse and builder.
 */
package com.alipay.android.iot.iotsdk.transport.schema;

import com.google.protobuf.ByteString;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class ResDeliverStateReport {
    /**
     * The private constructor keeps this holder class from being instantiated; it only groups the
     * message, the enum and the extension hook.
     */
    private ResDeliverStateReport() {
    }

    /**
     * Read-only view shared by the message and its Builder, so code can read the five fields from
     * either without knowing which one it holds.
     */
    public interface ResDeliverStateEventReportOrBuilder extends
            com.google.protobuf.MessageLiteOrBuilder {

        /**
         * Raw wire number of the state, returned as stored even when no DeliverState constant
         * matches it.
         */
        int getDeliverStateValue();

        DeliverState getDeliverState();

        int getStatus();

        int getFlag();

        String getTaskId();

        ByteString
        getTaskIdBytes();

        String getMsg();

        ByteString
        getMsgBytes();
    }

    public  static final class ResDeliverStateEventReport extends
            com.google.protobuf.GeneratedMessageLite<
                    ResDeliverStateEventReport, ResDeliverStateEventReport.Builder> implements
            ResDeliverStateEventReportOrBuilder {
        /**
         * Both strings start as "" rather than null, so the isEmpty checks in writeTo,
         * getSerializedSize and the VISIT case can run on a fresh instance.
         */
        private ResDeliverStateEventReport() {
            taskId_ = "";
            msg_ = "";
        }
        public static final int DELIVERSTATE_FIELD_NUMBER = 1;
        private int deliverState_;

        public int getDeliverStateValue() {
            return deliverState_;
        }

        /**
         * @return The deliverState, or {@link DeliverState#UNRECOGNIZED} for an unknown wire value.
         */
        public DeliverState getDeliverState() {
            // forNumber returns null for any number outside 0 to 9; for example a parsed value of
            // 12 yields UNRECOGNIZED here, while getDeliverStateValue still returns 12.
            DeliverState result = DeliverState.forNumber(deliverState_);
            return result == null ? DeliverState.UNRECOGNIZED : result;
        }

        /**
         * Accepts any int, including numbers with no constant, which is how an unrecognized state
         * can be set on purpose.
         */
        private void setDeliverStateValue(int value) {
            deliverState_ = value;
        }

        private void setDeliverState(DeliverState value) {
            // A null is rejected here; passing UNRECOGNIZED instead fails at getNumber below with
            // IllegalArgumentException.
            if (value == null) {
                throw new NullPointerException();
            }

            deliverState_ = value.getNumber();
        }

        private void clearDeliverState() {

            // Zero equals UNKNOWN, the default, so a cleared state is left out of the serialized
            // bytes.
            deliverState_ = 0;
        }

        public static final int STATUS_FIELD_NUMBER = 2;
        private int status_;

        public int getStatus() {
            return status_;
        }

        /**
         * Private like the other mutators; outside code changes the field only through
         * Builder.setStatus.
         */
        private void setStatus(int value) {

            status_ = value;
        }

        private void clearStatus() {

            status_ = 0;
        }

        public static final int FLAG_FIELD_NUMBER = 3;
        private int flag_;

        public int getFlag() {
            return flag_;
        }

        private void setFlag(int value) {

            flag_ = value;
        }

        private void clearFlag() {

            flag_ = 0;
        }

        public static final int TASKID_FIELD_NUMBER = 4;
        /**
         * Never null: the constructor sets it to "" and every setter rejects null.
         */
        private String taskId_;

        public String getTaskId() {
            return taskId_;
        }

        public ByteString
        getTaskIdBytes() {
            // Encodes the string to UTF-8 on every call, so each call returns a new ByteString.
            return ByteString.copyFromUtf8(taskId_);
        }

        private void setTaskId(
                String value) {
            if (value == null) {
                throw new NullPointerException();
            }

            taskId_ = value;
        }

        private void clearTaskId() {

            // The default instance's constructor set its taskId to "", so clearing restores the
            // empty string and writeTo then skips field 4.
            taskId_ = getDefaultInstance().getTaskId();
        }

        private void setTaskIdBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // Throws InvalidProtocolBufferException-style failure if the bytes are not valid
            // UTF-8, keeping the stored string decodable and consistent with the
            // readStringRequireUtf8 check used when parsing.
            checkByteStringIsUtf8(value);
            taskId_ = value.toStringUtf8();

        }

        public static final int MSG_FIELD_NUMBER = 5;
        private String msg_;

        public String getMsg() {
            return msg_;
        }

        public ByteString
        getMsgBytes() {
            // Same per-call UTF-8 encoding as getTaskIdBytes.
            return ByteString.copyFromUtf8(msg_);
        }

        private void setMsg(
                String value) {
            if (value == null) {
                throw new NullPointerException();
            }

            msg_ = value;
        }

        private void clearMsg() {

            // Resets to the default instance's "" so field 5 is omitted on the next write.
            msg_ = getDefaultInstance().getMsg();
        }

        private void setMsgBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // Invalid UTF-8 is refused before the bytes are decoded into msg_.
            checkByteStringIsUtf8(value);
            msg_ = value.toStringUtf8();

        }

        /**
         * Writes fields 1 to 5 in ascending order, skipping any that hold their default (0 or ""),
         * then appends unknown fields; the skip conditions must stay identical to
         * getSerializedSize so the precomputed size matches the bytes written.
         */
        @Override
        public void writeTo(com.google.protobuf.CodedOutputStream output)
                throws IOException {
            // UNKNOWN's number is 0, so this is the same zero test used for the int fields.
            if (deliverState_ != DeliverState.UNKNOWN.getNumber()) {
                output.writeEnum(1, deliverState_);
            }
            if (status_ != 0) {
                output.writeInt32(2, status_);
            }
            if (flag_ != 0) {
                output.writeInt32(3, flag_);
            }
            if (!taskId_.isEmpty()) {
                output.writeString(4, getTaskId());
            }
            if (!msg_.isEmpty()) {
                output.writeString(5, getMsg());
            }
            // Re-emits fields kept by parseUnknownField during parsing, so data with field numbers
            // this class does not know survives a parse-and-write round trip.
            unknownFields.writeTo(output);
        }

        @Override
        public int getSerializedSize() {
            // memoizedSerializedSize holds -1 until the first computation; afterwards the cached
            // total is returned, so it reflects the fields as they were on that first call.
            int size = memoizedSerializedSize;
            if (size != -1) return size;

            size = 0;
            if (deliverState_ != DeliverState.UNKNOWN.getNumber()) {
                // Each term is tag size plus value size; for example status_ = 5 adds 2 bytes (one
                // tag byte, one varint byte), and a negative int32 takes 10 varint bytes plus the
                // tag.
                size += com.google.protobuf.CodedOutputStream
                        .computeEnumSize(1, deliverState_);
            }
            if (status_ != 0) {
                size += com.google.protobuf.CodedOutputStream
                        .computeInt32Size(2, status_);
            }
            if (flag_ != 0) {
                size += com.google.protobuf.CodedOutputStream
                        .computeInt32Size(3, flag_);
            }
            if (!taskId_.isEmpty()) {
                // A string adds tag, length prefix and UTF-8 bytes; taskId "ab" adds 1 + 1 + 2 = 4
                // bytes.
                size += com.google.protobuf.CodedOutputStream
                        .computeStringSize(4, getTaskId());
            }
            if (!msg_.isEmpty()) {
                size += com.google.protobuf.CodedOutputStream
                        .computeStringSize(5, getMsg());
            }
            size += unknownFields.getSerializedSize();
            memoizedSerializedSize = size;
            return size;
        }

        /**
         * Every parseFrom overload hands DEFAULT_INSTANCE to the library as the prototype, and the
         * library drives MERGE_FROM_STREAM in dynamicMethod to fill a new instance; malformed
         * input surfaces as InvalidProtocolBufferException.
         */
        public static ResDeliverStateEventReport parseFrom(
                ByteBuffer data)
                throws InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }
        public static ResDeliverStateEventReport parseFrom(
                ByteBuffer data,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }
        public static ResDeliverStateEventReport parseFrom(
                ByteString data)
                throws InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }
        public static ResDeliverStateEventReport parseFrom(
                ByteString data,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }
        public static ResDeliverStateEventReport parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }
        public static ResDeliverStateEventReport parseFrom(
                byte[] data,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }
        public static ResDeliverStateEventReport parseFrom(InputStream input)
                throws IOException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input);
        }
        public static ResDeliverStateEventReport parseFrom(
                InputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input, extensionRegistry);
        }
        /**
         * Reads a varint length prefix first and then exactly that many bytes as one message,
         * matching data written with writeDelimitedTo.
         */
        public static ResDeliverStateEventReport parseDelimitedFrom(InputStream input)
                throws IOException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }
        public static ResDeliverStateEventReport parseDelimitedFrom(
                InputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }
        public static ResDeliverStateEventReport parseFrom(
                com.google.protobuf.CodedInputStream input)
                throws IOException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input);
        }
        public static ResDeliverStateEventReport parseFrom(
                com.google.protobuf.CodedInputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static Builder newBuilder() {
            // The library answers createBuilder through the NEW_BUILDER case, which constructs a
            // Builder over DEFAULT_INSTANCE.
            return (Builder) DEFAULT_INSTANCE.createBuilder();
        }
        public static Builder newBuilder(ResDeliverStateEventReport prototype) {
            // Starts the builder from a copy of the prototype's field values instead of the
            // defaults.
            return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
        }

        /**
         * Mutable front end for the message: every setter and clearer first calls copyOnWrite so
         * the builder edits its own instance, then forwards to the message's private mutator and
         * returns this for chaining.
         */
        public static final class Builder extends
                com.google.protobuf.GeneratedMessageLite.Builder<
                        ResDeliverStateEventReport, Builder> implements
                ResDeliverStateEventReportOrBuilder {
            private Builder() {
                // The builder begins from the frozen default instance and only copies it on the
                // first write.
                super(DEFAULT_INSTANCE);
            }


            @Override
            public int getDeliverStateValue() {
                // Getters read the builder's current instance directly and do no copying.
                return instance.getDeliverStateValue();
            }

            public Builder setDeliverStateValue(int value) {
                // Must run before the mutation; without it the change could land on the frozen
                // default instance or on a message already returned from build().
                copyOnWrite();
                instance.setDeliverStateValue(value);
                return this;
            }

            @Override
            public DeliverState getDeliverState() {
                return instance.getDeliverState();
            }

            public Builder setDeliverState(DeliverState value) {
                // A null value still triggers copyOnWrite and then throws NullPointerException
                // from the message's setter.
                copyOnWrite();
                instance.setDeliverState(value);
                return this;
            }

            public Builder clearDeliverState() {
                copyOnWrite();
                instance.clearDeliverState();
                return this;
            }

            @Override
            public int getStatus() {
                return instance.getStatus();
            }

            public Builder setStatus(int value) {
                copyOnWrite();
                instance.setStatus(value);
                return this;
            }

            public Builder clearStatus() {
                copyOnWrite();
                instance.clearStatus();
                return this;
            }

            @Override
            public int getFlag() {
                return instance.getFlag();
            }

            public Builder setFlag(int value) {
                copyOnWrite();
                instance.setFlag(value);
                return this;
            }

            public Builder clearFlag() {
                copyOnWrite();
                instance.clearFlag();
                return this;
            }

            @Override
            public String getTaskId() {
                return instance.getTaskId();
            }

            @Override
            public ByteString
            getTaskIdBytes() {
                return instance.getTaskIdBytes();
            }

            public Builder setTaskId(
                    String value) {
                copyOnWrite();
                // Null is rejected by the message's setter with NullPointerException.
                instance.setTaskId(value);
                return this;
            }

            public Builder clearTaskId() {
                copyOnWrite();
                instance.clearTaskId();
                return this;
            }

            public Builder setTaskIdBytes(
                    ByteString value) {
                copyOnWrite();
                // Throws if the bytes are not valid UTF-8, leaving taskId unchanged.
                instance.setTaskIdBytes(value);
                return this;
            }

            @Override
            public String getMsg() {
                return instance.getMsg();
            }

            @Override
            public ByteString
            getMsgBytes() {
                return instance.getMsgBytes();
            }

            public Builder setMsg(
                    String value) {
                copyOnWrite();
                instance.setMsg(value);
                return this;
            }

            public Builder clearMsg() {
                copyOnWrite();
                instance.clearMsg();
                return this;
            }

            public Builder setMsgBytes(
                    ByteString value) {
                copyOnWrite();
                // Same UTF-8 requirement as setTaskIdBytes, applied to msg.
                instance.setMsgBytes(value);
                return this;
            }
        }
        /**
         * Single entry point the lite runtime calls for instance creation, merging, parsing,
         * parser lookup and initialization checks; the MethodToInvoke value picks the case.
         */
        @Override
        @SuppressWarnings({"unchecked", "fallthrough"})
        protected final Object dynamicMethod(
                MethodToInvoke method,
                Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE: {
                    // Fresh mutable instance with zero numbers and empty strings, used by the
                    // library as the target of parsing and copying.
                    return new ResDeliverStateEventReport();
                }
                case IS_INITIALIZED: {
                    return DEFAULT_INSTANCE;
                }
                case MAKE_IMMUTABLE: {
                    return null;
                }
                case NEW_BUILDER: {
                    return new Builder();
                }
                case VISIT: {
                    Visitor visitor = (Visitor) arg0;
                    ResDeliverStateEventReport other = (ResDeliverStateEventReport) arg1;
                    // Each visit passes whether this and other hold a non-default value; with the
                    // merge visitor the other message's value wins when it is set, so merging
                    // status 3 with another whose status is 0 keeps 3.
                    deliverState_ = visitor.visitInt(deliverState_ != 0, deliverState_,
                            other.deliverState_ != 0, other.deliverState_);
                    status_ = visitor.visitInt(status_ != 0, status_,
                            other.status_ != 0, other.status_);
                    flag_ = visitor.visitInt(flag_ != 0, flag_,
                            other.flag_ != 0, other.flag_);
                    taskId_ = visitor.visitString(!taskId_.isEmpty(), taskId_,
                            !other.taskId_.isEmpty(), other.taskId_);
                    msg_ = visitor.visitString(!msg_.isEmpty(), msg_,
                            !other.msg_.isEmpty(), other.msg_);
                    if (visitor == com.google.protobuf.GeneratedMessageLite.MergeFromVisitor
                            .INSTANCE) {

                    }
                    return this;
                }
                case MERGE_FROM_STREAM: {
                    com.google.protobuf.CodedInputStream input =
                            (com.google.protobuf.CodedInputStream) arg0;
                    com.google.protobuf.ExtensionRegistryLite extensionRegistry =
                            (com.google.protobuf.ExtensionRegistryLite) arg1;
                    // The registry is required even though this message declares no extensions.
                    if (extensionRegistry == null) {
                        throw new NullPointerException();
                    }
                    try {
                        boolean done = false;
                        while (!done) {
                            // A tag packs the field number and wire type as number << 3 | type;
                            // for example 34 is field 4 with type 2 (length-delimited) and 8 is
                            // field 1 with type 0 (varint).
                            int tag = input.readTag();
                            switch (tag) {
                                // Tag 0 means the input is exhausted, which ends the loop.
                                case 0:
                                    done = true;
                                    break;
                                case 8: {
                                    // The raw number is stored without checking it against
                                    // DeliverState, so unknown states are kept and later reported
                                    // as UNRECOGNIZED by getDeliverState.
                                    int rawValue = input.readEnum();

                                    deliverState_ = rawValue;
                                    break;
                                }
                                case 16: {

                                    status_ = input.readInt32();
                                    break;
                                }
                                case 24: {

                                    flag_ = input.readInt32();
                                    break;
                                }
                                case 34: {
                                    // Fails with InvalidProtocolBufferException if the bytes are
                                    // not valid UTF-8.
                                    String s = input.readStringRequireUtf8();

                                    taskId_ = s;
                                    break;
                                }
                                case 42: {
                                    String s = input.readStringRequireUtf8();

                                    msg_ = s;
                                    break;
                                }
                                default: {
                                    // Unrecognized tags are stored as unknown fields; a false
                                    // return, for an end-group tag, stops the loop.
                                    if (!parseUnknownField(tag, input)) {
                                        done = true;
                                    }
                                    break;
                                }
                            }
                        }
                    } catch (InvalidProtocolBufferException e) {
                        // The partly filled message is attached to the exception and wrapped so
                        // the library can unwrap it for the caller.
                        throw new RuntimeException(e.setUnfinishedMessage(this));
                    } catch (IOException e) {
                        // Other I/O failures are turned into InvalidProtocolBufferException with
                        // the same partial message attached.
                        throw new RuntimeException(
                                new InvalidProtocolBufferException(
                                        e.getMessage()).setUnfinishedMessage(this));
                    }
                }
                // Once the stream loop finishes without an exception, control falls through into
                // this case and returns the default instance.
                case GET_DEFAULT_INSTANCE: {
                    return DEFAULT_INSTANCE;
                }
                case GET_PARSER: {
                    // Double-checked locking: PARSER is volatile, so the unsynchronized first
                    // check sees a fully built parser, and the lock ensures only one is created.
                    if (PARSER == null) {    synchronized (ResDeliverStateEventReport.class) {
                        if (PARSER == null) {
                            PARSER = new DefaultInstanceBasedParser(DEFAULT_INSTANCE);
                        }
                    }
                    }
                    return PARSER;
                }
                case GET_MEMOIZED_IS_INITIALIZED: {
                    // Always reports initialized, since no field is checked before building or
                    // writing.
                    return (byte) 1;
                }
                case SET_MEMOIZED_IS_INITIALIZED: {
                    return null;
                }
            }
            throw new UnsupportedOperationException();
        }


        /**
         * Shared frozen instance holding all defaults; it backs clear methods, builders, parsers
         * and getDefaultInstance.
         */
        private static final ResDeliverStateEventReport DEFAULT_INSTANCE;
        static {
            DEFAULT_INSTANCE = new ResDeliverStateEventReport();
            // Freezing it keeps the shared defaults from being changed through any code path.
            DEFAULT_INSTANCE.makeImmutable();
        }

        public static ResDeliverStateEventReport getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        private static volatile com.google.protobuf.Parser<ResDeliverStateEventReport> PARSER;

        public static com.google.protobuf.Parser<ResDeliverStateEventReport> parser() {
            // Resolved through the GET_PARSER case, so it returns the same lazily created PARSER.
            return DEFAULT_INSTANCE.getParserForType();
        }
    }


    /**
     * Delivery states with wire numbers 0 to 9; UNRECOGNIZED stands in memory for any number
     * outside that range and has no wire number of its own.
     */
    public enum DeliverState
            implements Internal.EnumLite {
        /**
         * <code>UNKNOWN = 0;</code>
         */
        UNKNOWN(0),
        /**
         * <code>TOUCH_DISPATCHER = 1;</code>
         */
        TOUCH_DISPATCHER(1),
        /**
         * <code>TOUCH_ACTUATOR = 2;</code>
         */
        TOUCH_ACTUATOR(2),
        /**
         * <code>RESOURCE_CHECK = 3;</code>
         */
        RESOURCE_CHECK(3),
        /**
         * <code>DOWNLOADING = 4;</code>
         */
        DOWNLOADING(4),
        /**
         * <code>DOWNLOADED = 5;</code>
         */
        DOWNLOADED(5),
        /**
         * <code>INSTALLING = 6;</code>
         */
        INSTALLING(6),
        /**
         * <code>INSTALLED = 7;</code>
         */
        INSTALLED(7),
        /**
         * <code>CHECKING = 8;</code>
         */
        CHECKING(8),
        /**
         * <code>CHECKED = 9;</code>
         */
        CHECKED(9),
        /**
         * -1 is never written; getNumber refuses this constant.
         */
        UNRECOGNIZED(-1),
        ;

        /**
         * <code>UNKNOWN = 0;</code>
         */
        public static final int UNKNOWN_VALUE = 0;
        /**
         * <code>TOUCH_DISPATCHER = 1;</code>
         */
        public static final int TOUCH_DISPATCHER_VALUE = 1;
        /**
         * <code>TOUCH_ACTUATOR = 2;</code>
         */
        public static final int TOUCH_ACTUATOR_VALUE = 2;
        /**
         * <code>RESOURCE_CHECK = 3;</code>
         */
        public static final int RESOURCE_CHECK_VALUE = 3;
        /**
         * <code>DOWNLOADING = 4;</code>
         */
        public static final int DOWNLOADING_VALUE = 4;
        /**
         * <code>DOWNLOADED = 5;</code>
         */
        public static final int DOWNLOADED_VALUE = 5;
        /**
         * <code>INSTALLING = 6;</code>
         */
        public static final int INSTALLING_VALUE = 6;
        /**
         * <code>INSTALLED = 7;</code>
         */
        public static final int INSTALLED_VALUE = 7;
        /**
         * <code>CHECKING = 8;</code>
         */
        public static final int CHECKING_VALUE = 8;
        /**
         * <code>CHECKED = 9;</code>
         */
        public static final int CHECKED_VALUE = 9;


        @Override
        public final int getNumber() {
            // Guarding here stops an unknown state from being written back as -1.
            if (this == UNRECOGNIZED) {
                throw new IllegalArgumentException(
                        "Can't get the number of an unknown enum value.");
            }
            return value;
        }

        /**
         * @param value The numeric wire value of the corresponding enum entry.
         * @return The enum associated with the given numeric wire value.
         * @deprecated Use {@link #forNumber(int)} instead.
         */
        @Deprecated
        public static DeliverState valueOf(int value) {
            // Kept as an alias that gives the same result as forNumber, null included.
            return forNumber(value);
        }

        /**
         * @param value The numeric wire value of the corresponding enum entry.
         * @return The enum associated with the given numeric wire value.
         */
        public static DeliverState forNumber(int value) {
            // Returns null rather than UNRECOGNIZED for unknown numbers; callers such as
            // getDeliverState map null themselves.
            switch (value) {
                case 0: return UNKNOWN;
                case 1: return TOUCH_DISPATCHER;
                case 2: return TOUCH_ACTUATOR;
                case 3: return RESOURCE_CHECK;
                case 4: return DOWNLOADING;
                case 5: return DOWNLOADED;
                case 6: return INSTALLING;
                case 7: return INSTALLED;
                case 8: return CHECKING;
                case 9: return CHECKED;
                default: return null;
            }
        }

        public static Internal.EnumLiteMap<DeliverState>
        internalGetValueMap() {
            return internalValueMap;
        }
        /**
         * Lookup table the lite runtime uses to resolve enum numbers; it defers to forNumber, so
         * unknown numbers give null.
         */
        private static final Internal.EnumLiteMap<
                DeliverState> internalValueMap =
                new Internal.EnumLiteMap<DeliverState>() {
                    @Override
                    public DeliverState findValueByNumber(int number) {
                        return DeliverState.forNumber(number);
                    }
                };



        /**
         * Wire number passed in by each constant's declaration; UNRECOGNIZED holds -1.
         */
        private final int value;

        private DeliverState(int value) {
            this.value = value;
        }
    }



    /**
     * Declares no extensions, so the registry is left unchanged.
     */
    public static void registerAllExtensions(
            com.google.protobuf.ExtensionRegistryLite registry) {
    }

}
