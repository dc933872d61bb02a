/*
 * Stand-in for Tag Manager's InstallReferrerReceiver, which no registry serves here: it logs the
 * install referrer it is handed.
 */
package com.google.android.gms.tagmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class InstallReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Only logs; Tag Manager's receiver stores the referrer.
        Log.i("InstallReferrerReceiver", "referrer: " + intent.getStringExtra("referrer"));
    }
}
