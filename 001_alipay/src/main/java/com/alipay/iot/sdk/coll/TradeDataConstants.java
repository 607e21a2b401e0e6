/*
 * Enums with explicit numbers that Collection.WriteTradeData passes to native code through
 * getNumber.
 */
package com.alipay.iot.sdk.coll;

public interface TradeDataConstants {

    /**
     * NONE is 0, and the other fail types run from 1 to 6 in declaration order.
     */
    enum TradeFailType{
        NONE(0),
        TIMEOUT(1),
        TRADE_FAIL(2),
        PROCESSING(3),
        NETWORK_EXCEPTION(4),
        UNKNOW_EXCEPTION(5),
        OTHER(6);
        private final int value;
        private TradeFailType(int value) { this.value=value; }
        public final int getNumber() { return value; }
    }

    enum NetworkType{
        _2G(0),
        _3G(1),
        _4G(2),
        _WIFI(3),
        _LAN(4);
        private final int value;
        private NetworkType(int value) { this.value=value; }
        public final int getNumber() { return value; }
    }

}
