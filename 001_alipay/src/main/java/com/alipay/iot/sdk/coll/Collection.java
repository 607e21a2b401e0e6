/*
 * Static entry points that queue collection records onto one shared pool and write them through
 * native methods. Each public method returns at once, and the native call runs later on a pool
 * thread. Any Exception thrown there is caught and discarded, so callers get no sign of failure.
 * Only BEHAVIOR records are checked up front, for a non-empty event id. The transaction methods
 * return 0 whatever the native result turns out to be.
 */
package com.alipay.iot.sdk.coll;

import android.util.Log;

import com.alipay.iot.sdk.datadriver.DataDriverAPI;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Collection {

    /**
     * Six worker threads; extra tasks wait in the pool's queue. Records may be written in a
     * different order than they were submitted, and this class never shuts the pool down.
     */
    private static ExecutorService mCachedThreadPool = Executors.newFixedThreadPool(6);

    public static void WriteData(final CollectionAPI.BizType bizType, final String subType, final String eventId, final String data) {
        // Only BEHAVIOR records need an event id; other types pass null or empty ids through.
        if (bizType == CollectionAPI.BizType.BEHAVIOR) {
            if (eventId == null || eventId.isEmpty()) {
                Log.e("collection", "eventid is empty");
                return;
            }
        }

        mCachedThreadPool.execute(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // getNumber passes the enum's declared value; COMMON, for example,
                            // becomes 7.
                            nativeWriteData(bizType.getNumber(), subType, eventId, data);
                        } catch (Exception e) {
                        }
                    }
                });
    }

    public static void WritePairs(final CollectionAPI.BizType bizType, final String subType, final String eventId, final Pair[] data) {
        if (bizType == CollectionAPI.BizType.BEHAVIOR) {
            if(eventId==null || eventId.isEmpty()) {
                Log.e("collection", "eventid is empty");
                return;
            }
        }

        mCachedThreadPool.execute(
            new Runnable() {
                @Override
                public void run() {
                    try {
                        // The data array is captured by reference, so changes the caller makes
                        // before the task runs are what get written.
                        nativeWritePairs(bizType.getNumber(), subType, eventId, data);
                    }
                    catch (Exception e) {
                    }
                }
            });
    }

    /**
     * failReason and netType must be non-null. Otherwise the task throws inside run and the
     * exception is silently discarded.
     */
    public static void WriteTradeData(final boolean result, final TradeDataConstants.TradeFailType failReason, final String failDesc, final TradeDataConstants.NetworkType netType, final int timeConsuming) {
        mCachedThreadPool.execute(
            new Runnable() {
                @Override
                public void run() {
                    try {
                        // Enums are sent by declared number, so TIMEOUT becomes 1 and _WIFI
                        // becomes 3.
                        nativeWriteTradeData(result, failReason.getNumber(), failDesc, netType.getNumber(), timeConsuming);
                    }
                    catch (Exception e) {
                    }
                }
            });
    }

    public static int WriteTransactionData(final String tradeId, final String qrCode) {
        mCachedThreadPool.execute(new Runnable() {
            public void run() {
                try {
                    // Empty strings fill the coupon token and barcode arguments of the
                    // four-argument native call.
                    nativeWriteTransactionData(tradeId, qrCode, "", "");
                }
                catch (Exception e) {
                }
            }
        });
        // Returns 0 before the task even runs, and the native int result is discarded.
        return 0;
    }

    public static int WriteTransactionData(final String tradeId, final String qrCode, final String ftoken, final String barcode) {
        mCachedThreadPool.execute(new Runnable() {
            public void run() {
                try {
                    nativeWriteTransactionData(tradeId, qrCode, ftoken, barcode);
                }
                catch (Exception e) {
                }
            }
        });
        return 0;
    }

    public static int WriteTransactionData(final DataDriverAPI.TransactionDataType type, final String tradeId) {
        mCachedThreadPool.execute(new Runnable() {
            public void run() {
                try {
                    // Sends ordinal(), the enum constant's declaration position, rather than a
                    // declared number.
                    nativeWriteTransactionDataWithType(type.ordinal(), tradeId);
                }
                catch (Exception e) {
                }
            }
        });
        return 0;
    }

    /**
     * Same queuing and zero return as WriteTransactionData, but calls the secondary native writer.
     */
    public static int WriteSecondaryTransactionData(final String tradeId, final String qrCode, final String ftoken, final String barcode) {
        mCachedThreadPool.execute(new Runnable() {
            public void run() {
                try {
                    nativeWriteSecondaryTransactionData(tradeId, qrCode, ftoken, barcode);
                }
                catch (Exception e) {
                }
            }
        });
        return 0;
    }

    public static int WriteSecondaryTransactionData(final DataDriverAPI.TransactionDataType type, final String tradeId) {
        mCachedThreadPool.execute(new Runnable() {
            public void run() {
                try {
                    nativeWriteSecondaryTransactionDataWithType(type.ordinal(), tradeId);
                }
                catch (Exception e) {
                }
            }
        });
        return 0;
    }

    /**
     * The Behavior object is captured by reference, so any field changes made before the task runs
     * are included.
     */
    public static void writeSpm(final Behavior behavior){
        mCachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    nativeWriteSpm(behavior);
                }
                catch (Exception e) {
                }
            }
        });
    }

    private native static void nativeWriteData(int bizType, String subType, String eventId, String data);
    private native static void nativeWritePairs(int bizType, String subType, String eventId, Pair[] data);
    private native static void nativeWriteTradeData(boolean success, int failType, String failDesc, int netType, int timeConsuming);
    private native static void nativeWriteSpm(Behavior behavior);
    private native static int nativeWriteTransactionData(String tradeId, String qrCode, String couponToken, String barcode);
    private native static int nativeWriteTransactionDataWithType(int dataType, String tradeId);
    private native static int nativeWriteSecondaryTransactionData(String tradeId, String qrCode, String couponToken, String barcode);
    private native static int nativeWriteSecondaryTransactionDataWithType(int dataType, String tradeId);
}
