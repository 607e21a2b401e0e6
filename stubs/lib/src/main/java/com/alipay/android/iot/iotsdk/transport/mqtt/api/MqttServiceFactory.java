// Stand-in of MqttServiceFactory from the vendor's MQTT transport library.
package com.alipay.android.iot.iotsdk.transport.mqtt.api;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MqttServiceFactory {

    private static final MqttService sInstance = new PahoMqttService();

    public static MqttService getInstance() {
        return sInstance;
    }

    /**
     * The MQTT channel on Eclipse Paho: one client, connected by activate to the broker the info
     * names. Messages reach the callbacks on a thread of the channel's own, so that a callback may
     * publish. The router id has no place in MQTT 3.1.1 and is not sent.
     */
    private static class PahoMqttService implements MqttService {

        private final ExecutorService delivery = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "mqtt-delivery");
            thread.setDaemon(true);
            return thread;
        });

        private MqttClient client;

        @Override
        public synchronized boolean activate(MqttActivateInfo info) {
            try {
                if (client != null && client.isConnected()) {
                    client.disconnect();
                }
                client = new MqttClient("tcp://" + info.getHost() + ":" + info.getPort(),
                        MqttClient.generateClientId(), new MemoryPersistence());
                MqttConnectOptions options = new MqttConnectOptions();
                options.setCleanSession(true);
                options.setAutomaticReconnect(true);
                options.setConnectionTimeout(5);
                client.connect(options);
                return true;
            } catch (MqttException e) {
                return false;
            }
        }

        @Override
        public synchronized boolean isMqttConnOk() {
            return client != null && client.isConnected();
        }

        @Override
        public synchronized boolean subscribe(String topic, final MqttMessageCallback<byte[]> callback) {
            if (!isMqttConnOk()) {
                return false;
            }
            try {
                client.subscribe(topic, 1, (receivedTopic, message) -> delivery.execute(() ->
                        callback.onReceivedessage(new MqttReceivedMessageInfo<>(receivedTopic, message.getPayload()))));
                return true;
            } catch (MqttException e) {
                return false;
            }
        }

        @Override
        public MqttPublishResultInfo publish(String topic, String routerId, byte[] payload, int qos) {
            MqttClient current;
            synchronized (this) {
                current = client;
            }
            if (current == null || !current.isConnected()) {
                return new MqttPublishResultInfo(false, "no MQTT connection");
            }
            try {
                current.publish(topic, payload, qos, false);
                return new MqttPublishResultInfo(true, topic);
            } catch (MqttException e) {
                return new MqttPublishResultInfo(false, e.toString());
            }
        }
    }
}
