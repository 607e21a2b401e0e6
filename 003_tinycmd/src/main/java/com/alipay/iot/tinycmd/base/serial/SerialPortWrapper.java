/*
 * Wraps one gnu.io serial port: it opens the port by name with fixed line settings and a receive
 * timeout, offers byte reads and writes on the port's streams, and forwards port events to one
 * stored listener. open and close also start and stop a FileWatcher on the port name taken as a
 * file path. When that path disappears the port is closed, and when it reappears the port is
 * reopened and the stored listener added again. These callbacks run on the watcher's thread, so
 * openInner and closeInner can run while a caller is in read or write.
 */
package com.alipay.iot.tinycmd.base.serial;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TooManyListenersException;

//  SerialPortWrapper is a normal serial port wrapper. It only wraps
//  all related operations of serial port operations into a simple class.
//  Note: SerialPortWrapper in general is not safe to use concurrently, caller must
//  do something to synchronize the operations before call.
public class SerialPortWrapper {
    private static final String TAG = SerialPortWrapper.class.getSimpleName();

    /**
     * Connection settings, fixed at construction and reused on every reopen.
     */
    private final String mPortName;
    private final int mBaudrate;
    private final int mTimeout;
    private final int mDataBits;
    private final int mStopBits;
    private final int mParity;

    /**
     * Set by openInner only after the port parameters are applied.
     */
    private SerialPort mSerialPort;
    private OutputStream mOutputStream;
    private InputStream mInputStream;
    /**
     * Last listener given to registerListener; unregisterListener does not clear it, so a later
     * reopen adds it again.
     */
    private SerialPortEventListener mListener;

    private final FileWatcher mFileWatcher;

    public SerialPortWrapper(String portName, int baudRate) {
        // Default receive and open timeout is 2000 ms.
        this(portName, baudRate, 2000);
    }

    public SerialPortWrapper(String portName, int baudRate, int timeout) {
        // Default line settings are 8 data bits, 1 stop bit and no parity.
        this(portName, baudRate, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE, timeout);
    }

    /**
     * Does not open the port; each wrapper owns its own FileWatcher, and so its own polling
     * thread.
     */
    public SerialPortWrapper(String portName, int baudRate, int dataBits, int stopBits, int parity, int timeout) {
        mPortName = portName;
        mBaudrate = baudRate;
        mDataBits = dataBits;
        mStopBits = stopBits;
        mParity = parity;
        mTimeout = timeout;

        mFileWatcher = new FileWatcher();
    }

    public String getPortName() {
        return mPortName;
    }

    public boolean open() {
        log("open");
        // The watch starts before the open attempt, so if the device path is absent now, its later
        // appearance still opens the port; the return value reflects only this attempt.
        startWatch();
        return openInner();
    }

    public boolean openInner() {
        log("openInner");
        try {
            CommPortIdentifier identifier = CommPortIdentifier.getPortIdentifier(mPortName);
            // The first argument names the owner of the port, and open waits up to mTimeout ms for
            // another owner to release it before failing with PortInUseException.
            CommPort commPort = identifier.open(mPortName, mTimeout);
            //if it's a serial port
            if (commPort instanceof SerialPort) {
                SerialPort serialPort = (SerialPort) commPort;
                serialPort.setSerialPortParams(mBaudrate, mDataBits, mStopBits, mParity);
                // A read with no data returns after mTimeout ms, so close never waits on it.
                serialPort.enableReceiveTimeout(mTimeout);

                mSerialPort = serialPort;
                mOutputStream = mSerialPort.getOutputStream();
                mInputStream = mSerialPort.getInputStream();
                return true;
            }
            // A port that is not a SerialPort is reported as a failed open.
            return false;
        } catch (NoSuchPortException ex) {
            System.out.println(TAG + ": " + ex.getMessage());
            return false;
        } catch (PortInUseException ex) {
            System.out.println(TAG + ": open " + mPortName + " failed, " + ex.getMessage());
            return false;
        } catch (UnsupportedCommOperationException ex) {
            System.out.println(TAG + " set serial params failed, " + ex.getMessage());
            return false;
        } catch (IOException ex) {
            System.out.println(TAG + " get i/o stream failed, " + ex.getMessage());
            return false;
        }
    }

