/*
 * Checks MainService, the floating icon behind MainActivity's chkSideBar. The icon shows as an
 * overlay while the service runs in the foreground, and it follows the saved switch. It keeps its
 * dragged position and opens a popup of saved shortcuts on a tap. When the service is destroyed
 * while still switched on, it arms a repeating alarm that restarts it. Each test starts with one
 * app and one contact saved, the contact first, and ends by switching the service off so its
 * threads stop.
 */
package com.norbemex.ultrashortcut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
	MainActivity main;

	@Before
	public void setUp() {
		Phone.setUp();
		Phone.save(Phone.MAIL, "Mail");
		Phone.saveContact("Bob", "555-0199");
		main = Phone.start();
	}

	/** Ends the floating button as MainActivity does: the switch saved off, then the END broadcast. */
	static void end() {
		// The switch is saved off before the broadcast. As destroyedWhileOffArmsNoAlarm shows, a
		// stop with the switch off arms no restart alarm.
		Util.SaveState2(Phone.app(), false);
		Phone.app().sendBroadcast(new Intent(MainService.ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void endServiceThreads() {
		// Runs after every test, so no service thread outlives it.
		end();
	}

	/** The overlay window of the given type that the service shows, or null. */
	static <T extends View> T overlay(Class<T> type) {
		WindowManager wm = (WindowManager) Phone.app().getSystemService(Context.WINDOW_SERVICE);
		// Scans the views the service has added through the WindowManager. The icon is an
		// ImageView and the popup is a LinearLayout.
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews())
			if (type.isInstance(v)) return type.cast(v);
		return null;
	}

	/** chkSideBar on; runs the MainService that it starts until its icon shows. */
	ServiceController<MainService> switchOn() throws Exception {
		((CheckBox) main.findViewById(R.id.chkSideBar)).setChecked(true);
		Intent start = shadowOf(main).getNextStartedService();
		// The icon appears only after the service's thread has started, so the test runs the
		// looper until the icon shows.
		ServiceController<MainService> service = Robolectric.buildService(MainService.class, start).create().startCommand(0, 1);
		Phone.waitFor(() -> overlay(ImageView.class) != null);
		return service;
	}

	static void touch(View v, int action, float x, float y) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	@Test
	public void switchOnShowsTheIconInTheForegroundAndOffRemovesIt() throws Exception {
		MainService service = switchOn().get();
		// The service runs in the foreground under NOTI_ID_FOREGROUND_INFO.
		assertEquals(Util.NOTI_ID_FOREGROUND_INFO, shadowOf(service).getLastForegroundNotificationId());

		((CheckBox) main.findViewById(R.id.chkSideBar)).setChecked(false);
		// Once the main looper runs after the uncheck, the icon has been removed and the service
		// has stopped itself.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(overlay(ImageView.class));
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void switchSavedOffRemovesTheIconOnTheMainThread() throws Exception {
		switchOn();
		// Saves the switch off without any broadcast. The service's thread notices the change and
		// posts the removal.
		Util.SaveState2(Phone.app(), false);
		Phone.waitForPost();
		// The icon stays until the main looper runs the posted work, so the window is changed only
		// on the main thread.
		assertNotNull(overlay(ImageView.class));
		Phone.waitFor(() -> overlay(ImageView.class) == null);
		assertNull(overlay(ImageView.class));
	}

	@Test
	public void draggedIconKeepsItsPositionForTheNextStart() throws Exception {
		MainService first = switchOn().get();
		ImageView head = overlay(ImageView.class);
		touch(head, MotionEvent.ACTION_DOWN, 100, 100);
		// The drag moves 60 to the right and 30 down. On release, the saved position is 60, 380.
		touch(head, MotionEvent.ACTION_MOVE, 160, 130);
		touch(head, MotionEvent.ACTION_UP, 160, 130);
		MovePos saved = Util.LoadDataPos(Phone.app());
		assertEquals(60, saved.x);
		assertEquals(380, saved.y);

		end();
		// Waits for the first service's thread to end before a second service starts, so only one
		// icon is left to check.
		first.thr.join();
		Util.SaveState2(Phone.app(), true);
		Robolectric.buildService(MainService.class).create().startCommand(0, 1);
		Phone.waitFor(() -> overlay(ImageView.class) != null);
		WindowManager.LayoutParams at = (WindowManager.LayoutParams) overlay(ImageView.class).getLayoutParams();
		// The new service places its icon at the saved position.
		assertEquals(60, at.x);
		assertEquals(380, at.y);
	}

	@Test
	public void tapOpensThePopupWhoseItemsLaunchAndClose() throws Exception {
		switchOn();
		ImageView head = overlay(ImageView.class);
		head.performClick();
		View popup = overlay(LinearLayout.class);
		// The title counts the saved items, two here.
		assertEquals("2 shortcuts", ((TextView) popup.findViewById(R.id.txtTitle)).getText().toString());
		// Index 1 is Mail. Launching it also removes the popup.
		shadowOf((ListView) popup.findViewById(R.id.lstMain)).performItemClick(1);
		assertEquals(Phone.MAIL, shadowOf(Phone.app()).getNextStartedActivity().getComponent().getPackageName());
		assertNull(overlay(LinearLayout.class));

		head.performClick();
		// Index 0 is the contact, which is called through CallActivity with "DO" set to "0".
		shadowOf((ListView) overlay(LinearLayout.class).findViewById(R.id.lstMain)).performItemClick(0);
		Intent call = shadowOf(Phone.app()).getNextStartedActivity();
		assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
		assertEquals("0", call.getStringExtra("DO"));

		// With one item removed, the next open reads the list again and the title turns singular.
		Util.RemoveData(Phone.app(), Util.LoadData(Phone.app()), 0);
		head.performClick();
		popup = overlay(LinearLayout.class);
		assertEquals("1 shortcut", ((TextView) popup.findViewById(R.id.txtTitle)).getText().toString());
		popup.findViewById(R.id.btnClose).performClick();
		assertNull(overlay(LinearLayout.class));
	}

	@Test
	public void destroyedWhileOnArmsTheRestartAlarmWhichStartsItAgain() throws Exception {
		ServiceController<MainService> service = switchOn();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) Phone.app().getSystemService(Context.ALARM_SERVICE));
		// No alarm is set while the service runs.
		assertNull(alarms.getNextScheduledAlarm());
		service.destroy();
		// Waits up to 5 s for the thread to end before checking the icon and the alarm.
		service.get().thr.join(5000);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(overlay(ImageView.class));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
		// The alarm wakes the device and repeats every 10 000 ms.
		assertEquals(10_000, alarm.getIntervalMs());

		// Firing the alarm starts MainService, and creating the new service cancels the alarm.
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MainService.class.getName(), shadowOf(Phone.app()).getNextStartedService().getComponent().getClassName());
		Robolectric.buildService(MainService.class).create();
		assertNull(alarms.getNextScheduledAlarm());
	}

	@Test
	public void destroyedWhileOffArmsNoAlarm() throws Exception {
		ServiceController<MainService> service = switchOn();
		// The switch is saved off before the destroy, so no alarm is armed.
		Util.SaveState2(Phone.app(), false);
		service.destroy();
		assertNull(shadowOf((AlarmManager) Phone.app().getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
	}
}
