// Stand-in of MpaasRpcServiceFactory from the mPaaS RPC library.
package com.alipay.mobile.framework.service.common;

import com.alipay.android.iot.iotsdk.transport.bifrost.api.BifrostActivateInfo;
import com.alipay.android.iot.iotsdk.transport.bifrost.api.BifrostActivateServiceFactory;
import com.alipay.mobile.common.rpc.RpcException;
import com.alipay.mobile.common.rpc.RpcInvokeContext;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Makes proxies of RPC facade interfaces. Each proxy has its own RpcInvokeContext. A facade call
 * takes one protobuf message and returns one: the proxy POSTs the message's bytes to
 * http://host:port/methodName of the activated RPC channel (BifrostActivateServiceFactory), with
 * the context's headers, and parses a 200 answer as the method's return type. Anything else throws
 * RpcException.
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
            BifrostActivateInfo channel = BifrostActivateServiceFactory.getActivated();
            if (channel == null) {
                throw new RpcException("RPC channel not activated for " + method.getName());
            }
            byte[] request = (byte[]) args[0].getClass().getMethod("toByteArray").invoke(args[0]);
            HttpURLConnection connection = null;
            try {
                URL url = new URL("http", channel.getHost(), channel.getPort(), "/" + method.getName());
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(30000);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/protobuf");
                connection.setRequestProperty("Operation-Type", method.getDeclaringClass().getName() + "." + method.getName());
                for (Map.Entry<String, String> header : context.getRequestHeaders().entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(request);
                }
                int status = connection.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK) {
                    throw new RpcException("HTTP " + status + " for " + method.getName());
                }
                byte[] response;
                try (InputStream in = connection.getInputStream()) {
                    response = in.readAllBytes();
                }
                return method.getReturnType().getMethod("parseFrom", byte[].class).invoke(null, (Object) response);
            } catch (RpcException e) {
                throw e;
            } catch (Exception e) {
                throw new RpcException(method.getName() + " failed: " + e, e);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }
}
