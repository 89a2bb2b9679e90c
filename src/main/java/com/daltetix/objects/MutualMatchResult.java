/*
 * Read-only result of a mutual-match response deserialized by Gson, carrying a thread id, the
 * mutual_match flag, a username and a picture URL read from the pic_url key into the field pic.
 */
package com.daltetix.objects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class MutualMatchResult implements Serializable {
    @SerializedName("thread_id")
    private String threadId;

    @SerializedName("mutual_match")
    private boolean mutualMatch;

    @SerializedName("username")
    private String username;

    @SerializedName("pic_url")
    private String pic;

    public String getUsername() {
        return username;
    }

    public String getPic() {
        return pic;
    }

    public String getThreadId() {
        return threadId;
    }

    public boolean isMutualMatch() {
        return mutualMatch;
    }
}
