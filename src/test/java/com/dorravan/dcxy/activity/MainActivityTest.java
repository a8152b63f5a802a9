/*
 * Robolectric tests for the launcher's activity. They drive its WebView's chrome client and view
 * client, its key handling, its lifecycle and its page-facing methods, then check the window, the
 * WebView and the system settings. A shadow WebView records postUrl so that posted form bodies can
 * be compared. Every test starts from the state filled by launch. Methods that post work to the
 * main thread need idle() before their effects are asserted.
 */
package com.dorravan.dcxy.activity;

import static android.provider.Settings.System.SCREEN_BRIGHTNESS;
import static android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE;
import static android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
import static android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL;
import static android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
import static android.view.WindowManager.LayoutParams.FLAG_SECURE;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity from the launcher intent; the page's bridge calls are made here in the page's place. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.PostingWebView.class)
public class MainActivityTest {
	/** Robolectric's WebView records no POST: this one does. */
	@Implements(WebView.class)
	public static class PostingWebView extends ShadowWebView {
		/**
		 * The URL and body from the last postUrl call; each call overwrites both, and they stay
		 * null until a post happens.
		 */
		String postedUrl;
		String postedData;

		/**
		 * Only records, so a post loads nothing and leaves getLastLoadedUrl unchanged;
		 * pauseShowsQrOnlyAtPositionOne relies on that.
		 */
		@Implementation
		protected void postUrl(String url, byte[] data) {
			postedUrl = url;
			// Decoded as UTF-8 so tests can compare the body with plain strings.
			postedData = new String(data, UTF_8);
		}
	}

	/**
	 * Fake device ID that tests expect in the imei field, in the start-URL body and in the getImei
	 * call.
	 */
	static final String DEVICE_ID = "860123456789012";
	static final String PAGE = "https://www.vendor.example/v1/page";

	/**
	 * Kept so tests can drive pause, resume, stop and destroy after setup.
	 */
	ActivityController<? extends MainActivity> controller;
	MainActivity activity;
	WebView webView;
	PostingWebView page;
	ProgressBar bar;

