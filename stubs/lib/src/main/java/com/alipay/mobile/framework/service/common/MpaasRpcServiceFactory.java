// Stand-in of MpaasRpcServiceFactory from the mPaaS RPC library.
package com.alipay.mobile.framework.service.common;

import com.alipay.mobile.common.rpc.RpcException;
import com.alipay.mobile.common.rpc.RpcInvokeContext;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Makes proxies of RPC facade interfaces. Each proxy has its own RpcInvokeContext. No RPC
 * transport is behind this stand-in yet, so every facade call throws RpcException.
 */
public class MpaasRpcServiceFactory {

    private static final MpaasRpcServiceFactory sInstance = new MpaasRpcServiceFactory();

    public static MpaasRpcServiceFactory getInstance() {
        return sInstance;
    }

    public <T> T getRpcProxy(Class<T> clazz) {
        return clazz.cast(Proxy.newProxyInstance(clazz.getClassLoader(), new Class<?>[]{clazz}, new RpcHandler()));
    }

    public RpcInvokeContext getRpcInvokeContext(Object proxy) {
        return ((RpcHandler) Proxy.getInvocationHandler(proxy)).context;
    }

    private static class RpcHandler implements InvocationHandler {

        private final RpcInvokeContext context = new RpcInvokeContext();

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // equals, hashCode and toString act on the handler, so the proxy works as a plain
            // object.
            if (method.getDeclaringClass() == Object.class) {
                return method.invoke(this, args);
            }
            throw new RpcException("no RPC transport for " + method.getName());
        }
    }
}
