package com.alipay.iot.api.pojo;

parcelable ResourceBaseInfo;
