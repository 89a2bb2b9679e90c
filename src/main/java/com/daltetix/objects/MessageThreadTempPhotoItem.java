/*
 * Read-only holder for a photo deserialized by Gson, pairing its URL and size objects with a
 * duration and two times, access_time and delete_time, kept as the strings received.
 */
package com.daltetix.objects;

import com.google.gson.annotations.SerializedName;

public class MessageThreadTempPhotoItem {
    @SerializedName("urls")
    private PhotoUrlItem urls;

    @SerializedName("sizes")
    private PhotoSizeItem sizes;

    @SerializedName("duration")
    private int duration;

    @SerializedName("access_time")
    private String accessTime;

    @SerializedName("delete_time")
    private String deleteTime;

    public PhotoUrlItem getUrls() {
        return urls;
    }

    public PhotoSizeItem getSizes() {
        return sizes;
    }

    public int getDuration() {
        return duration;
    }

    public String getAccessTime() {
        return accessTime;
    }

    public String getDeleteTime() {
        return deleteTime;
    }
}
