/*
 * Opens a chat screen for one conversation. It takes a MessagesItem from the intent extras, either
 * as a serialized object or by looking up a thread id through DataProvider, and puts a
 * ChatFragment for it into content_frame. If neither yields an item, it backs out at once. A debug
 * menu adds an action that calls ServerApi.retrieveLogs.
 */
package com.daltetix.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import com.daltetix.NicheApplication;
import com.daltetix.R;
import com.daltetix.apis.DataProvider;
import com.daltetix.apis.ServerApi;
import com.daltetix.fragments.ChatFragment;
import com.daltetix.objects.MessagesItem;

public class ChatActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity_settings layout is reused here, and it must contain content_frame for the
        // transaction below.
        setContentView(R.layout.activity_settings);
        Bundle extras = getIntent().getExtras();
        MessagesItem messagesItem = null;

        // An empty Bundle lets the lookups below run without separate null checks; they then
        // simply find nothing.
        if (extras == null) {
            extras = new Bundle();
        }

        messagesItem = (MessagesItem) extras.getSerializable("messagesItem");


        // A serialized item takes precedence; the thread id is used only when no item was passed.
        // If the lookup finds no item, the activity backs out.
        if (messagesItem == null && extras.containsKey("thread_id")) {
            String threadId = extras.getString("thread_id");
            messagesItem = DataProvider.getInstance().findMessageItemByTheadId(threadId);
        }
        if (messagesItem != null) {
            ChatFragment chatFragment = ChatFragment.newInstance(messagesItem);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, chatFragment)
                    .commit();
            // Keeps the keyboard hidden when the chat first appears.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        } else {
            // With no fragment and an empty back stack, the default back handling finishes the
            // activity from within onCreate.
            onBackPressed();
        }


    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.debug_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal;
        // Only the send-log item is handled here; every other item goes to the superclass, which
        // supplies the return value.
        switch (item.getItemId()) {
            case R.id.action_send_log:
                ServerApi serverApi = NicheApplication.getServerApiInstance();
                serverApi.retrieveLogs();
                retVal = true;
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
                break;
        }
        return retVal;
    }

}
