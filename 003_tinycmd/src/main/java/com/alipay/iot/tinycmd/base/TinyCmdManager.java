/*
 * Exchanges protobuf tiny commands over a serial port through one shared instance. sendCommand
 * builds a TinyCommand, has ProtocolHelper wrap it in a frame and writes it while holding the
 * instance lock. After open, each DATA_AVAILABLE event queues the reader on a single-thread
 * executor, so reads run one at a time in arrival order. The reader feeds every received byte to
 * the FrameComposer, unpacks each completed frame and passes its type and data to the Listener.
 * open must succeed before data arrives, because it creates the composer and sets the listener
 * that the read path uses.
 */
package com.alipay.iot.tinycmd.base;

import com.alipay.iot.tinycmd.base.protocol.FrameComposer;
import com.alipay.iot.tinycmd.base.protocol.IFrameComposer;
import com.alipay.iot.tinycmd.base.protocol.ProtocolHelper;
import com.alipay.iot.tinycmd.base.serial.SerialPortWrapper;

import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The tiny command manager.
 */
public final class TinyCmdManager implements ITinyCommand {

    private static final String TAG = TinyCmdManager.class.getSimpleName();

    /**
     * Size of the array that each serial read fills; a frame that spans several reads is joined by
     * the frame composer, which keeps its state between calls.
     */
    private static final int DEFAULT_BUFFER_SIZE = 1024 * 16;

    /**
     * Command type codes carried as the protobuf type value; sendCommand does not check them
     * against this set and sends any int.
     */
    public static final int COMMAND_SEND_BARCODE = 1;
    public static final int COMMAND_PAY = 2;
    public static final int COMMAND_FACE_SCAN = 3;
    public static final int COMMAND_SETTINGS = 4;
    public static final int COMMAND_CANCEL = 5;

    public static final int COMMAND_TINY_APP = 100;

    public static final int BAUDRATE_9600 = 9600;
    public static final int BAUDRATE_19200 = 19200;
    public static final int BAUDRATE_38400 = 38400;
    public static final int BAUDRATE_57600 = 57600;
    public static final int BAUDRATE_115200 = 115200;
    public static final int BAUDRATE_230400 = 230400;
    public static final int BAUDRATE_460800 = 460800;
    public static final int BAUDRATE_576000 = 576000;
    public static final int BAUDRATE_921600 = 921600;
    public static final int BAUDRATE_1152000 = 1152000;

    /**
     * The only baud rates the constructor accepts; any other value makes it throw
     * IllegalArgumentException.
     */
    private static final List<Integer> BAUDRATES = Arrays.asList(
            BAUDRATE_9600,
            BAUDRATE_19200,
            BAUDRATE_38400,
            BAUDRATE_57600,
            BAUDRATE_115200,
            BAUDRATE_230400,
            BAUDRATE_460800,
            BAUDRATE_576000,
            BAUDRATE_921600,
            BAUDRATE_1152000
    );

    private static TinyCmdManager sInstance;

    /**
     * Reused by every read; only the single executor thread touches it, so two reads never overlap
     * on it.
     */
    private final ByteBuffer mReadBuffer = ByteBuffer.allocate(DEFAULT_BUFFER_SIZE);
    /**
     * One worker thread, so queued reads and the composer's byte-by-byte state are handled
     * strictly in order.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private Listener mTinyCmdListener;

    private SerialPortWrapper mSerialPort;
    private IFrameComposer mFrameComposer;

    /**
     * The listener to get received notifications and data.
     */
    public interface Listener {

        /**
         * Called when a command received.
         * @param type Type of the command.
         * @param data Data of the command.
         */
        void onTinyCommand(int type, String data);
    }

    /**
     * The first call creates the instance with the given port and baud rate; later calls return
     * that instance, and their own arguments have no effect.
     */
    public static TinyCmdManager getDefault(String port, int baudrate) {
        if (sInstance == null) {
            synchronized (TinyCmdManager.class) {
                if (sInstance == null) {
                    sInstance = new TinyCmdManager(port, baudrate);
                }
            }
        }
        return sInstance;
    }

