package com.alipay.iot.tinycmd.base.protocol;

import com.alipay.iot.tinycmd.base.ByteUtils;
import com.alipay.iot.tinycmd.base.TinyCommandProto;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * To pack or unpack a protobuf into a frame and vice verse.
 */
public class ProtocolHelper {

    private static final String TAG = ProtocolHelper.class.getSimpleName();

    public static final int MAX_BUFFER_SIZE = 1024 * 16;
    public static final byte[] HEAD = {(byte) 0xdf, 0x20, 0x19};
    public static final byte[] TAIL = {(byte) 0xfd, (byte) 0x91, 0x02};

    public static final byte CURRENT_VERSION = 0x01;

    /**
     * The length field starts at offset 4, after head and version, and the content at offset 8.
     */
    private static final int CONTENT_LENGTH_OFFSET = HEAD.length + 1;
    private static final int CONTENT_LENGTH_SIZE = 4;
    private static final int CONTENT_OFFSET = CONTENT_LENGTH_OFFSET + CONTENT_LENGTH_SIZE;

    /**
     * Unpack bytes into a protobuf message.
     *
     * @return null if unpack failed.
     */
    public static TinyCommandProto.TinyCommand unpack(byte[] buffer) {
        // 12 bytes is the smallest frame, one with empty content.
        if (buffer.length < HEAD.length + 1 + CONTENT_LENGTH_SIZE + 1 + TAIL.length) {
            return null;
        }

        System.out.println("unpack: " + ByteUtils.bytes2HexString(buffer));

        try {
            byte[] data = extractContent(buffer);
            if (data == null) {
                return null;
            }
            return TinyCommandProto.TinyCommand.parseFrom(data);
        } catch (InvalidProtocolBufferException e) {
            System.out.println("unpack: failed " + e.getMessage());
            return null;
        }
    }

    /**
     * Pack a protobuf message into byte array.
     *
     * @return Bytes of the whole packet.
     */
    public static byte[] pack(TinyCommandProto.TinyCommand command) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            // A serialization failure gives null rather than a frame.
            command.writeTo(os);
            byte[] content = os.toByteArray();
            return pack(content);
        } catch (IOException e) {
            System.out.println("pack: failed " + e.getMessage());
            return null;
        }
    }

    /**
     * To pack the content bytes into a frame.
     *
     * @param content The content.
     * @return The frame bytes.
     */
    private static byte[] pack(byte[] content) {
        // Null content is packed like empty content, giving a 12-byte frame.
        int contentLen = content == null ? 0 : content.length;
        int length = HEAD.length + 1 + CONTENT_LENGTH_SIZE + contentLen + 1 + TAIL.length;
        byte[] frame = new byte[length];
        frame[0] = HEAD[0];
        frame[1] = HEAD[1];
        frame[2] = HEAD[2];
        frame[3] = CURRENT_VERSION;
        byte[] byteOfLength = ByteUtils.getBytes(contentLen);
        frame[4] = byteOfLength[0];
        frame[5] = byteOfLength[1];
        frame[6] = byteOfLength[2];
        frame[7] = byteOfLength[3];
        if (contentLen > 0) {
            System.arraycopy(content, 0, frame, CONTENT_OFFSET, contentLen);
        }

        // Summed before the checksum and tail slots are filled, so they are still zero and only
        // head, version, length and content count. This matches the receiver's sum of all bytes
        // before the checksum.
        byte check = 0;
        for (byte b : frame) {
            check += b;
        }
        frame[CONTENT_OFFSET + contentLen] = check;
        frame[CONTENT_OFFSET + contentLen + 1] = TAIL[0];
        frame[CONTENT_OFFSET + contentLen + 2] = TAIL[1];
        frame[CONTENT_OFFSET + contentLen + 3] = TAIL[2];
        return frame;
    }

    /**
     * Get the content length from the frame bytes.
     *
     * @param buffer Bytes of the frame.
     * @return The content length.
     */
    public static int getContentLength(byte[] buffer) {
        // Reads big-endian from offset 4. The buffer must hold at least 8 bytes, which unpack's
        // size check ensures.
        ByteBuffer bb = ByteBuffer.allocate(CONTENT_LENGTH_SIZE);
        bb.put(buffer, CONTENT_LENGTH_OFFSET, CONTENT_LENGTH_SIZE).rewind();
        return bb.getInt();
    }

    /**
     * Extract the content bytes form a frame byte array.
     *
     * @param buffer The frame bytes
     * @return Content bytes.
     */
    public static byte[] extractContent(byte[] buffer) {
        System.out.println("extractContent: " + ByteUtils.bytes2HexString(buffer));
        int length = getContentLength(buffer);

        System.out.println("extractContent: content length " + length);
        // Only lengths in 0..MAX_BUFFER_SIZE are accepted. Anything else gives null.
        if (length < 0) {
            System.out.println("extractContent: error, negative length");
            return null;
        }
        if (length > MAX_BUFFER_SIZE) {
            System.out.println("extractContent: error, too large");
            return null;
        }

        byte[] bytes = new byte[length];
        try {
            // A length larger than the bytes after offset 8 makes arraycopy throw, and null is
            // returned.
            System.arraycopy(buffer, CONTENT_OFFSET, bytes, 0, length);
            System.out.println("extractContent: content bytes " + ByteUtils.bytes2HexString(bytes));
            return bytes;
        } catch (Exception e) {
            return null;
        }
    }

}
