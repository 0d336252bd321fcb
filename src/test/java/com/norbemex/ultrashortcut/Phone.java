package com.norbemex.ultrashortcut;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Contacts;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSettings;

import contacts.ContactsProvider;

import android.widget.ListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Sets the Robolectric host up as a phone would be (permissions granted, overlay allowed, a few
 * launcher apps installed, a few contacts in the contacts stand-in) and starts the app from
 * SplashActivity.
 */
final class Phone {
	static final String CAMERA = "com.example.camera";
	static final String CLOCK = "com.example.clock";
	static final String MAIL = "com.example.mail";

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static void setUp() {
		// The manager is a process-wide singleton; each test gets a fresh one on its own Context.
		AppListManager.instance = null;
		shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE,
				"android.permission.POST_NOTIFICATIONS");
		ShadowSettings.setCanDrawOverlays(true);
		install(CAMERA, "Camera");
		install(CLOCK, "Clock");
		install(MAIL, "Mail");
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		contact("Anna", true, "555-0101", "555-0102", "555-0101");
		contact("Bob", true, "555-0199");
	}

	/** Adds a contact with its numbers to the contacts stand-in; returns its id. */
	static long contact(String name, boolean visible, String... numbers) {
		ContentResolver resolver = app().getContentResolver();
		ContentValues values = new ContentValues();
		values.put(Contacts.DISPLAY_NAME, name);
		values.put(Contacts.IN_VISIBLE_GROUP, visible ? 1 : 0);
		long id = ContentUris.parseId(resolver.insert(Contacts.CONTENT_URI, values));
		for (String number : numbers) {
			values = new ContentValues();
			values.put(CommonDataKinds.Phone.CONTACT_ID, id);
			values.put(CommonDataKinds.Phone.NUMBER, number);
			resolver.insert(CommonDataKinds.Phone.CONTENT_URI, values);
		}
		return id;
	}

	static void install(String pkg, String label) {
		ShadowPackageManager pm = shadowOf(app().getPackageManager());
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		pm.installPackage(info);
		pm.setApplicationIcon(pkg, new BitmapDrawable(app().getResources(),
				Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)));
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		pm.addActivityIfNotPresent(main).nonLocalizedLabel = label;
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(main, launcher);
	}

	/** Saves a shortcut, first in the list, as the app's picker does. */
	static void save(String pkg, String title) {
		save(ITEMTYPE.APPS, pkg, title, null);
	}

	static void saveContact(String name, String number) {
		save(ITEMTYPE.CONTACTS, null, name, number);
	}

	static void save(int spec, String pkg, String title, String number) {
		DisplayData d = new DisplayData();
		d.spec = spec;
		d.packagename = pkg;
		d.sTitle = title;
		d.phonenumber = number;
		Util.AddData(app(), d);
	}

	/** The titles of the items, in order, separated by spaces. */
	static String titles(List<DisplayData> items) {
		StringBuilder s = new StringBuilder();
		for (DisplayData d : items) s.append(d.sTitle).append(' ');
		return s.toString().trim();
	}

	/** The titles that a list shows. */
	static String shown(ListView list) {
		List<DisplayData> items = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) items.add((DisplayData) list.getAdapter().getItem(i));
		return titles(items);
	}

	/** SplashActivity through its 2 s wait; returns the activity it opened. */
	static MainActivity start() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent next = shadowOf(splash).getNextStartedActivity();
		return Robolectric.buildActivity(MainActivity.class, next).setup().get();
	}

	/** Runs the main looper until the condition holds, while the app's own threads work. */
	static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Waits, without running the main looper, until an app thread posts to it. */
	static void waitForPost() throws InterruptedException {
		for (int i = 0; i < 200 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(25);
	}
}
