package com.daltetix.apis;

import com.daltetix.objects.AccountSettingsResult;
import com.daltetix.objects.ChatGridResult;
import com.daltetix.objects.FacebookCheckResult;
import com.daltetix.objects.FullProfileResult;
import com.daltetix.objects.LocationResult;
import com.daltetix.objects.MatchGameItem;
import com.daltetix.objects.MessageThreadResult;
import com.daltetix.objects.MessagesResult;
import com.daltetix.objects.MutualMatchResult;
import com.daltetix.objects.ProfileItem;
import com.daltetix.objects.RegisterResult;
import com.daltetix.objects.UserMediaResult;
import com.daltetix.objects.UserProfileItem;
import com.daltetix.objects.UsernameSuggestionsResult;

import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.QueryMap;
import retrofit.mime.TypedFile;

import rx.Observable;

/**
 * Every endpoint posts to the same path, so the contents of params, not the method name, decide
 * what the server does. Methods with a Callback return at once and report later through it.
 * Methods returning Observable send nothing until subscribed. Where the callback takes a raw
 * ApiResponse, Gson has no type for result and builds generic maps and lists, so read success from
 * ok() and the errors list.
 */
public interface DaltetixServiceApi {

    /* ------------------------------------------------------------------------
     * POST REQUESTS
     * ------------------------------------------------------------------------ */



    /**
     * Asynchronous
     * Check register input field
     * ------------------------------------------------------------------------
     * @param params
     * @param callback
     */
    @POST("/main.php")
    void checkRegisterInput(
            @QueryMap Map<String, String> params,
            Callback<ApiResponse> callback
    );

    /**
     * Asynchronous
     * Register a new user
     * ------------------------------------------------------------------------
     * @param params
     * @param callback
     */
    @POST("/main.php")
    void register(
            @QueryMap Map<String, String> params,
            Callback<ApiResponse<RegisterResult>> callback
    );

    /**
     * Asynchronous
     * Check facebook account
     * ------------------------------------------------------------------------
     * @param params
     * @param callback
     */
    @POST("/main.php")
    void facebookCheck(
            @QueryMap Map<String, String> params,
            Callback<ApiResponse<FacebookCheckResult>> callback
    );

    /**
     * Asynchronous
     * Loads username suggestions
     * ------------------------------------------------------------------------
     * @param params
     * @param callback
     */
    @POST("/main.php")
    void getUsernameSugesstions(
            @QueryMap Map<String, String> params,
            Callback<ApiResponse<UsernameSuggestionsResult>> callback
    );

    /**
     * Asynchronous
     * Login
     * ------------------------------------------------------------------------
     * @param params
     * @return Observable of the profile response
     */
    @POST("/main.php")
    Observable<ApiResponse<ProfileItem>> login(
            @QueryMap Map<String, String> params
    );

    /**
     * Asynchronous
     * Report friend
     * ------------------------------------------------------------------------
     * @param params
     * @param callback
     */
    @POST("/main.php")
    void reportFriend(
            @QueryMap Map<String, String> params,
            Callback<ApiResponse> callback
    );

    /**
     * Asynchronous
     * Block friend
     * ------------------------------------------------------------------------
     * @param params
     * @param callback
     */
    @POST("/main.php")
    void blockFriend(
            @QueryMap Map<String, String> params,
            Callback<ApiResponse> callback
    );

    /**
     * Asynchronous
     * Unblock friend
     * ------------------------------------------------------------------------
     * @param params
     * @param callback
     */
    @POST("/main.php")
    void unblockFriend(
            @QueryMap Map<String, String> params,
            Callback<ApiResponse> callback
    );

    /**
     * Asynchronous
     * Delete friend
     * ------------------------------------------------------------------------
     * @param params
     * @param callback
     */
    @POST("/main.php")
    void deleteFriend(
            @QueryMap Map<String, String> params,
            Callback<ApiResponse> callback
    );

    /**
     * Asynchronous
     * Delete message thread
     * ------------------------------------------------------------------------
     * @param params
     * @param callback
     */
    @POST("/main.php")
    void deleteThread(
            @QueryMap Map<String, String> params,
            Callback<ApiResponse> callback
    );

    /**
     * Asynchronous
     * Fetch list of messages
     * ------------------------------------------------------------------------
     * @param params
     * @param callback
     */
    @POST("/main.php")
    void getMessages(
            @QueryMap Map<String, String> params,
            Callback<ApiResponse<MessagesResult>> callback
    );

    /**
     * Asynchronous
     * Fetch complete message thread.
     * ------------------------------------------------------------------------
     * @param params
     * @param callback
     */
    @POST("/main.php")
    void getMessageThread(
            @QueryMap Map<String, String> params,
            Callback<ApiResponse<MessageThreadResult>> callback
    );

