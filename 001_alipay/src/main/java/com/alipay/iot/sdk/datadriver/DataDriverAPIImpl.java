/*
 * Turns data-driver reports into calls on the SDK's collection layer and its IPC client.
 * Transaction reports run on the caller's thread and return the collection layer's result. Model
 * and mesh reports build protobuf requests on a pool of six threads and return 0 at once, so the
 * caller never sees the IPC outcome; if no IPC client is available when the task runs, the report
 * is dropped. The model overloads funnel into the list form, with scope 1 by default, and only
 * that form checks its input.
 */
package com.alipay.iot.sdk.datadriver;

import android.content.Context;

import com.alipay.iot.sdk.APIManager;
import com.alipay.iot.sdk.coll.Collection;
import com.alipay.iot.sdk.ipc.IpcClientAPI;
import com.alipay.iot.service.proto.CloudDevice;
import com.alipay.iot.service.proto.CloudDevice2;
import com.alipay.iot.service.proto.CloudDeviceMeshInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DataDriverAPIImpl implements DataDriverAPI {

    /**
     * Six fixed threads despite the name; tasks beyond six wait in the queue.
     */
    private ExecutorService mCachedThreadPool = Executors.newFixedThreadPool(6);

    @Override
    public void initialize(Context context, String isvId) {
    }

    @Override
    public void finallize() {
    }

    @Override
    public int dataDriverReportTransaction(TransactionDataType dataType, String value) {
        // The type picks which of four slots gets the value, the rest empty: QrCode with value q
        // writes ("", q, "", ""). A null type makes the switch throw NullPointerException.
        switch (dataType){
            case TransactionDataTypeTradeId:
                Collection.WriteTransactionData(value, "","","");
                break;
            case TransactionDataTypeQrCode:
                Collection.WriteTransactionData("", value,"","");
                break;
            case TransactionDataTypeFToken:
                Collection.WriteTransactionData("", "", value,"");
                break;
            case TransactionDataTypeBarCode:
                Collection.WriteTransactionData("", "", "",value);
                break;
        }
        // The value then goes again through the typed overload, and only that call's result is
        // returned.
        return Collection.WriteTransactionData(dataType, value);
    }

    @Override
    public int dataDriverReportSecondaryTransaction(TransactionDataType dataType, String value) {
        // Same slot layout as dataDriverReportTransaction, sent to the secondary-transaction
        // writer.
        switch (dataType){
            case TransactionDataTypeTradeId:
                Collection.WriteSecondaryTransactionData(value, "","","");
                break;
            case TransactionDataTypeQrCode:
                Collection.WriteSecondaryTransactionData("", value,"","");
                break;
            case TransactionDataTypeFToken:
                Collection.WriteSecondaryTransactionData("", "", value,"");
                break;
            case TransactionDataTypeBarCode:
                Collection.WriteSecondaryTransactionData("", "", "",value);
                break;
        }
        return Collection.WriteSecondaryTransactionData(dataType, value);
    }

    @Override
    public int dataDriverReportCloudModel(final String modelName, final String modelId, final String modelValue) {
        // The caller gets 0 whether or not the IPC call later succeeds; failures are only printed.
        mCachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                IpcClientAPI ipcClientAPI = APIManager.getInstance().getIpcClientAPI();
                // The client is looked up when the task runs, not when the report is made.
                if(ipcClientAPI == null){
                    return;
                }
                CloudDevice.CloudDeviceModelReq.Builder req = CloudDevice.CloudDeviceModelReq.newBuilder();
                req.setModelName(modelName);
                req.setModelId(modelId);
                req.setModelValue(modelValue);
                try {
                    ipcClientAPI.IpcCallWithPb("ipcCloudDeviceUpdateModel", req.build(), CloudDevice.CloudDeviceModelRsp.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        return 0;
    }

    @Override
    public int dataDriverReportMeshInfo(final MasterDeviceType type, final String value) {
        mCachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                IpcClientAPI ipcClientAPI = APIManager.getInstance().getIpcClientAPI();
                if(ipcClientAPI == null){
                    return;
                }
                CloudDeviceMeshInfo.CloudDeviceMeshInfoReq.Builder req = CloudDeviceMeshInfo.CloudDeviceMeshInfoReq.newBuilder();
                // Sends the ordinal, not the code field; for TYPE_UNKNOWN, TYPE_DRAGONFLY and
                // TYPE_POS the two match as 0, 1 and 2.
                req.setMasterDeviceType(type.ordinal());
                req.setMeshInfoValue(value);
                try {
                    ipcClientAPI.IpcCallWithPb("ipcCloudDeviceMeshInfo", req.build(), CloudDeviceMeshInfo.CloudDeviceMeshInfoRsp.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        return 0;
    }

    @Override
    public int dataDriverReportCloudModel(String modelId, ModelEntity entity) {
        // Default scope 1; chains to the scoped single-entity form, then to the list form.
        return dataDriverReportCloudModel(modelId, 1, entity);
    }

    @Override
    public int dataDriverReportCloudModel(String modelId, int scope, ModelEntity entity) {
        // Wraps the one entity in a list of one so the list form does all the work.
        List<ModelEntity> arrParams = new ArrayList<ModelEntity>();
        arrParams.add(entity);
        return dataDriverReportCloudModel(modelId, scope, arrParams);
    }

    @Override
    public int dataDriverReportCloudModel(String modelId, List<? extends ModelEntity> entityArray) {
        return dataDriverReportCloudModel(modelId, 1, entityArray);
    }

    @Override
    public int dataDriverReportCloudModel(final String modelId, final int scope, final List<? extends ModelEntity> entityArray) {
        // A bad scope is rejected on the calling thread with -1 and nothing is queued; scope 0 or
        // 3 both give -1.
        if (scope != 1 && scope != 2) {
            return -1;
        }
        mCachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                IpcClientAPI ipcClientAPI = APIManager.getInstance().getIpcClientAPI();
                if(ipcClientAPI == null){
                    return;
                }
                CloudDevice2.CloudDeviceModelReq2.Builder req = CloudDevice2.CloudDeviceModelReq2.newBuilder();
                // modelId fills the request's model name field.
                req.setModelName(modelId);
                req.setScope(scope);
                // The list is read here on the worker thread, not copied at call time, so changes
                // made after the call but before the task runs are sent. Each entity's status is 2
                // unless the caller set it.
                for (ModelEntity entity:entityArray) {
                    CloudDevice2.CloudDeviceEntity2.Builder entity2 = CloudDevice2.CloudDeviceEntity2.newBuilder();
                    entity2.setModelkey(entity.key);
                    entity2.setModelValue(entity.value);
                    entity2.setStatus(entity.status);
                    req.addEntities(entity2);
                }
                try {
                    ipcClientAPI.IpcCallWithPb("ipcCloudDeviceUpdateModel2", req.build(), CloudDevice2.CloudDeviceModelRsp2.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        return 0;
    }
}
