// Stand-in of the IoT cloud that the SDK's lite mode talks to: the RPC gateway, an HTTP endpoint
// (the JDK's httpserver) answering resDeliverQuery from the delivery tasks it holds, and the MQTT
// hub, an in-process Moquette broker. Both listen on loopback ports chosen at start. Adding tasks
// pushes a ResDeliverNotification to every device subscribed to its notify topic; the state
// reports the devices publish on their up topic are kept in reports.
package com.alipay.iot.device;

import com.alipay.android.iot.iotsdk.transport.schema.ResDeliverNotify;
import com.alipay.android.iot.iotsdk.transport.schema.ResDeliverStateReport;
import com.alipay.android.iot.iotsdk.transport.schema.ResourceDeliverQuery;
import com.alipay.iot.util.SystemTools;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.moquette.interception.messages.InterceptSubscribeMessage;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class IoTCloud {
    private static final String NOTIFY_TOPIC_END = "/resdeliver/notify";
    private static final String UP_TOPIC_END = "/resdeliver/up";

    /**
     * The code resDeliverQuery answers with: 0 answers the tasks; a run sets another to make the
     * gateway fail the query.
     */
    public volatile int queryCode = 0;
    private final List<ResourceDeliverQuery.ResDeliveRpcInfo> tasks = new CopyOnWriteArrayList<>();
    /**
     * The state reports received on the devices' up topics.
     */
    public final List<ResDeliverStateReport.ResDeliverStateEventReport> reports = new CopyOnWriteArrayList<>();
    /**
     * The notify topics devices have subscribed to.
     */
    public final Set<String> notifyTopics = Collections.newSetFromMap(new ConcurrentHashMap<>());

    private final String host = InetAddress.getLoopbackAddress().getHostAddress();
    private HttpServer rpc;
    private Server broker;
    private int mqttPort;

    /**
     * Starts the RPC endpoint and the broker on free loopback ports. The broker's port is chosen
     * here, as the broker records the port it bound only later, on its own thread.
     */
    public static IoTCloud start() throws IOException {
        IoTCloud cloud = new IoTCloud();
        cloud.rpc = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        cloud.rpc.createContext("/resDeliverQuery", cloud::resDeliverQuery);
        cloud.rpc.start();

        Properties settings = new Properties();
        settings.setProperty("host", cloud.host);
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            cloud.mqttPort = free.getLocalPort();
        }
        settings.setProperty("port", String.valueOf(cloud.mqttPort));
        settings.setProperty("persistence_enabled", "false");
        settings.setProperty("telemetry_enabled", "false");
        cloud.broker = new Server();
        cloud.broker.startServer(new MemoryConfig(settings), Collections.singletonList(cloud.new Hub()));
        return cloud;
    }

    public String host() {
        return host;
    }

    public int rpcPort() {
        return rpc.getAddress().getPort();
    }

    public int mqttPort() {
        return mqttPort;
    }

    /**
     * Holds the tasks, then pushes one notification to each subscribed device.
     */
    public void addTasks(ResourceDeliverQuery.ResDeliveRpcInfo... added) {
        tasks.addAll(Arrays.asList(added));
        byte[] notification = ResDeliverNotify.ResDeliverNotification.newBuilder()
                .setTraceId(UUID.randomUUID().toString())
                .setTimestamp(String.valueOf(System.currentTimeMillis()))
                .build().toByteArray();
        for (String topic : notifyTopics) {
            broker.internalPublish(MqttMessageBuilders.publish().topicName(topic).retained(false)
                    .qos(MqttQoS.AT_MOST_ONCE).payload(Unpooled.wrappedBuffer(notification)).build(), "iot-cloud");
        }
    }

    /**
     * Answers with every task held, or, when the request names resources, with the tasks of those
     * resources whose version is newer than the one named.
     */
    private void resDeliverQuery(HttpExchange exchange) throws IOException {
        ResourceDeliverQuery.ResourceDeliverQueryRequest request;
        try (InputStream in = exchange.getRequestBody()) {
            request = ResourceDeliverQuery.ResourceDeliverQueryRequest.parseFrom(in.readAllBytes());
        }
        ResourceDeliverQuery.ResourceDeliverQueryResponse.Builder response = ResourceDeliverQuery.ResourceDeliverQueryResponse
                .newBuilder().setCode(queryCode).setTraceId(UUID.randomUUID().toString());
        for (ResourceDeliverQuery.ResDeliveRpcInfo task : queryCode == 0 ? tasks : Collections.<ResourceDeliverQuery.ResDeliveRpcInfo>emptyList()) {
            boolean asked = request.getResInfosCount() == 0;
            for (ResourceDeliverQuery.ResInfo res : request.getResInfosList()) {
                asked |= res.getIdentify().equals(task.getResInfo().getIdentify())
                        && SystemTools.versionCompare(task.getResInfo().getVersion(), res.getVersion()) > 0;
            }
            if (asked) {
                response.addDeliverInfo(task);
            }
        }
        byte[] body = response.build().toByteArray();
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Sees the devices' subscriptions and publishes on the broker.
     */
    private class Hub extends AbstractInterceptHandler {
        @Override
        public String getID() {
            return "iot-cloud";
        }

        @Override
        public void onSubscribe(InterceptSubscribeMessage message) {
            if (message.getTopicFilter().endsWith(NOTIFY_TOPIC_END)) {
                notifyTopics.add(message.getTopicFilter());
            }
        }

        @Override
        public void onPublish(InterceptPublishMessage message) {
            try {
                if (message.getTopicName().endsWith(UP_TOPIC_END)) {
                    reports.add(ResDeliverStateReport.ResDeliverStateEventReport.parseFrom(ByteBufUtil.getBytes(message.getPayload())));
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            } finally {
                message.getPayload().release();
            }
        }

        @Override
        public void onSessionLoopError(Throwable error) {
        }
    }
}
