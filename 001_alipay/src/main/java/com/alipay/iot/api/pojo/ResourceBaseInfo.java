/*
 * Describes one resource delivery task as a Parcelable: task and resource identifiers, type,
 * version, download location, size, digest, signature and extra data. The protected constructor
 * and writeToParcel move the eleven fields in one fixed order, with CREATOR exposing the
 * constructor to the framework. Nothing here checks the digest or signature; they are carried as
 * plain strings.
 */
package com.alipay.iot.api.pojo;

import android.os.Parcel;
import android.os.Parcelable;

public class ResourceBaseInfo implements Parcelable {
    /** 资源任务ID ，用来标识一次任务 */
    public String taskId;

    /**
     * 操作类型
     * */
    public int operationType;

    /** 标识ID */
    public String identify;

    /** 资源类型 */
    public String type;

    /** 资源名称 */
    public String name;

    /** 资源版本 */
    public String version;

    /** 资源下载地址 */
    public String downloadUrl;

    /** 资源包大小 */
    public long packageSize;

    /** 资源包摘要 */
    public String digest;

    /** 签名 */
    public String signature;

    /** 扩展字段 */
    public String extraInfo;

    /**
     * The read order interleaves types (string, int, then strings, a long, then strings); every
     * read must line up with the same write below or later fields get misread.
     */
    protected ResourceBaseInfo(Parcel in) {
        taskId = in.readString();
        // operationType sits second, between taskId and identify, in both directions.
        operationType = in.readInt();
        identify = in.readString();
        type = in.readString();
        name = in.readString();
        version = in.readString();
        downloadUrl = in.readString();
        // packageSize is the only long and comes after downloadUrl on both sides.
        packageSize = in.readLong();
        digest = in.readString();
        signature = in.readString();
        extraInfo = in.readString();
    }

    /**
     * Empty constructor leaves all strings null and numbers zero until the sender fills them.
     */
    public ResourceBaseInfo() {
    }

    public static final Creator<ResourceBaseInfo> CREATOR = new Creator<ResourceBaseInfo>() {
        @Override
        public ResourceBaseInfo createFromParcel(Parcel in) {
            return new ResourceBaseInfo(in);
        }

        @Override
        public ResourceBaseInfo[] newArray(int size) {
            return new ResourceBaseInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Mirror of the Parcel constructor; keep the two sequences identical when editing fields.
        dest.writeString(taskId);
        dest.writeInt(operationType);
        dest.writeString(identify);
        dest.writeString(type);
        dest.writeString(name);
        dest.writeString(version);
        dest.writeString(downloadUrl);
        dest.writeLong(packageSize);
        dest.writeString(digest);
        dest.writeString(signature);
        dest.writeString(extraInfo);
    }

    @Override
    public String toString() {
        return "ResourceBaseInfo{" +
                "taskId='" + taskId + '\'' +
                ", operationType=" + operationType +
                ", identify='" + identify + '\'' +
                ", type='" + type + '\'' +
                ", name='" + name + '\'' +
                ", version='" + version + '\'' +
                ", downloadUrl='" + downloadUrl + '\'' +
                ", packageSize=" + packageSize +
                ", digest='" + digest + '\'' +
                ", signature='" + signature + '\'' +
                ", extraInfo='" + extraInfo + '\'' +
                '}';
    }
}
