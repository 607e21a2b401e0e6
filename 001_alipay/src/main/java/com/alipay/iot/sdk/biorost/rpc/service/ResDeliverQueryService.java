package com.alipay.iot.sdk.biorost.rpc.service;

import com.alipay.android.iot.iotsdk.transport.schema.ResourceDeliverQuery;

/**
 * RPC facade of the resource delivery gateway, used through MpaasRpcServiceFactory.getRpcProxy.
 * A failed call throws RpcException.
 */
public interface ResDeliverQueryService {
    ResourceDeliverQuery.ResourceDeliverQueryResponse resDeliverQuery(ResourceDeliverQuery.ResourceDeliverQueryRequest request);
}
