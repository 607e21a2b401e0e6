package com.alipay.iot.sdk.network;

import com.alipay.iot.sdk.IoTAPI;
import com.alipay.iot.sdk.internal.annotation.IoTTargetApi;

/*
* 该接口用于设备和物联网开放平台MQTT直接发送消息
* */
public interface BussinessNetworkAPI extends IoTAPI {
    /*
     * 设备订阅topic
     * @param topic 订阅的主题信息
     * @param callback 接收服务器下发消息的回调函数
     *
     * @return true 订阅成功 false 订阅失败
     *
     * */

    @IoTTargetApi(minServiceVersion = "3.4.0")
    public boolean subscribe(String topic, IBussinessNetworkSubscribeCallback callback) ;

    /*
    * 设备发布消息到topic
    * @param topic 发送的主题信息
    * @param cmd 命令号
    * @param message 发送的消息内容
    *
    * @return true 收到发送指令，发送是否成功还是和云端的mqtt连接是否正常相关
    * false 设备没有来得及接受你的发送请求，可以稍后继续尝试
    *
    * */

    @IoTTargetApi(minServiceVersion = "3.4.0")
    boolean publish(String topic, int cmd, String message);

    /*
    * 设备发起rpc到服务器
    * @param operation 执行的操作，需要和服务器定义好，一般是一个接口或者其他标识
    * @param cmd 命令号
    * @param message 发送的消息内容
    *
    * @return message 服务器返回的消息内容，当发生消息异常时，返回null
    *
    * */

    @IoTTargetApi(minServiceVersion = "3.4.0")
    String sendRpc(String operation, int cmd, String message);
}
