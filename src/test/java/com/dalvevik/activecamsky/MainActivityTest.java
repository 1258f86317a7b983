/*
 * Drives MainActivity under Robolectric against the local file server. launch fakes which network
 * is connected and the Wi-Fi address before the activity is created. The tests then check the
 * start page, the no-camera image and page, how the WebView client routes media links, the Back
 * key, and saving the last shown photo on long press. back and saveOnLongPress both build on
 * launch.
 */
package com.dalvevik.activecamsky;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends CameraTest {

	/** Launches MainActivity on a device whose network of the given type is the connected one. */
	private static MainActivity launch(String connectedType, String ip) throws IOException {
		Context app = RuntimeEnvironment.getApplication();
		// Every listed network gets a type name and is marked connected only if that name equals
		// connectedType. With "MOBILE", the Wi-Fi entry is therefore disconnected.
		for (NetworkInfo info : ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo()) {
			// Robolectric's entries carry no type name; a device reports "WIFI" or "MOBILE"
			String typeName = info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE";
			// mTypeName is a private field of NetworkInfo, so it is set by reflection.
			ReflectionHelpers.setField(info, "mTypeName", typeName);
			shadowOf(info).setConnectionStatus(typeName.equals(connectedType));
		}
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		// ip is always a literal address here, so getByName does no name lookup.
		shadowOf(wifi).setInetAddress(InetAddress.getByName(ip));
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static MainActivity launch() throws IOException {
		return launch("WIFI", "192.168.42.2");
	}

	@Test
	public void launchLoadsCameraPage() throws IOException {
		MainActivity activity = launch();
		WebView webView = activity.findViewById(R.id.webveiw);
		// Robolectric's WebView records loaded URLs without fetching them. Nothing reaches the
		// local server here.
		assertEquals("http://192.168.42.1", shadowOf(webView).getLastLoadedUrl());
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		assertNotNull(shadowOf(webView).getWebChromeClient());
		assertNotNull(shadowOf(webView).getWebViewClient());
		// The activity itself is the long-click listener that saveOnLongPress later invokes.
		assertSame(activity, shadowOf(webView).getOnLongClickListener());
	}

	@Test
	public void noCameraImageOnlyOffTheCameraWifi() throws IOException {
		assertNull(launch().findViewById(888888));
		ImageView otherWifi = launch("WIFI", "2.42.168.192").findViewById(888888);
		assertEquals(R.drawable.nofindcam, shadowOf(otherWifi.getDrawable()).getCreatedFromResId());
		assertNotNull(launch("MOBILE", "192.168.42.2").findViewById(888888));
	}

	@Test
	public void pageErrorShowsNoCameraPage() throws IOException {
		WebView webView = launch().findViewById(R.id.webveiw);
		// The count is taken before the error, so getChildAt(children) is the first view the error
		// appends.
		int children = webView.getChildCount();
		// The client is called directly, since Robolectric never loads the page and never reports
		// errors itself.
		shadowOf(webView).getWebViewClient().onReceivedError(webView, WebViewClient.ERROR_CONNECT, "refused", "http://192.168.42.1");
		assertTrue(shadowOf(webView).getLastLoadData().data.contains("No WIFI Camera found !"));
		assertTrue(webView.getChildAt(children) instanceof ImageView);
	}

	@Test
	public void mediaJpgShownInlineOtherLinksLeftToWebView() throws IOException {
		MainActivity activity = launch();
		WebView webView = activity.findViewById(R.id.webveiw);
		WebViewClient client = shadowOf(webView).getWebViewClient();
		// The apostrophe and ampersand check escaping in the img tag: ' must become &#39; and &
		// must become &amp;.
		assertTrue(client.shouldOverrideUrlLoading(webView, cameraUrl("DCIM/100MEDIA/it's&more.JPG")));
		// The expected width is 97 percent of the display width with integer division; a 320-pixel
		// display gives 31040 / 100 = 310.
		int width = activity.getWindowManager().getDefaultDisplay().getWidth() * 97 / 100;
		assertTrue(shadowOf(webView).getLastLoadData().data.contains(
				"<img src='" + cameraUrl("DCIM/100MEDIA/it&#39;s&amp;more.JPG") + "' width='" + width + "'/>"));
		// A folder URL and a .jpg outside DCIM/100MEDIA return false, so the WebView loads them
		// itself.
		assertFalse(client.shouldOverrideUrlLoading(webView, cameraUrl("DCIM/100MEDIA/")));
		assertFalse(client.shouldOverrideUrlLoading(webView, cameraUrl("pages/photo.jpg")));
	}

	@Test
	public void mediaMp4HandedToPlayer() throws IOException {
		MainActivity activity = launch();
		WebView webView = activity.findViewById(R.id.webveiw);
		String video = cameraUrl("DCIM/100MEDIA/YDXJ0002.mp4");
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, video));
		// If no activity had been started this would be null, and the next line would throw.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(video, intent.getDataString());
	}

	/**
	 * Loads page, sets whether the WebView has history, and sends a Back key down. Callers then
	 * read goBack calls and whether the activity is finishing.
	 */
	private static MainActivity back(String page, boolean history) throws IOException {
		MainActivity activity = launch();
		WebView webView = activity.findViewById(R.id.webveiw);
		webView.loadUrl(page);
		shadowOf(webView).setCanGoBack(history);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		return activity;
	}

	private static int goBacks(MainActivity activity) {
		return shadowOf((WebView) activity.findViewById(R.id.webveiw)).getGoBackInvocations();
	}

	@Test
	public void backStepsBackOnFolderPagesClosesOnOthers() throws IOException {
		// Folder pages (the GET_FOLDER query or DCIM/100MEDIA/) with history go back one step and
		// stay open. Another page finishes without going back. A folder page without history does
		// neither.
		MainActivity folderPage = back(cameraUrl("?CMD=GET_FOLDER"), true);
		assertEquals(1, goBacks(folderPage));
		assertFalse(folderPage.isFinishing());
		MainActivity dcimPage = back(cameraUrl("DCIM/100MEDIA/"), true);
		assertEquals(1, goBacks(dcimPage));
		MainActivity livePage = back(cameraUrl("live"), true);
		assertEquals(0, goBacks(livePage));
		assertTrue(livePage.isFinishing());
		MainActivity noHistory = back(cameraUrl("DCIM/100MEDIA/"), false);
		assertEquals(0, goBacks(noHistory));
		assertFalse(noHistory.isFinishing());
	}

	/** Long-presses the page, answers the dialog's OK and waits for the save; returns what it threw. */
	private static Throwable saveOnLongPress(WebView webView) throws InterruptedException {
		// The listener returns true when it opens the save dialog.
		assertTrue(shadowOf(webView).getOnLongClickListener().onLongClick(webView));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Tip", shadowOf(dialog).getTitle());
		assertEquals("Save the image", shadowOf(dialog).getMessage());
		Throwable[] thrown = new Throwable[1];
		// An exception on a thread started by OK goes to this default handler. The handler returns
		// it instead of letting it be lost.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown[0] = e);
		// Threads alive before the click are recorded, so only those started by OK are joined,
		// each for at most five seconds.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs whatever the click queued on the main looper before new threads are looked for.
		shadowOf(Looper.getMainLooper()).idle();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(thread)) {
				thread.join(5000);
			}
		}
		// Resets the handler so later tests do not write into this array.
		Thread.setDefaultUncaughtExceptionHandler(null);
		return thrown[0];
	}

	@Test
	public void longPressOnDcimPageSavesPhotoShownLast() throws Exception {
		byte[] jpg = photo("DCIM/100MEDIA/YDXJ0001.JPG", 40, 30);
		// list() gives null for a folder that does not exist, so the later length check also needs
		// this folder to exist.
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		WebView webView = launch().findViewById(R.id.webveiw);
		webView.loadUrl(cameraUrl("DCIM/100MEDIA/"));
		// on the folder page no photo has been shown yet: OK saves nothing
		assertNull(saveOnLongPress(webView));
		assertEquals(0, pictures.list().length);
		// Showing the photo inline makes it the last shown photo, which the next OK saves.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, cameraUrl("DCIM/100MEDIA/YDXJ0001.JPG"));
		assertNull(saveOnLongPress(webView));
		// The saved file keeps the name from the URL and exactly the bytes the server sent.
		assertArrayEquals(jpg, Files.readAllBytes(new File(pictures, "YDXJ0001.JPG").toPath()));
	}

	@Test
	public void longPressOutsideDcimOpensNothing() throws IOException {
		WebView webView = launch().findViewById(R.id.webveiw);
		webView.loadUrl(cameraUrl("live"));
		// On a page outside DCIM the listener returns false, and no dialog is created.
		assertFalse(shadowOf(webView).getOnLongClickListener().onLongClick(webView));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void photoTheCameraLacksSavesNothing() throws IOException {
		// The server answers 404 here. The call must neither throw into the test nor write a file.
		launch().downloadBitMap(cameraUrl("DCIM/100MEDIA/MISSING.JPG"));
		assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MISSING.JPG").exists());
	}

	@Test
	public void optionsMenuInflatesMain() throws IOException {
		MainActivity activity = launch();
		// RoboMenu is Robolectric's in-memory Menu and is enough for inflating. A true result
		// means the menu is to be shown.
		assertTrue(activity.onCreateOptionsMenu(new RoboMenu(activity)));
	}
}
