/*
 * Robolectric tests drive SplashActivity through three startup paths on the simulated main looper.
 * With permissions granted, MainActivity opens after a delay. Without the overlay permission, the
 * overlay settings screen comes first. A denied permission gives a toast and finishes the
 * activity. Each test builds a fresh activity and moves the looper clock by set durations to check
 * when launches happen.
 */
package com.norbemex.ultrashortcut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void grantedSplashWaitsThenOpensMainActivity() {
		Phone.setUp();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// 1900 ms shows nothing launches early; the next 100 ms brings the total to 2000 ms, when
		// MainActivity must appear.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		assertEquals(null, shadowOf(splash).getNextStartedActivity());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void missingOverlayAsksSettingsThenGoesOn() {
		Phone.setUp();
		// Set after Phone.setUp so the overlay check reports false.
		ShadowSettings.setCanDrawOverlays(false);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent settings = shadowOf(splash).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
		assertEquals("please overlay setting", ShadowToast.getTextOfLatestToast());

		// Even a canceled result from the settings screen moves on to MainActivity.
		shadowOf(splash).receiveResult(settings, Activity.RESULT_CANCELED, null);
		assertEquals(MainActivity.class.getName(),
				shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void deniedPermissionShowsToastAndCloses() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// The permissions asked for during setup are read back so the result below answers the
		// same ones.
		String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
		// Consumes the dialog intent so the null check at the end sees only launches made after
		// the result.
		shadowOf(splash).getNextStartedActivity(); // the system's permission dialog
		// One grant plus one denial is enough for the refusal path.
		splash.onRequestPermissionsResult(200, asked,
				new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED });

		assertEquals("please accept requested permission", ShadowToast.getTextOfLatestToast());
		assertTrue(splash.isFinishing());
		// Idling 3 s, past the 2 s delay above, shows no delayed launch follows a refusal.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(null, shadowOf(splash).getNextStartedActivity());
	}
}
