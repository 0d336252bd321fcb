/*
 * On each broadcast it receives, it rebuilds the notification from its saved state and starts
 * MainService when the second saved option is on.
 */
package com.norbemex.ultrashortcut;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    	Util.removeNotification(context);
    	if(Util.GetState(context)) Util.AddNotification(context);
    	if(Util.GetState2(context)) 
    	{
    		Intent i=new Intent(context, MainService.class);
    		context.startService(i);
    	}    	
    }
}
