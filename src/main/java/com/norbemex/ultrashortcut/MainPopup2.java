/*
 * Shows a borderless popup that lists either installed apps or contacts, narrows the list as the
 * user types, and acts on the tapped item at once: an app is launched, and a contact is called on
 * a number the user picks, after which the popup finishes. Apps come from AppListManager on a
 * worker thread and reach the adapter through mHandler on the UI thread, while contacts are read
 * from the contacts provider on the UI thread. Each list builder fills Items and passes it to
 * ImageAdapter, and the click listener reads the tapped item from Items by position.
 */
package com.norbemex.ultrashortcut;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class MainPopup2 extends Activity {
	/**
	 * Read by the adapter and the click listener and rebuilt by the list builders. It is refilled
	 * in place, except after a full app load, which points it at the manager's list.
	 */
	List<DisplayData> Items = new ArrayList<DisplayData>();

	ListView lstMain;
	ImageAdapter adapter;

	// ListView에서 표시할 리스트 타입.
	// 0 : app, 1 : contact
	int selectedListType = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must precede setContentView, so it is called first.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		// The window resizes for the soft keyboard so the search box and list stay visible.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
		setContentView(R.layout.popup_main2);

		// 앱 목록 서비스 실행.
		startService(new Intent(this, AppListService.class));	
		
		this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setUpUI();
	}

	Handler mHandler = null;
	/**
	 * Message code for the app search; on receipt, mHandler gives Items to the adapter.
	 */
	final int REFRESH = 2;

	/**
	 * The handler is built once, on the thread running onCreate, so handleMessage and what is
	 * posted to it run on the UI thread. This lets the app-list thread hand results to the adapter.
	 */
	public void SetHandler() {
		if (mHandler != null) return;

		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == REFRESH) {
					adapter.setItems(Items);
				}
			}
		};
	}

	// 설치된 앱 목록
	public void MakeAppItems() {
		// The manager's list is read on this thread. The list the adapter holds is emptied and Items
		// pointed at the new list on the UI thread, where the adapter is told at once.
		final List<DisplayData> list = AppListManager.getInstance(getApplicationContext()).MakeAppItems();
		mHandler.post(new Runnable() {
			public void run() {
				Items.clear();
				Items = list;
				adapter.setItems(Items);
			}
		});
	}

	// 설치된 앱 검색 결과
	public void MakeAppItems(String sSearchWord) {
		// Called on the UI thread for each search change. Upper-casing both sides makes the
		// substring test ignore case, so "mes" keeps "Messages", and an empty word keeps every app
		// because indexOf("") is 0.
		Items.clear();

		List<DisplayData> allItems =  AppListManager.getInstance(getApplicationContext()).MakeAppItems();
		
		for (int nIndex = 0; nIndex < allItems.size(); nIndex++) {
			DisplayData data = allItems.get(nIndex);
			if (data.sTitle.toUpperCase().indexOf(sSearchWord.toUpperCase()) > -1) {
				Items.add(data);
			}
		}
		// The adapter is refreshed by a queued message, after this call returns.
		mHandler.sendMessage(Message.obtain(mHandler, REFRESH));
	}

	// 연락처 리스트
	public void MakeContactItmes() {
		Cursor constactsCursor = getContacts(this);
		Items.clear();
		if (constactsCursor.moveToFirst()) {
			do {
				// 컬럼 0 : _id, 1 : display_name
				DisplayData data = new DisplayData();
				data.spec = ITEMTYPE.CONTACTS;
				data.sTitle = constactsCursor.getString(1);
				data.contact_id = constactsCursor.getLong(0);

				Items.add(data);
			} while (constactsCursor.moveToNext());
		}
		// The cursor from getContacts is open, so it is closed here.
		constactsCursor.close();
		adapter.setItems(Items);
	}

	// 연락처 검색 결과
	public void MakeContactItmes(String sSearchWord) {
		Cursor cursor = getContacts(this);
		Items.clear();
		if (cursor.moveToFirst()) {
			do {
				DisplayData data = new DisplayData();
				data.spec = ITEMTYPE.CONTACTS;
				data.sTitle = cursor.getString(1);
				data.contact_id = cursor.getLong(0);
				// Same case-insensitive test, so an empty query keeps every contact.
				if (data.sTitle.toUpperCase().indexOf(sSearchWord.toUpperCase()) > -1) {
					Items.add(data);
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		adapter.setItems(Items);
	}

	// Set up UI
	public void setUpUI() {

		SetHandler();

		lstMain = (ListView) findViewById(R.id.lstApps);

		Button btnApps = (Button) findViewById(R.id.btnApps);
		btnApps.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// The full list is rebuilt; whatever is in the search box is not reapplied.
				selectedListType = 0;
				showListBySelectedType();
			}
		});

		Button btnContacts = (Button) findViewById(R.id.btnContacts);
		btnContacts.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				selectedListType = 1;
				showListBySelectedType();
			}
		});
		// Since selectedListType starts at 0, this only starts the app thread. The result is
		// posted to the UI thread and applied after onCreate returns, when the adapter below
		// exists.
		showListBySelectedType();

		adapter = new ImageAdapter(this, Items);
		lstMain.setAdapter(adapter);

		// ListView에 아이템 클릭리스너 설정
		lstMain.setOnItemClickListener(listViewClickListener);

		SearchView searchView = (SearchView) findViewById(R.id.searchText);
		searchView.setQueryHint("enter text");
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextChange(String sSearchWord) {

				// Rebuilds the filtered list for the current type on every keystroke; returning
				// false leaves the SearchView its default action.
				if (selectedListType == 0) {
					MakeAppItems(sSearchWord);
				} else {
					MakeContactItmes(sSearchWord);
				}

				return false;
			}

			@Override
			public boolean onQueryTextSubmit(String arg0) {
				return false;
			}
		});
	}

	private void showListBySelectedType() {
		if (selectedListType == 0) {
			// start new thread for making list
			new Thread(new Runnable() {
				public void run() {
					MakeAppItems();
				}
			}).start();
		} else {
			MakeContactItmes();
		}
	}

	/* When List Item is Clicked Event Start ***********/
	AdapterView.OnItemClickListener listViewClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, 
				int position, long id) {
			final DisplayData dItem = Items.get(position);

			if (dItem.spec == ITEMTYPE.CONTACTS) {
				// The call happens in ShowPhoneList once the user chooses one of the contact's
				// numbers.
				ShowPhoneList(getPhoneNumbers(Long.toString(dItem.contact_id)), dItem);

			} else {
				ProcessAppCommand(dItem);
				// The popup closes after the launch attempt, whether or not an app was started.
				finish();
			}
		}

	};

	public void ProcessAppCommand(DisplayData dItem){
		String packageName = dItem.packagename;
		try {
			// getLaunchIntentForPackage returns null for a package without a launchable activity.
			// The NullPointerException from addFlags is then caught and ignored, so nothing opens.
			Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} catch (Exception e) {

		}

	}

	void MakeToast(String str) {
		Toast toast = Toast.makeText(this, str, Toast.LENGTH_LONG);
		toast.show();
	}

	/* 연락처 리스트 */
	public Cursor getContacts(Activity act) { 
		final String[] projection = { 
				ContactsContract.Contacts._ID, 
				ContactsContract.Data.DISPLAY_NAME,
				ContactsContract.Contacts.PHOTO_THUMBNAIL_URI
		}; 

		// Only contacts in a visible group are returned, sorted by name with locale-aware
		// collation. The builders read columns 0 and 1 by position, so the projection order
		// matters.
		String select = ContactsContract.Data.IN_VISIBLE_GROUP + " = '1'"; 
		String sortOrder = ContactsContract.Data.DISPLAY_NAME + " COLLATE LOCALIZED ASC"; 


		Cursor cursor = act.getContentResolver().query(Contacts.CONTENT_URI, projection, select, null, sortOrder); 

		return cursor;
	}

	/**
	 * 연락처 리스트가 여러개일수 있으므로 폰번호 리스트로 저장 및 전화번호리스트 가져오기 함수
	 */
	private ArrayList<String> getPhoneNumbers(String id) {
		ArrayList<String> pNumbers = new ArrayList<String>();
		ContentResolver crs = this.getContentResolver();
		Cursor phones = crs.query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + " = ?", new String[] { id }, null);
		if (phones.moveToFirst()) {
			do {
				String sPhone = phones.getString(phones.getColumnIndex(Phone.DATA));
				// Exact string equality removes repeats, but the same number spelled with other
				// spacing stays twice.
				if (pNumbers.indexOf(sPhone) < 0)
					pNumbers.add(sPhone);
			} while (phones.moveToNext());
		}
		phones.close();
		return pNumbers;
	}
	/* When List Item is Clicked Event End ***********/

	
	// when contact name is selected, show phone numbers.
	public void ShowPhoneList(ArrayList<String> PhoneList, final DisplayData dItem) {
		// Dialog rows keep PhoneList order, so which indexes PhoneList; with no numbers, the
		// dialog shows only its title.
		CharSequence[] sDialogItems = PhoneList.toArray(new CharSequence[PhoneList.size()]);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Phone number");


		builder.setItems(sDialogItems, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dItem.phonenumber = PhoneList.get(which);
				// ACTION_CALL places the call straight away instead of opening the dialer with the
				// number filled in.
				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+dItem.phonenumber));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				// The popup closes once the call has been started.
				finish();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();  
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	// Image 처리용 아답타
	class ImageAdapter extends BaseAdapter {
		private Context context;
		/**
		 * Separate from the activity's Items. It changes only through the constructor and
		 * setItems, which also notifies the ListView.
		 */
		List<DisplayData> Items;

		public void setItems(List<DisplayData> list) {
			Items = list;
			notifyDataSetChanged();
		}

		public ImageAdapter(Context cont, List<DisplayData> list) {
			context = cont;
			Items = list;

		}

		@Override
		public View getView(int position, View aView, ViewGroup parent) {
			LayoutInflater Inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			View view;
			// Rows handed back by the ListView are reused rather than inflated again.
			if (aView == null) {
				view = Inflater.inflate(R.layout.item2, null);

			} else {
				view = aView;
			}
			TextView text = (TextView) view.findViewById(R.id.txtAppName);

			text.setText(Items.get(position).sTitle);
			ImageView img = (ImageView) view.findViewById(R.id.imgIcon);
			// Both branches set visibility and text size, so a reused row drops the other kind's
			// look: apps show their icon at size 16, and contacts hide it at size 22.
			if(Items.get(position).spec == ITEMTYPE.APPS) {
				img.setVisibility(View.VISIBLE);
				img.setImageDrawable(Util.getAppImage(getApplicationContext(), Items.get(position).packagename));
				text.setTextSize(16);
			} else {
				img.setVisibility(View.GONE);
				text.setTextSize(22);
			}
			return view;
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
			// Ids are positions, so the same contact or app gets a different id after filtering.
			return position;
		}
	};

}
