/*
 * Serializable holder for one goods category, carrying only its name, which is null until set.
 */
package com.dordevio.bbm.model;

import java.io.Serializable;

/**
 * 商品类型
 */
public class GoodsSortBase implements Serializable {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
