/*
 * One candidate in the match game, filled by Gson from its annotated keys, with the nested
 * "profile" object parsed into a UserProfileItem. shown is transient, so neither Gson nor Java
 * serialization stores it. It starts false on every parse and comes back false after
 * deserialization.
 */
package com.daltetix.objects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class MatchGameItem implements Serializable {

    @SerializedName("duid")
    private String duid;

    @SerializedName("username")
    private String username;

    @SerializedName("gender")
    private String gender;

    @SerializedName("seeking")
    private String seeking;

    @SerializedName("location")
    private String location;

    @SerializedName("pic")
    private String pic;

    @SerializedName("pic_num")
    private String picNum;

    /**
     * age_start and age_end arrive here as strings, while FullProfileResult reads the same keys as
     * Integer.
     */
    @SerializedName("age_start")
    private String ageStart;

    @SerializedName("age_end")
    private String ageEnd;

    @SerializedName("profile")
    private UserProfileItem profile;

    /**
     * Local display state only: set through setShown and never sent or received.
     */
    private transient boolean shown = false;

    public MatchGameItem() {
    }

    public boolean isShown() {
        return shown;
    }

    /**
     * Returns this so the call can be chained, e.g. item.setShown(true).getDuid().
     */
    public MatchGameItem setShown(boolean shown) {
        this.shown = shown;
        return this;
    }

    @SuppressWarnings("UnusedDeclaration")
    public String getDuid() {
        return duid;
    }

    @SuppressWarnings("UnusedDeclaration")
    public String getUsername() {
        return username;
    }

    @SuppressWarnings("UnusedDeclaration")
    public String getGender() {
        return gender;
    }

    @SuppressWarnings("UnusedDeclaration")
    public String getSeeking() {
        return seeking;
    }


    @SuppressWarnings("UnusedDeclaration")
    public String getLocation() {
        return location;
    }

    @SuppressWarnings({"JavaDoc", "UnusedDeclaration"})
    public String getPic() {
        return pic;
    }

    @SuppressWarnings("UnusedDeclaration")
    public String getPicNum() {
        return picNum;
    }

    @SuppressWarnings("UnusedDeclaration")
    public String getAgeStart() {
        return ageStart;
    }

    @SuppressWarnings("UnusedDeclaration")
    public String getAgeEnd() {
        return ageEnd;
    }

    @SuppressWarnings("UnusedDeclaration")
    public UserProfileItem getProfile() {
        return profile;
    }
}
