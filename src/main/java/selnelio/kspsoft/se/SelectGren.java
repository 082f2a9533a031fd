/*
 * Shows the entries of the grenar string array as a multiple-choice list and pre-ticks each entry
 * whose text occurs in MainActivity.grenar. Saving, either from the menu or with Back, joins the
 * checked entries into one newline-terminated string, stores it in MainActivity.grenar and
 * persists it under "Gren". Abort closes the screen without changing either.
 */
package selnelio.kspsoft.se;

import android.app.ListActivity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

public class SelectGren extends ListActivity {

	/**
	 * Placeholder values that onCreate replaces with the resource array before the list is built.
	 */
	private String[] listItems = { "Sunday", "Monday", "Tuesday", "Friday",
			"Saturday", };
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			listItems = getResources().getStringArray(R.array.grenar);
			getListView().setAdapter(new ArrayAdapter<String>(this,
					android.R.layout.simple_list_item_multiple_choice,
					listItems));
			getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			for (int i = 0; i < getListView().getCount(); i++) {
				// This is a substring test on the joined string, so an entry is ticked if its text
				// appears anywhere in it.
				if (MainActivity.grenar.contains(getListView().getItemAtPosition(i).toString())) {
					getListView().setItemChecked(i, true);
				}
			}
		} catch (Exception ex) {
			Log.e("Error", "Fel i OnCreate(SelectGren)" + ex.getMessage());
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_select_gren, menu);
		return true;
	}

	@Override
	public void onBackPressed() {
		// Back saves the choices, so it behaves like the save menu item rather than like abort.
		saveChoises();
		finish();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		SparseBooleanArray positions = getListView()
				.getCheckedItemPositions();
		StringBuilder sb = new StringBuilder();

		switch (item.getItemId()) {
		case R.id.menu_save:
			Toast.makeText(this, "Sparar", Toast.LENGTH_SHORT).show();

			for (int i = 0; i < getListView().getCount(); i++) {
				if (positions.get(i)) {
					sb.append(getListView().getAdapter().getItem(i) + "\n");
				}
			}
			try {
				MainActivity.grenar = sb.toString();				
			} catch (Exception ex) {
				Log.e("Error", "Fel:" + ex.getMessage());
			}
			// saveChoises rebuilds the same string from the checked positions and also writes it
			// to preferences.
			saveChoises();
			finish();
			break;
		case R.id.menu_abort:

			Toast.makeText(this, "Avbryter", Toast.LENGTH_SHORT).show();

			// Abort leaves both MainActivity.grenar and the stored preference as they were.
			finish();
			break;
		}
		return true;
	}


	private void saveChoises() {
		SparseBooleanArray positions = getListView()
				.getCheckedItemPositions();
		StringBuilder sb = new StringBuilder();
		try{
		for (int i = 0; i < getListView().getCount(); i++) {
			// get returns false for any position that is unchecked or was never recorded. With A,
			// B and C where A and C are checked, the result is "A\nC\n".
			if (positions.get(i)) {
				sb.append(getListView().getAdapter().getItem(i) + "\n");			
			}
		}
		MainActivity.grenar = sb.toString();
		
		
		// The value is stored under the key "Gren" in the private "SelneLio" preferences file.
		SharedPreferences settings = getSharedPreferences("SelneLio", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("Gren", sb.toString());

		// Commit the edits!
		editor.commit();
		
		} catch (Exception ex) {
			Log.e("Error", "Fel i SaveChoises:" + ex.getMessage());
		}
	}
}
