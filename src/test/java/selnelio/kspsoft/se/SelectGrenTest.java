/*
 * Tests SelectGren, the list where branches are checked. Names in MainActivity.grenar come up
 * checked. Save or back store the checked names, each followed by a newline, both in that field
 * and in the Gren preference, while abort stores nothing.
 */
package selnelio.kspsoft.se;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SelectGrenTest {

	// R.array.grenar: Enduro, Motocross, Speedway, ...
	private SelectGren open(String saved) {
		// Set before building because the items checked at creation are taken from this field.
		MainActivity.grenar = saved;
		return Robolectric.buildActivity(SelectGren.class).setup().get();
	}

	private static String savedPref(SelectGren activity) {
		return activity.getSharedPreferences("SelneLio", Context.MODE_PRIVATE).getString("Gren", null);
	}

	@Test
	public void savedNamesComeUpChecked() {
		// The list order follows the array resource, not the saved string, and saved names are
		// matched in any order.
		ListView list = open("Speedway\nEnduro\n").getListView();
		assertEquals("Enduro", list.getItemAtPosition(0));
		assertTrue(list.isItemChecked(0));
		assertFalse(list.isItemChecked(1));
		assertTrue(list.isItemChecked(2));
	}

	@Test
	public void saveStoresTheCheckedNames() {
		SelectGren activity = open("Speedway\n");
		activity.getListView().setItemChecked(0, true);
		activity.getListView().setItemChecked(1, true);
		activity.getListView().setItemChecked(2, false);

		shadowOf(activity).clickMenuItem(R.id.menu_save);
		assertEquals("Enduro\nMotocross\n", MainActivity.grenar);
		assertEquals("Enduro\nMotocross\n", savedPref(activity));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void saveWithNothingCheckedStoresEmpty() {
		// fake matches no list name, so nothing starts checked and the value saved is an empty
		// string, not null.
		SelectGren activity = open("fake");
		shadowOf(activity).clickMenuItem(R.id.menu_save);
		assertEquals("", MainActivity.grenar);
		assertEquals("", savedPref(activity));
	}

	@Test
	public void abortStoresNothing() {
		SelectGren activity = open("Enduro\n");
		activity.getListView().setItemChecked(1, true);
		shadowOf(activity).clickMenuItem(R.id.menu_abort);
		assertEquals("Enduro\n", MainActivity.grenar);
		// No Gren preference was ever written, so the read gives null.
		assertNull(savedPref(activity));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backStoresTheChecks() {
		SelectGren activity = open("Enduro\n");
		// Position 5 of the array is Trial, which joins the already checked Enduro.
		activity.getListView().setItemChecked(5, true);
		activity.onBackPressed();
		assertEquals("Enduro\nTrial\n", MainActivity.grenar);
		assertEquals("Enduro\nTrial\n", savedPref(activity));
		assertTrue(activity.isFinishing());
	}
}
