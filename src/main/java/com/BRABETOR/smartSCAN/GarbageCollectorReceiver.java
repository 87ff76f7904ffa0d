/*
 * Starts the file cleanup service for any broadcast it receives, without reading the intent.
 */
package com.BRABETOR.smartSCAN;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GarbageCollectorReceiver extends BroadcastReceiver{
    @Override
    public void onReceive(Context context, Intent intent) {

        Intent startDbIntent = new Intent(context, FileGarbageCollector.class);
        context.startService(startDbIntent);
    }
}
