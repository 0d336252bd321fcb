/*
 * Runs CallActivity on saved shortcuts chosen by index and checks both outcomes: it launches the
 * right app or starts nothing, and in either case it closes.
 */
package com.norbemex.ultrashortcut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CallActivityTest {
	@Before
	public void setUp() {
		Phone.setUp();
	}

	/**
	 * Puts the index, as a string, in the "DO" extra, which is the form CallActivity's onCreate
	 * parses. Running create() is enough, because onCreate does the whole job and then finishes.
	 */
	CallActivity run(String index) {
		Intent intent = new Intent(Phone.app(), CallActivity.class).putExtra("DO", index);
		return Robolectric.buildActivity(CallActivity.class, intent).create().get();
	}

	@Test
	public void savedAppIsLaunchedThenItCloses() {
		Phone.save(Phone.MAIL, "Mail");
		Phone.save(Phone.CAMERA, "Camera");
		// Each save goes first, so the list reads Camera then Mail, and index "1" picks Mail.
		CallActivity call = run("1");
		assertEquals("Mail is launching.", ShadowToast.getTextOfLatestToast());
		assertEquals(Phone.MAIL, shadowOf(call).getNextStartedActivity().getComponent().getPackageName());
		assertTrue(call.isFinishing());
	}

	@Test
	public void indexPastTheListStartsNothingAndCloses() {
		Phone.save(Phone.MAIL, "Mail");
		// Only one item is saved, so index 3 is out of range. CallActivity catches the error,
		// starts nothing and still finishes.
		CallActivity call = run("3");
		assertEquals(null, shadowOf(call).getNextStartedActivity());
		assertTrue(call.isFinishing());
	}
}
