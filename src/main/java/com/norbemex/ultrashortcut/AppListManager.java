/*
 * Keeps shortcut items as one serialized list in a private file and, when that file cannot be
 * read, builds the list from installed launcher apps and saves it. Each load also refreshes the
 * home-screen package names that isHomeScreen matches against the top running task. AddData and
 * RemoveData read, change and rewrite the whole file.
 */
package com.norbemex.ultrashortcut;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppListManager {
	List<DisplayData> Items=null;
	Context ctx;
	String [] sHomeScreen=null;
	/**
	 * If the saved list cannot be read, MakeAppItems tries once more and then builds it from
	 * installed apps.
	 */
	public AppListManager(Context ctx) {
		this.ctx=ctx;
		try
		{
			Items=LoadApplistData(ctx);
		}
		catch(Exception e)
		{
			Items=MakeAppItems();
		}
	}
	static AppListManager instance=null;
	/**
	 * Keeps the context from the first call; later arguments are ignored.
	 */
	public static AppListManager getInstance(Context ctx)
	{
		if(instance==null) instance =new  AppListManager(ctx);
		return instance;
	}
	private String getTopActivity() {
		ActivityManager am = (ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);
		@SuppressWarnings("deprecation")
		List<ActivityManager.RunningTaskInfo> runningTaskInfo = am.getRunningTasks(1);
		// Only the most recent task is requested, and the package of its top activity is what gets
		// compared. The list is empty when the app has no task of its own, and no package is given.
		if(runningTaskInfo.isEmpty()) return null;
		return runningTaskInfo.get(0).topActivity.getPackageName();
	}
	/**
	 * False until home packages are loaded; a null top package matches no entry, so the result is
	 * false then too.
	 */
	public boolean isHomeScreen()
	{
		if(sHomeScreen==null) return false;
		String Act=getTopActivity();
		boolean bPass=false;
		for(int i=0;i<sHomeScreen.length;i++)
		{
			if(sHomeScreen[i].equals(Act)) 
			{
				bPass=true;
				break;
			}
		}
		return bPass;
	}
	public  void SaveAppListData(Context ctx,Object data) throws Exception
	{
		try (FileOutputStream mem=ctx.openFileOutput("applist.ser", Context.MODE_PRIVATE);
				ObjectOutputStream output=new ObjectOutputStream(mem))
		{
			output.writeObject(data);
		}
	}
	public  ArrayList<DisplayData> LoadApplistData(Context ctx) throws Exception
	{
		
			// Set before the file is opened, so it is filled even when the read then throws.
			sHomeScreen=getHomeScreens();		
			try (FileInputStream mem=ctx.openFileInput("applist.ser");
					ObjectInputStream input=new ObjectInputStream(mem))
			{
				Object obj=input.readObject();
				return (ArrayList<DisplayData>)obj;
			}
	
	}
	/**
	 * Inserts at the front; a missing or unreadable file starts a new list, and a failed save is
	 * ignored.
	 */
	public void AddData(Context ctx,DisplayData item)
	{
		ArrayList<DisplayData> items=null;
		try
		{
			items=LoadApplistData(ctx);
		}
		catch(Exception e)
		{
			items=new ArrayList<DisplayData>();
		}
		try
		{
			items.add(0,item);
			SaveAppListData(ctx, items);
		}
		catch(Exception e)
		{
			
		}
		
	}
	/**
	 * Keeps entries with no package name and drops every one equal to pkg, duplicates included: A,
	 * B, A and a no-package entry become B and that entry. If the read fails nothing is written.
	 */
	public void RemoveData(Context ctx,String pkg)
	{
		try
		{
			ArrayList<DisplayData> items=LoadApplistData(ctx);
			ArrayList<DisplayData> temps=new ArrayList<DisplayData>();
			for(int i=0;i<items.size();i++)
			{
				DisplayData deleteitem=items.get(i);
				if(deleteitem.packagename==null){
					temps.add(deleteitem);
				}
				else if(!deleteitem.packagename.equals(pkg)) {temps.add(deleteitem);}
			}
			SaveAppListData(ctx,temps);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	public List<DisplayData> MakeAppItems()
	{
		try
		{
			Items=LoadApplistData(ctx);
			return Items;
		}
		catch(Exception e)
		{
			return MakeAppItemsAll();
		}
	}
	/**
	 * Builds app items from every launcher activity, sorted by label, and saves them so later
	 * loads find the file.
	 */
	public List<DisplayData> MakeAppItemsAll(){
		List<DisplayData> items=new ArrayList<DisplayData>();   		
   		
   		PackageManager pm = ctx.getPackageManager();
   		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
   		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
   		List appList = pm.queryIntentActivities(mainIntent, 0); 
   		Collections.sort(appList,new ResolveInfo.DisplayNameComparator(pm));   	
   		items.clear();
   		for (int i = 0; i < appList.size(); i++) {
   			ResolveInfo data = (ResolveInfo) appList.get(i);   			
             DisplayData item=new DisplayData();
             item.spec=ITEMTYPE.APPS;
             item.sTitle=data.activityInfo.loadLabel(pm).toString();
             item.packagename=data.activityInfo.packageName;
             items.add(item);
   		}
   		Items=items;
   		try
		{
			SaveAppListData(ctx, items);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
   		return Items;
    }
	/**
	 * One entry per home activity, so a package with several such activities appears more than
	 * once.
	 */
	public String [] getHomeScreens()
	{
		PackageManager pm = ctx.getPackageManager();

	    Intent intent = new Intent(Intent.ACTION_MAIN);
	    intent.addCategory(Intent.CATEGORY_HOME);

	    List<ResolveInfo> homeActivities = pm.queryIntentActivities(intent, PackageManager.GET_ACTIVITIES);

	    String []lst=new String[homeActivities.size()];
	    for(int i=0;i<homeActivities.size();i++)
	    {
	    	lst[i]=homeActivities.get(i).activityInfo.packageName;
	    }
	    
	    return lst;
	}
}
