/*
 * Implements CollectionAPI by delegating every report to Collection's static writers. The map
 * overloads first turn entries into a Pair array, and the overloads that take no BizType use
 * COMMON. initialize and finallize do nothing.
 */
package com.alipay.iot.sdk.coll;

import android.content.Context;

import java.util.Map;

public class CollectionAPIImpl implements CollectionAPI {

    @Override
    public void report(String eventType, String eventId, Map<String, String> data) {

        // A null or empty map reports nothing, whereas the Pair overload forwards even a null
        // array.
        if (data==null || data.isEmpty()) return;

        Pair[] p = new Pair[data.size()];
        int i = 0;
        for (  Map.Entry<String,String> entry : data.entrySet()) {
            Pair pair = new Pair();
            pair.key = entry.getKey();
            pair.value = entry.getValue();
            p[i++] = pair;
        }
        // Delegates to the Pair overload, so the record is written as COMMON with eventType as its
        // subtype.
        report(eventType, eventId, p);
    }

    @Override
    public void report(String eventType, String eventId, Pair[] data) {
        BizType type = BizType.COMMON;
        // eventType becomes the subType argument of WritePairs.
        Collection.WritePairs(type, eventType, eventId, data);
    }

    @Override
    public void report(String subType, String eventId, String data) {
        BizType type = BizType.COMMON;
        Collection.WriteData(type, subType, eventId, data);
    }

    @Override
    public void report(BizType bizType, String subType, String eventId, Map<String, String> data) {
        // With BizType BEHAVIOR, an empty eventId is still dropped later in WritePairs.
        if (data==null || data.isEmpty()) return;

        Pair[] p = new Pair[data.size()];
        int i = 0;
        for (  Map.Entry<String,String> entry : data.entrySet()) {
            Pair pair = new Pair();
            pair.key = entry.getKey();
            pair.value = entry.getValue();
            p[i++] = pair;
        }
        Collection.WritePairs(bizType, subType, eventId, p);    }

    @Override
    public void reportTradeData(boolean result, TradeDataConstants.TradeFailType failReason, String failDesc, TradeDataConstants.NetworkType netType, int timeConsuming) {
        Collection.WriteTradeData(result, failReason, failDesc, netType, timeConsuming);
    }

    @Override
    public int reportTransactionData(String tradeId, String qrCode) {
        // Always 0, since Collection returns before the write happens.
        return Collection.WriteTransactionData(tradeId, qrCode);
    }

    @Override
    public void reportSpm(Behavior behavior) {
        Collection.writeSpm(behavior);
    }

    @Override
    public int reportTransactionData(String tradeId, String qrCode, String ftoken, String barcode) {
        return Collection.WriteTransactionData(tradeId, qrCode, ftoken, barcode);
    }

    @Override
    public void initialize(Context context, String isvId) {

    }

    @Override
    public void finallize() {

    }

}
