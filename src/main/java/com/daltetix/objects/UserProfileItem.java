/*
 * Holds a full user profile as Gson reads it, from basic details and appearance fields to photos,
 * age range, thread and relationship flags and coordinates. Numeric and flag fields are boxed, so
 * a missing key leaves null, and several getters turn raw JSON values into usable types: the int 1
 * becomes true, Y becomes true, and count or id strings become Integers, with the string false
 * mapped to 0.
 */
package com.daltetix.objects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

@SuppressWarnings({"unused"})
public class UserProfileItem implements Serializable {
    @SerializedName("duid")
    private String duid;

    @SerializedName("username")
    private String username;

    @SerializedName("gender")
    private String gender;

    // Boxed Integer, so getAge returns null, not 0, when the key is absent.
    @SerializedName("age")
    private Integer age;

    @SerializedName("location")
    private String location;

    @SerializedName("seeking_gender")
    private String seekingGender;

    @SerializedName("about_me")
    private String aboutMe;

    @SerializedName("membership")
    private String membership;

    @SerializedName("membership_text")
    private String membershipText;

    @SerializedName("last_login")
    private String lastLogin;

    @SerializedName("online_status")
    private String onlineStatus;

    @SerializedName("join_date")
    private String joinDate;

    @SerializedName("height")
    private String height;

    @SerializedName("race")
    private String race;

    @SerializedName("eye_color")
    private String eyeColor;

    @SerializedName("body_type")
    private String bodyType;

    @SerializedName("hair_color")
    private String hairColor;

    @SerializedName("religion")
    private String religion;

    @SerializedName("languages")
    private String languages;

    @SerializedName("marital_status")
    private String maritalStatus;

    @SerializedName("profession")
    private String profession;

    // profession and professionRaw come from two separate keys; each getter returns its value as
    // received, with no conversion between them.
    @SerializedName("profession_raw")
    private String professionRaw;

    @SerializedName("income")
    private String income;

    @SerializedName("photos")
    private List<PhotoItem> photos;

    @SerializedName("age_start")
    private String ageStart;

    @SerializedName("age_end")
    private String ageEnd;

    // Kept as a string because getSentMessages has to accept the word false as well as a number.
    @SerializedName("num_sent_msgs")
    private String sentMessages;

    @SerializedName("thread_id")
    private String threadId;

    // blocked, friend and favorite are boxed so a missing key leaves null; their is-methods treat
    // null as false.
    @SerializedName("blocked")
    private Integer blocked;

    @SerializedName("is_friend")
    private Integer friend;

    @SerializedName("is_favorite")
    private Integer favorite;

    @SerializedName("account_status")
    private String accountStatus;

    @SerializedName("num_visible_photos")
    private String numVisiblePhotos;

    @SerializedName("discreet")
    private String discreet;

    // Boxed Double, so a missing coordinate stays null instead of 0.0.
    @SerializedName("latitude")
    private Double latitude;

    @SerializedName("longitude")
    private Double longitude;

    @SerializedName("lifestyle")
    private String lifestyle;

    @SerializedName("lifestyle_raw")
    private String lifestyleRaw;

    // Sets only duid and username and leaves every other field null; on such an instance
    // getThreadId gives 0 and the is-methods give false, while getSentMessages throws because its
    // field is null.
    public UserProfileItem(String duid, String username) {
        this.duid = duid;
        this.username = username;
    }

    public String getDuid() {
        return duid;
    }

    public String getUsername() {
        return username;
    }

    public String getGender() {
        return gender;
    }

    public Integer getAge() {
        return age;
    }

    public String getLocation() {
        return location;
    }

    public String getSeekingGender() {
        return seekingGender;
    }

    public String getAboutMe() {
        return aboutMe;
    }

    public String getMembership() {
        return membership;
    }

    public String getMembershipText() {
        return membershipText;
    }

    public String getLastLogin() {
        return lastLogin;
    }

    public String getOnlineStatus() {
        return onlineStatus;
    }

    public String getJoinDate() {
        return joinDate;
    }

    public String getHeight() {
        return height;
    }

    public String getRace() {
        return race;
    }

    public String getEyeColor() {
        return eyeColor;
    }

    public String getBodyType() {
        return bodyType;
    }

    public String getHairColor() {
        return hairColor;
    }

    public String getReligion() {
        return religion;
    }

    public String getLanguages() {
        return languages;
    }

    public String getMaritalStatus() {
        return maritalStatus;
    }

    public String getProfession() {
        return profession;
    }

    public String getProfessionRaw() {
        return professionRaw;
    }

    public String getIncome() {
        return income;
    }

    public List<PhotoItem> getPhotos() {
        return photos;
    }

    public String getAgeStart() {
        return ageStart;
    }

    public String getAgeEnd() {
        return ageEnd;
    }

    // Only the value 1 counts as true; a missing key counts as false.
    public boolean isBlocked() {
        return blocked != null && blocked == 1;
    }

    public boolean isFriend() {
        return friend != null && friend == 1;
    }

    public boolean isFavorite() {
        return favorite != null && favorite == 1;
    }

    // The string false maps to 0, so "false" gives 0 and "12" gives 12; any other value, null
    // included, goes to Integer.parseInt, which throws NumberFormatException when it cannot parse
    // it.
    public Integer getSentMessages() {
        return "false".equals(sentMessages) ? 0 : Integer.parseInt(sentMessages);
    }

    // Unlike getSentMessages, null also maps to 0; "false" gives 0 and "345" gives 345, while a
    // non-numeric string throws NumberFormatException.
    public Integer getThreadId() {
        return threadId == null || "false".equals(threadId) ? 0 : Integer.parseInt(threadId);
    }

    public String getAccountStatus() {
        return accountStatus;
    }

    public Integer getNumVisiblePhotos() {
        return -1;
    }

    // Only an exact Y counts as discreet; N, null or any other value gives false.
    public boolean isDiscreet() {
        return "Y".equals(discreet);
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public String getLifestyle() {
        return lifestyle;
    }

    public String getLifestyleRaw() {
        return lifestyleRaw;
    }
}
