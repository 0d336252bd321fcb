/*
 * Shows a borderless popup that lists either installed apps or contacts, narrows the list as the
 * user types, and stores the tapped item with Util.AddData unless Util.isExistData finds it
 * already stored. Apps come from AppListManager on a worker thread and reach the adapter through
 * mHandler on the UI thread, while contacts are read from the contacts provider on the UI thread.
 * Each list builder fills Items and passes it to ImageAdapter, and the click listener reads the
 * tapped item from Items by position. A tapped contact first asks which of its phone numbers to
 * store.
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

public class MainPopup extends Activity {
	/**
	 * Shared by the list builders, the adapter and the click listener. It is refilled in place,
	 * except after a full app load, which points it at the list from AppListManager.
	 */
	List<DisplayData> Items = new ArrayList<DisplayData>();

	ListView lstMain;
	ImageAdapter adapter;

	Handler handler = null;

	// ListView에서 표시할 리스트 타입.
	// 0 : app, 1:contact
	int selectedListType = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature has to run before setContentView, which is why it comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The window shrinks when the keyboard opens, keeping the search box and list on screen.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		setContentView(R.layout.popup_main);

		// 앱 목록 서비스 실행.
		startService(new Intent(this, AppListService.class));

		this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setUpUI();
	}

	Handler mHandler = null;
	/**
	 * Message code telling mHandler to hand Items to the adapter; only the app search sends it.
	 */
	final int REFRESH = 2;

	/**
	 * The handler is created only once, on the thread running onCreate, so handleMessage and what
	 * is posted to it run on the UI thread. The background app-list thread depends on this to
	 * update the adapter.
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

	// 설치된 앱 목록을 보여줌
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

	// 설치된 앱 검색 결과를 보여줌
	public void MakeAppItems(String sSearchWord) {
		// Runs on the UI thread from the search listener. The match is a case-insensitive
		// substring test: "cam" keeps "Camera" because "CAMERA".indexOf("CAM") is 0, and an empty
		// word keeps every app since indexOf("") is 0.
		Items.clear();

		List<DisplayData> allItems = AppListManager.getInstance(getApplicationContext()).MakeAppItems();
		for (int nIndex = 0; nIndex < allItems.size(); nIndex++) {
			DisplayData data = allItems.get(nIndex);
			if (data.sTitle.toUpperCase().indexOf(sSearchWord.toUpperCase()) > -1) {
				Items.add(data);
			}
		}

		// The adapter learns of the new contents through a queued REFRESH message, so the update
		// lands after this call returns.
		mHandler.sendMessage(Message.obtain(mHandler, REFRESH));
	}

	// 연락처 리스트를 보여줌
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
		// getContacts leaves the cursor open, so each builder closes it itself.
		constactsCursor.close();
		adapter.setItems(Items);
	}

	// 연락처 검색결과 리스트를 보여줌
	public void MakeContactItmes(String sSearchWord) {

		Cursor cursor = getContacts(this);

		Items.clear();
		if (cursor.moveToFirst()) {
			do {
				DisplayData data = new DisplayData();
				data.spec = ITEMTYPE.CONTACTS;
				data.sTitle = cursor.getString(1);
				data.contact_id = cursor.getLong(0);

				// Same test as the app search, so an empty query keeps every contact.
				if (data.sTitle.toUpperCase().indexOf(sSearchWord.toUpperCase()) > -1){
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
				// Switching type rebuilds the full list; text in the search box is not reapplied.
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
		// selectedListType is still 0, so this only starts the app thread. Its result is posted to
		// the UI thread and applied after onCreate returns, by which time the adapter below
		// exists.
		showListBySelectedType();

		adapter = new ImageAdapter(this, Items);
		lstMain.setAdapter(adapter);

		// itemclicklistener setup
		lstMain.setOnItemClickListener(listViewClickListener);

		SearchView searchView = (SearchView) findViewById(R.id.searchText);
		searchView.setQueryHint("enter text");
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextChange(String sSearchWord) {

				// Every keystroke rebuilds the filtered list for the current type; returning false
				// lets the SearchView take its default action.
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
				// A contact needs a number first; ShowPhoneList sets it and stores the item.
				ShowPhoneList(getPhoneNumbers(Long.toString(dItem.contact_id)), dItem);
			} else {
				if(!Util.isExistData(getApplicationContext(), dItem)) {
					Util.AddData(getApplicationContext(), dItem);
					MakeToast(dItem.sTitle+" is added.");
				}
			}
		}

	};

	void MakeToast(String str) {
		Toast toast = Toast.makeText(this, str, Toast.LENGTH_LONG);
		toast.show();
	}

	/* 연락처 리스트 목록 추출 */
	public Cursor getContacts(Activity act) { 

		Uri people = Contacts.CONTENT_URI;
		String[] projection = {Contacts._ID, Contacts.DISPLAY_NAME, Contacts.PHOTO_THUMBNAIL_URI}; 
		// Only contacts in a visible group are returned, sorted by name with locale-aware
		// collation. The builders read columns 0 and 1 by position, so the projection order
		// matters.
		String select = ContactsContract.Data.IN_VISIBLE_GROUP + " = '1'"; 
		String sortOrder = ContactsContract.Data.DISPLAY_NAME + " COLLATE LOCALIZED ASC"; 
		Cursor cursor = act.getContentResolver().query(people, projection, select, null, sortOrder); 

		return cursor;
	}

	/**
	 * 연락처를 클릭시 TEL번호가 여러개일수 있으므로 폰번호 리스트로 저장 및 전화번호리스트 가져오기 함수
	 */
	private ArrayList<String> getPhoneNumbers(String id) {
		ArrayList<String> pNumbers = new ArrayList<String>();
		ContentResolver crs = this.getContentResolver();
		Cursor phones = crs.query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + " = ?", new String[] { id }, null);
		if (phones.moveToFirst()) {
			do {
				String sPhone = phones.getString(phones.getColumnIndex(Phone.DATA));
				// Duplicates are dropped by exact string equality, so a number listed twice shows
				// once, but the same number written with other spacing shows twice.
				if (pNumbers.indexOf(sPhone) < 0)
					pNumbers.add(sPhone);
			} while (phones.moveToNext());
		}
		phones.close();
		return pNumbers; 
	}

	/* When List Item is Clicked Event End ***********/


	/**** Contacts ****/
	// Item Click시 전화번호 선택 화면을 보여줌
	public void ShowPhoneList(ArrayList<String> PhoneList, final DisplayData dItem) {

		// Dialog rows keep PhoneList order, so which indexes PhoneList directly; a contact without
		// numbers gives a dialog with a title and no rows.
		CharSequence[] sDialogItems = PhoneList.toArray(new CharSequence[PhoneList.size()]);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Phone number");
		builder.setItems(sDialogItems, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				// The chosen number is set before the check, so isExistData compares that number.
				dItem.phonenumber = PhoneList.get(which);
				if(!Util.isExistData(getApplicationContext(),dItem)){
					Util.AddData(getApplicationContext(), dItem);
					MakeToast(dItem.sTitle+" is added.");
				}

			}
		});
		AlertDialog alert = builder.create();
		alert.show();  
	}

	/**** Contacts : END ****/


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}


	/**
	 * Draws rows for whichever list it was last given. Its Items field is separate from the
	 * activity's and follows it only through the constructor and setItems.
	 */
	class ImageAdapter extends BaseAdapter {
		private Context context;
		List<DisplayData> Items;

		public void setItems(List<DisplayData> list) {
			Items = list;
			notifyDataSetChanged();
		}

		public ImageAdapter(Context cont, List<DisplayData> list) {
			context = cont;
			Items = list;
		}

		public View getView(int position, View aView, ViewGroup parent) {

			LayoutInflater Inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

			View view;
			// Rows handed back by the ListView are reused instead of inflated again.
			if (aView == null) {
				view = Inflater.inflate(R.layout.item2, null);

			} else {
				view = aView;
			}
			TextView text = (TextView) view.findViewById(R.id.txtAppName);

			text.setText(Items.get(position).sTitle);

			ImageView img = (ImageView) view.findViewById(R.id.imgIcon);
			// Both branches set visibility and text size, so a reused row does not keep the other
			// kind's look: apps show their icon at size 16, and contacts hide it at size 22.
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

		public int getCount() {
			return Items.size();
		}

		public Object getItem(int position) { return Items.get(position); }

		@Override
		public long getItemId(int position) { return position; }
	};

}
