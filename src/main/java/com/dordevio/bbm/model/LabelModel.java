/*
 * Parcelable label placed on a photo: the position is held as two doubles and every other field as
 * a string, so labels can travel between Android components inside an Intent or Bundle.
 * writeToParcel and the private Parcel constructor form a pair. CREATOR calls that constructor,
 * and it must read the ten values back in exactly the order they were written, with the strings
 * and the two doubles interleaved.
 */
package com.dordevio.bbm.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 照片上的标签。x、y 是标签圆点在照片上的位置（占照片宽、高的比例）；
 * align "1" 圆点在左、标签向右展开，"2" 圆点在右；flag "0" 商家（extra 为其 uid），
 * "1" 普通标签，"2" 商品（extra 为商品链接）。字段名即 /xinde/save 的 extra 里 JSON 的键。
 */
public class LabelModel implements Parcelable {

    /**
     * The strings start empty and align starts as "1". x and y start at 0 until they are set.
     */
    private String uid = "";
    private String id = "";
    private String pid = "";
    private String name = "";
    private double x;
    private double y;
    private String state = "";
    private String extra = "";
    private String align = "1";
    private String flag = "";

    public LabelModel() {
    }

    /**
     * Reads the values in the same order that writeToParcel writes them. Adding, removing or
     * reordering a field on one side and not the other shifts every later read and corrupts the
     * values that follow.
     */
    private LabelModel(Parcel in) {
        uid = in.readString();
        id = in.readString();
        pid = in.readString();
        name = in.readString();
        x = in.readDouble();
        y = in.readDouble();
        state = in.readString();
        extra = in.readString();
        align = in.readString();
        flag = in.readString();
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getAlign() {
        return align;
    }

    public void setAlign(String align) {
        this.align = align;
    }

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uid);
        dest.writeString(id);
        dest.writeString(pid);
        dest.writeString(name);
        dest.writeDouble(x);
        dest.writeDouble(y);
        dest.writeString(state);
        dest.writeString(extra);
        dest.writeString(align);
        dest.writeString(flag);
    }

    /**
     * Parcelable requires this to be a public static field named CREATOR, because Android looks it
     * up by that name to rebuild objects. Renaming it or reducing its visibility breaks
     * unparceling.
     */
    public static final Parcelable.Creator<LabelModel> CREATOR = new Parcelable.Creator<LabelModel>() {
        @Override
        public LabelModel createFromParcel(Parcel in) {
            return new LabelModel(in);
        }

        @Override
        public LabelModel[] newArray(int size) {
            // Returns an array of the requested size filled with nulls, used when an array of
            // labels is read from a Parcel.
            return new LabelModel[size];
        }
    };
}
