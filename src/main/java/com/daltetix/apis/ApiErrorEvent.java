package com.daltetix.apis;

import android.text.TextUtils;

import com.daltetix.objects.ErrorItem;

import java.util.LinkedList;

import retrofit.RetrofitError;
import retrofit.client.Response;

import timber.log.Timber;

/**
 * Holds exactly one kind of failure: the field for the other kind stays null, so hasApiError() and
 * hasNetworkError() can tell which constructor built the event.
 */
public class ApiErrorEvent {

    /**
     * Hold those api errors which are returned in ApiResponse' errors array
     */
    private LinkedList<ErrorItem> apiErrors = null;

    /**
     * Hold network errors like timeout etc.
     */
    private RetrofitError networkError = null;

    /**
     * Hold either network- or api errors in one string.
     */
    private String errorString = null;

    /**
     * Hold the name of the invoking method.
     */
    private String invokingMethod = null;

    /**
     * Hold the url of an api-call which causes an error.
     */
    private String apiUrl = null;

    public ApiErrorEvent(Class<?> classOfInvokingMethod, RetrofitError error) {

        // getEnclosingMethod() returns null unless the passed class is declared inside a method,
        // so callers must pass a local or anonymous class, or this throws NullPointerException.
        this.invokingMethod = classOfInvokingMethod.getEnclosingMethod().getName();
        this.apiUrl = error.getUrl();

        // use this as indicator which error occured
        this.apiErrors = null;

        // set network error
        this.networkError = error;

        // set error string
        this.errorString = error.getMessage();

        Timber.d("ApiError(%s): %s", invokingMethod, errorString);
    }

    /**
     * errorItems must not be null, because TextUtils.join walks it and hasApiError() relies on it.
     * Items are joined with newlines, so two errors become two lines.
     */
    public ApiErrorEvent(Class<?> classOfInvokingMethod, Response apiResponse, LinkedList<ErrorItem> errorItems) {

        this.invokingMethod = classOfInvokingMethod.getEnclosingMethod().getName();
        this.apiUrl = apiResponse.getUrl();

        // set the errors array
        this.apiErrors = errorItems;

        // use this as indicator which error occured
        this.networkError = null;

        // set error string
        this.errorString = TextUtils.join("\n", errorItems);

        Timber.d("ApiError(%s): %s", invokingMethod, errorString);
    }

    public String getInvokingMethod() {
        return invokingMethod;
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public boolean hasApiError() {
        return (apiErrors != null);
    }

    public boolean hasNetworkError() {
        return (networkError != null);
    }

    public LinkedList<ErrorItem> getApiErrors() {
        return apiErrors;
    }

    public RetrofitError getNetworkError() {
        return networkError;
    }

    public String getErrorString() {
        return errorString;
    }

}
