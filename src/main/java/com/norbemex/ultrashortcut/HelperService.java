/*
 * Runs one command per start request and stops itself: the string extra "DO" is read as a number,
 * where 7 opens MainPopup2 and any other value indexes the list from Util.LoadData. App items are
 * launched here; contact items go to CallActivity by index. After each request it broadcasts the
 * close-system-dialogs action and calls stopSelf.
 */
package com.norbemex.ultrashortcut;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.ArrayList;

public class HelperService extends Service {
	ArrayList<DisplayData> Items;
	@Override
	public void onCreate() {
		super.onCreate();
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent==null) return super.onStartCommand(intent, flags, startId);
		int id=Integer.valueOf((String)intent.getExtras().get("DO"));
		try
		{
			// 7 is tested before the list is read, so this path never opens the item at index 7.
			if(id==7)
			{
				try
				{
					Intent intent2=new Intent(this,MainPopup2.class);
					intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent2);
					
				}
				catch(Exception e)
				{
					
				}
			}
			else 
			{
				Items=Util.LoadData(getApplicationContext());		
				DisplayData item=Items.get(id);
				if(item.spec==ITEMTYPE.APPS) ProcessAppCommand(item);
				else ProcessContactCommand(id);
			}			
		}
		catch(Exception e)
		{
			// Any failure, such as an index past the end, leaves an empty list; the system dialogs
			// are still closed below.
			Items=new ArrayList<DisplayData>();
			e.printStackTrace();
		}
		
		closeNotificationBar();
		return super.onStartCommand(intent, flags, startId);
	}
	private void closeNotificationBar()
	{				
		Intent closeNotificationPanelIntent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		try {
			sendBroadcast(closeNotificationPanelIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
		stopSelf();		
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	@Override
	public IBinder onBind(Intent intent) {		
		return null;
	}
		
	public void ProcessAppCommand(DisplayData item)
	{
		String appname=item.packagename;
		try
		{
			Intent intent=getPackageManager().getLaunchIntentForPackage(appname);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
		catch(Exception e)
		{
			
		}		
	}
	public void ProcessContactCommand(int nIndx)
	{
		Intent intent = new Intent(this, CallActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("DO", Integer.toString(nIndx));
		startActivity(intent);
	}
}
