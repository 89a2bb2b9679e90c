/*
 * Wraps a location lookup response: found is the match count from "found", and locations is the
 * LocationItem list from the "location" key. toString renders both, and the list's own toString
 * calls each LocationItem's toString.
 */
package com.daltetix.objects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class LocationResult implements Serializable {

    @SerializedName("found")
    private int found;

    @SerializedName(value = "location")
    private List<LocationItem> locations;

    public LocationResult() {
    }

    @SuppressWarnings({"JavaDoc", "UnusedDeclaration"})
    public int getFound() {
        return found;
    }

    @SuppressWarnings({"JavaDoc", "UnusedDeclaration"})
    public List<LocationItem> getLocations() {
        return locations;
    }

    @Override
    public String toString() {
        // When the list is null the expression still yields null, and concatenation prints
        // "locations=null".
        return "SerializedSimpleLookupResult{" +
                "found=" + found +
                ", locations=" + (locations == null ? locations : locations.toString()) +
                '}';
    }
}
