/*
 * An empty implementation of RemoteViewAPI that adds no members.
 */
package com.alipay.iot.bpaas.api.remote;

public class RemoteViewAPIImpl implements RemoteViewAPI {
}
