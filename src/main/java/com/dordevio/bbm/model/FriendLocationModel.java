/*
 * Plain data holder for one nearby person: profile fields such as name, photo, birthday, level and
 * sex, plus distance and time. Every value is a string, stored and returned exactly as given, with
 * no parsing or checks. No field has a default, so each getter returns null until its setter has
 * been called.
 */
package com.dordevio.bbm.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 附近的人
 */
public class FriendLocationModel {

    private String name;
    private String photoUrl;
    private String birthday;
    /**
     * level is kept as text, so a caller that needs a number must parse it; AppUtils.toInt would
     * turn a non-numeric level into 0.
     */
    private String level;
    private String distance;
    private String sex;
    private String time;
    private String uid;
    private String friendSort;
    private String helper;
    /**
     * There is no initial list. getTags returns null until setTags is called, and after that it
     * returns the very list that was passed in, so changes made through either reference are
     * shared.
     */
    private List<String> tags;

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

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getFriendSort() {
        return friendSort;
    }

    public void setFriendSort(String friendSort) {
        this.friendSort = friendSort;
    }

    public String getHelper() {
        return helper;
    }

    public void setHelper(String helper) {
        this.helper = helper;
    }

    public List<String> getTags() {
        return tags;
    }

    /**
     * Accepts only an ArrayList, although the field and the getter use List, so a caller holding
     * some other List must first wrap it in an ArrayList.
     */
    public void setTags(ArrayList<String> tags) {
        this.tags = tags;
    }
}
