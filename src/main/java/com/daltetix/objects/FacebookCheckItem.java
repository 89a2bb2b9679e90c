/*
 * Holds the Facebook profile row that FacebookCheckResult carries under "fb_row". Gson fills each
 * field from the key in its annotation, and getters expose them read-only. Name parts, picture
 * URLs with and without logo, birthday, locale, the two email values and the is_app_user and
 * can_post flags come across exactly as given. A missing key leaves a string null and a boolean
 * false.
 */
package com.daltetix.objects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class FacebookCheckItem implements Serializable {

    @SerializedName("first_name")
    private String firstName;

    @SerializedName("middle_name")
    private String middleName;

    @SerializedName("last_name")
    private String lastName;

    @SerializedName("name")
    private String name;

    @SerializedName("pic_small")
    private String picSmall;

    /**
     * Each pic_* key and each *_with_logo counterpart is a separate field, so one URL being
     * present says nothing about the others.
     */
    @SerializedName("pic_big")
    private String picBig;

    @SerializedName("pic_square")
    private String picSquare;

    @SerializedName("pic")
    private String pic;

    /**
     * Kept as the raw birthday string; unlike FullProfileResult, this class does no date parsing.
     */
    @SerializedName("birthday")
    private String birthday;

    @SerializedName("sex") //NOTE: this maps to "gender" in other places...
    private String gender;

    /**
     * The annotation, not the field name, binds this to "is_app_user"; a missing key reads as
     * false through isAppUser.
     */
    @SerializedName("is_app_user")
    private boolean isAppUser;

    @SerializedName("locale")
    private String locale;

    @SerializedName("profile_url")
    private String profileUrl;

    @SerializedName("pic_small_with_logo")
    private String picSmallWithLogo;

    @SerializedName("pic_big_with_logo")
    private String picBigWithLogo;

    @SerializedName("pic_square_with_logo")
    private String picSquareWithLogo;

    @SerializedName("pic_with_logo")
    private String picWithLogo;

    /**
     * contact_email and email are separate keys and are never merged: getContactEmail does not
     * fall back to email when its own key is absent.
     */
    @SerializedName("contact_email")
    private String contactEmail;

    @SerializedName("email")
    private String email;

    @SerializedName("third_party_id")
    private String thirdPartyId;

    /**
     * Parsed from "can_post"; false both when the server says false and when the key is missing.
     */
    @SerializedName("can_post")
    private boolean canPost;

    /**
     * Public no-arg constructor that Gson can call before setting the fields.
     */
    public FacebookCheckItem() {
    }


    @SuppressWarnings({"JavaDoc", "UnusedDeclaration"})
    public String getFirstName() {
        return firstName;
    }

    @SuppressWarnings({"JavaDoc", "UnusedDeclaration"})
    public String getMiddleName() {
        return middleName;
    }

    @SuppressWarnings({"JavaDoc", "UnusedDeclaration"})
    public String getLastName() {
        return lastName;
    }

    @SuppressWarnings({"JavaDoc", "UnusedDeclaration"})
    public String getName() {
        return name;
    }

    @SuppressWarnings({"JavaDoc", "UnusedDeclaration"})
    public String getPicSmall() {
        return picSmall;
    }

    @SuppressWarnings({"JavaDoc", "UnusedDeclaration"})
    public String getPicBig() {
        return picBig;
    }

    @SuppressWarnings({"JavaDoc", "UnusedDeclaration"})
    public String getPicSquare() {
        return picSquare;
    }

    @SuppressWarnings({"JavaDoc", "UnusedDeclaration"})
    public String getPic() {
        return pic;
    }

    @SuppressWarnings({"JavaDoc", "UnusedDeclaration"})
    public String getBirthday() {
        return birthday;
    }

    @SuppressWarnings({"JavaDoc", "UnusedDeclaration"})
    public String getGender() {
        // Returns the value of the "sex" key, since that is the key this field is bound to.
        return gender;
    }

    @SuppressWarnings({"JavaDoc", "UnusedDeclaration"})
    public boolean isAppUser() {
        return isAppUser;
    }

    @SuppressWarnings({"JavaDoc", "UnusedDeclaration"})
    public String getLocale() {
        return locale;
    }

    @SuppressWarnings({"JavaDoc", "UnusedDeclaration"})
    public String getProfileUrl() {
        return profileUrl;
    }

    @SuppressWarnings({"JavaDoc", "UnusedDeclaration"})
    public String getPicSmallWithLogo() {
        return picSmallWithLogo;
    }

    @SuppressWarnings({"JavaDoc", "UnusedDeclaration"})
    public String getPicBigWithLogo() {
        return picBigWithLogo;
    }

    @SuppressWarnings({"JavaDoc", "UnusedDeclaration"})
    public String getPicSquareWithLogo() {
        return picSquareWithLogo;
    }

    @SuppressWarnings({"JavaDoc", "UnusedDeclaration"})
    public String getPicWithLogo() {
        return picWithLogo;
    }

    @SuppressWarnings({"JavaDoc", "UnusedDeclaration"})
    public String getContactEmail() {
        return contactEmail;
    }

    @SuppressWarnings({"JavaDoc", "UnusedDeclaration"})
    public String getEmail() {
        return email;
    }

    @SuppressWarnings({"JavaDoc", "UnusedDeclaration"})
    public String getThirdPartyId() {
        return thirdPartyId;
    }

    @SuppressWarnings({"JavaDoc", "UnusedDeclaration"})
    public boolean isCanPost() {
        return canPost;
    }
}
