package com.alipay.zoloz.smile2pay.verify;

import com.alipay.zoloz.smile2pay.verify.Smile2PayResponse;

interface IVerifyCallback {

    void onResponse(in Smile2PayResponse response);
}
