/*
 * Drives CalviewActivity under Robolectric against a local HTTP server that serves the sample feed
 * and counts requests. The tests check when the feed is downloaded or read from the cache file,
 * which branches are shown, how favourites are saved, and what the menu and web button open. Each
 * test first sets the cache file and its lastCache time stamp, then builds the activity. The
 * fetches counter and the failing flag are static and shared by all tests, so each test compares
 * the count with a value read just before it acts.
 */
package selnelio.kspsoft.se;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CalviewActivityTest {

	// The sample feed: Enduro (Vårenduro, Sommarenduro), Motocross (Vårcrossen, Nattcrossen),
	// Speedway (Elitserien omg 1), Trial (Trial-SM).
	private static final Path FEED = Path.of("stubs/kalender.xml");
	/**
	 * Counts every request the server handles, failed ones included.
	 */
	private static final AtomicInteger fetches = new AtomicInteger();
	private static HttpServer server;
	/**
	 * Read on the server's handler thread and volatile so that a test's change is seen there at
	 * once; while it is true, every request gets a 500 with no body.
	 */
	private static volatile boolean failing;

	private final Context app = RuntimeEnvironment.getApplication();

	/** The feed server at feed.url (set by the build before CalviewActivity is first used). */
	@BeforeClass
	public static void startFeedServer() throws Exception {
		// Takes only the port from the feed.url system property so that the app's requests reach
		// this server; the host is always the loopback address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1",
				URI.create(System.getProperty("feed.url")).getPort()), 0);
		server.createContext("/", exchange -> {
			fetches.incrementAndGet();
			if (failing) {
				exchange.sendResponseHeaders(500, -1);
				exchange.close();
				return;
			}
			byte[] body = Files.readAllBytes(FEED);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	@AfterClass
	public static void stopFeedServer() {
		server.stop(0);
	}

	@Before
	public void runTasksInOrder() {
		// Runs AsyncTask work inline on the calling thread, so the download finishes inside
		// setup() and no test has to wait. Enduro and Speedway are the branches every page check
		// below expects.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		MainActivity.grenar = "Enduro\nSpeedway\n";
	}

	/**
	 * Writes the given bytes as the cache file and stamps lastCache with the current time, so the
	 * activity treats the cache as fresh and does not fetch.
	 */
	private void cacheFetchedNow(byte[] feed) throws Exception {
		try (FileOutputStream os = app.openFileOutput("cachedSelneLio.xml", Context.MODE_PRIVATE)) {
			os.write(feed);
		}
		app.getSharedPreferences("lastCache", Context.MODE_PRIVATE).edit()
				.putLong("lastCache", System.currentTimeMillis()).commit();
	}

	static String page(CalviewActivity activity) {
		// Runs work posted to the main looper, then returns the HTML last passed to
		// loadDataWithBaseURL.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf((WebView) activity.findViewById(R.id.webView1)).getLastLoadDataWithBaseURL().data;
	}

	/**
	 * Checks that the rows of the two chosen branches are rendered, that the Motocross and Trial
	 * rows are filtered out, and that a row carries both its favourite call and its search link.
	 */
	private static void assertShowsEnduroAndSpeedwayOnly(String page) {
		assertTrue(page, page.contains("2027-05-12, &nbsp; Tranås,&nbsp;Tranås MK, &nbsp; Vårenduro</td>"));
		assertTrue(page.contains("Sommarenduro") && page.contains("Elitserien omg 1"));
		assertFalse(page.contains("crossen") || page.contains("Trial-SM"));
		assertTrue(page.contains("showAndroidToast('2027-05-12,Tranås,Tranås MK');"));
		assertTrue(page.contains("<a href=\"http://example.org/?freetextsearch=Tranås\">"));
	}

	@Test
	public void staleCacheDownloadsSavesAndShowsTheChosenBranches() throws Exception {
		int before = fetches.get();
		CalviewActivity activity = Robolectric.buildActivity(CalviewActivity.class).setup().get();

		assertShowsEnduroAndSpeedwayOnly(page(activity));
		assertEquals(before + 1, fetches.get());
		assertArrayEquals(Files.readAllBytes(FEED), Files.readAllBytes(
				app.getFileStreamPath("cachedSelneLio.xml").toPath()));
		long lastCache = app.getSharedPreferences("lastCache", Context.MODE_PRIVATE).getLong("lastCache", 0);
		assertTrue(System.currentTimeMillis() - lastCache < 60000);
	}

	@Test
	public void failedDownloadKeepsTheCacheAndTriesAgainNextStart() throws Exception {
		cacheFetchedNow(Files.readAllBytes(FEED));
		// A zero stamp makes the cache stale, so the activity tries to fetch; the server's 500
		// then leaves it showing the old cache.
		app.getSharedPreferences("lastCache", Context.MODE_PRIVATE).edit().putLong("lastCache", 0).commit();
		failing = true;
		try {
			assertShowsEnduroAndSpeedwayOnly(page(Robolectric.buildActivity(CalviewActivity.class).setup().get()));
		} finally {
			// Reset in finally because the flag is static and would otherwise fail every later
			// test.
			failing = false;
		}
		// The stamp stays zero after the failure, so the next start downloads again.
		assertEquals(0, app.getSharedPreferences("lastCache", Context.MODE_PRIVATE).getLong("lastCache", 0));
	}

	@Test
	public void freshCacheRendersTheSavedFileWithoutFetching() throws Exception {
		cacheFetchedNow(Files.readAllBytes(FEED));
		int before = fetches.get();
		CalviewActivity activity = Robolectric.buildActivity(CalviewActivity.class).setup().get();

		assertShowsEnduroAndSpeedwayOnly(page(activity));
		assertEquals(before, fetches.get());
	}

	@Test
	public void shortResultShowsTheCachedFileItself() throws Exception {
		// A cache with no recordcount element gives an empty page, and the WebView loads the cache
		// file's own URL instead.
		cacheFetchedNow("<item>\n<title>Utan recordcount</title>\n</item>\n".getBytes("UTF-8"));
		CalviewActivity activity = Robolectric.buildActivity(CalviewActivity.class).setup().get();

		assertEquals("", page(activity));
		assertEquals("file:///data/data/selnelio.kspsoft.se/files/cachedSelneLio.xml",
				shadowOf((WebView) activity.findViewById(R.id.webView1)).getLastLoadedUrl());
	}

	@Test
	public void favouriteIsSavedAndShownOnTheSavedFavouritesScreen() throws Exception {
		cacheFetchedNow(Files.readAllBytes(FEED));
		CalviewActivity activity = Robolectric.buildActivity(CalviewActivity.class).setup().get();
		WebView wv = activity.findViewById(R.id.webView1);

		((CalviewActivity.WebAppInterface) shadowOf(wv).getJavascriptInterface("Android"))
				.showToast("2027-05-12,Tranås,Tranås MK");
		// The page's JavaScript interface is called directly. It shows the text as a toast and
		// writes it to the favourites file with no line end; SavedFavActivity then shows it
		// followed by one line break.
		assertEquals("2027-05-12,Tranås,Tranås MK", ShadowToast.getTextOfLatestToast());
		assertEquals("2027-05-12,Tranås,Tranås MK", new String(Files.readAllBytes(
				app.getFileStreamPath("SvemoTKfavo.xml").toPath()), "UTF-8"));

		SavedFavActivity saved = Robolectric.buildActivity(SavedFavActivity.class).setup().get();
		assertEquals("2027-05-12,Tranås,Tranås MK<br/>", shadowOf(
				(WebView) saved.findViewById(R.id.webViewSavedFav)).getLastLoadDataWithBaseURL().data);
	}

	@Test
	public void adBannerIsToldThatNoAdCame() throws Exception {
		// An empty cache is enough here: the activity asks for an ad, the AdView used here reports
		// failure on every load, and the first Reklam log line is that failure note.
		cacheFetchedNow(new byte[0]);
		Robolectric.buildActivity(CalviewActivity.class).setup();
		assertEquals("Ingen annons mottagen", ShadowLog.getLogsForTag("Reklam").get(0).msg);
	}

	@Test
	public void menuUpdatesOpensBranchesAndAboutAndQuits() throws Exception {
		cacheFetchedNow(Files.readAllBytes(FEED));
		ActivityController<CalviewActivity> controller = Robolectric.buildActivity(CalviewActivity.class).setup();
		CalviewActivity activity = controller.get();
		int before = fetches.get();

		// Update downloads even though the cache is fresh.
		assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_update));
		assertShowsEnduroAndSpeedwayOnly(page(activity));
		assertEquals(before + 1, fetches.get());

		assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_choose_gren));
		assertEquals(".SelectGren", MainActivityTest.next(activity));
		// After the static branches change and the activity restarts, the page shown follows the
		// new value.
		MainActivity.grenar = "Trial\n";
		controller.pause().stop().restart().start().resume();
		assertTrue(page(activity).contains("Trial-SM"));

		assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_about));
		assertEquals(".Activity_about", MainActivityTest.next(activity));
		assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_quit));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void webButtonOpensTheFeedsPage() throws Exception {
		cacheFetchedNow(new byte[0]);
		CalviewActivity activity = Robolectric.buildActivity(CalviewActivity.class).setup().get();
		ViewGroup screen = (ViewGroup) activity.findViewById(R.id.webView1).getParent();

		// The web button is taken to be the last child of the WebView's parent, so changing the
		// order of the layout's children breaks this test.
		screen.getChildAt(screen.getChildCount() - 1).performClick();
		Intent web = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://www.svemo.se/sv/Tavlingskalender/?RSS=1", web.getDataString());
	}
}
