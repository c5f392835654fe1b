/*
 * Represents a user whose identity rests on uid alone. equals and hashCode compare only uid, so
 * Friend objects from different requests count as the same person in contains, remove or a
 * HashSet. It is Parcelable and writes and reads all eight fields in one fixed order. It is also
 * Serializable. cool carries a row's selected state in lists such as CallFriendFragment.
 */
package com.dordevio.bbm.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * 好友（用户），同一 uid 即同一人
 */
public class Friend implements Parcelable, Serializable {

    private String uid;
    private String name;
    private String photoUrl;
    private String phoneNumber;
    /**
     * Starts as the empty string, while the other strings start as null.
     */
    private String helper = "";
    private String sortLetters;
    private int level;
    /**
     * Selection mark. It takes no part in equals, so a selected copy and an unselected copy of one
     * user are equal.
     */
    private boolean cool;

    public Friend() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Changing one order without
     * the other scrambles every later field.
     */
    private Friend(Parcel in) {
        uid = in.readString();
        name = in.readString();
        photoUrl = in.readString();
        phoneNumber = in.readString();
        helper = in.readString();
        sortLetters = in.readString();
        level = in.readInt();
        // The flag travels as an int, 1 for true and 0 for false.
        cool = in.readInt() != 0;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getHelper() {
        return helper;
    }

    public void setHelper(String helper) {
        this.helper = helper;
    }

    public String getSortLetters() {
        return sortLetters;
    }

    public void setSortLetters(String sortLetters) {
        this.sortLetters = sortLetters;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public boolean getCool() {
        return cool;
    }

    public void setCool(boolean cool) {
        this.cool = cool;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Friend)) {
            return false;
        }
        String otherUid = ((Friend) o).uid;
        // Example: two Friends with uid 42 are equal even with different names. Two Friends with a
        // null uid are also equal.
        return uid == null ? otherUid == null : uid.equals(otherUid);
    }

    @Override
    public int hashCode() {
        // Agrees with equals: equal uids give equal hashes, and a null uid hashes to 0.
        return uid == null ? 0 : uid.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uid);
        dest.writeString(name);
        dest.writeString(photoUrl);
        dest.writeString(phoneNumber);
        dest.writeString(helper);
        dest.writeString(sortLetters);
        dest.writeInt(level);
        dest.writeInt(cool ? 1 : 0);
    }

    /**
     * Used by Parcelable to rebuild Friend objects and Friend arrays from a Parcel.
     */
    public static final Parcelable.Creator<Friend> CREATOR = new Parcelable.Creator<Friend>() {
        @Override
        public Friend createFromParcel(Parcel in) {
            return new Friend(in);
        }

        @Override
        public Friend[] newArray(int size) {
            return new Friend[size];
        }
    };
}
