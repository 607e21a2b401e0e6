// Stand-in of the device's tiny-app service on the IPC channel, as devices below IoT SDK version
// 2.7.1 offer it: rpcTinyAppRunState, rpcRegisterTinyHandler and rpcUnRegisterTinyHandler. It keeps
// the run-state reports and the registered target ids; a run pushes the tiny-app list on
// rpcTinyAppUpdate.
package com.alipay.iot.device;

import com.alipay.iot.service.proto.TinyApp;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class TinyAppTopics {
    public final List<TinyApp.TinyAppRunStateReportReq> runStates = new CopyOnWriteArrayList<>();
    public final Set<String> handlers = ConcurrentHashMap.newKeySet();

    void handleTopics() {
        IoTDeviceIpc.handle("rpcTinyAppRunState", request -> {
            runStates.add(TinyApp.TinyAppRunStateReportReq.parseFrom(request));
            return rsp(0);
        });
        IoTDeviceIpc.handle("rpcRegisterTinyHandler", request -> {
            handlers.add(TinyApp.TinyAppHandlerRegisterReq.parseFrom(request).getTargetId());
            return rsp(0);
        });
        IoTDeviceIpc.handle("rpcUnRegisterTinyHandler", request -> rsp(
                handlers.remove(TinyApp.TinyAppHandlerUnRegisterReq.parseFrom(request).getTargetId()) ? 0 : -1));
    }

    /**
     * Pushes apps on rpcTinyAppUpdate when a handler is registered; false when none is.
     */
    public boolean update(TinyApp.TinyAppList apps) {
        return !handlers.isEmpty() && IoTDeviceIpc.push("rpcTinyAppUpdate", apps.toByteArray());
    }

    private static byte[] rsp(int result) {
        return TinyApp.TinyAppRsp.newBuilder().setResult(result).build().toByteArray();
    }
}
