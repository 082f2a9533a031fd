/*
 * Shows the saved favourites. It reads the file named by CalviewActivity.minFilFavo line by line,
 * HTML-escapes each line, ends each with a line break, and loads the result into a WebView.
 */
package selnelio.kspsoft.se;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class SavedFavActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_saved_fav);

		StringBuilder favo = new StringBuilder();
		try{
			BufferedReader buf = new BufferedReader(new InputStreamReader(openFileInput(CalviewActivity.minFilFavo)));
			String tmpStr;
			while((tmpStr = buf.readLine()) != null){
				favo.append(TextUtils.htmlEncode(tmpStr)).append("<br/>");
			}
			buf.close();
		}catch(Exception e){
			// A missing or unreadable file is only logged, so the page shows whatever lines were
			// read before the error, or is empty if there were none.
			Log.e("Fel","Inga sparade favoriter"+e.getMessage());
		}
		((WebView) findViewById(R.id.webViewSavedFav)).loadDataWithBaseURL(null, favo.toString(), "text/html", "utf-8", null);
	}
}
