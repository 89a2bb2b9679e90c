/*
 * Holds one message thread as Gson reads it from JSON, each field filled from the key in its
 * @SerializedName annotation. The thread's messages arrive as a list of MessageThreadItem, next to
 * per-thread details such as pictures, membership, online status and a blocked flag. Every member
 * is a getter, so values come only from deserialization.
 */
package com.daltetix.objects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class MessageThreadResult implements Serializable {
    @SerializedName("thread_id")
    private String threadId;

    @SerializedName("my_pic")
    private String myPic;

    @SerializedName("msg_duid")
    private String duid;

    @SerializedName("msg_membership")
    private String membership;

    @SerializedName("msg_pic")
    private String pic;

    @SerializedName("online_status")
    private String onlineStatus;

    @SerializedName("num_messages")
    private int numMessages;

    /**
     * Kept as an int because the JSON carries a number; isBlocked turns it into a boolean.
     */
    @SerializedName("user_blocked")
    private int blocked;

    @SerializedName("thread_messages")
    private List<MessageThreadItem> messages;

    @SerializedName("msg_username")
    private String username;

    @SerializedName("msg_account_status")
    private String accountStatus;

    public String getThreadId() {
        return threadId;
    }

    public String getMyPic() {
        return myPic;
    }

    public String getDuid() {
        return duid;
    }

    public String getMembership() {
        return membership;
    }

    public String getPic() {
        return pic;
    }

    public String getOnlineStatus() {
        return onlineStatus;
    }

    public int getNumMessages() {
        return numMessages;
    }

    public int getBlocked() {
        return blocked;
    }

    /**
     * Only the value 1 counts as blocked; 0 or any other number, including the default 0 when the
     * key is absent, gives false.
     */
    public boolean isBlocked() {
        return blocked == 1;
    }

    public List<MessageThreadItem> getMessages() {
        return messages;
    }

    public String getUsername() {
        return username;
    }

    public String getAccountStatus() {
        return accountStatus;
    }
}
