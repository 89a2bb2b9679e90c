/*
 * A mutable chat-row model whose public fields callers set directly. The constructors only set
 * message and, optionally, isFriend; msgType starts as Regular and read, isFriend and imageShown
 * start false. isTiming reports whether msgType was switched to Timing through setMsgType.
 */
package com.daltetix.objects;

import java.util.Date;

public class ChatItem {

    public String message;
    public String matchDuid;
    public String msgId;
    public Date date;
    public String img;
    public String imgLarge;
    public boolean read = false;
    public String dateString;
    public boolean isFriend = false;

    public boolean imageShown = false;
    public int width;
    public int height;

    public int id;

    public int showSeconds;

    public ChatItemEnum msgType = ChatItemEnum.Regular;

    public enum ChatItemEnum {
        Regular, Timing, ProfilePic, PlaceHolder
    }

    public ChatItem(String message, boolean isFriend) {
        this.message = message;
        this.isFriend = isFriend;
    }

    /**
     * Starts with an empty message rather than null, so code that reads the text gets "" on a
     * fresh item.
     */
    public ChatItem() {
        this.message = "";
    }

    public ChatItem(String message) {
        this.message = message;
    }

    public void setMsgType(ChatItemEnum msgType) {
        this.msgType = msgType;
    }

    public boolean isTiming() {
        // Compares the enum against Timing; msgType is non-null unless a caller sets it to null.
        return msgType.equals(ChatItemEnum.Timing);
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

}
