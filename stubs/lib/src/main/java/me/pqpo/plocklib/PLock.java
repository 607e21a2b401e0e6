// Stand-in for the outside library PLock (me.pqpo.plocklib, a cross-process file lock); only the
// members the SDK calls, built on FileChannel.lock.
package me.pqpo.plocklib;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Exclusive lock on a file, held between lock() and unlock(), called on the same thread. A file
 * lock belongs to the whole JVM, so locks on the same path inside this JVM also share one
 * ReentrantLock.
 */
public class PLock {

    private static final Map<String, ReentrantLock> sThreadLocks = new HashMap<String, ReentrantLock>();

    private static PLock sDefault;

    private final ReentrantLock mThreadLock;

    private final FileChannel mChannel;

    private FileLock mFileLock;

    /**
     * Opens (and creates if missing) the lock file.
     */
    public PLock(String filePath) {
        synchronized (sThreadLocks) {
            ReentrantLock threadLock = sThreadLocks.get(filePath);
            if (null == threadLock) {
                threadLock = new ReentrantLock();
                sThreadLocks.put(filePath, threadLock);
            }
            mThreadLock = threadLock;
        }
        try {
            mChannel = new RandomAccessFile(filePath, "rw").getChannel();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void setDefault(PLock pLock) {
        sDefault = pLock;
    }

    /**
     * Blocks until no other thread or process holds the file.
     */
    public void lock() {
        mThreadLock.lock();
        try {
            mFileLock = mChannel.lock();
        } catch (IOException e) {
            mThreadLock.unlock();
            throw new UncheckedIOException(e);
        }
    }

    public void unlock() {
        try {
            mFileLock.release();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            mFileLock = null;
            mThreadLock.unlock();
        }
    }
}
