package com.norbemex.ultrashortcut;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Rebuilds AppListManager's installed-app list off the main thread on each start, then stops
 * itself.
 */
public class AppListService extends Service {
	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		new Thread(new Runnable() {
			public void run() {
				AppListManager.getInstance(getApplicationContext()).MakeAppItemsAll();
				// Stops only once the latest start's rebuild is done.
				stopSelf(startId);
			}
		}).start();
		return START_NOT_STICKY;
	}
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
