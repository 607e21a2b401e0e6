package com.alipay.zoloz.smile2pay.general;

import com.alipay.zoloz.smile2pay.general.GeneralResponse;

interface IGeneralCallback {

    void onResponse(in GeneralResponse response);

    void onEvent(in Map event);
}
