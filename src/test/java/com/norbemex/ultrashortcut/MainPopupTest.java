/*
 * Checks MainPopup, opened by MainActivity's add button. The tests cover the installed-app list it
 * loads on another thread, search, the apps button, and saving a tapped app as a shortcut.
 */
package com.norbemex.ultrashortcut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.SearchView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainPopupTest {
	MainPopup popup;
	ListView list;

	@Before
	public void setUp() throws Exception {
		Phone.setUp();
		MainActivity main = Phone.start();
		main.OnAdd(null);
		Intent open = shadowOf(main).getNextStartedActivity();
		popup = Robolectric.buildActivity(MainPopup.class, open).setup().get();
		list = popup.findViewById(R.id.lstApps);
		Phone.waitFor(() -> list.getAdapter().getCount() > 0);
	}

	@Test
	public void listsLauncherAppsAndStartsTheListService() {
		// Opening the popup starts AppListService to rebuild the app list.
		assertEquals(AppListService.class.getName(),
				shadowOf(popup).getNextStartedService().getComponent().getClassName());
		// The list shows the three installed apps plus the app's own launcher entry, ordered by
		// title.
		assertEquals("Camera Clock Mail Ultra Shortcut", Phone.shown(list));
		assertFalse(AppListManager.getInstance(Phone.app()).isHomeScreen());
	}

	/** The apps button again: the list thread leaves the shown list to the main thread. */
	static void appsButtonAgain(ListView list) throws Exception {
		// Records the list, presses the apps button, and then waits only until the list thread
		// posts back to the main looper.
		String shown = Phone.shown(list);
		list.getRootView().findViewById(R.id.btnApps).performClick();
		Phone.waitForPost();
		// At that point the list has not changed, so the thread did not empty it off the main
		// thread. After the posted work runs, the list is still the same.
		assertEquals(shown, Phone.shown(list));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(shown, Phone.shown(list));
	}

	@Test
	public void appsButtonAgainShowsTheListWithoutClearingItFromTheListThread() throws Exception {
		appsButtonAgain(list);
	}

	@Test
	public void searchFiltersTheShownList() throws Exception {
		SearchView search = popup.findViewById(R.id.searchText);
		// "CL" matches only Clock, whatever the case. Clearing the query brings back all four
		// entries.
		search.setQuery("CL", false);
		Phone.waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals("Clock", Phone.shown(list));
		search.setQuery("", false);
		Phone.waitFor(() -> list.getAdapter().getCount() == 4);
		assertEquals("Camera Clock Mail Ultra Shortcut", Phone.shown(list));
	}

	@Test
	public void tappedAppIsSavedFirstAndOnlyOnce() throws Exception {
		// Mail and then Camera are tapped. Each save shows a toast, two in all, and Camera ends up
		// first.
		shadowOf(list).performItemClick(2);
		shadowOf(list).performItemClick(0);
		assertEquals("Camera is added.", ShadowToast.getTextOfLatestToast());
		assertEquals(2, ShadowToast.shownToastCount());
		// Tapping Mail a second time adds nothing and shows no toast, so the saved list stays at
		// two items.
		shadowOf(list).performItemClick(2);
		assertEquals(2, ShadowToast.shownToastCount());

		assertEquals(2, Util.LoadData(Phone.app()).size());
		assertEquals(Phone.CAMERA, Util.LoadData(Phone.app()).get(0).packagename);
	}
}
