/*
 * Top-level message-list response from Gson: a count of new messages, a priority_messages string,
 * and the entries as a LinkedList of MessagesItem, which Gson creates as that list type because
 * the field declares it.
 */
package com.daltetix.objects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.LinkedList;

public class MessagesResult implements Serializable {
    @SerializedName("priority_messages")
    private String priorityMessages;

    @SerializedName("new_messages")
    private int newMessages;

    @SerializedName("messages")
    private LinkedList<MessagesItem> messages;

    public String getPriorityMessages() {
        return priorityMessages;
    }

    public int getNewMessages() {
        return newMessages;
    }

    public LinkedList<MessagesItem> getMessages() {
        return messages;
    }
}
