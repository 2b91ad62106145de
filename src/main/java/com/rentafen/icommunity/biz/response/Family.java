/*
 * Family member record that is passed between screens as a Parcelable. The parcel constructor must
 * read the seven fields in the same order that writeToParcel writes them: id, userName, telphone,
 * type and imageUrl as strings, then the two int flags.
 */
package com.rentafen.icommunity.biz.response;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 家庭成员；Java bean（Kotlin 调用方既用 getId() 也用 .id），Parcelable 以便放入 Intent
 */
public class Family implements Parcelable {
    private String id = "";
    private String userName = "";
    private String telphone = "";
    // 与户主关系，relationship_with_manager 下标
    private String type = "0";
    private String imageUrl = "";
    // 认证：0 未认证 1 已认证
    private int isAuthentication;
    // 锁定：0 未锁定 1 已锁定（不可修改）
    private int isBound;

    public Family() {
    }

    /**
     * Reads must match writeToParcel exactly; swapping two string reads would silently mix fields,
     * because both values are strings and no error is raised.
     */
    protected Family(Parcel in) {
        id = in.readString();
        userName = in.readString();
        telphone = in.readString();
        type = in.readString();
        imageUrl = in.readString();
        isAuthentication = in.readInt();
        isBound = in.readInt();
    }

    public String getId() { return id; }
    public String getUserName() { return userName; }
    public String getTelphone() { return telphone; }
    public String getType() { return type; }
    public String getImageUrl() { return imageUrl; }
    /**
     * Returns the int flag, 0 or 1 per the field comment, rather than a boolean.
     */
    public int isAuthentication() { return isAuthentication; }
    public int isBound() { return isBound; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(userName);
        dest.writeString(telphone);
        dest.writeString(type);
        dest.writeString(imageUrl);
        dest.writeInt(isAuthentication);
        dest.writeInt(isBound);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    /**
     * Parcelable needs this to rebuild instances; newArray only allocates an empty typed array.
     */
    public static final Creator<Family> CREATOR = new Creator<Family>() {
        @Override
        public Family createFromParcel(Parcel in) {
            return new Family(in);
        }

        @Override
        public Family[] newArray(int size) {
            return new Family[size];
        }
    };
}