    /**
     * Asynchronous
     * Fetch chat grid
     * ------------------------------------------------------------------------
     * @param params
     * @param callback
     */
    @POST("/main.php")
    void getChatGrid(
            @QueryMap Map<String, String> params,
            Callback<ApiResponse<ChatGridResult>> callback
    );

    /**
     * Asynchronous
     * Update profile information.
     * ------------------------------------------------------------------------
     * @param params
     * @param callback
     */
    @POST("/main.php")
    void editProfile(
            @QueryMap Map<String, String> params,
            Callback<ApiResponse> callback
    );

    /**
     * Asynchronous
     * Modify account settings.
     * ------------------------------------------------------------------------
     * @param params
     * @param callback
     */
    @POST("/main.php")
    void modAccountSettings(
            @QueryMap Map<String, String> params,
            Callback<ApiResponse> callback
    );

    /**
     * Asynchronous
     * Fetch account settings.
     * ------------------------------------------------------------------------
     * @param params
     * @param callback
     */
    @POST("/main.php")
    void getAccountSettings(
            @QueryMap Map<String, String> params,
            Callback<ApiResponse<AccountSettingsResult>> callback
    );

    /**
     * Asynchronous
     * Fetch another user's profile.
     * ------------------------------------------------------------------------
     * @param params
     * @param callback
     */
    @POST("/main.php")
    void getProfile(
            @QueryMap Map<String, String> params,
            Callback<ApiResponse<UserProfileItem>> callback
    );

    /**
     * Fetch complete profile data.
     * ------------------------------------------------------------------------
     * @param params
     */
    @POST("/main.php")
    Observable<ApiResponse<FullProfileResult>> getFullProfile(
            @QueryMap Map<String, String> params
    );

    /**
     * Fetch user media.
     * ------------------------------------------------------------------------
     * @param params
     */
    @POST("/main.php")
    Observable<ApiResponse<UserMediaResult>> getUserMedia(
            @QueryMap Map<String, String> params
    );

    /**
     * Asynchronous
     * Send feedback.
     * ------------------------------------------------------------------------
     * @param params
     * @param callback
     */
    @POST("/main.php")
    void sendFeedback(
            @QueryMap Map<String, String> params,
            Callback<ApiResponse> callback
    );

    /**
     * Asynchronous
     * Save user preferences.
     * ------------------------------------------------------------------------
     * @param params
     * @param callback
     */
    @POST("/main.php")
    void setPrefs(
            @QueryMap Map<String, String> params,
            Callback<ApiResponse> callback
    );

    /**
     * Asynchronous
     * Fetch match game users.
     * ------------------------------------------------------------------------
     * @param params
     * @param callback
     */
    @POST("/main.php")
    void getMatchGameUsers(
            @QueryMap Map<String, String> params,
            Callback<ApiResponse<List<MatchGameItem>>> callback
    );

    /**
     * The rating reply carries a MutualMatchResult in result. Since result is nullable, check ok()
     * before reading it.
     */
    @POST("/main.php")
    void rateUser(
            @QueryMap Map<String, String> params,
            Callback<ApiResponse<MutualMatchResult>> callback
    );

    /**
     * Multipart, yet params still go in the URL query string. Only the picture travels in the
     * body, as part "pic1".
     */
    @Multipart
    @POST("/main.php")
    void sendTempPic(
            @QueryMap Map<String, String> params,
            @Part("pic1") TypedFile pic1,
            Callback<ApiResponse> callback
    );

    /**
     * Unlike sendTempPic, the action and auth values travel as body parts "a" and "auth" next to
     * "pic1", not as query parameters.
     */
    @Multipart
    @POST("/main.php")
    void sendPic(
            @Part("a") String actionString,
            @Part("auth") String authString,
            @Part("pic1") TypedFile pic1,
            Callback<ApiResponse> callback
    );

    /**
     * Not multipart and uploads no file, so everything the server gets comes from params.
     */
    @POST("/main.php")
    void sendFacebookPic(
            @QueryMap Map<String, String> params,
            Callback<ApiResponse> callback
    );


    /**
     * Only a raw ApiResponse comes back. Success shows in ok() and errors, not in result.
     */
    @POST("/main.php")
    void deletePic(
            @QueryMap Map<String, String> params,
            Callback<ApiResponse> callback
    );

    /**
     * Asynchronous
     * ------------------------------------------------------------------------
     * @param params
     * @param callback
     */
    @POST("/main.php")
    void sendWink(
            @QueryMap Map<String, String> params,
            Callback<ApiResponse> callback
    );

    /**
     * Location lookup
     */
    @POST("/main.php")
    void simpleLookup(
            @QueryMap Map<String, String> params,
            Callback<ApiResponse<LocationResult>> callback
    );

    /**
     * Asynchronous
     * ------------------------------------------------------------------------
     * @param params
     * @param callback
     */
    @POST("/main.php")
    void setDefaultPicture(
            @QueryMap Map<String, String> params,
            Callback<ApiResponse> callback
    );

}
