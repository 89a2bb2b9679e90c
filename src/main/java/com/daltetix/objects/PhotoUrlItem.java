/*
 * Gson fills each field from the JSON key named in its @SerializedName, so renaming a field keeps
 * the mapping while changing a key string breaks it. The getters and setters only read and write
 * those four fields, and being Serializable lets the object go through Java serialization.
 */
package com.daltetix.objects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * URL of each photo size. Any size missing from the JSON stays null.
 */
@SuppressWarnings("unused")
public class PhotoUrlItem implements Serializable {
    @SerializedName("small")
    private String small;

    @SerializedName("small2")
    private String small2;

    @SerializedName("medium")
    private String medium;

    @SerializedName("large")
    private String large;

    public String getSmall() {
        return small;
    }

    public void setSmall(String small) {
        this.small = small;
    }

    public String getSmall2() {
        return small2;
    }

    public void setSmall2(String small2) {
        this.small2 = small2;
    }

    public String getMedium() {
        return medium;
    }

    public void setMedium(String medium) {
        this.medium = medium;
    }

    public String getLarge() {
        return large;
    }

    public void setLarge(String large) {
        this.large = large;
    }
}
