/*
 * Holds the server's answer to a Facebook account check: whether a user already exists, plus the
 * fuid, username, md5 and location fields. The nested "fb_row" object is parsed into a
 * FacebookCheckItem. Gson fills every field, and getters expose them read-only.
 */
package com.daltetix.objects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class FacebookCheckResult implements Serializable {
    //configure Gson serialized name to match JSON or else incoming results won't parse
    @SerializedName("user_exists")
    private boolean existingUser;

    @SerializedName("fuid")
    private String fuid;

    @SerializedName("username")
    private String username;

    @SerializedName("md5")
    private String md5;

    @SerializedName("location_id")
    private String locationId;

    @SerializedName("country_code")
    private String countryCode;

    @SerializedName("location_string")
    private String locationString;

    /**
     * The whole nested "fb_row" object becomes one FacebookCheckItem; it is null when the key is
     * missing.
     */
    @SerializedName("fb_row")
    private FacebookCheckItem facebookCheckItem;

    public FacebookCheckResult() {
    }

    /**
     * False both for an explicit false and when "user_exists" is absent, since the primitive then
     * keeps its default.
     */
    public boolean isExistingUser() {
        return this.existingUser;
    }

    public String getMd5() {
        return this.md5;
    }

    public String getFuid() {
        return this.fuid;
    }

    public String getUsername() {
        return this.username;
    }

    public String getLocationId() {
        return this.locationId;
    }

    public String getCountryCode() {
        return this.countryCode;
    }

    public String getLocationString() {
        return this.locationString;
    }

    public FacebookCheckItem getFacebookCheckItem() {
        return this.facebookCheckItem;
    }
}
