// Stand-in of MqttServiceFactory from the vendor's MQTT transport library.
package com.alipay.android.iot.iotsdk.transport.mqtt.api;

public class MqttServiceFactory {

    /**
     * No MQTT transport behind this stand-in yet: nothing connects, subscribes or publishes.
     */
    private static final MqttService sInstance = new MqttService() {
        @Override
        public boolean activate(MqttActivateInfo info) {
            return false;
        }

        @Override
        public boolean isMqttConnOk() {
            return false;
        }

        @Override
        public boolean subscribe(String topic, MqttMessageCallback<byte[]> callback) {
            return false;
        }

        @Override
        public MqttPublishResultInfo publish(String topic, String routerId, byte[] payload, int qos) {
            return new MqttPublishResultInfo(false, "no MQTT connection");
        }
    };

    public static MqttService getInstance() {
        return sInstance;
    }
}
