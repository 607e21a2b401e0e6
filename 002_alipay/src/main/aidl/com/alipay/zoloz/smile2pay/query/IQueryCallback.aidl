package com.alipay.zoloz.smile2pay.query;

interface IQueryCallback {

    void onQuery(in Map result);

    void onError(int code, String message);
}