	@Before
	public void launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// asSubclass throws ClassCastException unless the launcher entry is MainActivity or a
		// subclass of it.
		controller = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(MainActivity.class), intent);
		// Set on the instance from get() before setup() runs its lifecycle, so the ID is already
		// in place when the activity fills its imei field.
		shadowOf((TelephonyManager) controller.get().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(DEVICE_ID);
		activity = controller.setup().get();
		// Assumes the content view's first child holds the WebView at index 0 and the progress bar
		// at index 1; reordering that layout breaks every test here.
		ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		webView = (WebView) layout.getChildAt(0);
		bar = (ProgressBar) layout.getChildAt(1);
		// Yields a PostingWebView because of the class-level Config shadows.
		page = Shadow.extract(webView);
	}

	/**
	 * Runs everything queued on the main looper, so work the activity posted from a page call has
	 * finished before asserting.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void launchPostsApplicantForm() throws Exception {
		int flags = activity.getWindow().getAttributes().flags;
		// Masks out all other flags, so both flags must be set and nothing else is checked.
		assertEquals(FLAG_SECURE | FLAG_KEEP_SCREEN_ON, flags & (FLAG_SECURE | FLAG_KEEP_SCREEN_ON));
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		assertSame(activity, page.getJavascriptInterface("client"));
		assertSame(activity, page.getJavascriptInterface("insurance"));
		Field imei = MainActivity.class.getDeclaredField("imei");
		imei.setAccessible(true);
		System.out.println("device ID read: " + imei.get(activity));
		assertEquals(DEVICE_ID, imei.get(activity));
		assertEquals("https://www.vendor.example/v1/views/telScreen/xcdy/xcdyIndex.jsp", page.postedUrl);
		// The body is the failure message, and the surrounding ampersands make the match hit whole
		// fields.
		assertTrue(page.postedData, page.postedData.contains("&applicantGender=M&applicantBirthDay=1990-03-07&"));

		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
		assertFalse(Robolectric.buildActivity(MainActivity.class).setup().get().isFinishing()); // starts without it too
	}

	@Test
	public void pageLoadingShowsProgressAndDialog() {
		WebChromeClient chrome = page.getWebChromeClient();
		chrome.onProgressChanged(webView, 50);
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals(50, bar.getProgress());
		chrome.onProgressChanged(webView, 100);
		// At 100 the bar hides; any lower value shows it again, so visibility follows the latest
		// report.
		assertEquals(View.INVISIBLE, bar.getVisibility());
		chrome.onProgressChanged(webView, 10);
		assertEquals(View.VISIBLE, bar.getVisibility());

		WebViewClient client = page.getWebViewClient();
		client.onPageStarted(webView, PAGE, null);
		// A dialog stays showing from page start until page finish.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		client.onPageFinished(webView, PAGE);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(client.shouldOverrideUrlLoading(webView, PAGE + "/next"));
		assertEquals(PAGE + "/next", page.getLastLoadedUrl());
		// URLs under PAGE stay in the WebView; a plain-http URL on the same path and a different
		// host are both consumed and sent to another activity as an intent.
		for (String outside : new String[] {"http://www.vendor.example/v1/next", "https://other.example/"}) {
			assertTrue(client.shouldOverrideUrlLoading(webView, outside));
			// getNextStartedActivity removes the intent it returns, so each iteration sees its own
			// one.
			assertEquals(outside, shadowOf(activity).getNextStartedActivity().getDataString());
		}
		// The outside URLs never reached the WebView.
		assertEquals(PAGE + "/next", page.getLastLoadedUrl());
	}

	@Test
	public void backKeyGoesBackThenCloses() {
		// Two history entries allow exactly one step back; the second back press has nowhere to go
		// and finishes the activity.
		page.pushEntryToHistory(PAGE);
		page.pushEntryToHistory(PAGE + "/next");
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// True means the key was consumed.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(PAGE, webView.getUrl());
		assertFalse(activity.isFinishing());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void pageGoBackGoesBackThenCloses() {
		page.pushEntryToHistory(PAGE);
		page.pushEntryToHistory(PAGE + "/next");
		activity.goBack();
		assertEquals(PAGE, webView.getUrl());
		assertFalse(activity.isFinishing());
		activity.goBack();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void pageFinishitCloses() {
		activity.finishit();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void orderNoPostsToStartUrl() {
		activity.getOrderNo("20261216001");
		idle();
		assertEquals("https://www.vendor.example/v1/start", page.postedUrl);
		// An exact string match, so field order and the fixed type and primaryMarket values are
		// all part of what is checked.
		assertEquals("imei=" + DEVICE_ID + "&tradeno=20261216001&type=1&primaryMarket=BXSCZZK", page.postedData);
	}

	@Test
	public void getJavaVarHandsDeviceIdToPage() {
		activity.getJavaVar();
		idle();
		// The device ID reaches the page through a javascript: URL that calls getImei with the ID
		// quoted.
		assertEquals("javascript:getImei('" + DEVICE_ID + "')", page.getLastLoadedUrl());
	}

	@Test
	public void brightnessFullThenRestored() {
		ContentResolver settings = activity.getContentResolver();
		Settings.System.putInt(settings, SCREEN_BRIGHTNESS_MODE, SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
		Settings.System.putInt(settings, SCREEN_BRIGHTNESS, 120);
		// Saves the current level (120) and automatic mode, then forces the window to full
		// brightness and the system mode to manual.
		activity.setBrightness();
		idle();
		assertEquals(1f, activity.getWindow().getAttributes().screenBrightness, 0f);
		assertEquals(SCREEN_BRIGHTNESS_MODE_MANUAL, Settings.System.getInt(settings, SCREEN_BRIGHTNESS_MODE, -1));
		activity.resetBrightness();
		idle();
		// 120 / 255 is about 0.47; the zero delta demands the exact float.
		assertEquals(120 / 255f, activity.getWindow().getAttributes().screenBrightness, 0f);
		assertEquals(SCREEN_BRIGHTNESS_MODE_AUTOMATIC, Settings.System.getInt(settings, SCREEN_BRIGHTNESS_MODE, -1));

		activity.setBrightness();
		idle();
		// No resetBrightness call here, so destroy alone must perform the same restore.
		controller.pause().stop().destroy();
		assertEquals(120 / 255f, activity.getWindow().getAttributes().screenBrightness, 0f);
		assertEquals(SCREEN_BRIGHTNESS_MODE_AUTOMATIC, Settings.System.getInt(settings, SCREEN_BRIGHTNESS_MODE, -1));
	}

	@Test
	public void brightnessRestoreKeepsManualMode() {
		ContentResolver settings = activity.getContentResolver();
		Settings.System.putInt(settings, SCREEN_BRIGHTNESS_MODE, SCREEN_BRIGHTNESS_MODE_MANUAL);
		activity.setBrightness();
		activity.resetBrightness();
		idle();
		assertEquals(SCREEN_BRIGHTNESS_MODE_MANUAL, Settings.System.getInt(settings, SCREEN_BRIGHTNESS_MODE, -1));
	}

	@Test
	public void pauseShowsQrOnlyAtPositionOne() {
		controller.pause();
		idle();
		// Nothing loads at the launch position, because the launch post does not count as a loaded
		// URL.
		assertNull(page.getLastLoadedUrl());
		controller.resume();
		// Only after the page sets position "1" does pause call goQr.
		activity.setPosition("1");
		controller.pause();
		idle();
		assertEquals("javascript:goQr()", page.getLastLoadedUrl());
	}

	@Test
	public void goPhotoCallsPage() {
		activity.goPhoto();
		idle();
		assertEquals("javascript:goPhoto()", page.getLastLoadedUrl());
	}

	@Test
	public void debugOnAndroidPrintsPageText() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The true argument flushes on every println, so the output is in the buffer as soon as
		// the call returns.
		System.setOut(new PrintStream(printed, true));
		try {
			activity.debugOnAndroid("page says hi");
		} finally {
			// Restored in finally so later tests still print even if the call throws.
			System.setOut(out);
		}
		// Exactly one line with the prefix is expected.
		assertEquals("ksn:debugOnAndroid:page says hi" + System.lineSeparator(), printed.toString());
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void unitsConvertByDensity() {
		// At xhdpi the density is 2, so 3dp gives 6px; 7px is 3.5dp, and the expected 4 shows that
		// px2dip rounds halves up rather than truncating.
		assertEquals(6, MainActivity.dip2px(activity, 3));
		assertEquals(4, MainActivity.px2dip(activity, 7));
		// The progress bar's height is expected to come out at 6px, which is 3dp at this density.
		assertEquals(6, bar.getLayoutParams().height);
	}
}
