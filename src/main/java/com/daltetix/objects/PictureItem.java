/*
 * Represents a picture with URLs and dimensions for four sizes, exposing flat getters that reach
 * into the nested PhotoUrlItem and PhotoSizeItem. Both nested objects start as new empty
 * instances, and Gson replaces them when the url or size key is present. copy pulls each field
 * from another picture through those getters and builds fresh size objects instead of sharing the
 * source's.
 */
package com.daltetix.objects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

@SuppressWarnings({"WeakerAccess", "unused"})
public class PictureItem implements Serializable {
    // id, userId, privatePic and isDefaultPic carry no @SerializedName, so Gson matches them by
    // their Java names.
    public int id;

    public int userId;

    public boolean privatePic;

    public boolean isDefaultPic;

    @SerializedName("pic_num")
    public String picNum;

    @SerializedName("url")
    public PhotoUrlItem urls = new PhotoUrlItem();

    @SerializedName("size")
    public PhotoSizeItem sizes = new PhotoSizeItem();

    public String getSmall() {
        return urls.getSmall();
    }

    public String getSmall2() {
        return urls.getSmall2();
    }

    public String getMedium() {
        return urls.getMedium();
    }

    public String getLarge() {
        return urls.getLarge();
    }

    // Each size getter dereferences its slot directly, so it throws NullPointerException when that
    // slot was never set, as in a freshly constructed instance.
    public int getSmallWidth() {
        return sizes.getSmall().getWidth();
    }

    public int getSmallHeight() {
        return sizes.getSmall().getHeight();
    }

    public int getSmall2Width() {
        return sizes.getSmall2().getWidth();
    }

    public int getSmall2Height() {
        return sizes.getSmall2().getHeight();
    }

    public int getMediumWidth() {
        return sizes.getMedium().getWidth();
    }

    public int getMediumHeight() {
        return sizes.getMedium().getHeight();
    }

    public int getLargeWidth() {
        return sizes.getLarge().getWidth();
    }

    public int getLargeHeight() {
        return sizes.getLarge().getHeight();
    }

    // Requires u to have all four size slots set, because the getters it calls read them directly.
    // URLs go into this object's own PhotoUrlItem and each dimension becomes a new
    // PhotoSizeDimensionItem, so later changes to u's size objects do not reach this one.
    public void copy(PictureItem u) {
        this.id = u.id;
        this.userId = u.userId;
        this.picNum = u.picNum;

        this.urls.setSmall(u.getSmall());
        this.sizes.setSmall(new PhotoSizeItem.PhotoSizeDimensionItem(u.getSmallWidth(), u.getSmallHeight()));

        this.urls.setSmall2(u.getSmall2());
        this.sizes.setSmall2(new PhotoSizeItem.PhotoSizeDimensionItem(u.getSmall2Width(), u.getSmall2Height()));

        this.urls.setMedium(u.getMedium());
        this.sizes.setMedium(new PhotoSizeItem.PhotoSizeDimensionItem(u.getMediumWidth(), u.getMediumHeight()));

        this.urls.setLarge(u.getLarge());
        this.sizes.setLarge(new PhotoSizeItem.PhotoSizeDimensionItem(u.getLargeWidth(), u.getLargeHeight()));

        this.privatePic = u.privatePic;
        this.isDefaultPic = u.isDefaultPic;
    }

    @Override
    public String toString() {
        return "PictureItem{"
                + "duid=" + id
                + ", duid=" + userId
                + ", privatePic=" + privatePic
                + ", isDefaultPic=" + isDefaultPic
                + ", picNum='" + picNum + '\''
                + ", urls=" + urls.toString()
                + ", sizes=" + sizes.toString()
                + '}';
    }
}
