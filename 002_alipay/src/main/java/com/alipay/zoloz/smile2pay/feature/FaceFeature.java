/*
 * Holds one face template record and carries it between processes as a Parcelable. The record has
 * a face ID, user ID, algorithm version, the feature as a String and as raw bytes, the camera type
 * it came from, a risk flag and an open extension map. writeToParcel writes the fields in a fixed
 * order: faceID, uid, version, feature, featureByte, type, riskType, extInfo. The Parcel
 * constructor reads them back in that same order, and CREATOR calls that constructor. Adding or
 * moving a field means changing both sides together.
 */
package com.alipay.zoloz.smile2pay.feature;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class FaceFeature implements Parcelable {

    /** 特征数据类型：普通摄像头 */
    public static final int FEATURE_TYPE_RGB   = 0;

    /** 特征数据类型：深度摄像头 */
    public static final int FEATURE_TYPE_DEPTH = 1;

    /** 特征数据类型：红外摄像头 */
    public static final int FEATURE_TYPE_IR    = 2;

    /** 特征数据类型：虹膜 */
    public static final int FEATURE_TYPE_IRIS  = 3;

    /** 风险类型：无风险 */
    public static final int RISK_TYPE_NORISK = 0;

    /** 风险类型：有风险 */
    public static final int RISK_TYPE_RISK_ONE = 1;

    /** 人脸ID */
    public String faceID;

    /** 人脸特征数据 */
    public String feature;
    /**
     * No constructor sets this field, so it stays null unless a caller assigns it. A null array
     * still survives the parcel round trip through writeByteArray and createByteArray.
     */
    public byte[] featureByte;

    /** 特征生成类型, 指定何种类型的摄像头采集的数据 */
    public int    type;

    /** 人脸特征风险类型 */
    public int    riskType;

    /** 用户标识 */
    public String uid;

    /** 算法版本号 */
    public String version;

    /** 扩展参数字段 */
    public Map<String, Object> extInfo = new HashMap<String, Object>();

    /**
     * Defaults to an RGB camera, no risk and an empty uid. faceID, version and feature stay null.
     */
    public FaceFeature() {
        this.type = FEATURE_TYPE_RGB;
        this.riskType = RISK_TYPE_NORISK; //默认为无风险
        this.uid = "";
    }

    /**
     * extInfo stays as the empty map created by its initializer.
     */
    public FaceFeature(String faceID, String uid,
                       String version, String feature,
                       int type, int riskType) {
        this.faceID = faceID;
        this.uid = uid;
        this.version = version;
        this.feature = feature;
        this.type = type;
        this.riskType = riskType;
    }
    
    public FaceFeature(String faceID, String uid,
                       String version, String feature,
                       int type, int riskType, Map<String, Object> extInfo) {
        this.faceID = faceID;
        this.uid = uid;
        this.version = version;
        this.feature = feature;
        this.type = type;
        this.riskType = riskType;
        // The entries are copied into this object's own HashMap, so later changes to the argument
        // map do not show up here. A null or empty argument leaves the map empty.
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
        dest.writeString(this.faceID);
        dest.writeString(this.uid);
        dest.writeString(this.version);
        dest.writeString(this.feature);
        dest.writeByteArray(this.featureByte);
        dest.writeInt(this.type);
        dest.writeInt(this.riskType);
        // Every value in extInfo must be a type Parcel can write, or writeMap throws at send time.
        dest.writeMap(this.extInfo);
    }

    protected FaceFeature(Parcel in) {
        this.faceID = in.readString();
        this.uid = in.readString();
        this.version = in.readString();
        this.feature = in.readString();
        // Mirrors writeByteArray, so a null featureByte is read back as null.
        this.featureByte = in.createByteArray();
        this.type = in.readInt();
        this.riskType = in.readInt();
        // Fills the map already created by the field initializer. The class loader is used to
        // rebuild any Parcelable values stored in the map.
        in.readMap(this.extInfo, FaceFeature.class.getClassLoader());
    }

    public static final Parcelable.Creator<FaceFeature> CREATOR = new Parcelable.Creator<FaceFeature>() {
        @Override
        public FaceFeature createFromParcel(Parcel source) {
            return new FaceFeature(source);
        }

        @Override
        public FaceFeature[] newArray(int size) {
            return new FaceFeature[size];
        }
    };
}
