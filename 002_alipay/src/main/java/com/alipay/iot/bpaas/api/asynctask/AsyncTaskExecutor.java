package com.alipay.iot.bpaas.api.asynctask;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alipay.iot.bpaas.api.log.Log;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Runs transactions one at a time, in the order they were added, posted to the main thread. A
 * transaction stays open after its task has run until removeTransaction is called with its id
 * (the tasks do so when their response arrives); only then does the next one start.
 */
public class AsyncTaskExecutor {

    private static final String TAG = "AsyncTaskExecutor";

    private static volatile AsyncTaskExecutor sInstance;

    public static AsyncTaskExecutor getInstance() {
        if (sInstance == null) {
            synchronized (AsyncTaskExecutor.class) {
                if (sInstance == null) {
                    sInstance = new AsyncTaskExecutor();
                }
            }
        }
        return sInstance;
    }

    private static class Transaction {
        final String id;
        final String name;
        final Runnable task;

        Transaction(String id, String name, Runnable task) {
            this.id = id;
            this.name = name;
            this.task = task;
        }
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final LinkedList<Transaction> mPending = new LinkedList<>();

    /**
     * The transaction that has started and waits for removeTransaction.
     */
    private Transaction mCurrent;

    private int mIdCounter;

    private AsyncTaskExecutor() {
    }

    /**
     * @return the transaction id, to pass to removeTransaction once the task is done
     */
    public synchronized String addTransaction(Runnable task, String name) {
        Transaction transaction = new Transaction(name + "_" + (++mIdCounter), name, task);
        mPending.add(transaction);
        Log.i(TAG, "addTransaction id=" + transaction.id + ", pending=" + mPending.size());
        next();
        return transaction.id;
    }

    /**
     * Ends the open transaction, or drops a waiting one, with this id.
     */
    public synchronized void removeTransaction(String id) {
        Log.i(TAG, "removeTransaction id=" + id);
        if (mCurrent != null && TextUtils.equals(mCurrent.id, id)) {
            mCurrent = null;
            next();
            return;
        }
        Iterator<Transaction> iterator = mPending.iterator();
        while (iterator.hasNext()) {
            if (TextUtils.equals(iterator.next().id, id)) {
                iterator.remove();
                break;
            }
        }
    }

    /**
     * Drops the waiting and open transactions added under this name; an empty name drops them all.
     */
    public synchronized void clearTransactions(String name) {
        boolean all = TextUtils.isEmpty(name);
        Iterator<Transaction> iterator = mPending.iterator();
        while (iterator.hasNext()) {
            Transaction transaction = iterator.next();
            if (all || TextUtils.equals(transaction.name, name)) {
                iterator.remove();
            }
        }
        if (mCurrent != null && (all || TextUtils.equals(mCurrent.name, name))) {
            mCurrent = null;
        }
        Log.i(TAG, "clearTransactions name=" + name + ", pending=" + mPending.size());
        next();
    }

    private void next() {
        if (mCurrent != null || mPending.isEmpty()) {
            return;
        }
        final Transaction transaction = mPending.poll();
        mCurrent = transaction;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (AsyncTaskExecutor.this) {
                    // Cleared or removed before it got to run.
                    if (mCurrent != transaction) {
                        return;
                    }
                }
                Log.i(TAG, "run transaction id=" + transaction.id);
                try {
                    transaction.task.run();
                } catch (Throwable e) {
                    Log.e(TAG, "transaction error id=" + transaction.id, e);
                    removeTransaction(transaction.id);
                }
            }
        });
    }
}
