/*
 * One message in a message thread, parsed by Gson with two nested objects: time_sent_ago into a
 * TimeSentAgoItem and temp_photo into a MessageThreadTempPhotoItem. The viewed flag is a "Y"/"N"
 * string, and isViewed turns it into a boolean. The raw time_sent and the server-formatted
 * converted_time_sent are kept side by side.
 */
package com.daltetix.objects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class MessageThreadItem implements Serializable {

    @SerializedName("msg_id")
    private String msgId;

    @SerializedName("type")
    private String type;

    /**
     * The initializer gives "N" when a response has no "viewed" key, so isViewed reports false for
     * it.
     */
    @SerializedName("viewed")
    private String viewed = "N";

    @SerializedName("to_duid")
    private String toDuid;

    @SerializedName("from_duid")
    private String fromDuid;

    @SerializedName("time_sent")
    private String timeSent;

    @SerializedName("message")
    private String message;

    /**
     * Declared as Object, so Gson keeps the JSON value's own shape: a string stays a String, a
     * number becomes a Double, and an object or array becomes a map or list.
     */
    @SerializedName("gift_id")
    private Object giftId;

    @SerializedName("attachment")
    private Object attachment;

    @SerializedName("time_sent_ago")
    private TimeSentAgoItem timeSentAgo;

    /**
     * Holds the server's already formatted time text, next to the raw time_sent string.
     */
    @SerializedName("converted_time_sent")
    private String timeSent_HumanReadable;

    /**
     * A missing key leaves this false.
     */
    @SerializedName("show_private_request_buttons")
    private boolean showPrivateRequestButtons;
    @SerializedName("temp_photo")
    private MessageThreadTempPhotoItem tempPhoto;

    /**
     * Static fields are skipped by both Gson and Java serialization, with or without transient.
     */
    public final static transient String MEDIA = "TEMPMEDIA";
    public final static transient String PROFILE_MATCH = "WANTTOMEET";

    public MessageThreadItem() {
    }

    @SuppressWarnings("UnusedDeclaration")
    public String getMsgId() {
        return msgId;
    }

    @SuppressWarnings("UnusedDeclaration")
    public String getType() {
        return type;
    }

    @SuppressWarnings("UnusedDeclaration")
    public String getViewed() {
        return viewed;
    }

    @SuppressWarnings("UnusedDeclaration")
    public boolean isViewed() {
        // Only exactly "Y" counts as viewed; "y", "N" or null give false, and the constant-first
        // equals cannot throw.
        return "Y".equals(viewed);
    }

    @SuppressWarnings("UnusedDeclaration")
    public String getToDuid() {
        return toDuid;
    }

    @SuppressWarnings("UnusedDeclaration")
    public String getFromDuid() {
        return fromDuid;
    }

    @SuppressWarnings("UnusedDeclaration")
    public String getTimeSent() {
        return timeSent;
    }

    @SuppressWarnings("UnusedDeclaration")
    public String getMessage() {
        return message;
    }

    @SuppressWarnings("UnusedDeclaration")
    public Object getGiftId() {
        return giftId;
    }

    @SuppressWarnings("UnusedDeclaration")
    public Object getAttachment() {
        return attachment;
    }

    @SuppressWarnings("UnusedDeclaration")
    public TimeSentAgoItem getTimeSentAgo() {
        return timeSentAgo;
    }

    @SuppressWarnings("UnusedDeclaration")
    public String getTimeSent_HumanReadable() {
        return timeSent_HumanReadable;
    }

    @SuppressWarnings("UnusedDeclaration")
    public boolean isShowPrivateRequestButtons() {
        return showPrivateRequestButtons;
    }

    @SuppressWarnings("UnusedDeclaration")
    public MessageThreadTempPhotoItem getTempPhoto() {
        return tempPhoto;
    }

    /**
     * Holds the "time_sent_ago" object, a number plus a unit string, which toString joins into
     * readable text.
     */
    class TimeSentAgoItem implements Serializable {

        @SerializedName("value")
        private int value;

        @SerializedName("type")
        private String type;

        @SuppressWarnings("UnusedDeclaration")
        public int getValue() {
            return value;
        }

        @SuppressWarnings("UnusedDeclaration")
        public String getType() {
            return type;
        }

        @SuppressWarnings("UnusedDeclaration")
        @Override
        public String toString() {
            // With value 5 and type "minutes" this yields "5 minutes ago".
            return getValue() + " " + getType() + " ago";
        }
    }
}
