package com.alipay.iot.api.pojo;

parcelable FotaUpdateInfo;
