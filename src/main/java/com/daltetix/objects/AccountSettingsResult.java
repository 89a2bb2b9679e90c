/*
 * Holds a user's account settings as returned by the server, filled by Gson from the keys named in
 * each @SerializedName and read through getters only, since there are no setters. A missing key
 * leaves a boolean field false and the String fields and searchDistance null. Being Serializable
 * lets an instance be stored in an Intent or Bundle extra.
 */
package com.daltetix.objects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AccountSettingsResult implements Serializable {

    @SerializedName("email")
    private String email;

    @SerializedName("email_validated")
    private boolean emailValidated;

    @SerializedName("accept_email")
    private boolean acceptEmail;

    @SerializedName("accept_im")
    private boolean acceptIm;

    @SerializedName("inactive_profile")
    private boolean inactiveProfile;

    @SerializedName("discreet_profile")
    private boolean discreetProfile;

    @SerializedName("featured_profile")
    private boolean featuredProfile;

    @SerializedName("mobile_phone_no")
    private String mobilePhoneNo;

    @SerializedName("mobile_carrier")
    private String mobileCarrier;

    @SerializedName("push_enabled")
    private boolean pushEnabled;

    /**
     * Boxed Integer, so a response without "search_distance" gives null rather than 0, and callers
     * can tell "not set" from a real zero.
     */
    @SerializedName("search_distance")
    private Integer searchDistance;

    /**
     * Both range values are kept as the raw strings the server sends; nothing in this class splits
     * or parses them.
     */
    @SerializedName("lifestyle_range")
    private String lifestyleRange;

    @SerializedName("profession_range")
    private String professionRange;

    /**
     * Gson can call this public no-arg constructor to create the object before it sets the fields.
     */
    public AccountSettingsResult(){}

    public String getEmail() {
        return email;
    }

    public boolean isEmailValidated() {
        return emailValidated;
    }

    public boolean isAcceptEmail() {
        return acceptEmail;
    }

    public boolean isAcceptIm() {
        return acceptIm;
    }

    public boolean isInactiveProfile() {
        return inactiveProfile;
    }

    public boolean isDiscreetProfile() {
        return discreetProfile;
    }

    public boolean isFeaturedProfile() {
        return featuredProfile;
    }

    public String getMobilePhoneNo() {
        return mobilePhoneNo;
    }

    public String getMobileCarrier() {
        return mobileCarrier;
    }

    public boolean isPushEnabled() {
        return pushEnabled;
    }

    public Integer getSearchDistance() {
        return searchDistance;
    }

    public String getLifestyleRange() {
        return lifestyleRange;
    }

    public String getProfessionRange() {
        return professionRange;
    }

}
