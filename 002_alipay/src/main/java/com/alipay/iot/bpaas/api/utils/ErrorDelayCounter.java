package com.alipay.iot.bpaas.api.utils;

/**
 * Counts errors in a row and gives the delay before the next try: the n-th error gets the n-th
 * delay, and every error after the last delay gets the last one again.
 */
public class ErrorDelayCounter {

    private final int[] mDelays;

    private int mErrorCount;

    public ErrorDelayCounter(int... delays) {
        mDelays = delays;
    }

    public synchronized int incrementAndGetDelay() {
        mErrorCount++;
        return mDelays[Math.min(mErrorCount, mDelays.length) - 1];
    }

    public synchronized int getErrorCount() {
        return mErrorCount;
    }

    public synchronized void clearError() {
        mErrorCount = 0;
    }
}
