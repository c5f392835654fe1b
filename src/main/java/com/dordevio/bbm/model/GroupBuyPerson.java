/*
 * Serializable record of one person signed up for a group buy, together with the count they want.
 * equals and hashCode use only uid.
 */
package com.dordevio.bbm.model;

import java.io.Serializable;

/**
 * 报名参团的人和他要的数量，同一 uid 即同一人
 */
public class GroupBuyPerson implements Serializable {

    /**
     * The strings start empty rather than null. uid and name have setters but no getters, so
     * outside code can read only photoUrl and count.
     */
    private String uid = "";
    private String name = "";
    private String photoUrl = "";
    private int count;

    public void setUid(String uid) {
        this.uid = uid;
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

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GroupBuyPerson)) {
            return false;
        }
        String otherUid = ((GroupBuyPerson) o).uid;
        // People are equal whenever their uids match, whatever their name or count. Because uid
        // defaults to "", any two people whose uid was never set are equal.
        return uid == null ? otherUid == null : uid.equals(otherUid);
    }

    @Override
    public int hashCode() {
        return uid == null ? 0 : uid.hashCode();
    }
}
