/*
 * Serializable holder for one help entry: the poster's uid, name, photo, level and helper value,
 * the text, time, photo, comment, thank text, state and voted value, all as strings, plus lists of
 * attached goods, vote options and mentioned users. Equality and hashing use fid alone, so
 * contains, indexOf and hash-based collections treat two objects with the same fid as the same
 * entry.
 */
package com.dordevio.bbm.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 求助（回复列表也用它，fid 存回复的 cid），同一 fid 即同一条
 */
public class HelpBuy implements Serializable {

    /**
     * Every string starts empty and every list starts as a new empty ArrayList, so a fresh object
     * returns null from a getter only if that field's setter was given null.
     */
    private String fid = "";
    private String userId = "";
    private String namePerson = "";
    private String photoUrl = "";
    private String level = "";
    private String helper = "";
    private String text = "";
    private String time = "";
    private String photoThingUrl = "";
    private String comment = "";
    private String thankText = "";
    private String state = "";
    private String voted = "";
    /**
     * Each object creates its own three lists, so instances share a list only after a setter
     * stores an outside one. Serializing the record requires every element type to be
     * Serializable; GoodsModel and VoteModel are.
     */
    private ArrayList<GoodsModel> goodsModelList = new ArrayList<GoodsModel>();
    private ArrayList<VoteModel> voteModelArrayList = new ArrayList<VoteModel>();
    private ArrayList<Friend> atUserList = new ArrayList<Friend>();

    public String getFid() {
        return fid;
    }

    public void setFid(String fid) {
        this.fid = fid;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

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

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getHelper() {
        return helper;
    }

    public void setHelper(String helper) {
        this.helper = helper;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getPhotoThingUrl() {
        return photoThingUrl;
    }

    public void setPhotoThingUrl(String photoThingUrl) {
        this.photoThingUrl = photoThingUrl;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getThankText() {
        return thankText;
    }

    public void setThankText(String thankText) {
        this.thankText = thankText;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getVoted() {
        return voted;
    }

    public void setVoted(String voted) {
        this.voted = voted;
    }

    public ArrayList<GoodsModel> getGoodsModelList() {
        return goodsModelList;
    }

    /**
     * Stores the caller's own list, so later edits to that list change this record; passing null
     * makes getGoodsModelList return null.
     */
    public void setGoodsModelList(ArrayList<GoodsModel> goodsModelList) {
        this.goodsModelList = goodsModelList;
    }

    public ArrayList<VoteModel> getVoteModelArrayList() {
        return voteModelArrayList;
    }

    public void setVoteModelArrayList(ArrayList<VoteModel> voteModelArrayList) {
        this.voteModelArrayList = voteModelArrayList;
    }

    public ArrayList<Friend> getAtUserList() {
        return atUserList;
    }

    public void setAtUserList(ArrayList<Friend> atUserList) {
        this.atUserList = atUserList;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof HelpBuy)) {
            return false;
        }
        String otherFid = ((HelpBuy) o).fid;
        // The comparison is null-safe. Because fid defaults to "", two records whose fid was never
        // set are equal to each other.
        return fid == null ? otherFid == null : fid.equals(otherFid);
    }

    @Override
    public int hashCode() {
        // Hashes only fid, to stay consistent with equals. Changing fid while the record sits in a
        // HashSet, or while it is a HashMap key, leaves it stored under its old hash.
        return fid == null ? 0 : fid.hashCode();
    }
}
