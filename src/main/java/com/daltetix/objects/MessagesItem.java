/*
 * Describes one entry in a message list as deserialized by Gson: the thread, the other user's
 * details, the last message and several flags. Most fields are read-only, but the blocked, viewed
 * and deletion flags can be changed after parsing, so an entry can be updated in place. The viewed
 * flag is stored as the string Y or N, as in the JSON, and its accessors convert it to and from
 * boolean.
 */
package com.daltetix.objects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

@SuppressWarnings({"unused", "RedundantIfStatement", "CanBeFinal"})
public class MessagesItem implements Serializable {
    @SerializedName("thread_id")
    private String threadId;

    @SerializedName("msg_duid")
    private String duid;

    @SerializedName("msg_username")
    private String username;

    @SerializedName("msg_pic")
    private String pic;

    @SerializedName("converted_time_sent")
    private String timeSent;

    @SerializedName("age")
    private String age;

    @SerializedName("gender")
    private String gender;

    @SerializedName("blocked")
    private boolean blocked;

    @SerializedName("last_message_from")
    private String lastMessageFrom;

    @SerializedName("favorite")
    private boolean favorite;

    @SerializedName("viewable")
    private boolean viewable;

    @SerializedName("mutual_match")
    private boolean mutualMatch;

    // Starts as N so an entry whose JSON lacks the key reads as not viewed; Gson builds this class
    // through its no-arg constructor, so this initializer runs before the JSON values are applied.
    @SerializedName("viewed")
    private String viewed = "N";

    @SerializedName("online_status")
    private String onlineStatus;

    @SerializedName("num_messages")
    private int numMessages;

    @SerializedName("message")
    private String message;

    @SerializedName("msg_account_status")
    private String msgAccountStatus;

    @SerializedName("lifestyle")
    private String lifestyle;

    @SerializedName("profession")
    private String profession;

    // transient keeps this local flag out of Java serialization and out of Gson's reading and
    // writing, so it is false after every parse or deserialization.
    private transient boolean markedForDeletion;

    public String getDuid() {
        return duid;
    }

    public boolean isMutualMatch() {
        return mutualMatch;
    }

    public String getOnlineStatus() {
        return onlineStatus;
    }

    public String getUsername() {
        return username;
    }

    public String getThreadId() {
        return threadId;
    }

    public String getTimeSent() {
        return timeSent;
    }

    public String getPic() {
        return pic;
    }

    public String getAge() {
        return age;
    }

    public String getGender() {
        return gender;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public String getMessage() {
        return message;
    }

    public boolean isViewable() {
        return viewable;
    }

    public String getViewed() {
        return viewed;
    }

    // Writes back the JSON form: true becomes Y and false becomes N.
    public void setViewed(boolean viewed) {
        this.viewed = viewed ? "Y" : "N";
    }

    // Only an exact Y counts as viewed; N, null or any other string gives false.
    public boolean isViewed() {
        return "Y".equals(viewed);
    }

    public String getMsgAccountStatus() {
        return msgAccountStatus;
    }

    public int getNumMessages() {
        return numMessages;
    }

    public String getLastMessageFrom() {
        return lastMessageFrom;
    }

    public String getLifestyle() {
        return lifestyle;
    }

    public String getProfession() {
        return profession;
    }

    public boolean isMarkedForDeletion() {
        return markedForDeletion;
    }

    public void setMarkedForDeletion(boolean markedForDeletion) {
        this.markedForDeletion = markedForDeletion;
    }
}
