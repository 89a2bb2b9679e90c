// Stand-in for the Adjust SDK 3 ReferrerReceiver: hands the install intent's "referrer" extra
// to the Adjust stand-in.
package com.adjust.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Adjust.sendReferrer(intent.getStringExtra("referrer"));
    }
}
