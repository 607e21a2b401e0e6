package com.alipay.zoloz.smile2pay.feature;

parcelable ParcelFeatureInfo;
