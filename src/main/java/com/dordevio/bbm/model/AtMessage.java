/*
 * Plain data holder for a message replying to the user. It holds the sender's name, photo and user
 * id, the message text, and the aid and fid identifiers, all strings filled by whoever parses the
 * server reply.
 */
package com.dordevio.bbm.model;

/**
 * 回复我的消息
 */
public class AtMessage {

    /**
     * Every field starts as null and is changed only by its setter, with no checks.
     */
    private String namePerson;
    private String photoUrl;
    private String text;
    private String userId;
    private String aid;
    private String fid;

    public String getNamePerson() {
        return namePerson;
    }

    public void setNamePerson(String namePerson) {
        this.namePerson = namePerson;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getAid() {
        return aid;
    }

    public void setAid(String aid) {
        this.aid = aid;
    }

    public String getFid() {
        return fid;
    }

    public void setFid(String fid) {
        this.fid = fid;
    }
}
