package com.alipay.iot.service.resource;

import com.alipay.iot.api.pojo.ResourceBaseInfo;

interface IResourceDeliveryCallback {
    void onResourceDelivery(String cookie, in List<ResourceBaseInfo> list);
}
