package com.alipay.iot.iotkit;

import com.alipay.iot.iotkit.IIoTKitCallback;

interface IIoTKitInterface {
    void bindXPConnection(IIoTKitCallback callback);
    void unbindXPConnection();
}
