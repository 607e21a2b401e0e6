/*
 * Describes the outcome of a feature database operation. retValue holds SUCCESS (0) or one of the
 * FAILED_ codes (1 to 9). The result also holds the database name, the face IDs that failed and an
 * extension map. ZolozFeature reads one of these from a failed service reply under the key
 * "featureResult". It then checks the Integer stored under "code" in extInfo to pick an error
 * sub-code. The parcel order is retValue, databaseName, failedFaceID, extInfo.
 */
package com.alipay.zoloz.smile2pay.feature;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FeatureResult implements Parcelable {

    /** 特征数据操作成功 */
    public static final int SUCCESS = 0;

    /** 未知错误 */
    public static final int FAILED_UNKNOWN = 1;

    /** 版本号不一致 */
    public static final int FAILED_VERSION_ERROR = 2;

    /** 特征数据不合法 */
    public static final int FAILED_INVALID_FEATURE = 3;

    /** 数据超出容量 */
    public static final int FAILED_OVERSIZE = 4;

    /** 人脸ID在特征库中不存在 */
    public static final int FAILED_ID_NOT_FOUND = 5;

    /** 特征数据库不存在 */
    public static final int FAILED_DATABASE_NOT_EXIST = 6;

    /** 特征数据库未知错误 */
    public static final int FAILED_DATABASE_UNKNOWN = 7;

    /** 特征数据库异常 */
    public static final int FAILED_DATABASE_EXCEPTION = 8;

    /** 特征数据库为空 */
    public static final int FAILED_DATABASE_EMPTY = 9;

    /**
     * One of the constants above. Nothing checks that it stays in the range 0 to 9.
     */
    public int retValue;

    /**
     * Empty with the no-argument constructor. With the other constructors it is whatever was
     * passed in.
     */
    public String databaseName;

    /**
     * Non-null and empty after the no-argument constructor. Other constructors may leave it null.
     */
    public List<String> failedFaceID;

    public Map<String, Object> extInfo = new HashMap<String, Object>();

    /**
     * Starts as FAILED_UNKNOWN, so a result that was never filled in does not read as success.
     */
    public FeatureResult(){
        this.databaseName = "";
        this.retValue = FAILED_UNKNOWN;
        this.failedFaceID = new ArrayList<String>();
    }

    /**
     * Stores the list reference as given and leaves extInfo empty.
     */
    public FeatureResult(int retValue, List<String> failedFaceID, String databaseName) {
        this.retValue = retValue;
        this.failedFaceID = failedFaceID;
        this.databaseName = databaseName;
    }

    public FeatureResult(int retValue, List<String> failedFaceID, String databaseName, Map<String, Object> extInfo) {
        this.retValue = retValue;
        this.failedFaceID = failedFaceID;
        this.databaseName = databaseName;
        if (extInfo != null && (!extInfo.isEmpty())) {
            this.extInfo.putAll(extInfo);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.retValue);
        dest.writeString(this.databaseName);
        // writeStringList also handles a null list.
        dest.writeStringList(this.failedFaceID);
        dest.writeMap(this.extInfo);
    }

    protected FeatureResult(Parcel in) {
        this.retValue = in.readInt();
        this.databaseName = in.readString();
        // Returns a new ArrayList, or null if a null list was written.
        this.failedFaceID = in.createStringArrayList();
        // The map is filled after the list, matching the write order.
        in.readMap(this.extInfo, FeatureResult.class.getClassLoader());
    }

    public static final Parcelable.Creator<FeatureResult> CREATOR = new Parcelable.Creator<FeatureResult>() {
        @Override
        public FeatureResult createFromParcel(Parcel source) {
            return new FeatureResult(source);
        }

        @Override
        public FeatureResult[] newArray(int size) {
            return new FeatureResult[size];
        }
    };
}
