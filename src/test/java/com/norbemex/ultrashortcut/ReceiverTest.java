/*
 * Checks the app's manifest receivers. On boot they post the notification and start MainService,
 * each according to its saved switch. On a package removal they drop that package's shortcuts,
 * post the notification and start AppListService. An update, meaning a removal flagged as
 * replacing, changes nothing.
 */
package com.norbemex.ultrashortcut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReceiverTest {
	NotificationManager manager;

	@Before
	public void setUp() {
		Phone.setUp();
		manager = (NotificationManager) Phone.app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	static void broadcast(Intent intent) {
		// Idling the main looper delivers the broadcast to its receivers before the test checks
		// anything.
		Phone.app().sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * A package broadcast as the system delivers it: to the receivers the manifest registers for its
	 * action (Robolectric's manifest filters lose their data scheme, so its sendBroadcast finds none).
	 */
	static void packageBroadcast(String action, String pkg, boolean replacing) {
		Intent intent = new Intent(action, Uri.parse("package:" + pkg)).putExtra(Intent.EXTRA_REPLACING, replacing);
		List<BroadcastReceiver> receivers = shadowOf(Phone.app()).getReceiversForIntent(intent);
		// Exactly one manifest receiver must handle the action.
		assertEquals(1, receivers.size());
		receivers.get(0).onReceive(Phone.app(), intent);
	}

	@Test
	public void bootPostsTheNotificationAndStartsTheServiceAsTheSwitchesSay() {
		// With SaveState false, boot posts no notification and starts no service.
		Util.SaveState(Phone.app(), false);
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertNull(shadowOf(manager).getNotification(Util.NOTI_ID));
		assertNull(shadowOf(Phone.app()).getNextStartedService());

		Util.SaveState(Phone.app(), true);
		// With both switches saved true, boot posts the notification and starts MainService.
		Util.SaveState2(Phone.app(), true);
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertNotNull(shadowOf(manager).getNotification(Util.NOTI_ID));
		assertEquals(MainService.class.getName(), shadowOf(Phone.app()).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void removedPackageLeavesTheSavedListAndTheAppList() throws Exception {
		Phone.save(Phone.CAMERA, "Camera");
		Phone.saveContact("Bob", "555-0199");
		// Camera is saved twice, so the list reads Mail, Camera, the contact, Camera.
		Phone.save(Phone.CAMERA, "Camera");
		Phone.save(Phone.MAIL, "Mail");
		AppListManager apps = AppListManager.getInstance(Phone.app());
		// Records the app list as it stands before any removal.
		assertEquals("Camera Clock Mail Ultra Shortcut", Phone.titles(apps.MakeAppItems()));

		// An update: the removal flagged as replacing, then the install.
		packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, Phone.CAMERA, true);
		packageBroadcast(Intent.ACTION_PACKAGE_ADDED, Phone.CAMERA, true);
		// With EXTRA_REPLACING true, the saved list is left as it was and no rebuild service
		// starts.
		assertEquals("Mail Camera Bob Camera", Phone.titles(Util.LoadData(Phone.app())));
		assertNull(shadowOf(Phone.app()).getNextStartedService());

		ShadowPackageManager pm = shadowOf(Phone.app().getPackageManager());
		// The package leaves the package manager before the broadcast, so the later rebuild no
		// longer finds it.
		pm.removeActivity(new ComponentName(Phone.CAMERA, Phone.CAMERA + ".Main"));
		pm.removePackage(Phone.CAMERA);
		packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, Phone.CAMERA, false);
		// Both Camera entries are dropped, whatever their positions, and the contact stays.
		assertEquals("Mail Bob", Phone.titles(Util.LoadData(Phone.app())));
		assertNotNull(shadowOf(manager).getNotification(Util.NOTI_ID));

		Intent rebuild = shadowOf(Phone.app()).getNextStartedService();
		assertEquals(AppListService.class.getName(), rebuild.getComponent().getClassName());
		// The service rebuilds on its own thread and stops itself when done, so the test waits for
		// that stop before reading the list.
		AppListService service = Robolectric.buildService(AppListService.class, rebuild).create().startCommand(0, 1).get();
		Phone.waitFor(() -> shadowOf(service).isStoppedBySelf());
		// Camera is gone from the rebuilt app list.
		assertEquals("Clock Mail Ultra Shortcut", Phone.titles(apps.MakeAppItems()));
	}
}
