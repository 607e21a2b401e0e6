package com.alipay.iot.service.general;

interface IGeneralInterface {
    String getDeviceId();
    String getDeviceSn();
    String getApdidToken();
    int getDeviceStatus();
    String getSupplierId();
    String getProductKey();
    String getItemId();
    String getIoTSDKVersion();
    String getIotDid();
    void reportKeyValue(String operationType, String uuid, in Map keyValues);
    void report(String operationType, String uuid, String logData);
    int reportTransactionData(String amount, String payResult, String deviceId, String tid);
    String paymentSign(String code, String amount, int mode);
}
