/*
 * Checks MainActivity's grid of saved shortcuts and the menu that a tap opens: launch, delete,
 * move to first, and move mode, which a long press also starts. Each test begins with three saved
 * apps. titles() reads the saved list back from storage, so the asserts check what was stored and
 * not only what is shown.
 */
package com.norbemex.ultrashortcut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	MainActivity main;
	GridView grid;

	@Before
	public void setUp() {
		Phone.setUp();
		// Saved in this order, each new one first: Camera, Clock, Mail.
		Phone.save(Phone.MAIL, "Mail");
		Phone.save(Phone.CLOCK, "Clock");
		Phone.save(Phone.CAMERA, "Camera");
		main = Phone.start();
		grid = main.findViewById(R.id.grdApp);
	}

	View item(int position) {
		return grid.getAdapter().getView(position, null, grid);
	}

	String titles() throws Exception {
		return Phone.titles(Util.LoadData(Phone.app()));
	}

	/**
	 * Taps a grid cell and picks an entry in the AlertDialog that opens. In these tests 0
	 * launches, 1 deletes, 2 moves the item to first and 3 starts move mode.
	 */
	void menu(int position, int choice) {
		grid.performItemClick(item(position), position, position);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(dialog).clickOnItem(choice);
	}

	@Test
	public void gridShowsSavedAppsInFourColumnsDimmingPastTheSeventh() {
		assertEquals(4, grid.getNumColumns());
		assertEquals(3, grid.getAdapter().getCount());
		View first = item(0);
		assertEquals("Camera", ((TextView) first.findViewById(R.id.txtAppName)).getText().toString());
		assertEquals("", ((TextView) first.findViewById(R.id.txtPhoneNumber)).getText().toString());
		assertNotNull(((ImageView) first.findViewById(R.id.imgIcon)).getDrawable());

		// Five more saves make eight items. setUpUI rebuilds the grid so that it picks them up.
		for (int i = 0; i < 5; i++) Phone.save(Phone.CLOCK, "Clock");
		main.setUpUI();
		// The seventh cell (index 6) stays at full opacity, while the eighth (index 7) is dimmed
		// to 0.3.
		assertEquals(1f, item(6).findViewById(R.id.lnItem).getAlpha(), 0f);
		assertEquals(0.3f, item(7).findViewById(R.id.lnItem).getAlpha(), 0.001f);
	}

	@Test
	public void menuLaunchStartsTheAppsLaunchIntent() {
		// Launches index 1, which is Clock.
		menu(1, 0);
		Intent launched = shadowOf(main).getNextStartedActivity();
		assertEquals(Phone.CLOCK, launched.getComponent().getPackageName());
		assertEquals(Intent.ACTION_MAIN, launched.getAction());
	}

	@Test
	public void menuDeleteAndMoveToFirst() throws Exception {
		// Deleting index 1 drops Clock, and the grid count follows.
		menu(1, 1);
		assertEquals("Camera Mail", titles());
		assertEquals(2, grid.getAdapter().getCount());

		// Index 1 is now Mail, which moves to the front.
		menu(1, 2);
		assertEquals("Mail Camera", titles());
		assertEquals("Mail", ((TextView) item(0).findViewById(R.id.txtAppName)).getText().toString());
	}

	@Test
	public void moveToThenTapDropsTheItemThere() throws Exception {
		// Choice 3 on Camera starts move mode. The other icons dim to 0x33 while the moving one
		// stays at 0xFF.
		menu(0, 3);
		assertEquals(0x33, ((ImageView) item(1).findViewById(R.id.imgIcon)).getImageAlpha());
		assertEquals(0xFF, ((ImageView) item(0).findViewById(R.id.imgIcon)).getImageAlpha());
		// Tapping index 2 takes Camera out and inserts it there, after Clock and Mail.
		grid.performItemClick(item(2), 2, 2);
		assertEquals("Clock Mail Camera", titles());
		// Move mode is over: the next tap opens the menu again.
		assertEquals(0xFF, ((ImageView) item(1).findViewById(R.id.imgIcon)).getImageAlpha());
	}

	@Test
	public void longPressStartsMoveMode() throws Exception {
		// A long press on index 2 (Mail) enters move mode without any menu. The next tap, at index
		// 0, puts Mail first.
		grid.getOnItemLongClickListener().onItemLongClick(grid, item(2), 2, 2);
		grid.performItemClick(item(0), 0, 0);
		assertEquals("Mail Camera Clock", titles());
	}

	@Test
	public void imgSetOpensThePrivacyPolicy() {
		// The settings image opens a web address with ACTION_VIEW.
		main.findViewById(R.id.imgSet).performClick();
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("https://docs.example/privacy-policy.txt?alt=media&token=TOKEN_PLACEHOLDER"), view.getData());
	}
}
