/*
 * Checks the notification that MainActivity posts. The tests cover its shortcut slots, each of
 * which starts HelperService to run the saved item, its more slot, and the checkbox that turns it
 * on and off across restarts.
 */
package com.norbemex.ultrashortcut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
	NotificationManager manager;

	@Before
	public void setUp() {
		Phone.setUp();
		manager = (NotificationManager) Phone.app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** Taps a slot of the posted notification; returns the HelperService it started, run once. */
	HelperService tapSlot(View slots, int slot) {
		// Clicking a view of the applied RemoteViews fires that slot's PendingIntent, which starts
		// HelperService. The test then builds the service and runs one start of it. After each run
		// the service broadcasts ACTION_CLOSE_SYSTEM_DIALOGS and stops itself.
		slots.findViewById(slot).performClick();
		Intent start = shadowOf(Phone.app()).getNextStartedService();
		HelperService service = Robolectric.buildService(HelperService.class, start).create().startCommand(0, 1).get();
		List<Intent> sent = shadowOf(Phone.app()).getBroadcastIntents();
		assertEquals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS, sent.get(sent.size() - 1).getAction());
		assertTrue(shadowOf(service).isStoppedBySelf());
		return service;
	}

	@Test
	public void slotsRunTheirItemsThroughHelperService() {
		Phone.save(Phone.MAIL, "Mail");
		Phone.saveContact("Bob", "555-0199");
		// The items are saved as Mail, contact, Camera, and each goes first, so the slots read
		// Camera, contact, Mail.
		Phone.save(Phone.CAMERA, "Camera");
		Phone.start();
		shadowOf(Phone.app()).clearNextStartedActivities(); // the notification permission's dialog
		// Inflates the posted notification's expanded layout to reach its slot views.
		View slots = shadowOf(manager).getNotification(Util.NOTI_ID).bigContentView
				.apply(Phone.app(), new FrameLayout(Phone.app()));
		assertNotNull(((ImageView) slots.findViewById(R.id.imgShortcut1)).getDrawable());
		assertNotNull(((ImageView) slots.findViewById(R.id.imgShortcut2)).getDrawable());
		// Three items fill three slots, so the fourth slot has no icon.
		assertNull(((ImageView) slots.findViewById(R.id.imgShortcut4)).getDrawable());

		tapSlot(slots, R.id.imgShortcut1);
		// An app slot launches the app directly from HelperService.
		assertEquals(Phone.CAMERA, shadowOf(Phone.app()).getNextStartedActivity().getComponent().getPackageName());

		tapSlot(slots, R.id.imgShortcut2);
		Intent call = shadowOf(Phone.app()).getNextStartedActivity();
		// A contact slot goes through CallActivity, passing its list index, "1".
		assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
		assertEquals("1", call.getStringExtra("DO"));

		tapSlot(slots, R.id.imgMore);
		// The more slot opens MainPopup2.
		assertEquals(MainPopup2.class.getName(), shadowOf(Phone.app()).getNextStartedActivity().getComponent().getClassName());

		// Slot 4 is empty: a start with its index launches nothing, and the service still stops.
		Intent past = new Intent(Phone.app(), HelperService.class).putExtra("DO", "3");
		HelperService service = Robolectric.buildService(HelperService.class, past).create().startCommand(0, 1).get();
		assertNull(shadowOf(Phone.app()).getNextStartedActivity());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void switchOffCancelsTheNotificationAcrossARestart() {
		MainActivity main = Phone.start();
		CheckBox notibar = main.findViewById(R.id.chkNotibar);
		// On a first start the checkbox is checked and the notification is already posted.
		assertTrue(notibar.isChecked());
		assertNotNull(shadowOf(manager).getNotification(Util.NOTI_ID));

		notibar.setChecked(false);
		assertNull(shadowOf(manager).getNotification(Util.NOTI_ID));
		main = Phone.start();
		// The unchecked state is saved, so a new start keeps the checkbox off and posts nothing.
		assertFalse(((CheckBox) main.findViewById(R.id.chkNotibar)).isChecked());
		assertNull(shadowOf(manager).getNotification(Util.NOTI_ID));

		((CheckBox) main.findViewById(R.id.chkNotibar)).setChecked(true);
		assertNotNull(shadowOf(manager).getNotification(Util.NOTI_ID));
	}
}
