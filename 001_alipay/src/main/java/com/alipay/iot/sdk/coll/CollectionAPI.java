/*
 * Reporting contract for collection records. Its overloads take a plain string, a map or a Pair
 * array, and there are separate trade, transaction and SPM calls. Each method carries an
 * IoTTargetApi annotation that gives a service version range.
 */
package com.alipay.iot.sdk.coll;

import com.alipay.iot.sdk.IoTAPI;
import com.alipay.iot.sdk.internal.annotation.IoTTargetApi;

import java.util.Map;

public interface CollectionAPI extends IoTAPI {

    /**
     * Each constant's number is what reaches native code through getNumber; BEHAVIOR, for example,
     * is 2.
     */
    enum BizType {
        PERFORMANCE(1),
        BEHAVIOR(2),
        NETWORK(3),
        CRASH(4),
        INSPECT(5),
        COUNTER(6),
        COMMON(7);
        private final int value;
        private BizType(int value) { this.value=value; }
        public final int getNumber() { return value; }
    }

    @IoTTargetApi(minServiceVersion = "2.1.1")
    void report(String subType, String eventId, String data);
    @IoTTargetApi(minServiceVersion = "2.1.1")
    void report(BizType bizType, String subType, String eventId, Map<String,String> data);
    @IoTTargetApi(minServiceVersion = "2.1.1")
    void report(String eventType, String eventId, Map<String, String> data);
    @IoTTargetApi(minServiceVersion = "2.1.1")
    void report(String eventType, String eventId, Pair[] data);
    @IoTTargetApi(minServiceVersion = "2.2.1")
    void reportTradeData(boolean result, TradeDataConstants.TradeFailType failReason, String failDesc, TradeDataConstants.NetworkType netType, int timeConsuming);

    /**
     * Deprecated, and annotated with both a minimum and a maximum service version, 2.3.0 to 2.6.0.
     */
    @Deprecated
    @IoTTargetApi(minServiceVersion = "2.3.0", maxServiceVersion = "2.6.0")
    int reportTransactionData(String tradeId, String qrCode);
    @Deprecated
    @IoTTargetApi(minServiceVersion = "2.3.3", maxServiceVersion = "2.6.0")
    int reportTransactionData(String tradeId, String qrCode, String ftoken, String barcode);

    /**
     * Takes a whole Behavior record rather than separate fields.
     */
    @IoTTargetApi(minServiceVersion = "2.3.4")
    void reportSpm(Behavior behavior);

}
