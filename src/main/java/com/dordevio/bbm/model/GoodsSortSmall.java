/*
 * Serializable holder for a small goods category: a name, a number kept as text, and the
 * GoodsSortBase entries under it.
 */
package com.dordevio.bbm.model;

import java.io.Serializable;
import java.util.List;

/**
 * 商品小类
 */
public class GoodsSortSmall implements Serializable {

    private String name;
    private String number;
    private List<GoodsSortBase> sortBaseList;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public List<GoodsSortBase> getSortBaseList() {
        return sortBaseList;
    }

    /**
     * Stores the given list itself, so later changes to that list show through getSortBaseList;
     * null is stored as null.
     */
    public void setSortBaseList(List<GoodsSortBase> sortBaseList) {
        this.sortBaseList = sortBaseList;
    }
}
