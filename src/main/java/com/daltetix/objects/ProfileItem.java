/*
 * Holds a user profile, mixing fields Gson maps from JSON keys with account fields such as email,
 * password, birthday and tokens, which have no @SerializedName and so match by their Java names.
 * Two convenience constructors build a minimal profile from an id, name, age and image ids, and
 * copy overwrites this object field by field from another profile. Every constructor sets pics to
 * an empty list, which copy needs from its source because it adds all of m.pics.
 */
package com.daltetix.objects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

@SuppressWarnings("UnusedDeclaration")
public class ProfileItem implements Serializable {
    /**
     * Image ids as integers, separate from the PictureItem objects held in pics.
     */
    public List<Integer> imgs;

    public List<PictureItem> pics;

    @SerializedName("username")
    public String name;

    @SerializedName("age")
    public String age;

    @SerializedName("gender")
    public String gender;

    @SerializedName("country_code")
    public String countryCode;

    @SerializedName("city_name")
    public String cityName;

    @SerializedName("lifestyle")
    public String userLifestyleOptions;

    @SerializedName("profession")
    public String profession;

    public String email;

    public String passwd;

    public Date birthday;

    public String fuid;

    public String accessToken;

    @SerializedName("duid")
    public String duid;

    @SerializedName("md5")
    public String md5;

    @SerializedName("location_id")
    public String locationId;

    @SerializedName("seeking")
    public String seeking;

    @SerializedName("main_pic")
    public String mainPic;

    @SerializedName("new_messages")
    public int newMessages;

    @SerializedName("has_mutual_match")
    public boolean hasMutualMatch;

    @SerializedName("show_popup")
    public int showPopup;

    @SerializedName("popup_id")
    public int popupId;

    @SerializedName("popup_url")
    public String popupUrl;

    public String auth;

    public ProfileItem() {
        pics = new LinkedList<>();
    }

    /**
     * Sets only the id, image ids, name and age; the lifestyle field gets a fixed placeholder text
     * and the rest stay null or zero. The caller's list is stored as given, not copied.
     */
    public ProfileItem(String userID, List<Integer> imgs, String userName, String userAge) {

        this.duid = userID;
        this.imgs = imgs;
        this.pics = new LinkedList<>();
        this.name = userName;
        this.age = userAge;
        this.userLifestyleOptions = "TELL YOU LATER";
    }

    /**
     * Same as the list form, but wraps a single image id in a new one-element list, so 7 gives
     * imgs = [7].
     */
    public ProfileItem(String userID, int imgs, String userName, String userAge) {
        this.duid = userID;
        this.imgs = new LinkedList<>();
        this.imgs.add(imgs);
        this.pics = new LinkedList<>();
        this.name = userName;
        this.age = userAge;
        this.userLifestyleOptions = "TELL YOU LATER";
    }

    /**
     * Overwrites this profile with m's values. imgs becomes a new list holding m's ids, or an
     * empty list when m.imgs is null, so the two profiles never share it. pics also becomes a new
     * list, but the PictureItem objects in it are shared with m, and m.pics must not be null. fuid
     * is replaced only when m has one, so an existing fuid survives a copy from a profile without
     * it.
     */
    public void copy(ProfileItem m) {
        this.duid = m.duid;

        this.imgs = new LinkedList<>();
        if (m.imgs != null) {
            for (Integer i : m.imgs) {
                this.imgs.add(i);
            }
        }

        this.pics = new LinkedList<>();
        this.pics.addAll(m.pics);

        this.name = m.name;
        this.age = m.age;
        this.gender = m.gender;
        this.email = m.email;
        this.passwd = m.passwd;
        this.birthday = m.birthday;

        if (m.fuid != null) {
            this.fuid = m.fuid;
        }

        this.accessToken = m.accessToken;
        this.duid = m.duid;
        this.md5 = m.md5;

        this.locationId = m.locationId;
        this.seeking = m.seeking;
        this.mainPic = m.mainPic;

        this.newMessages = m.newMessages;
        this.hasMutualMatch = m.hasMutualMatch;

        this.auth = m.auth;

        this.cityName = m.cityName;
        this.countryCode = m.countryCode;

        this.userLifestyleOptions = m.userLifestyleOptions;
        this.profession = m.profession;

        this.popupId = m.popupId;
        this.showPopup = m.showPopup;
        this.popupUrl = m.popupUrl;
    }

    @Override
    public String toString() {
        return "ProfileItem{" +
                "imgs=" + imgs +
                ", pics=" + pics +
                ", name='" + name + '\'' +
                ", age='" + age + '\'' +
                ", gender='" + gender + '\'' +
                ", email='" + email + '\'' +
                ", passwd='" + passwd + '\'' +
                ", birthday=" + birthday +
                ", fuid='" + fuid + '\'' +
                ", accessToken='" + accessToken + '\'' +
                ", duid='" + duid + '\'' +
                ", md5='" + md5 + '\'' +
                ", locationId='" + locationId + '\'' +
                ", seeking='" + seeking + '\'' +
                ", mainPic='" + mainPic + '\'' +
                ", newMessages=" + newMessages +
                ", hasMutualMatch=" + hasMutualMatch +
                ", cityName='" + cityName + '\'' +
                ", countryCode='" + countryCode + '\'' +
                ", profession='" + profession + '\'' +
                ", userLifestyleOptions='" + userLifestyleOptions + '\'' +
                ", auth='" + auth + '\'' +
                '}';
    }
}
