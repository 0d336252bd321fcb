package com.norbemex.ultrashortcut;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Runs the saved item at the index in the "DO" extra, then closes.
 */
public class CallActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.helper);
		try
		{
			// "DO" holds the list index as a string, for example "2" for the third item. A missing
			// extra, a non-number or an out-of-range index lands in the catch.
			String id=(String)getIntent().getExtras().get("DO");
			int nIndx=Integer.valueOf(id);
			Items=Util.LoadData(getApplicationContext());
			DisplayData item=Items.get(nIndx);
			// Any spec other than ITEMTYPE.APPS is handled as a contact call.
			if(item.spec==ITEMTYPE.APPS)ProcessAppCommand(item);
			else ProcessContactCommand(item);		
		}
		catch(Exception e)
		{
			
		}
		// Runs whether or not the command worked, so the activity never stays open.
		finish();
	}
	
	
	ArrayList<DisplayData> Items;	
	void MakeToast(String msg)
	{
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}
		
	public void ProcessAppCommand(DisplayData item)
	{
		
		String appname=item.packagename;
		
		try
		{
			// getLaunchIntentForPackage gives null for a package with no launcher entry; the
			// exception this causes is caught, nothing starts and no toast is shown.
			Intent intent=getPackageManager().getLaunchIntentForPackage(appname);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			MakeToast(item.sTitle+" is launching.");
		}
		catch(Exception e)
		{
			
		}		
	}
	public void ProcessContactCommand(DisplayData item)
	{
		
		try{
			Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+item.phonenumber));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}catch(Exception e)
		{
			
		}
	}
}
