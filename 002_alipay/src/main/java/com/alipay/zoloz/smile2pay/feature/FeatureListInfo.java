/*
 * Bundles a list of FaceFeature, a list of FaceFeatureExtra and an extension map. ZolozFeature
 * marshals this whole object into shared memory when it loads or inserts features. The two lists
 * are stored and sent side by side. Nothing here checks their lengths or matches their faceIDs.
 */
package com.alipay.zoloz.smile2pay.feature;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FeatureListInfo implements Parcelable {

    /**
     * May be null. writeTypedList sends null as a marker, and createTypedArrayList turns it back
     * into null.
     */
    public List<FaceFeature> faceFeatures;

    /**
     * Written and read right after faceFeatures. Reversing the two lists on only one side would
     * decode the wrong element type.
     */
    public List<FaceFeatureExtra> faceFeatureExtras;

    /** 扩展参数字段 */
    public Map<String, Object> extInfo = new HashMap<String, Object>();

    public FeatureListInfo(){}

    /**
     * Keeps the caller's list references, not copies, and leaves extInfo empty.
     */
    public FeatureListInfo(List<FaceFeature> faceFeatures, List<FaceFeatureExtra> faceFeatureExtras) {
        this.faceFeatures = faceFeatures;
        this.faceFeatureExtras = faceFeatureExtras;
    }

    public FeatureListInfo(List<FaceFeature> faceFeatures,
                           List<FaceFeatureExtra> faceFeatureExtras, Map<String, Object> extInfo) {
        this.faceFeatures = faceFeatures;
        this.faceFeatureExtras = faceFeatureExtras;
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
        // Each element is written with its own writeToParcel, so changing an element class's
        // format changes this one too.
        dest.writeTypedList(this.faceFeatures);
        dest.writeTypedList(this.faceFeatureExtras);
        dest.writeMap(this.extInfo);
    }

    protected FeatureListInfo(Parcel in) {
        // Reads a new ArrayList through each element's CREATOR, in the same order as
        // writeToParcel.
        this.faceFeatures = in.createTypedArrayList(FaceFeature.CREATOR);
        this.faceFeatureExtras = in.createTypedArrayList(FaceFeatureExtra.CREATOR);
        // Uses this class's loader for any Parcelable values held in the map.
        in.readMap(this.extInfo, FeatureListInfo.class.getClassLoader());
    }

    public static final Parcelable.Creator<FeatureListInfo> CREATOR = new Parcelable.Creator<FeatureListInfo>() {
        @Override
        public FeatureListInfo createFromParcel(Parcel source) {
            return new FeatureListInfo(source);
        }

        @Override
        public FeatureListInfo[] newArray(int size) {
            return new FeatureListInfo[size];
        }
    };
}