    public void close() {
        log("close");
        // The watch stops first, so the watcher cannot reopen the port after this close.
        stopWatch();
        closeInner();
    }

    private void closeInner() {
        log("closeInner");
        // Each stream field is cleared only when its close succeeds; close errors are ignored.
        if (mSerialPort != null) {
            mSerialPort.close();
        }

        if (mInputStream != null) {
            try {
                mInputStream.close();
                mInputStream = null;
            } catch (Exception ex) {
                //NOP
            }
        }

        if (mOutputStream != null) {
            try {
                mOutputStream.close();
                mOutputStream = null;
            } catch (Exception ex) {
                //NOP
            }
        }
    }

    /**
     * Returns true only when the whole buffer is written without an IOException.
     */
    public boolean write(byte[] buffer) {
        // The field is read once, as the watcher thread's closeInner may clear it meanwhile.
        OutputStream outputStream = mOutputStream;
        if (outputStream != null) {
            try {
                outputStream.write(buffer);
                return true;
            } catch (IOException ex) {
                System.out.println(TAG + ": write serial port failed, " + ex.getMessage());
            }
        }

        System.out.println(TAG + ": write serial port failed, output stream is null");
        return false;
    }

    /**
     * Returns the count from InputStream.read, or -1 when there is no stream or the read fails, so
     * callers cannot tell end of stream from failure.
     */
    public int read(byte[] buffer) {
        System.out.println(TAG + ": read");

        // The field is read once, as the watcher thread's closeInner may clear it meanwhile.
        InputStream inputStream = mInputStream;
        if (inputStream != null) {
            try {
                return inputStream.read(buffer);
            } catch (IOException ex) {
                System.out.println(TAG + ": read serial port failed, " + ex.getMessage());
            }
        }

        System.out.println(TAG + ": read serial port failed, input stream is null");
        return -1;
    }

    public void registerListener(SerialPortEventListener listener) {
        // Kept so that a port reopened by the watcher gets the same listener.
        mListener = listener;
        if (mSerialPort != null) {
            try {
                mSerialPort.addEventListener(listener);
                // Asks the port to report incoming data and break interrupts to the listener.
                mSerialPort.notifyOnDataAvailable(true);
                mSerialPort.notifyOnBreakInterrupt(true);
            } catch (TooManyListenersException ex) {
                System.out.println(TAG + ": registerListener failed, " + ex.getMessage());
            }
        }
    }

    public void unregisterListener() {
        if (mSerialPort != null) {
            mSerialPort.removeEventListener();
        }
    }

    private void startWatch() {
        // The port name doubles as the file path whose existence is polled.
        mFileWatcher.addWatch(mPortName, mFileListener);
    }

    private void stopWatch() {
        mFileWatcher.removeWatch(mPortName);
    }

    /**
     * Called on the watcher thread while it holds the watcher's lock.
     */
    private final FileWatcher.FileListener mFileListener = new FileWatcher.FileListener() {

        @Override
        public void onCreated(String fileName) {
            log("onCreated " + fileName);
            // The stored listener is added again only when the reopen succeeded and a listener was
            // ever registered.
            if (fileName != null && fileName.equals(mPortName) && openInner() && mListener != null) {
                registerListener(mListener);
            }
        }

        @Override
        public void onDeleted(String fileName) {
            log("onDeleted " + fileName);
            if (fileName != null && fileName.equals(mPortName)) {
                closeInner();
            }
        }
    };

    private static void log(String msg) {
        System.out.println(TAG + ": " + msg);
    }
}
