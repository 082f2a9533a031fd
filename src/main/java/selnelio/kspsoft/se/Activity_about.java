/*
 * Shows a screen whose WebView displays the about.html page bundled with the app's assets.
 */
package selnelio.kspsoft.se;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class Activity_about extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		((WebView) findViewById(R.id.webViewAbout)).loadUrl("file:///android_asset/about.html");
	}
}
