/*
 * Passes a receiver, its intent filter and its flags to the given activity's registerReceiver and
 * returns the sticky intent that call yields, or null.
 */
package com.evdetor.controlrollapp3;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

public final class ReceiverRegistration {
    private ReceiverRegistration() {
    }

    public static Intent register(MainActivity activity, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return activity.registerReceiver(receiver, filter, flags);
    }
}
