/*
 * One user tile in a chat grid listing, built by Gson from the keys in its @SerializedName
 * annotations. Most values arrive as strings, and some getters convert them on read. getAge and
 * getNumberOfPics parse to int, isOnline compares onlineStatus with "ONLINE", and
 * isDiscreetProfile compares the "discreet" value with "Y". rating is the only field with a
 * setter, so it alone can change after parsing.
 */
package com.daltetix.objects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ChatGridItem implements Serializable {


    @SerializedName("age")
    private String age;

    @SerializedName("duid")
    private String duid;

    @SerializedName("username")
    private String username;

    @SerializedName("location")
    private String location;

    @SerializedName("latitude")
    private Double latitude;

    @SerializedName("longitude")
    private Double longitude;

    @SerializedName("gender")
    private String gender;

    @SerializedName("seeking")
    private String seeking;

    @SerializedName("pic")
    private String pic;

    @SerializedName("rating")
    private String rating;

    @SerializedName("npics")
    private String numberOfPics;

    @SerializedName("last_login")
    private String lastLogin;

    @SerializedName("online_status")
    private String onlineStatus;

    /**
     * The "discreet" key holds a flag string that isDiscreetProfile reads as a boolean.
     */
    @SerializedName("discreet")
    private String discreetProfile;

    /**
     * The nested "photos" JSON object is parsed into its own PhotoUrlItem.
     */
    @SerializedName("photos")
    private PhotoUrlItem photos;

    public ChatGridItem() {
    }


    @SuppressWarnings("UnusedDeclaration")
    public final String getDuid() {
        return duid;
    }


    @SuppressWarnings({"JavaDoc", "UnusedDeclaration"})
    final public String getPic() {
        return pic;
    }

    @SuppressWarnings({"JavaDoc", "UnusedDeclaration"})
    final public String getUsername() {
        return username;
    }

    @SuppressWarnings({"JavaDoc", "UnusedDeclaration"})
    final public int getAge() {
        // Parses on every call and auto-unboxes: "27" gives 27, while a null, empty or non-integer
        // string such as "27.5" throws NumberFormatException.
        return Integer.valueOf(age);
    }

    @SuppressWarnings({"JavaDoc", "UnusedDeclaration"})
    final public String getLocation() {
        return location;
    }


    @SuppressWarnings({"JavaDoc", "UnusedDeclaration"})
    final public String getOnlineStatus() {
        return onlineStatus;
    }


    @SuppressWarnings({"JavaDoc", "UnusedDeclaration"})
    final public boolean isOnline() {
        // Case-sensitive exact match, so "online" gives false; onlineStatus must be non-null or
        // equals throws NullPointerException.
        return onlineStatus.equals("ONLINE");
    }

    @SuppressWarnings({"JavaDoc", "UnusedDeclaration"})
    final public String getGender() {
        return gender;
    }

    final public String getSeeking() {
        return seeking;
    }

    @SuppressWarnings({"JavaDoc", "UnusedDeclaration"})
    final public String getLastLogin() {
        return lastLogin;
    }

    @SuppressWarnings({"JavaDoc", "UnusedDeclaration"})
    final public int getNumberOfPics() {
        // Parsed the same way as getAge: "4" gives 4, and anything that is not a decimal integer
        // throws NumberFormatException.
        return Integer.valueOf(numberOfPics);
    }


    @SuppressWarnings({"JavaDoc", "UnusedDeclaration"})
    final public boolean isDiscreetProfile() {
        // Only exactly "Y" counts as discreet ("y" or "N" give false); the field must be non-null
        // when this is called.
        return discreetProfile.equals("Y");
    }


    @SuppressWarnings({"JavaDoc", "UnusedDeclaration"})
    final public Double getLatitude() {
        return latitude;
    }

    @SuppressWarnings({"JavaDoc", "UnusedDeclaration"})
    final public Double getLongitude() {
        return longitude;
    }


    @SuppressWarnings({"JavaDoc", "UnusedDeclaration"})
    final public PhotoUrlItem getPhotos() {
        return photos;
    }

    final public String getRating() {
        return rating;
    }

    /**
     * Lets a caller overwrite the parsed rating in place, for example after the user rates this
     * profile.
     */
    final public void setRating(String rating) {
        this.rating = rating;
    }
}
