// Stand-in of the device's XPConnect link behind the IPC topic cmdXpIpc: General.GeneralMessage
// with a JSON content. cmd 1 asks whether the device is activated, 3 its product key, 2 and 4
// publish upstream (kept in published); send() pushes a downstream message as cmd 100.
package com.alipay.iot.device;

import android.util.Base64;

import com.alipay.iot.service.proto.General;

import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class XpConnectService {
    static final String TOPIC = "cmdXpIpc";

    /**
     * Whether the device is activated; a device that is not publishes nothing upstream.
     */
    public volatile boolean activated = true;
    /**
     * The content of each upstream publish, oldest first: method, body, sessionId and header, or
     * everything (the Base64 of the bytes).
     */
    public final List<JSONObject> published = new CopyOnWriteArrayList<>();

    private final IoTDevice device;

    XpConnectService(IoTDevice device) {
        this.device = device;
    }

    void handleTopics() {
        IoTDeviceIpc.handle(TOPIC, request -> {
            General.GeneralMessage message = General.GeneralMessage.parseFrom(request);
            JSONObject reply = new JSONObject();
            switch (message.getCmd()) {
                case 1:
                    reply.put("isActivated", activated);
                    break;
                case 2:
                case 4:
                    if (activated) {
                        published.add(new JSONObject(message.getContent()));
                    }
                    reply.put("result", activated);
                    break;
                case 3:
                    reply.put("productKey", device.productKey);
                    break;
                default:
                    return null;
            }
            return General.GeneralMessage.newBuilder().setCmd(message.getCmd())
                    .setContent(reply.toString()).build().toByteArray();
        });
    }

    /**
     * Pushes a downstream message to the SDK's subscription: method, body and the Base64 of bytes
     * under "evertything", the key the SDK reads. False when the SDK has not subscribed.
     */
    public boolean send(String method, String body, byte[] bytes) throws Exception {
        JSONObject content = new JSONObject().put("method", method).put("body", body)
                .put("evertything", bytes == null ? "" : Base64.encodeToString(bytes, Base64.NO_WRAP));
        return IoTDeviceIpc.push(TOPIC, General.GeneralMessage.newBuilder().setCmd(100)
                .setContent(content.toString()).build().toByteArray());
    }
}
