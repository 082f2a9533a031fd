/*
 * Tests how MainActivity routes at start-up under Robolectric. With no saved branches it opens
 * SelectGren and CalviewActivity; with saved ones it opens only the calendar. The tests then cover
 * its menu, its buttons and its low-memory note. The start state comes from the SelneLio shared
 * preferences. The next helper, also used by CalviewActivityTest, takes the short class name of
 * the most recently started activity.
 */
package selnelio.kspsoft.se;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Started intents come back newest first, and each call consumes one, so repeated calls walk
	 * back through the starts.
	 */
	static String next(Activity activity) {
		return shadowOf(activity).getNextStartedActivity().getComponent().getShortClassName();
	}

	private MainActivity startWithSavedBranches() {
		Context app = org.robolectric.RuntimeEnvironment.getApplication();
		// silentMode true together with a saved branch makes MainActivity skip SelectGren and open
		// only the calendar.
		app.getSharedPreferences("SelneLio", Context.MODE_PRIVATE).edit()
				.putBoolean("silentMode", true).putString("Gren", "Enduro\n").commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(".CalviewActivity", next(main));
		return main;
	}

	@Test
	public void startWithoutSavedBranchesAsksForThemAndFinishesWhenTheCalendarReturns() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowActivity shadow = shadowOf(main);

		// The debug field shows the silentMode flag followed by the branch text; with nothing
		// saved that gives false and fake.
		assertEquals("falsefake", ((TextView) main.findViewById(R.id.editTextDebug)).getText().toString());
		ShadowActivity.IntentForResult calview = shadow.getNextStartedActivityForResult();
		assertEquals(0, calview.requestCode);
		assertEquals(".CalviewActivity", next(main)); // the last started comes first
		assertEquals(".SelectGren", next(main));

		// Cancelling the calendar's result finishes MainActivity as well.
		shadow.receiveResult(calview.intent, Activity.RESULT_CANCELED, null);
		assertTrue(main.isFinishing());
	}

	@Test
	public void startWithSavedBranchesShowsThemAndOpensOnlyTheCalendar() {
		MainActivity main = startWithSavedBranches();
		assertEquals("trueEnduro\n", ((TextView) main.findViewById(R.id.editTextDebug)).getText().toString());
		assertEquals(null, shadowOf(main).getNextStartedActivity());
		// The saved branches are copied into the static MainActivity.grenar, which the other tests
		// set before building SelectGren or CalviewActivity.
		assertEquals("Enduro\n", MainActivity.grenar);
	}

	@Test
	public void lowMemoryShowsItsNote() {
		MainActivity main = startWithSavedBranches();
		main.onLowMemory();
		assertEquals("Ont om minne i systemet, försöker frigöra minne...",
				((TextView) main.findViewById(R.id.textViewBanga1)).getText().toString());
	}

	@Test
	public void menuOpensBranchesAndAboutAndQuits() {
		MainActivity main = startWithSavedBranches();
		ShadowActivity shadow = shadowOf(main);

		assertTrue(shadow.clickMenuItem(R.id.menu_choose_gren));
		assertEquals(".SelectGren", next(main));
		assertTrue(shadow.clickMenuItem(R.id.menu_about));
		Intent about = shadow.getNextStartedActivity();
		assertEquals(".Activity_about", about.getComponent().getShortClassName());
		Activity_about screen = Robolectric.buildActivity(Activity_about.class, about).setup().get();
		assertEquals("file:///android_asset/about.html",
				shadowOf((WebView) screen.findViewById(R.id.webViewAbout)).getLastLoadedUrl());
		assertTrue(shadow.clickMenuItem(R.id.menu_quit));
		assertTrue(main.isFinishing());
	}

	@Test
	public void buttonsOpenTheCalendarAndTheSavedFavourites() {
		MainActivity main = startWithSavedBranches();
		ViewGroup screen = (ViewGroup) main.findViewById(R.id.editTextDebug).getParent();

		// Buttons are found by their position under the debug field's parent: children 3 and 4
		// both open the calendar and child 5 opens the saved favourites, so reordering the layout
		// breaks this test.
		screen.getChildAt(3).performClick();
		assertEquals(".CalviewActivity", next(main));
		screen.getChildAt(4).performClick();
		assertEquals(".CalviewActivity", next(main));
		screen.getChildAt(5).performClick();
		assertEquals(".SavedFavActivity", next(main));
	}
}
