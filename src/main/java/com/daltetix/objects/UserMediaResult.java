/*
 * Carries another user's photos and profile details as Gson reads them, through public fields with
 * matching getters. The blocked and is_favorite keys arrive as ints, and isBlocked and isFavorite
 * turn them into booleans by comparing with 1.
 */
package com.daltetix.objects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

@SuppressWarnings({"unused", "Member", "WeakerAccess"})
public class UserMediaResult implements Serializable {
    @SerializedName("photos")
    public List<PictureItem> pics;

    @SerializedName("age")
    public String age;

    @SerializedName("gender")
    public String gender;

    @SerializedName("blocked")
    public int blocked;

    @SerializedName("is_favorite")
    public int favorite;

    // Primitive doubles, so a missing coordinate reads as 0.0 rather than null.
    @SerializedName("latitude")
    public double latitude;

    @SerializedName("longitude")
    public double longitude;

    @SerializedName("username")
    public String username;

    @SerializedName("lifestyle")
    public String lifestyle;

    @SerializedName("profession")
    public String profession;

    public List<PictureItem> getPics() {
        return pics;
    }

    public String getAge() {
        return age;
    }

    public String getGender() {
        return gender;
    }

    public int getBlocked() {
        return blocked;
    }

    // Goes through getBlocked, so only 1 is true; 0, 2, or a missing key, which leaves 0, gives
    // false.
    public boolean isBlocked() {
        return getBlocked() == 1;
    }

    public int getFavorite() {
        return favorite;
    }

    public boolean isFavorite() {
        return getFavorite() == 1;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getUsername() {
        return username;
    }

    public String getLifestyle() {
        return lifestyle;
    }

    public String getProfession() {
        return profession;
    }
}
