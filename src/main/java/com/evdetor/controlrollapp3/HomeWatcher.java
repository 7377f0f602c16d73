/*
 * Turns the system's close-dialogs broadcast into home-button callbacks. startWatch registers the
 * receiver, which reads the broadcast's reason extra and calls the listener; stopWatch removes it,
 * so the two calls go in pairs.
 */
package com.evdetor.controlrollapp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Avisa a un OnHomePressedListener cuando se pulsa el botón Home (corto o largo).
 */
class HomeWatcher {
    private final Context mContext;
    private final IntentFilter mFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
    private OnHomePressedListener mListener;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String reason = intent.getStringExtra("reason");
            // Broadcasts that arrive with no listener set or with no reason are ignored, and any
            // reason other than homekey or recentapps does nothing.
            if (mListener == null || reason == null) return;
            if (reason.equals("homekey")) mListener.onHomePressed();
            else if (reason.equals("recentapps")) mListener.onHomeLongPressed();
        }
    };

    HomeWatcher(Context context) {
        mContext = context;
    }

    void setOnHomePressedListener(OnHomePressedListener listener) {
        mListener = listener;
    }

    void startWatch() {
        // RECEIVER_EXPORTED lets this broadcast, which comes from outside the app, reach the
        // receiver.
        mContext.registerReceiver(mReceiver, mFilter, Context.RECEIVER_EXPORTED);
    }

    void stopWatch() {
        mContext.unregisterReceiver(mReceiver);
    }
}
