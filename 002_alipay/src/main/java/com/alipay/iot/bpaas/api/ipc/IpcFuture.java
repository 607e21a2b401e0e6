/*
 * One-shot future for a single IPC request identified by a session id. Its outcome is set by
 * exactly one of setResult, fail or the handler-driven timeout, and any later outcome is ignored.
 * Blocking get calls wait on the object's monitor, which setResult and timeout notify. When a
 * handler is given, listener callbacks are posted to it. The expected order is send, then
 * startTimeoutTimer; reset clears the state so the same future can be sent again.
 */
package com.alipay.iot.bpaas.api.ipc;

import android.os.Bundle;
import android.os.Handler;
import android.os.IInterface;
import android.os.Looper;

import com.alipay.iot.bpaas.api.log.Log;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public abstract class IpcFuture<T> implements Future<IpcResponse<T>> {
    protected final static String TAG = "IpcFeature";

    private Handler mHandler;
    /**
     * The future counts as done once either this flag or mIsRet is set.
     */
    private boolean mIsTimeout;
    private IpcResponse<T> mResult;
    protected final FutureListener<T> mListener;
    private String mSessionId;
    private boolean mIsRet = false;
    /**
     * Default timeout in milliseconds, that is 120000 ms or two minutes.
     */
    private long mTimeoutDuration = 120000L;

    public IpcFuture(String sessionId, Handler handler, FutureListener<T> listener) {
        mHandler = handler;
        mListener = listener;
        mSessionId = sessionId;
    }

    /**
     * Example: 5000 sets 5000 ms, 0 leaves the value unchanged, and any negative value stores -1,
     * which startTimeoutTimer treats as "no timer".
     */
    public void setTimeoutDuration(long duration) {
        if (duration > 0) {
            mTimeoutDuration = duration;
        } else if (duration < 0) {
            mTimeoutDuration = -1;
        }
    }

    /**
     * Removes a pending timeout and clears the outcome so a resent request can be completed again.
     */
    public void reset() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mTimeoutTask);
        }
        mIsTimeout = false;
        mIsRet = false;
        mResult = null;
    }

    /**
     * Without a handler no timer is started; the log line is written even when the duration
     * disables the timer.
     */
    public void startTimeoutTimer() {
        if (mHandler != null) {
            long timeoutDuration = getTimeoutDuration();
            if (timeoutDuration > 0) {
                mHandler.postDelayed(mTimeoutTask, timeoutDuration);
            }
            Log.w(TAG, "startTimeoutTimer duration=" + timeoutDuration);
        }
    }

    /**
     * Protected so a subclass can supply its own duration.
     */
    protected long getTimeoutDuration() {
        return mTimeoutDuration;
    }

    public abstract void send(IInterface service, SendCallback callback) throws Throwable;

    private final Runnable mTimeoutTask = new Runnable() {
        public void run() {
            timeout();
        }
    };

    /**
     * The done check and setResult's own check together let only the first outcome through.
     */
    public void fail(int errCode, String subCode) {
        synchronized (this) {
            if (isDone()) {
                return;
            }
            setResult(createFailResponse(errCode, subCode));
        }
    }

    protected IpcResponse<T> createSuccessResponse(T r) {
        IpcResponse<T> response = new IpcResponse<>();
        response.success = true;
        response.result = r;
        return response;
    }

    protected IpcResponse<T> createFailResponse(int code, String subCode) {
        IpcResponse<T> response = new IpcResponse<>();
        response.success = false;
        response.errCode = code;
        response.subCode = subCode;
        return response;
    }

    /**
     * Sets the flag and wakes blocked get calls, which then return the still-null result. The
     * listener is notified after the lock is released.
     */
    public void timeout() {
        Log.w(TAG, "future timeout");
        synchronized (this) {
            if (isDone()) {
                return;
            }
            mIsTimeout = true;
            notify();
        }
        if (mListener == null) {
            return;
        }
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                public void run() {
                    mListener.onTimeout(IpcFuture.this);
                }
            });
        } else {
            mListener.onTimeout(this);
        }
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // Cancellation is not supported: cancel always returns false and isCancelled is always
        // false.
        return false;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public boolean isDone() {
        synchronized (this) {
            return mIsTimeout || mIsRet;
        }
    }

    /**
     * Besides storing the first result, this stops the timeout task. With no handler, the listener
     * is called on this thread while the lock is held.
     */
    public void setResult(IpcResponse<T> v) {
        synchronized (this) {
            if (isDone()) {
                Log.w(TAG, "ignore result, already response");
                return;
            }
            mResult = v;
            mIsRet = true;
            notify();
            if (mHandler != null) {
                mHandler.removeCallbacks(mTimeoutTask);
            }
            if (mListener == null) {
                return;
            }
            // callback to listener
            if (mHandler != null) {
                mHandler.post(new Runnable() {
                    public void run() {
                        mListener.onResult(IpcFuture.this);
                    }
                });
            } else {
                mListener.onResult(this);
            }
        }
    }

    @Override
    public IpcResponse<T> get() throws ExecutionException, InterruptedException {
        try {
            return get(1, TimeUnit.HOURS);
        } catch (TimeoutException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public IpcResponse<T> get(long timeout, TimeUnit unit) throws ExecutionException,
            InterruptedException, TimeoutException {
        // The unlocked read is a fast path, and the check is repeated under the lock before
        // waiting. Example: get(500, MILLISECONDS) waits at most 500 ms, and a zero timeout makes
        // wait block until notified. On the main thread it only logs a warning and still blocks.
        if (!mIsRet) {
            if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                Log.w(TAG,"future get forbidden run in main thread");
            }
            synchronized (this) {
                if (!mIsRet)
                    wait(unit.toMillis(timeout));
            }
        }
        return mResult;
    }

    public String getSessionId() {
        return mSessionId;
    }

    public IpcResponse<T> getResult() {
        return mResult;
    }

    /**
     * Null both when no outcome exists yet and when the stored result carries no payload.
     */
    public T getResponse() {
        if (mResult != null) {
            return mResult.result;
        }
        return null;
    }

    /**
     * Called by send implementations once a request has been handled.
     */
    public interface SendCallback {
        void onResponse(IpcFuture<?> request);
    }

    /**
     * Receives the final result or timeout, plus any intermediate events, for a future.
     */
    public interface FutureListener<T> {
        void onResult(IpcFuture<T> future);
        void onEvent(String eventId, String data, Bundle extra);
        void onTimeout(IpcFuture<T> future);
    }
}
