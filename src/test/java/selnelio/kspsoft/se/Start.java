/*
 * Runs the app as a program rather than a test. It builds MainActivity with AsyncTask work run
 * inline, prints its debug text, then builds every activity MainActivity started, in start order,
 * and prints what each one shows. For SelectGren that is each list row with its check mark; for
 * CalviewActivity it is the page HTML and the last loaded URL. It needs feed.url to point at a
 * running feed server.
 */
package selnelio.kspsoft.se;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start, not a test: runs the app under Robolectric and prints what its screens show.
 * mvn test -Dtest=Start -Dfeed.url=http://127.0.0.1:8099/
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		System.out.println("MainActivity: " + ((TextView) main.findViewById(R.id.editTextDebug)).getText());

		List<Intent> started = new ArrayList<>();
		// Drains the started intents, which come newest first; the reverse below restores the
		// order in which MainActivity started them.
		for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) {
			started.add(i);
		}
		Collections.reverse(started);
		for (Intent intent : started) {
			Class<?> type = Class.forName(intent.getComponent().getClassName());
			Activity activity = Robolectric.buildActivity(type.asSubclass(Activity.class), intent).setup().get();
			// Runs posted work so the screen is filled before anything is printed.
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println(type.getSimpleName() + ":");
			if (activity instanceof SelectGren) {
				ListView list = ((SelectGren) activity).getListView();
				for (int i = 0; i < list.getCount(); i++) {
					System.out.println((list.isItemChecked(i) ? " [x] " : " [ ] ") + list.getItemAtPosition(i));
				}
			} else if (activity instanceof CalviewActivity) {
				ShadowWebView page = shadowOf((WebView) activity.findViewById(R.id.webView1));
				System.out.println(page.getLastLoadDataWithBaseURL().data);
				System.out.println("URL: " + page.getLastLoadedUrl());
			}
		}
	}
}
