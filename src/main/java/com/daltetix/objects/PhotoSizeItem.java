/*
 * Maps the size block of a photo: four slots, small, small2, medium and large, each holding a
 * width and height in a nested PhotoSizeDimensionItem. A slot whose key is missing from the JSON
 * stays null, and a new PhotoSizeItem has all four slots null until its setters are called.
 */
package com.daltetix.objects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

@SuppressWarnings("unused")
public class PhotoSizeItem implements Serializable {
    @SerializedName("small")
    private PhotoSizeDimensionItem small;

    @SerializedName("small2")
    private PhotoSizeDimensionItem small2;

    @SerializedName("medium")
    private PhotoSizeDimensionItem medium;

    @SerializedName("large")
    private PhotoSizeDimensionItem large;

    public PhotoSizeDimensionItem getSmall() {
        return small;
    }

    public void setSmall(PhotoSizeDimensionItem small) {
        this.small = small;
    }

    public PhotoSizeDimensionItem getSmall2() {
        return small2;
    }

    public void setSmall2(PhotoSizeDimensionItem small2) {
        this.small2 = small2;
    }

    public PhotoSizeDimensionItem getMedium() {
        return medium;
    }

    public void setMedium(PhotoSizeDimensionItem medium) {
        this.medium = medium;
    }

    public PhotoSizeDimensionItem getLarge() {
        return large;
    }

    public void setLarge(PhotoSizeDimensionItem large) {
        this.large = large;
    }

    /**
     * One width and height pair, both ints; it is static, so it can be created without an
     * enclosing PhotoSizeItem, as PictureItem.copy does.
     */
    public static class PhotoSizeDimensionItem implements Serializable {
        @SerializedName("width")
        private int width;

        @SerializedName("height")
        private int height;

        /**
         * The only constructor takes both values, so code that builds a slot must supply the
         * dimensions up front; the setters can change them later.
         */
        public PhotoSizeDimensionItem(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public int getHeight() {
            return height;
        }

        public void setHeight(int height) {
            this.height = height;
        }
    }
}
