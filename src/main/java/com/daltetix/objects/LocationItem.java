/*
 * One location from a location lookup; Gson fills its id, country, city and state codes, and
 * getters read them. toString prints all four values in a labelled, quoted form for logging.
 */
package com.daltetix.objects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class LocationItem implements Serializable {

    @SerializedName("location_id")
    private String locationId;

    @SerializedName("country_code")
    private String countryCode;

    @SerializedName("city_name")
    private String cityName;

    @SerializedName("state_code")
    private String stateCode;

    public LocationItem() {
    }


    @SuppressWarnings({"JavaDoc", "UnusedDeclaration"})
    public String getLocationId() {
        return this.locationId;
    }

    @SuppressWarnings({"JavaDoc", "UnusedDeclaration"})
    public String getCountryCode() {
        return this.countryCode;
    }

    @SuppressWarnings({"JavaDoc", "UnusedDeclaration"})
    public String getCityName() {
        return this.cityName;
    }

    @SuppressWarnings({"JavaDoc", "UnusedDeclaration"})
    public String getStateCode() {
        return this.stateCode;
    }


    @Override
    public String toString() {
        // A missing value prints as 'null' inside its quotes, for example cityName='null'.
        return "SerializedSimpleLookupLocation{" +
                "locationId='" + this.locationId + '\'' +
                ", countryCode='" + this.countryCode + '\'' +
                ", cityName='" + this.cityName + '\'' +
                ", stateCode='" + this.stateCode + '\'' +
                '}';
    }
}
