/*
 * Receives install broadcasts and, when the Adjust switch in Constants is on, hands the same
 * context and intent to the Adjust referrer receiver.
 */
package com.daltetix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.adjust.sdk.ReferrerReceiver;

public class InstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Forward the install referrer to the Adjust receiver
        if (Constants.ADJUST_ENABLED) {
            new ReferrerReceiver().onReceive(context, intent);
        }
    }
}
