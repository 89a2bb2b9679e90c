package com.daltetix.apis;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.daltetix.objects.ErrorItem;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.Map;

/**
 * API Response object implementation
 * Our REST Api returns JSON which is mapped to this class using Gson
 * ------------------------------------------------------------------------------------------------
 * @param <T> Input type of the result field of the JSON
 */
public class ApiResponse<T> implements Serializable {

    @SerializedName("input")
    private Map<String, String> input;
    /**
     * ApiResponseDeserializer turns a string, a string array or a key/value object into an array
     * of key/value objects first, so this list can be filled from any of those forms.
     */
    @SerializedName("errors")
    private LinkedList<ErrorItem> errors;
    /**
     * Stays null when the response has no result or it is JSON null, so check ok() or null before
     * use.
     */
    @SerializedName("result")
    @Nullable
    private T result;
    @SerializedName("status")
    private int status;
    @SerializedName("show_ad")
    private String showAd;
    @SerializedName("auth")
    private String auth;
    @SerializedName("account_status")
    private String accountStatus;


    /**
     * A simple method for determining if this object contains our JSON success indicator "status"
     * @return True if status field in JSON is greater 0, False otherwise
     */
    public final boolean ok() {
        // Any positive status counts as success; zero, negatives and a missing field (Gson leaves
        // the int at 0) all read as failure.
        return status > 0;
    }

    /**
     * Returns status value from JSON as integer
     * @return Integer value
     */
    public final int getStatus() {
        return status;
    }

    /**
     * Returns a list of input values from JSON with type Map<String, String>
     * @return list of input variables
     */
    public final Map<String, String> getInput() {
        return input;
    }

    /**
     * Returns the result field of this object as defined in class declaration
     * @return  The result field
     */
    public final T getResult() {
        return result;
    }

    /**
     * Returns a list of ErrorItems represented by errors field from JSON
     * @return List of ErrorItems
     */
    public final LinkedList<ErrorItem> getErrors() {
        return errors;
    }

    /**
     * Returns the errors from JSON as string using toString() method of ErrorItem objects
     * ComaSpace delimiter is used
     * @return The error string
     */
    public final String getErrorsAsString() {
        return getErrorsAsString(", ");
    }

    /**
     * Returns the errors from JSON as string using toString() method of ErrorItem objects
     * Custom delimiter is used
     * @param delimiter: The string which is used to delimit single errors
     * @return The error string
     */
    public final String getErrorsAsString(String delimiter) {
        // errors is null when the response has no errors field, and TextUtils.join needs a list.
        // For items "a" and "b" with ", " the result is "a, b"; a single item gets no delimiter.
        return TextUtils.join(delimiter, errors);
    }

    /**
     * Returns value of show_ad field of JSON
     * @return String value
     */
    public final String getShowAd() {
        return showAd;
    }

    /**
     * Returns authkey
     */
    public final String getAuth() {
        return auth;
    }

    /**
     * Returns the status of the account of the user
     * @return String
     */
    public final String getAccountStatus() {
        return accountStatus;
    }
}
