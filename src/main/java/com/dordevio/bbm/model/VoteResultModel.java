/*
 * Plain holder for one option's result. It keeps the count as a string and the voters as a list of
 * Friend, each stored as given.
 */
package com.dordevio.bbm.model;

import java.util.ArrayList;

/**
 * 一个投票选项的结果：选项、票数、投票的人
 */
public class VoteResultModel {

    private String text;
    private String number;
    private ArrayList<Friend> friends;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * Returns null until setFriends is called, because the list has no initial value.
     */
    public ArrayList<Friend> getFriends() {
        return friends;
    }

    public void setFriends(ArrayList<Friend> friends) {
        this.friends = friends;
    }
}
