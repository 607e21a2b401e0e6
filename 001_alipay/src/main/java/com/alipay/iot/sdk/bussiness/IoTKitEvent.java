/*
 * Kinds of kit service event passed to IoTKitEventListener.onKitEvent.
 */
package com.alipay.iot.sdk.bussiness;

public enum IoTKitEvent {
    IOT_KIT_EVENT_BIND,
    IOT_KIT_EVENT_UNBIND,
    IOT_KIT_EVENT_TRACE
}
