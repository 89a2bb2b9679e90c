/*
 * Reads a full user profile from server JSON and can merge it into a ProfileItem. Gson fills the
 * fields as strings, except ageStart and ageEnd, which are boxed Integers that stay null when
 * their keys are missing. convertToProfileItem builds a new ProfileItem whose identity and
 * credentials come from the logged-in user and whose profile facts come from this result. It
 * parses birth_date with the shared yyyy-MM-dd format on the way.
 */
package com.daltetix.objects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * A class used for mapping JSON to Java objects for a full user profile.
 */
public class FullProfileResult implements Serializable {

    @SerializedName("thread_id")
    private String duid;

    @SerializedName("threadId")
    private String threadId;

    @SerializedName("username")
    private String username;

    @SerializedName("gender")
    private String gender;

    @SerializedName("seeking_gender")
    private String seekingGender;

    @SerializedName("interested_in")
    private String interestedIn;

    @SerializedName("birth_date")
    private String birthDate;

    @SerializedName("age")
    private String age;

    @SerializedName("location_string")
    private String locationString;

    @SerializedName("country_code")
    private String countryCode;

    @SerializedName("state_code")
    private String stateCode;

    @SerializedName("location_id")
    private String locationId;

    @SerializedName("city_name")
    private String cityName;

    @SerializedName("about_me")
    private String aboutMe;

    @SerializedName("height")
    private String height;

    @SerializedName("eye_color")
    private String eyeColor;

    @SerializedName("body_type")
    private String bodyType;

    @SerializedName("hair_color")
    private String hairColor;

    @SerializedName("race")
    private String race;

    @SerializedName("religion")
    private String religion;

    @SerializedName("languages")
    private String languages;

    @SerializedName("marital_status")
    private String maritalStatus;

    @SerializedName("profession")
    private String profession;

    @SerializedName("income")
    private String income;

    @SerializedName("pics_only")
    private String picsOnly;

    /**
     * Boxed Integers, so an absent "age_start" or "age_end" gives null rather than 0.
     */
    @SerializedName("age_start")
    private Integer ageStart;

    @SerializedName("age_end")
    private Integer ageEnd;

    /**
     * The pattern expects a four-digit year, a two-digit month and a two-digit day separated by
     * hyphens, read in the default time zone. One instance is shared by every FullProfileResult.
     */
    private static final SimpleDateFormat birthDateFormat = new SimpleDateFormat("yyyy-MM-dd");

    public FullProfileResult() {
    }

    public String getDuid() {
        return this.duid;
    }

    public String getUsername() {
        return this.username;
    }

    public String getGender() {
        return this.gender;
    }

    public String getSeekingGender() {
        return this.seekingGender;
    }

    public String getInterestedIn() {
        return this.interestedIn;
    }

    public String getBirthDate() {
        return this.birthDate;
    }

    public String getAge() {
        return this.age;
    }

    public String getLocationString() {
        return this.locationString;
    }

    public String getCountryCode() {
        return this.countryCode;
    }

    public String getStateCode() {
        return this.stateCode;
    }

    public String getLocationId() {
        return this.locationId;
    }

    public String getCityName() {
        return this.cityName;
    }

    public String getAboutMe() {
        return this.aboutMe;
    }

    public String getHeight() {
        return this.height;
    }

    public String getEyeColor() {
        return this.eyeColor;
    }

    public String getBodyType() {
        return this.bodyType;
    }

    public String getHairColor() {
        return this.hairColor;
    }

    public String getRace() {
        return this.race;
    }

    public String getReligion() {
        return this.religion;
    }

    public String getLanguages() {
        return this.languages;
    }

    public String getMaritalStatus() {
        return this.maritalStatus;
    }

    public String getProfession() {
        return this.profession;
    }

    public String getIncome() {
        return this.income;
    }

    public String getPicsOnly() {
        return this.picsOnly;
    }

    public Integer getAgeStart() {
        return this.ageStart;
    }

    public Integer getAgeEnd() {
        return this.ageEnd;
    }

    public String getThreadId() {
        return this.threadId;
    }

    /**
     * Only gender, locationId, age, birthday, seeking, name, countryCode and cityName come from
     * this result. Fields such as aboutMe, height or income are not carried over, and loggedUser
     * must be non-null because its fields are read directly.
     */
    public ProfileItem convertToProfileItem(ProfileItem loggedUser) {
        ProfileItem fullProfileResult = new ProfileItem();

        // Identity and credential fields come from the logged-in user, not from this profile, so
        // the new object still belongs to the current account.
        fullProfileResult.duid = loggedUser.duid;
        fullProfileResult.email = loggedUser.email;
        fullProfileResult.passwd = loggedUser.passwd;
        fullProfileResult.md5 = loggedUser.md5;
        // Lowercased so that "Male" becomes "male"; gender must be non-null here or toLowerCase
        // throws.
        fullProfileResult.gender = this.gender.toLowerCase();
        fullProfileResult.locationId = this.locationId;
        fullProfileResult.age = this.age;
        try {
            // A string whose start does not match the pattern raises ParseException, which is
            // swallowed, so birthday keeps whatever new ProfileItem() gave it.
            fullProfileResult.birthday = birthDateFormat.parse(this.birthDate);
        } catch (ParseException pe) {
            //parse error
        }
        // Lowercased the same way as gender, so seekingGender must also be non-null.
        fullProfileResult.seeking = this.seekingGender.toLowerCase();
        // The profile's username becomes the ProfileItem's name.
        fullProfileResult.name = this.username;
        fullProfileResult.countryCode = this.countryCode;
        fullProfileResult.cityName = this.cityName;

        //items not part of the full profile are kept from the logged user
        fullProfileResult.mainPic = loggedUser.mainPic;
        fullProfileResult.newMessages = loggedUser.newMessages;
        fullProfileResult.hasMutualMatch = loggedUser.hasMutualMatch;
        fullProfileResult.pics = loggedUser.pics;

        // A new object is returned; loggedUser's own fields are only read, never assigned.
        return fullProfileResult;
    }

}
