/*
 * Shows the saved items in a four-column grid where a tap opens a menu to launch, delete or
 * reorder an item, and two checkboxes switch the notification and MainService options. A long
 * press, or the menu's last entry, enters move mode, in which the next tap moves the marked item
 * to the tapped cell. Each list change goes through Util and is followed by setUpUI, which reloads
 * the list from storage and builds a new adapter.
 */
package com.norbemex.ultrashortcut;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class MainActivity extends Activity {
	ArrayList<DisplayData> Items;
	GridView gridView;
	ComponentName serviceName=null;
	/**
	 * On API 23 and up it asks for the notification permission unless the system says a rationale
	 * should be shown, which is the case after an earlier denial.
	 */
	private void notificationPermmisionSDK_V33() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!shouldShowRequestPermissionRationale("android.permission.POST_NOTIFICATIONS")) {
			requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 1);
			}
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		notificationPermmisionSDK_V33();
		setContentView(R.layout.activity_main);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); 	
		
		setUpUI();
	}

	@Override
	protected void onResume() {
		super.onResume();		
		// Rebuilds the grid and checkboxes so data saved while the activity was hidden is shown.
		setUpUI();
	}

	int nSelectIndx=-1;
	AdapterView.OnItemClickListener GridViewClickListener=new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
			
			// The item object is read before the removal. The tapped position refers to the grid
			// as drawn but is used after the removal, so moving item 0 to tapped cell 2 inserts at
			// index 2 of a list one shorter.
			if(bMoveStart)
			{
				DisplayData data=Items.get(nIndxSelected);
				Util.RemoveData(getApplicationContext(),Items, nIndxSelected);
				Util.InsertData(getApplicationContext(),position,data);
				bMoveStart=false;
				setUpUI();
			}
			else
			{
				nSelectIndx=position;			
				ShowMenu(nSelectIndx);
			}
			
		}
	};
	AdapterView.OnItemLongClickListener GridViewLongClickListener=new AdapterView.OnItemLongClickListener(){

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
									   long id) {
			
			bMoveStart=true;
			nIndxSelected=position;
			setUpUI();
			// Returning true consumes the long press, so no ordinary click follows it.
			return true;
		}
		
	};
	/**
	 * Move-mode flag and the index being moved; the adapter reads both to fade and highlight
	 * cells.
	 */
	boolean bMoveStart=false;
	int nIndxSelected=-1;
	public void setUpUI()
	{
		
		// A fresh adapter over the reloaded list replaces the old one on every call, and both grid
		// listeners are set again.
		LoadItemsData();
		gridView =(GridView)findViewById(R.id.grdApp);
		gridView.setAdapter(new ImageAdapter(this,Items));
		gridView.setOnItemClickListener(GridViewClickListener);		
		gridView.setNumColumns(4);
		gridView.setLongClickable(true);
		gridView.setOnItemLongClickListener(GridViewLongClickListener);
		
		CheckBox chkNotibar=(CheckBox)findViewById(R.id.chkNotibar);
		chkNotibar.setChecked(Util.GetState(getApplicationContext()));
		chkNotibar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(buttonView.getId()==R.id.chkNotibar)
				{
					if(isChecked) {Util.SaveState(getApplicationContext(), true);}
					else {Util.SaveState(getApplicationContext(), false);}
					UpdateNoftificationbar();
				}
				
			}
		});
		
		CheckBox chkSideBar=(CheckBox)findViewById(R.id.chkSideBar);
		chkSideBar.setChecked(Util.GetState2(getApplicationContext()));
		chkSideBar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(buttonView.getId()==R.id.chkSideBar)
				{
					// Turning the option off saves the state, sends the END broadcast and then
					// stops MainService in UpdateSideBar, in that order.
					if(isChecked) {Util.SaveState2(getApplicationContext(), true);}
					else {Util.SaveState2(getApplicationContext(), false);
						Intent intent = new Intent("com.norbemex.ultrashortcut.END");
						sendBroadcast(intent);	}
					UpdateSideBar();
				}
				
			}
		});
		// Applies both saved options on every pass, so the notification is rebuilt and MainService
		// receives another start request while its option is on.
		UpdateNoftificationbar();
		UpdateSideBar();
		
		ImageView imgSet=(ImageView)findViewById(R.id.imgSet);
		imgSet.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW, 
                        Uri.parse("https://docs.example/privacy-policy.txt?alt=media&token=TOKEN_PLACEHOLDER"));
                startActivity(intent);
				
			}
		});
	}
	/**
	 * The ComponentName from startService is kept for the stop; after the activity is recreated it
	 * is null and the stop intent names MainService by class.
	 */
	public void UpdateSideBar()
	{
		if(Util.GetState2(getApplicationContext()))
		{
			serviceName=startService(new Intent(getApplicationContext(), MainService.class));
		}
		else
		{
			Intent intent = new Intent(getApplicationContext(), MainService.class);
			if(serviceName!=null) intent.setComponent(serviceName);
			stopService(intent);
		}
	}
	/**
	 * An unreadable list becomes an empty one so the adapter never gets null.
	 */
	public void LoadItemsData()
	{
		try
		{
			Items=Util.LoadData(getApplicationContext());
		}
		catch(Exception ex)
		{
			Items=new ArrayList<DisplayData>();
			ex.printStackTrace();
		}
	}
	/**
	 * Holds the list it was built with; item ids are simply positions.
	 */
	class ImageAdapter extends BaseAdapter {
		private Context context;
		ArrayList<DisplayData> Items;
		
		public ImageAdapter(Context context,ArrayList<DisplayData> items) {
			this.context = context;
			this.Items=items;
		}
		@Override
		public int getCount() {
			return Items.size();
		}
		@Override
		public Object getItem(int position) {
			return Items.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {			
			View gridView;		
			LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (convertView == null) {
				gridView = vi.inflate(R.layout.item, null);
			}
			else
			{
				gridView=convertView;
			}
		
			TextView textView = (TextView) gridView
					.findViewById(R.id.txtAppName);
			textView.setText(Items.get(position).sTitle);
			ImageView imageView = (ImageView) gridView
					.findViewById(R.id.imgIcon);
			// Every icon is faded to alpha 0x33, 51 of 255 or about 20%, while move mode is on.
			if(bMoveStart)
			{				
				{
					imageView.setAlpha(0x33);
				}
				
			}			
			TextView txtPhoneNumber=(TextView)gridView.findViewById(R.id.txtPhoneNumber);
			
			// App cells show the package icon and no number; contact cells show the contact photo,
			// or the system call icon when no photo URI is found, plus the number.
			if(Items.get(position).spec==ITEMTYPE.APPS )
			{				
				imageView.setImageDrawable(Util.getAppImage(getApplicationContext(),Items.get(position).packagename));
				txtPhoneNumber.setText("");
			}
			else	
			{
				Uri uri=Util.getPhotoUriFromID(context, Long.toString(Items.get(position).contact_id));
				if(uri==null)
				{
					imageView.setImageResource(android.R.drawable.ic_menu_call);
				}
				else
				{
					imageView.setImageURI(Util.getPhotoUriFromID(getApplicationContext(),Long.toString(Items.get(position).contact_id)));
				}	

				txtPhoneNumber.setText(Items.get(position).phonenumber);
			}
			LinearLayout lnItem=(LinearLayout)gridView.findViewById(R.id.lnItem);
			// Cells are recycled, so each gets a clear background and its opacity: positions 0 to 6
			// are opaque, later items are drawn at 30% opacity.
			lnItem.setBackgroundColor(Color.parseColor("#00000000"));
			if(position<7)
			{
				lnItem.setAlpha(1f);
			}
			else
			{
				lnItem.setAlpha(0.3f);
			}
			// The moved item gets full icon alpha back and a red background with alpha 0x70, 112
			// of 255 or about 44%.
			if(bMoveStart)
			{	
				if(nIndxSelected==position)
				{
					imageView.setAlpha(0xFF);
					lnItem.setBackgroundColor(0x70FF0000);
				}
			}			
			return gridView;
		}
	}
	public void OnAdd(View v)
	{
		Intent intent=new Intent(this,MainPopup.class);	
		startActivity(intent);
	}
	public void ShowMenu(final int nSelectedIndex)
	{
		// Captured when the menu opens, so the item stays usable after a removal below.
		final DisplayData d = Items.get(nSelectedIndex);
		final CharSequence[] items = { 
				"launch", "delete", "move to first", "move to .."};
		 
		// 여기서 부터는 알림창의 속성 설정
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("menu"); 
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int pos) {
				switch (pos) {
						case 0: 
							// Contacts are called through CallActivity by index; nSelectIndx
							// equals nSelectedIndex on the tap path.
							if (d.spec == ITEMTYPE.APPS)
								ProcessAppCommand(d);
							else
								ProcessContactCommand(nSelectIndx);
							break;
						case 1:
							Util.RemoveData(getApplicationContext(),Items,nSelectedIndex);
							setUpUI();
							break;
						case 2: {
							Util.RemoveData(getApplicationContext(),Items,nSelectedIndex);
							Util.AddData(getApplicationContext(),d);
							setUpUI();
						}
						break;
						case 3: 		
							bMoveStart=true;
							nIndxSelected=nSelectedIndex;
							setUpUI();
							break;
				}
			}
		});
		builder.create().show();
	}
	/**
	 * A package with no launcher entry yields a null intent; the exception is caught and nothing
	 * starts.
	 */
	public void ProcessAppCommand(DisplayData data)
	{
		
		String appname=data.packagename;
		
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
	/**
	 * Passes the index, not the item, as the string extra "DO"; CallActivity reloads the list and
	 * looks the item up by it.
	 */
	public void ProcessContactCommand(int nIndex)
	{
		try{
			Intent intent = new Intent(this, CallActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("DO", Integer.toString(nIndex));
			startActivity(intent);
		}catch(Exception e)
		{		
		}
	}	
	/**
	 * Removes any shown notification first and posts one only when the saved option is on.
	 */
	public void UpdateNoftificationbar()
	{
		Util.removeNotification(getApplicationContext());
		if(Util.GetState(getApplicationContext())){
			Util.AddNotification(getApplicationContext());
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
}
