/*
 * Serializable holder for one vote option: its id, fid, title and uid as strings, which start as
 * null, and a vote count as an int, which starts at 0. It defines no equals or hashCode, so list
 * lookups match only the same object.
 */
package com.dordevio.bbm.model;

import java.io.Serializable;

/**
 * 投票选项
 */
public class VoteModel implements Serializable {

    private String id;
    private String fid;
    private String title;
    private String uid;
    private int number;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFid() {
        return fid;
    }

    public void setFid(String fid) {
        this.fid = fid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }
}