    private TinyCmdManager(String portName, int baudrate) {
        if (!BAUDRATES.contains(baudrate)) {
            throw new IllegalArgumentException("Invalid baudrate " + baudrate);
        }
        mSerialPort = new SerialPortWrapper(portName, baudrate);
    }

    /**
     * Opens the serial port and starts listening for incoming commands.
     *
     * @throws IOException if the port can't be opened.
     */
    public void open(Listener listener) throws IOException {
        // Composer and listener are set only when the port opens; a new composer on each open
        // drops any half-built frame from an earlier session.
        if (mSerialPort.open()) {
            this.mTinyCmdListener = listener;
            mFrameComposer = new FrameComposer();
            mSerialPort.registerListener(mEventListener);
        } else {
            // The port stays set, so a later open tries again.
            throw new IOException("Can't open " + mSerialPort.getPortName());
        }
    }

    /**
     * Closes the serial port.
     */
    public void close() {
        // The port stays set, so a later open opens it again.
        if (mSerialPort != null) {
            // The port is closed before the event listener is detached, and the executor is not
            // shut down, so a read already queued may still run afterwards.
            mSerialPort.close();
            mSerialPort.unregisterListener();
        }
    }

    @Override
    public int sendCommand(int type, String data) {
        // The whole frame is written while the lock is held, so one caller's frame is written
        // before another caller's begins.
        synchronized (this) {
            System.out.println(TAG + ": sendCommand: " + type + "/" + data);
            // The type is set as a raw enum number through setTypeValue, so codes outside the
            // proto enum are still carried.
            TinyCommandProto.TinyCommand.Builder builder = TinyCommandProto.TinyCommand.newBuilder();
            builder.setTypeValue(type).setData(data);
            TinyCommandProto.TinyCommand cmd = builder.build();
            if (mSerialPort.write(ProtocolHelper.pack(cmd))) {
                return 0;
            } else {
                return -1;
            }
        }
    }

    private final Runnable mReader = new Runnable() {

        @Override
        public void run() {
            try {
                // clear moves the position back to 0, so the get below copies from the start of
                // the array the port just filled; for example, a 12-byte read copies bytes 0 to 11
                // into a 12-byte array.
                mReadBuffer.clear();
                int bytes = mSerialPort.read(mReadBuffer.array());
                System.out.println(TAG + ": read " + bytes + " bytes");
                // A count of zero or less is ignored; an exception from the port is logged and
                // that chunk is lost.
                if (bytes > 0) {
                    byte[] receivedBytes = new byte[bytes];
                    mReadBuffer.get(receivedBytes, 0, bytes);
                    process(receivedBytes);
                }
            } catch (Exception e) {
                System.out.println(TAG + ": read serial port failed: " + e.getMessage());
            }
        }
    };

    private void process(byte[] data) {
        System.out.println(TAG + ": process " + ByteUtils.bytes2HexString(data));
        try {
            // Bytes reach the composer one at a time, so one chunk can finish several frames, or
            // none if a frame goes on into the next read. An exception skips the rest of the
            // chunk, while the composer keeps its state.
            for (byte b : data) {
                byte[] frame = mFrameComposer.composeFrame(b);
                if (frame != null) {
                    System.out.println(TAG + ": process: frame " + ByteUtils.bytes2HexString(frame));
                    TinyCommandProto.TinyCommand command = ProtocolHelper.unpack(frame);
                    // unpack returns null for frames that are too short or have a bad length or
                    // payload, and such frames are dropped without notice.
                    if (command != null) {
                        // The callback runs on the executor thread, so a slow listener delays the
                        // next read.
                        mTinyCmdListener.onTinyCommand(command.getTypeValue(), command.getData());
                    }
                }
            }
        } catch (Exception e) {
            System.out.println(TAG + ": process: " + e.getMessage());
        }
    }

    private final SerialPortEventListener mEventListener = new SerialPortEventListener() {

        @Override
        public void serialEvent(SerialPortEvent event) {
            // Only DATA_AVAILABLE triggers a read; all other serial events are ignored.
            if (event.getEventType() == SerialPortEvent.DATA_AVAILABLE) {
                mExecutor.submit(mReader);
            }
        }
    };
}
