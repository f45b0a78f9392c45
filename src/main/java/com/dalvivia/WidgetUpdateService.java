/*
 * Each start redraws all widgets through Widget.updateAppWidgets, then stops.
 */
package com.dalvivia;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Started by Widget's hourly alarm: redraws every widget, then stops.
 */
public class WidgetUpdateService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d("DalviVia", "WidgetUpdateService " + startId);
		Widget.updateAppWidgets(this);
		// Stopping by startId keeps the service alive if a later start arrived meanwhile.
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
