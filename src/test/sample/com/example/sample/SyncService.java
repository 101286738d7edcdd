/*
 * A sample service whose onBind the entry point tests expect among the entry points.
 */
package com.example.sample;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SyncService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
