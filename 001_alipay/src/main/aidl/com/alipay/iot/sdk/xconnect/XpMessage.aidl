package com.alipay.iot.sdk.xconnect;

parcelable XpMessage;
