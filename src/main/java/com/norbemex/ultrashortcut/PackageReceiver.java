/*
 * Deletes the saved shortcut of an app that is uninstalled, rebuilds the notification and starts
 * AppListService.
 */
package com.norbemex.ultrashortcut;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PackageReceiver extends BroadcastReceiver
{
	public PackageReceiver() {
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		// For a "package:" data URI the scheme-specific part is the package name.
		String sDataString = intent.getData().getSchemeSpecificPart();
		String sAction = intent.getAction();
		// Installs are ignored, and so is the removal that an update sends before re-adding the app.
		if (sAction.equals(Intent.ACTION_PACKAGE_ADDED)) {
		} else if (sAction.equals(Intent.ACTION_PACKAGE_REMOVED) && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
			// 패키지 삭제
			resetInstalledAppList(context, sDataString);
		}
	}
	private void resetInstalledAppList(Context context, String sDataString) {
		Util.RemoveData(context,sDataString);
		Util.removeNotification(context);

		// The notification is removed first, then added back only while Util.GetState is on.
		if(Util.GetState(context))
			Util.AddNotification(context);

		Intent mIntent = new Intent(context,AppListService.class);
		context.startService(mIntent);
	}

}
