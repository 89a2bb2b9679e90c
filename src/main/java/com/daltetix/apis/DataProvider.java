package com.daltetix.apis;

import com.daltetix.objects.MatchGameItem;
import com.daltetix.objects.MessagesItem;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * One instance for the whole process. Nothing here synchronizes, so callers that use it from
 * several threads must coordinate.
 */
public class DataProvider {

    private static DataProvider dataProvider = new DataProvider();

    public static DataProvider getInstance() {
        return dataProvider;
    }

    private DataProvider() {}

    private final LinkedList<MessagesItem> messagesList = new LinkedList<>();

    private int newMessagesCount = 0;
    private int newMessagesCountFromMatches = 0;

    private final LinkedList<MatchGameItem> matchGameItems = new LinkedList<>();


    // Getter and Setter for messages

    public LinkedList<MessagesItem> getMessagesList() {
        // Returns the live list. Direct edits do not change the counts until updateMessageCounts()
        // runs.
        return messagesList;
    }

    /**
     * Copies into the same list instance, so references from getMessagesList() stay valid. Null
     * just empties it.
     */
    public void setMessagesList(LinkedList<MessagesItem> data) {
        this.messagesList.clear();
        if(data != null) {
            for (MessagesItem item : data)
                this.messagesList.add(item);
        }

        // update the message counts
        this.updateMessageCounts();
    }

    /**
     * Update the counts of messages.
     * Example: After setting new data you possibly need to justify the count of all messages
     * and count of messages from matches.
     */
    public void updateMessageCounts() {
        // Both counts are reset and rebuilt. Each unviewed item lands in exactly one of them,
        // split by mutual match.
        this.newMessagesCountFromMatches = 0;
        this.newMessagesCount = 0;

        for(MessagesItem item : this.messagesList) {
            if( !item.isViewed() ) {
                if( item.isMutualMatch() )
                    this.newMessagesCountFromMatches++;
                else
                    this.newMessagesCount++;
            }
        }
    }

    /**
     * Search the messagesList for the MessagesItem object with thread_id as param
     * @param thread_id
     * @return MessagesItem on positive search result. NULL otherwise.
     */
    public MessagesItem findMessageItemByTheadId(String thread_id) {
        MessagesItem messagesItem = null;

        for(MessagesItem item : this.messagesList) {
            // Every item needs a non-null thread id or this throws. The first match wins, and a
            // null thread_id finds nothing.
            if( item.getThreadId().equals(thread_id) ) {
                messagesItem = item;
                break;
            }
        }

        return messagesItem;
    }

    public int getNewMessagesCount() {
        return newMessagesCount;
    }

    public int getNewMessagesCountFromMatches() {
        return newMessagesCountFromMatches;
    }


    // Getter and Setter for match game

    public List<MatchGameItem> getMatchGameItems() {
        return matchGameItems;
    }

    /**
     * Removes all MatchGameItem objects from DataProvider::matchGameItems
     * whose lower-cased gender equals the given gender.
     *
     * @param removeGender If value is female it removes all female match game users.
     * @return True if any item was removed, false otherwise.
     */
    public boolean removeMatchGameItemsByGender(String removeGender) {
        List<MatchGameItem> toRemove = new ArrayList<MatchGameItem>();

        for(MatchGameItem item : matchGameItems) {
            // Only the item's gender is lower-cased, so removeGender must already be lower case:
            // "female" removes "Female", but "Female" removes nothing.
            if( item.getGender().toLowerCase().equals(removeGender) )
                toRemove.add(item);
        }

        // Items are collected first and removed afterwards, because removing inside the for-each
        // throws ConcurrentModificationException.
        boolean returnval = matchGameItems.removeAll(toRemove);
        toRemove.clear();
        return returnval;
    }

    /**
     * Removes all MatchGameItem objects which are out of age range from DataProvider::matchGameItems
     * @param minAge
     * @param maxAge
     * @return True if any item was removed, false otherwise.
     */
    public boolean removeMatchGameItemsOutOfAgeRange(int minAge, int maxAge) {
        List<MatchGameItem> toRemove = new ArrayList<MatchGameItem>();

        for(MatchGameItem item : matchGameItems) {
            // Both bounds are inclusive: with 18 and 30, ages 18 and 30 stay while 17 and 31 go.
            // Every item needs a profile.
            if( item.getProfile().getAge() < minAge || item.getProfile().getAge() > maxAge )
                toRemove.add(item);
        }

        boolean returnval = matchGameItems.removeAll(toRemove);
        toRemove.clear();
        return returnval;
    }


}
