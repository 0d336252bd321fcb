/*
 * Drives the contacts side of the add popup that MainActivity opens. The tests cover listing and
 * search, the number picker that a tap shows, saving the picked number as a shortcut, and calling
 * it from the grid through CallActivity. Each test starts from the phone that Phone.setUp
 * prepares, with two visible contacts and three installed apps.
 */
package com.norbemex.ultrashortcut;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
	@Before
	public void setUp() {
		Phone.setUp();
	}

	/**
	 * Opens the popup the way MainActivity's add button does. It then waits for the installed-app
	 * list, which loads on another thread, before pressing the contacts button, so the switch
	 * comes after the app list has arrived.
	 */
	ListView openContacts(MainActivity main) throws Exception {
		main.OnAdd(null);
		MainPopup popup = Robolectric.buildActivity(MainPopup.class, shadowOf(main).getNextStartedActivity()).setup().get();
		ListView list = popup.findViewById(R.id.lstApps);
		Phone.waitFor(() -> list.getAdapter().getCount() > 0);
		popup.findViewById(R.id.btnContacts).performClick();
		return list;
	}

	/** Taps a listed contact; returns the number picker it opens. */
	static AlertDialog tap(ListView list, int position) {
		shadowOf(list).performItemClick(position);
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void contactsButtonListsVisibleContactsAndSearchFiltersThem() throws Exception {
		// This contact is not in a visible group, so the list leaves it out and shows only the two
		// contacts from Phone.setUp.
		Phone.contact("Hidden", false, "555-0000");
		ListView list = openContacts(Phone.start());
		assertEquals("Anna Bob", Phone.shown(list));

		((SearchView) list.getRootView().findViewById(R.id.searchText)).setQuery("BO", false);
		// The query "BO" is in capitals and still matches, so the filter ignores case.
		assertEquals("Bob", Phone.shown(list));
		// The popup closes its contact cursors itself, so none is left for a restart to requery.
		assertTrue(shadowOf((Activity) list.getContext()).getManagedCursors().isEmpty());
	}

	@Test
	public void pickedNumberIsSavedWithTheContactOnceBesideASavedApp() throws Exception {
		Phone.save(Phone.CAMERA, "Camera");
		ListView list = openContacts(Phone.start());
		AlertDialog picker = tap(list, 0);
		// The first contact was given 555-0101 twice, and the picker lists each distinct number
		// once.
		assertArrayEquals(new CharSequence[] { "555-0101", "555-0102" }, shadowOf(picker).getItems());
		// Picks the second entry, 555-0102.
		shadowOf(picker).clickOnItem(1);
		assertEquals("Anna is added.", ShadowToast.getTextOfLatestToast());

		// Picking the same contact and number again adds nothing. The list holds two items, the
		// app and the contact, and the contact is first because it was saved last.
		shadowOf(tap(list, 0)).clickOnItem(1);
		ArrayList<DisplayData> saved = Util.LoadData(Phone.app());
		assertEquals(2, saved.size());
		assertEquals("Anna", saved.get(0).sTitle);
		assertEquals("555-0102", saved.get(0).phonenumber);
		assertEquals(ITEMTYPE.CONTACTS, saved.get(0).spec);
	}

	@Test
	public void contactWithNoNumbersGivesAnEmptyPickerAndSavesNothing() throws Exception {
		// Adds a third visible contact with no numbers; it is listed third, at position 2.
		Phone.contact("Carl", true);
		ListView list = openContacts(Phone.start());
		// The picker is empty, and with nothing picked no "is added" toast appears.
		assertEquals(0, shadowOf(tap(list, 2)).getItems().length);
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void gridShowsTheContactAndItsLaunchCallsTheNumber() throws Exception {
		Phone.save(Phone.CAMERA, "Camera");
		ListView list = openContacts(Phone.start());
		// Saves the second contact's only number, which puts it at grid index 0.
		shadowOf(tap(list, 1)).clickOnItem(0);

		// A fresh start of MainActivity reads the saved list back from storage.
		MainActivity main = Phone.start();
		GridView grid = main.findViewById(R.id.grdApp);
		View item = grid.getAdapter().getView(0, null, grid);
		assertEquals("Bob", ((TextView) item.findViewById(R.id.txtAppName)).getText().toString());
		assertEquals("555-0199", ((TextView) item.findViewById(R.id.txtPhoneNumber)).getText().toString());
		// A contact cell shows its number and the platform call icon in place of an app icon.
		assertEquals(android.R.drawable.ic_menu_call,
				shadowOf(((ImageView) item.findViewById(R.id.imgIcon)).getDrawable()).getCreatedFromResId());

		grid.performItemClick(item, 0, 0);
		// Menu choice 0 is launch. For a contact it starts CallActivity with the grid index "0" in
		// "DO" and does not call the number itself.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		Intent run = shadowOf(main).getNextStartedActivity();
		assertEquals(CallActivity.class.getName(), run.getComponent().getClassName());
		assertEquals("0", run.getStringExtra("DO"));

		// Run on that intent, CallActivity turns the saved number into an ACTION_CALL on a tel:
		// address.
		CallActivity call = Robolectric.buildActivity(CallActivity.class, run).create().get();
		Intent dial = shadowOf(call).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		assertEquals(Uri.parse("tel:555-0199"), dial.getData());
	}
}
