/*
 * Lists the numeric kinds of IPC message; the int value is what IpcCaller writes under "__type__"
 * in the call bundle.
 */
package com.alipay.iot.bpaas.api.ipc.impl;

public enum  CallType {

    TYPE_UNKNOWN(0), TYPE_REQUEST(1), TYPE_RESPONSE(2), TYPE_EVENT(3), TYPE_SUBSCRIBE(4);

    int value;

    CallType(int value) {
        this.value = value;
    };

    public int getValue() {
        return value;
    }

    /**
     * Maps a wire int back to a constant; 0 and any unlisted number, for example 7, give
     * TYPE_UNKNOWN.
     */
    public static CallType get(int value) {
        switch (value) {
            case 1:
                return TYPE_REQUEST;
            case 2:
                return TYPE_RESPONSE;
            case 3:
                return TYPE_EVENT;
            case 4:
                return TYPE_SUBSCRIBE;
        }

        return TYPE_UNKNOWN;
    }


}
