package com.alipay.zoloz.smile2pay.general;

parcelable GeneralResponse;
