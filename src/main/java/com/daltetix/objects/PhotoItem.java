/*
 * Describes one photo as Gson reads it: its number, a score, a ratable flag, and nested URL and
 * size objects. Unlike the read-only result classes, every field has a setter, so a photo can also
 * be built or changed in code.
 */
package com.daltetix.objects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

@SuppressWarnings({"unused", "Member", "WeakerAccess"})
public class PhotoItem implements Serializable {
    @SerializedName("pic_num")
    private String picNum;

    @SerializedName("score")
    private int score;

    // Kept as the int found in the JSON; there is no boolean accessor, so callers compare the
    // number themselves.
    @SerializedName("ratable")
    private int ratable;

    @SerializedName("url")
    private PhotoUrlItem url;

    @SerializedName("size")
    private PhotoSizeItem size;

    public String getPicNum() {
        return picNum;
    }

    public void setPicNum(String picNum) {
        this.picNum = picNum;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public int getRatable() {
        return ratable;
    }

    public void setRatable(int ratable) {
        this.ratable = ratable;
    }

    public PhotoUrlItem getUrl() {
        return url;
    }

    public void setUrl(PhotoUrlItem url) {
        this.url = url;
    }

    public PhotoSizeItem getSize() {
        return size;
    }

    public void setSize(PhotoSizeItem size) {
        this.size = size;
    }
}
