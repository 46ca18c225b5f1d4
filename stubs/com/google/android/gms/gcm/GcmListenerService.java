/*
 * Stand-in for Google Play services' GcmListenerService (GCM, a push service that can't be had here).
 * Android starts it with a com.google.android.c2dm.intent.RECEIVE intent; it hands the push on to
 * onMessageReceived, which does nothing until a subclass overrides it.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onMessageReceived(intent.getStringExtra("from"), intent.getExtras());
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
