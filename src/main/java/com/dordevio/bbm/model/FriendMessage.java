/*
 * Plain data holder for one friend request: the sender's uid, name, photo, birthday, sex and
 * level, each a string that stays null until set. It defines no equals or hashCode, so two
 * requests compare equal only when they are the same object, unlike GroupBuyPerson or HelpBuy.
 */
package com.dordevio.bbm.model;

/**
 * 好友申请
 */
public class FriendMessage {

    private String name;
    private String photoUrl;
    private String birthday;
    private String sex;
    private String uid;
    private String level;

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

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }
}
