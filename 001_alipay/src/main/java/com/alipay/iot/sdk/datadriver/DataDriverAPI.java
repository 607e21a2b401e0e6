package com.alipay.iot.sdk.datadriver;

import com.alipay.iot.sdk.IoTAPI;
import com.alipay.iot.sdk.internal.annotation.IoTTargetApi;

import java.util.List;

/**
 * Reports transaction and model data. The int results are described on each method.
 */
public interface DataDriverAPI extends IoTAPI {

    /**
     * 报主交易的支付凭证
     */
    enum TransactionDataType {
        TransactionDataTypeTradeId,
        TransactionDataTypeQrCode,
        TransactionDataTypeFToken,
        TransactionDataTypeBarCode,
    }
    /**
     * Returns the result of the typed Collection write.
     */
    @IoTTargetApi(minServiceVersion = "2.6.0")
    int dataDriverReportTransaction(TransactionDataType dataType, String value);
    @IoTTargetApi(minServiceVersion = "3.3.2")
    int dataDriverReportSecondaryTransaction(TransactionDataType dataType, String value);

    /**
     * 报模型数据的Api接口。
     */
    @IoTTargetApi(minServiceVersion = "2.9.0")
    int dataDriverReportCloudModel(String modelName, String modelId, String modelValue);

    /**
     * 报主设备蓝牙/chip等通信的方式的类型
     */
    enum MasterDeviceType{
        /**
         * dataDriverReportMeshInfo sends ordinal(), not code. The two match only while the
         * constants keep this order.
         */
        TYPE_UNKNOWN(0),
        TYPE_DRAGONFLY(1),
        TYPE_POS(2);
        MasterDeviceType(int code){
            this.code = code;
        }
        private int code;
    }
    /**
     * 报备蓝牙master信息等数据。
     */
    @IoTTargetApi(minServiceVersion = "2.9.2", maxServiceVersion = "3.0.0")
    int dataDriverReportMeshInfo(MasterDeviceType type, String value);

    /**
     * 报模型数据的Api接口。key value 模式的
     */
    class ModelEntity{
        public String key;
        public String value;
        /**
         * Sent unchanged for each entity.
         */
        public int status = 2;
    }

    /**
     * scope默认为1 报当前的模型值到云端缓存。
     * @param modelId 模型的ModelId
     * @param modelEntity 模型的KV值
     */
    @IoTTargetApi(minServiceVersion = "3.2.2")
    int dataDriverReportCloudModel(String modelId, ModelEntity modelEntity);

    /**
     * 报当前的模型值到云端缓存。
     * @param modelId 模型的ModelId
     * @param scope 模型值要报到云端缓存时，可以设置作用域。1 - 设备级别缓存到信道或路由器，2 - 模型级别缓存到云端。
     * @param modelEntity 模型的KV值。
     */
    @IoTTargetApi(minServiceVersion = "3.2.2")
    int dataDriverReportCloudModel(String modelId, int scope, ModelEntity modelEntity);

    /**
     * scope默认为1 报当前的模型值到云端缓存。
     * @param modelId 模型的ModelId
     * @param entityArray 模型的KV值。
     */
    @IoTTargetApi(minServiceVersion = "3.2.2")
    int dataDriverReportCloudModel(String modelId, List<? extends ModelEntity> entityArray);

    /**
     * 报当前的模型值到云端缓存。
     * @param modelId 模型的ModelId
     * @param scope 模型值要报到云端缓存时，可以设置作用域。1 - 设备级别缓存到信道或者路由器，2 - 模型级别缓存到云端。
     * @param entityArray 模型的KV值。
     */
    @IoTTargetApi(minServiceVersion = "3.2.2")
    int dataDriverReportCloudModel(String modelId, int scope, List<? extends ModelEntity> entityArray);
}
