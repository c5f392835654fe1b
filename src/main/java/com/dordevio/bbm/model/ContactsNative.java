/*
 * Data holder for one phone contact: name, phone number, icon and an int state that is 0 until
 * set. The accessors store and return values without checks.
 */
package com.dordevio.bbm.model;

/**
 * 手机通讯录联系人
 */
public class ContactsNative {

    private String name;
    private String phone;
    private String icon;
    private int state;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
