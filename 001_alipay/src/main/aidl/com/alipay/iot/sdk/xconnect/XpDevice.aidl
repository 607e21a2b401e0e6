package com.alipay.iot.sdk.xconnect;

parcelable XpDevice;
