/*
 * Declares the resource calls a business uses: fetch a resource by id with a callback, cancel that
 * fetch, register or drop delivery notifications, and report how a resource was handled. The int
 * results documented here use 0 for success.
 */
package com.alipay.iot.sdk.resource;

import android.support.annotation.NonNull;

import com.alipay.iot.api.pojo.ResourceEventInfo;
import com.alipay.iot.sdk.IoTAPI;
import com.alipay.iot.sdk.lite.LiteActivateInfo;

import java.util.List;

public interface ResourceAPI extends IoTAPI {
    /**
     * Stores lite activation info. In ResourceAPIImpl a stored value switches later calls from the
     * remote service to the local controller, and false comes back when that controller does not
     * exist.
     */
    boolean activeLiteInfo(@NonNull LiteActivateInfo liteActivateInfo);
    /**
     * 获取指定resourceId的资源，结果通过回调通知
     */
    int getResource(String resourceId, GetResourceCallback callback);

    /**
     * 获取资源信息，结果通过回调接口返回给业务
     * @param resourceId：需要获取的资源id
     * @param getResourceCallback：回调通知接口
     */
    int getResource(String resourceId, List<ResourceRequestInfo> resourceRequestInfoList,
                    boolean needCancelManualControlledDownGrade,
                    GetResourceCallback getResourceCallback);


    /**
     * 取消业务获取资源的回调处理
     * @return 0:成功，其他失败
     */
    int cancelGetResource(String resourceId, GetResourceCallback callback);
    /**
     * 注册业务的资源回调处理函数
     * @param resourceId 需要监听的资源id
     * @param resourceExtraGetter 获取需要下载的资源信息接口
     * @param notificationHandleCallBack 资源更新后的回调通知接口
     */
    int registerResourceDeliveryNotification(String resourceId,
                                             ResourceExtraGetter resourceExtraGetter,
                                             ResourceDeliveryCallback notificationHandleCallBack);

    /**
     * 取消监听资源下发通知
     * @return 0:成功，其他: 失败
     */
    int unregisterResourceDeliveryNotification(String resourceId);

    /**
     * 通知服务器资源处理的结果
     * @param resourceEventInfo 资源处理结果
     * @return 0:成功，其他: 失败
     */
    int reportResourceEventState(@NonNull ResourceEventInfo resourceEventInfo);
}
