/*
 * Maps a JSON object with keys 1, 2 and 3 to three public suggestion strings; a missing key leaves
 * its field null.
 */
package com.daltetix.objects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

@SuppressWarnings("Member")
public class UsernameSuggestionsResult implements Serializable {
    @SerializedName("1")
    public String suggestion1;

    @SerializedName("2")
    public String suggestion2;

    @SerializedName("3")
    public String suggestion3;
}
