/*
 * Polls whether each registered file path exists, every five seconds on one background thread, and
 * calls that path's listener when the path appears or disappears. addWatch stores the path's
 * current existence as the baseline and starts the thread if it is not running. removeWatch drops
 * the path and, once no listeners remain, interrupts the thread and makes a fresh one for later
 * use. The two maps and the thread field are guarded by the FileWatcher instance lock, which the
 * poll loop also holds while checking and notifying, so callbacks run on the watch thread with
 * that lock held.
 */
package com.alipay.iot.tinycmd.base.serial;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class FileWatcher {
    private static final String TAG = FileWatcher.class.getSimpleName();

    public interface FileListener {
        void onCreated(String fileName);

        void onDeleted(String fileName);
    }

    /**
     * Listener per watched path; it has the same keys as mFileStatusMap, since addWatch and
     * removeWatch change both together.
     */
    private final HashMap<String, FileListener> mFileListenerMap = new HashMap<>();
    /**
     * Existence last seen for each path; a callback fires only when a poll differs from this
     * value, so each appear or disappear is reported once. For example, stored false and the file
     * now exists gives one onCreated, then true is stored and the next poll is silent.
     */
    private final HashMap<String, Boolean> mFileStatusMap = new HashMap<>();


    class WatchThread extends Thread {
        @Override
        public void run() {
            super.run();
            // interrupted() tests and clears this thread's flag; sleepMs sets the flag again after
            // an interrupt, so the check here still sees it.
            while (!interrupted()) {
                log("watch: ");
                synchronized (FileWatcher.this) {
                    for (Map.Entry<String, Boolean> entry : mFileStatusMap.entrySet()) {
                        String fileName = entry.getKey();
                        boolean exist = new File(fileName).exists();
                        if (entry.getValue() != exist) {
                            FileListener fileListener = mFileListenerMap.get(fileName);
                            // A null listener gets no callback, but the new state is still stored
                            // below.
                            if (fileListener != null) {
                                if (exist) {
                                    fileListener.onCreated(fileName);
                                } else {
                                    fileListener.onDeleted(fileName);
                                }
                            }
                            // Replacing the value of a key already in a HashMap is not a
                            // structural change, so this put does not break the ongoing entrySet
                            // iteration.
                            mFileStatusMap.put(fileName, exist);
                        }
                    }
                }
                // The sleep is outside the synchronized block, so addWatch and removeWatch are
                // only held up by a poll, not by the wait.
                sleepMs(5000);
            }

            log("WatchThread exit!!!");
        }
    }

    /**
     * The baseline is taken now, so a file that already exists at this point gives no onCreated; a
     * second call for the same path replaces its listener.
     */
    public void addWatch(String fileName, FileListener fileListener) {
        log("addWatch " + fileName);
        synchronized (FileWatcher.this) {
            mFileListenerMap.put(fileName, fileListener);
            mFileStatusMap.put(fileName, new File(fileName).exists());
            if (!mWatchThread.isAlive()) {
                mWatchThread.start();
            }
        }
    }

    public void removeWatch(String fileName) {
        log("removeWatch " + fileName);
        synchronized (FileWatcher.this) {
            mFileListenerMap.remove(fileName);
            mFileStatusMap.remove(fileName);
            // The thread is stopped only when the last watched path is removed.
            if (mFileListenerMap.isEmpty() && mWatchThread.isAlive()) {
                mWatchThread.interrupt();
                // The interrupted thread ends, so a later addWatch starts a new one.
                mWatchThread = new WatchThread();
            }
        }
    }

    private WatchThread mWatchThread = new WatchThread();

    /**
     * Sleeps the full duration even when interrupted. For example, an interrupt after 2000 of 5000
     * ms leads to about 3000 ms more sleep. The interrupt is set again on return, so the watch
     * loop sees it and ends.
     */
    private static void sleepMs(int mills) {
        boolean interrupted = false;
        while (mills > 0) {
            long beginMills = System.currentTimeMillis();
            try {
                Thread.sleep(mills);
                mills = 0;
            } catch (InterruptedException ex) {
                long endMills = System.currentTimeMillis();
                mills -= endMills - beginMills;
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Writes a tagged line to standard output.
     */
    private static void log(String msg) {
        System.out.println(TAG + ": " + msg);
    }
}
