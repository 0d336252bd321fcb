/*
 * Checks MainPopup2, which the notification's more slot opens. Unlike MainPopup, it launches a
 * tapped app or calls a picked number and then closes, with no shortcut saved.
 */
package com.norbemex.ultrashortcut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.SearchView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainPopup2Test {
	MainPopup2 popup;
	ListView list;

	@Before
	public void setUp() throws Exception {
		Phone.setUp();
		// Built with no intent, then waited on until the app list, loaded on another thread, shows
		// up.
		popup = Robolectric.buildActivity(MainPopup2.class).setup().get();
		list = popup.findViewById(R.id.lstApps);
		Phone.waitFor(() -> list.getAdapter().getCount() > 0);
	}

	@Test
	public void searchedAppIsLaunchedAndThePopupCloses() throws Exception {
		((SearchView) popup.findViewById(R.id.searchText)).setQuery("mai", false);
		// Filtering also finishes off the main thread, so the test waits for the single match.
		Phone.waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals("Mail", Phone.shown(list));
		shadowOf(list).performItemClick(0);
		assertEquals(Phone.MAIL, shadowOf(popup).getNextStartedActivity().getComponent().getPackageName());
		assertTrue(popup.isFinishing());
	}

	@Test
	public void appsButtonAgainShowsTheListWithoutClearingItFromTheListThread() throws Exception {
		MainPopupTest.appsButtonAgain(list);
	}

	@Test
	public void pickedNumberOfAContactIsCalledAndThePopupCloses() {
		popup.findViewById(R.id.btnContacts).performClick();
		assertEquals("Anna Bob", Phone.shown(list));
		// The popup closes its contact cursors itself, so the activity manages none.
		assertTrue(shadowOf(popup).getManagedCursors().isEmpty());
		// Picks the second number of the first contact, which is then dialled directly.
		shadowOf(ContactsTest.tap(list, 0)).clickOnItem(1);
		Intent call = shadowOf(popup).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals(Uri.parse("tel:555-0102"), call.getData());
		assertTrue(popup.isFinishing());
	}
}
