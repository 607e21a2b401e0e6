/*
 * Pairs a face ID with one identity factor, a user name and an extension map, and parcels them.
 * The factor is a phone number, an account number or an ID card number, and factorType says which.
 * faceID is what links an instance to the FaceFeature with the same ID. Fields are written and
 * read in this order: faceID, factorType, factor, userName, extInfo. The KEY_ constants are the
 * string names of these values.
 */
package com.alipay.zoloz.smile2pay.feature;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class FaceFeatureExtra implements Parcelable {

    /** 人脸ID, 与FaceFeature一一对应 */
    public String faceID;

    /** 因子类型：FACTOR_TYPE_PHONE、FACTOR_TYPE_SNO、FACTOR_TYPE_IDCARD */
    public int factorType = FACTOR_TYPE_PHONE;

    /** 用户账号、手机号码、身份证号等 */
    public String factor;

    /** 用户名 */
    public String userName;

    /**
     * Starts empty. Only the five-argument constructor or the parcel read fills it.
     */
    public Map<String, Object> extInfo = new HashMap<String, Object>();

    /**
     * factorType stays at FACTOR_TYPE_PHONE (1), and all the strings stay null.
     */
    public FaceFeatureExtra(){}
    
    /**
     * factorType is stored as given and is not checked against the three FACTOR_TYPE constants.
     */
    public FaceFeatureExtra(String faceID, int factorType, String factor, String userName) {
        this.faceID = faceID;
        this.factorType = factorType;
        this.factor = factor;
        this.userName = userName;
    }
    
    public FaceFeatureExtra(String faceID, int factorType, String factor, String userName, Map<String, Object> extInfo) {
        this.faceID = faceID;
        this.factorType = factorType;
        this.factor = factor;
        this.userName = userName;
        // Copies the entries, so the caller's map is not shared. Null or empty input leaves the
        // map empty.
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
        // The int sits between two strings, so the readInt in the Parcel constructor must stay in
        // this same position.
        dest.writeInt(this.factorType);
        dest.writeString(this.factor);
        dest.writeString(this.userName);
        dest.writeMap(this.extInfo);
    }

    protected FaceFeatureExtra(Parcel in) {
        this.faceID = in.readString();
        this.factorType = in.readInt();
        this.factor = in.readString();
        this.userName = in.readString();
        // Rebuilds the map into the field's existing HashMap, using this class's loader for any
        // Parcelable values.
        in.readMap(this.extInfo, FaceFeatureExtra.class.getClassLoader());
    }

    public static final Parcelable.Creator<FaceFeatureExtra> CREATOR = new Parcelable.Creator<FaceFeatureExtra>() {
        @Override
        public FaceFeatureExtra createFromParcel(Parcel source) {
            return new FaceFeatureExtra(source);
        }

        @Override
        public FaceFeatureExtra[] newArray(int size) {
            return new FaceFeatureExtra[size];
        }
    };

    // 因子类型
    // 手机号
    public static final int FACTOR_TYPE_PHONE = 1;

    // 账号
    public static final int FACTOR_TYPE_SNO = 2;

    // 身份证号
    public static final int FACTOR_TYPE_IDCARD = 3;

    // 扩展字段Key
    public static final String KEY_LOGON_ID        = "logonId";
    /**
     * Together with KEY_LOGON_ID and KEY_USER_NAME, these name account-related entries.
     */
    public static final String KEY_ACCOUNT_ID      = "accountId";
    public static final String KEY_USER_NAME       = "userName";

    /**
     * These keys name the factor type, the factor value and extra data.
     */
    public static final String KEY_FACTOR_TYPE     = "factorType";
    public static final String KEY_FACTOR          = "factor";
    public static final String KEY_EXTRA           = "extra";
}
