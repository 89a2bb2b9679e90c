/*
 * Holds one chat grid response as parsed by Gson: users is the list of ChatGridItem entries from
 * "users", and totalResults is the server's "total_results" count, kept apart from the list size.
 */
package com.daltetix.objects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.LinkedList;

public class ChatGridResult implements Serializable {


    @SuppressWarnings("UnusedDeclaration")
    @SerializedName("total_results")
    private int totalResults;

    @SuppressWarnings("UnusedDeclaration")
    @SerializedName("users")
    private LinkedList<ChatGridItem> users;

    public ChatGridResult() {
    }

    @SuppressWarnings({"JavaDoc", "UnusedDeclaration"})
    final public LinkedList<ChatGridItem> getUsers() {
        return users;
    }

    final public int getTotalResults() {
        return totalResults;
    }

}
