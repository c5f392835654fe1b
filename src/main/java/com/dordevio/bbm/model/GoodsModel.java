/*
 * Serializable data holder for one goods item, with price and comment count kept as strings.
 * Identity rests on id alone, so equals, hashCode and any hash-based collection treat two items
 * with the same id as one, even when their other fields differ.
 */
package com.dordevio.bbm.model;

import java.io.Serializable;

/**
 * 商品，同一 id 即同一商品
 */
public class GoodsModel implements Serializable {

    private String id;
    private String url;
    private String price;
    private String image;
    private String text;
    private String commentNumber;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getCommentNumber() {
        return commentNumber;
    }

    public void setCommentNumber(String commentNumber) {
        this.commentNumber = commentNumber;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GoodsModel)) {
            return false;
        }
        String otherId = ((GoodsModel) o).id;
        // The comparison is null-safe: two items that both lack an id are equal, and an item with
        // an id never equals one without.
        return id == null ? otherId == null : id.equals(otherId);
    }

    @Override
    public int hashCode() {
        // Hashes only id, returning 0 for a null id, so it stays consistent with equals. Changing
        // id after an item is put in a HashSet or used as a HashMap key leaves it stored under its
        // old hash.
        return id == null ? 0 : id.hashCode();
    }
}
