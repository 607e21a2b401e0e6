package com.alipay.zoloz.smile2pay.detect;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * face attr
 */
public class FaceAttr implements Parcelable {

    /**
     * unknown gender.
     */
    public static final byte GENDER_UNKNOWN = 0;

    /**
     * male.
     */
    public static final byte GENDER_MALE = 1;

    /**
     * female.
     */
    public static final byte GENDER_FEMALE = 2;

    /**
     * face id.
     */
    private int faceId;

    /**
     * age.
     */
    private int age;

    /**
     * gender.
     */
    private byte gender;

    /**
     * ext info.
     */
    private final Map<String, Object> extInfo = new HashMap<>();

    /**
     * attr info constructor.
     *
     * @param faceId  face id
     * @param age     age
     * @param gender  gender
     * @param extInfo ext info
     */
    public FaceAttr(int faceId, int age, byte gender, Map<String, Object> extInfo) {
        this.faceId = faceId;
        this.age = age;
        this.gender = gender;
        // The entries are copied, so later changes to the caller's map do not reach this object. A
        // null or empty map leaves extInfo empty.
        if (null != extInfo && !extInfo.isEmpty()) {
            this.extInfo.putAll(extInfo);
        }
    }

    /**
     * Reads fields in the same order writeToParcel writes them: int, int, byte, map. Changing one
     * side requires changing the other.
     */
    protected FaceAttr(Parcel in) {
        faceId = in.readInt();
        age = in.readInt();
        gender = in.readByte();
        // Fills the existing final map rather than replacing it.
        in.readMap(this.extInfo, FaceAttr.class.getClassLoader());
    }

    public static final Creator<FaceAttr> CREATOR = new Creator<FaceAttr>() {
        @Override
        public FaceAttr createFromParcel(Parcel in) {
            return new FaceAttr(in);
        }

        @Override
        public FaceAttr[] newArray(int size) {
            return new FaceAttr[size];
        }
    };


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(faceId);
        dest.writeInt(age);
        dest.writeByte(gender);
        // Every map value must be a type Parcel can write, otherwise writing throws.
        dest.writeMap(extInfo);
    }

    /**
     * get face id
     *
     * @return face id
     */
    public int getFaceId() {
        return faceId;
    }

    /**
     * get age.
     *
     * @return age
     */
    public int getAge() {
        return age;
    }

    /**
     * get gender.
     *
     * @return gender
     */
    public byte getGender() {
        return gender;
    }

    /**
     * get the ext info.
     *
     * @return ext info
     */
    public Map<String, Object> getExtInfo() {
        // Returns the internal map itself, so callers can modify this object's extra info through
        // it.
        return extInfo;
    }

    @Override
    public String toString() {
        return "FaceAttr{" +
                "faceId=" + faceId +
                ", age=" + age +
                ", gender=" + gender +
                ", extInfo=" + extInfo +
                '}';
    }
}
