package com.alipay.iot.sdk.resource;

import com.alipay.iot.api.pojo.ResourceBaseInfo;
import com.alipay.iot.service.resource.IGetResourceCallback;

import java.util.List;

/**
 * Being a Binder stub, an instance can be handed to the resource service; the lite path calls it
 * directly.
 */
public abstract class GetResourceCallback extends IGetResourceCallback.Stub {

    @Override
    public abstract void onGetResource(boolean result, List<ResourceBaseInfo> list);
}
