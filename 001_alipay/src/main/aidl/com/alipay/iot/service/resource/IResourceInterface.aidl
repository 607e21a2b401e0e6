package com.alipay.iot.service.resource;

import com.alipay.iot.api.pojo.ResourceEventInfo;
import com.alipay.iot.service.resource.IGetResourceCallback;
import com.alipay.iot.service.resource.IResourceDeliveryCallback;

interface IResourceInterface {
    int getResource(String resourceId, String bizCode, IGetResourceCallback callback);
    int cancelGetResource(String resourceId, String bizCode, IGetResourceCallback callback);
    int registerResourceDeliveryNotification(String resourceId, String bizCode, IResourceDeliveryCallback callback);
    int unregisterResourceDeliveryNotification(String resourceId, String bizCode);
    int reportResourceEventState(String bizCode, in ResourceEventInfo eventInfo);
}
