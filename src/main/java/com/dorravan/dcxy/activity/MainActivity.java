/*
 * Hosts a full-screen WebView that opens by POSTing a fixed set of applicant fields to a remote
 * page, then lets the loaded pages call back into the activity through JavaScript bridge methods.
 * Those callbacks run off the UI thread, so each one that touches the WebView or the screen posts
 * a Runnable to it. The bridge methods share state with the lifecycle methods: getOrderNo sets
 * tradeno, setPosition sets position (read by onPause), and setBrightness saves savedBrightness
 * and isAuto (restored by resetBrightness and onDestroy). initUI must run before anything else
 * uses wvDayo, pbDayo or dgDayo.
 */
package com.dorravan.dcxy.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.dorravan.dcxy.util.BrightnessUtil;

import org.apache.http.util.EncodingUtils;

public class MainActivity extends Activity {
	private WebView wvDayo;
	private ProgressDialog dgDayo;
	private ProgressBar pbDayo;
	// 存储之前屏幕亮度值
	private int savedBrightness;
	/**
	 * True when automatic brightness was on as setBrightness found it; until that runs it stays
	 * false, and savedBrightness stays 0, which onDestroy still applies.
	 */
	private boolean isAuto;

	private TelephonyManager telephonyManager;
	/**
	 * Stays null when the device id is refused; string concatenation then sends the text "null" to
	 * the page.
	 */
	private String imei;
	/**
	 * Replaced by the order number that the page passes to getOrderNo before that value is posted.
	 */
	private String tradeno;
	private String primaryMarket;

	/**
	 * Besides being a POST target, this host and initUrl's host are the only ones
	 * shouldOverrideUrlLoading keeps inside the WebView.
	 */
	private String loginUrl = "https://www.vendor.example/v1/start";// 路由
	private String initUrl = "https://portal.insurer.example/app-mp/product/jd/login.jsp";// 路由
	private String xcdyUrl = "https://www.vendor.example/v1/views/telScreen/xcdy/xcdyIndex.jsp";// 路由

	/**
	 * Set by the page through setPosition; the value "1" makes onPause call the page's goQr().
	 */
	private String position = "0";				// 当前web的位置
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Marks the window secure, so its content is blocked from screenshots and from non-secure
		// displays.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		// 保持屏幕不灭
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// 初始化UI
		initUI();

		tradeno = "8824a4ee828649949a9b66743e5b13dc";
		primaryMarket = "BXSCZZK";

		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// getDeviceId throws SecurityException without phone-state permission, and the empty catch
		// keeps onCreate running.
		try {
			imei = telephonyManager.getDeviceId();
		} catch (SecurityException e) {
			// 未获准读取设备号（Android 6 起需用户授权，10 起不再提供），imei 留空
		}

		String url = xcdyUrl;
		String applicantName = "abc";
		String applicantCertType = "01";
		String applicantCertNo = "110105199003070018";
		String telephone = "13800000000";
		String applicantGender = "";
		// The character at index 16 sets the gender: an even digit gives F and an odd one M, so a
		// 7 there gives M.
		if (Integer.parseInt(applicantCertNo.substring(16, 17)) % 2 == 0) {
			applicantGender = "F";
		} else {
			applicantGender = "M";
		}
		// Characters 6–9, 10–11 and 12–13 are joined with hyphens as year-month-day.
		String applicantBirthDay = applicantCertNo.substring(6, 10) + "-"
				+ applicantCertNo.substring(10, 12) + "-"
				+ applicantCertNo.substring(12, 14);
		String applicantEmail = "applicant@mail.example";
		String tradingNumber = "1243535";
		String phonePhotos = "data:image/jpeg;base64,46466";
		String imgName = "2245.jpg";
		String licenseNo = "abc";
		String skeletonNo = "abc";
		String magineNo = "46464646464646";

		// Values are concatenated without URL encoding, so a value containing & or = would be read
		// as extra fields.
		String postData = "applicantName=" + applicantName + "&applicantCertType=" + applicantCertType + "&applicantCertNo=" + applicantCertNo + "&telephone=" + telephone + "&applicantGender=" + applicantGender + "&applicantBirthDay=" + applicantBirthDay + "&imgName=" + imgName + "&licenseNo=" + licenseNo + "&skeletonNo=" + skeletonNo + "&magineNo=" + magineNo + "&applicantEmail=" + applicantEmail + "&tradingNumber=" + tradingNumber + "&phonePhotos=" + phonePhotos;
		System.out.println("ksn:" + url + "?" + postData);
		// Sent as a POST body; this needs wvDayo, which initUI created above.
		wvDayo.postUrl(url, EncodingUtils.getBytes(postData, "utf-8"));
	}

	/**
	 * Stacks the WebView and then the progress bar in one FrameLayout; the bar is added second, so
	 * it is drawn over the page.
	 */
	@SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
	public final void initUI() {
		// 外层布局
		LayoutParams flp = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		flp.gravity = Gravity.CENTER;
		FrameLayout flDayo = new FrameLayout(this);
		flDayo.setLayoutParams(flp);

		// 中层布局
		LinearLayout.LayoutParams lln = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		wvDayo = new WebView(this);
		wvDayo.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		wvDayo.setWebChromeClient(new MyWebChromeClient());
		// These two clients drive pbDayo from load progress and show or hide dgDayo per page.
		wvDayo.setWebViewClient(new MyWebViewClient());
		wvDayo.setVerticalScrollBarEnabled(false);
		wvDayo.setHorizontalScrollBarEnabled(false);
		wvDayo.getSettings().setSavePassword(false);
		wvDayo.getSettings().setSaveFormData(true);
		wvDayo.getSettings().setSupportZoom(true);
		wvDayo.getSettings().setBuiltInZoomControls(true);
		wvDayo.getSettings().setUseWideViewPort(true);
		// 适应手机屏幕大小
		wvDayo.getSettings().setLayoutAlgorithm(
				WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		wvDayo.getSettings().setDomStorageEnabled(true);
		wvDayo.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		wvDayo.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		wvDayo.getSettings().setJavaScriptEnabled(true);

		// 将本地的对象映射为远端可调方法
		wvDayo.addJavascriptInterface(this, "client");
		wvDayo.addJavascriptInterface(this, "insurance");

		flDayo.addView(wvDayo, lln);

		// 底层布局
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, dip2px(this, 3));
		// Horizontal style, so setProgress fills it from 0 to 100.
		pbDayo = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
		flDayo.addView(pbDayo, llp);

		dgDayo = new ProgressDialog(this);
		dgDayo.setCanceledOnTouchOutside(false);
		dgDayo.setMessage("loading.....");

		setContentView(flDayo);
	}

	/**
	 * Rounds to the nearest pixel: 3 dp at density 2.0 gives 3*2.0+0.5 = 6.5, truncated to 6.
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * The inverse rounding: 7 px at density 2.0 gives 3.5+0.5 = 4.0, so 4.
	 */
	public static int px2dip(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}

	final class MyWebChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// At 100 the bar hides; the next load below 100 shows it again.
			if (newProgress == 100) {
				// 网页加载完成
				System.out.println("ksn:加载完成");
				pbDayo.setVisibility(View.INVISIBLE);
			} else {
				// 加载中......
				if (View.INVISIBLE == pbDayo.getVisibility()) {
					pbDayo.setVisibility(View.VISIBLE);
				}
				pbDayo.setProgress(newProgress);
			}
			super.onProgressChanged(view, newProgress);
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			// 此行代码为接收到title
			super.onReceivedTitle(view, title);
		}
	}

	final class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// 只有本应用路由主机的 https 页面在此打开（可调用 client/insurance），其它链接交给浏览器
			Uri uri = Uri.parse(url);
			// Needs https and a host equal to loginUrl's or initUrl's host; anything else, such as
			// http on those hosts, goes to another app.
			if ("https".equals(uri.getScheme()) && (Uri.parse(loginUrl).getHost().equals(uri.getHost())
					|| Uri.parse(initUrl).getHost().equals(uri.getHost()))) {
				view.loadUrl(url);
			} else {
				try {
					// With no app for the link, the exception is swallowed and nothing opens.
					startActivity(new Intent(Intent.ACTION_VIEW, uri));
				} catch (ActivityNotFoundException e) {
					// 没有能打开此链接的应用
				}
			}
			// Always true, so the WebView never loads the URL by itself; loadUrl above does that
			// for allowed links.
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// Runs for every page start, redirects included, and onPageFinished hides it again.
			dgDayo.show();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			dgDayo.hide();
		}
	}

	@Override
	protected void onDestroy() {
		// The dialog is dismissed and the WebView destroyed before the brightness is restored.
		dgDayo.dismiss();
		wvDayo.destroy();
		// 销毁页面时恢复之前的屏幕亮度
		BrightnessUtil.setBrightness(this, savedBrightness);
		// 如果之前是自动亮度，则切换到自动亮度
		if (isAuto) {
			BrightnessUtil.startAutoBrightness(this);
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back walks the WebView history first and closes the activity only when none is left.
			if (wvDayo.canGoBack()) {
				wvDayo.goBack();
				return true;
			} else {
				finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		// While the page has reported position "1", leaving the activity calls the page's goQr().
		if(position.equals("1")){
			goQr();
		}
		super.onPause();
	}

	/**
	 * 以下带 @JavascriptInterface 的方法供远端网页进行回调
	 */
	@JavascriptInterface
	public void debugOnAndroid(final String str) {
		System.out.println("ksn:debugOnAndroid:" + str);
	}

	@JavascriptInterface
	public void getOrderNo(final String orderNo) {
		System.out.println("ksn:getOrderNo:" + orderNo);
		// Written on the bridge thread, then read by the Runnable on the UI thread when it POSTs
		// to loginUrl.
		tradeno = orderNo;
		wvDayo.post(new Runnable() {
			@Override
			public void run() {
				// type and primaryMarket are written as literals here, not read from the
				// primaryMarket field.
				String postData = "imei=" + imei + "&tradeno=" + tradeno + "&type=1&primaryMarket=BXSCZZK";
				System.out.println("ksn:" + loginUrl + "?" + postData);
				wvDayo.postUrl(loginUrl, EncodingUtils.getBytes(postData, "utf-8"));
			}
		});
	}

	@JavascriptInterface
	public void setPosition(String pos){
		System.out.println("ksn:setPosition:" + pos);
		this.position = pos;
		System.out.println("ksn:" + position);
	}

	@JavascriptInterface
	public void finishit(){
		System.out.println("ksn:finishit:");
		finish();
	}

	@JavascriptInterface
	public void goBack(){
		System.out.println("ksn:goBack:");
		if (wvDayo.canGoBack()) {
			wvDayo.goBack();
		} else {
			finish();
		}
	}

	@JavascriptInterface
	public void getJavaVar() {
		System.out.println("ksn:getJavaVar:");
		wvDayo.post(new Runnable() {
			@Override
			public void run() {
				// Passes imei to the page's getImei function as a quoted string argument.
				wvDayo.loadUrl("javascript:getImei('" + imei + "')");
			}
		});
	}

	/**
	 * 设置亮度
	 */
	@JavascriptInterface
	public void setBrightness() {
		System.out.println("ksn:setBrightness:");
		// Checks auto mode and saves the current value before setting 255; a second call before
		// resetBrightness would save 255 with isAuto false.
		wvDayo.post(new Runnable() {
			@Override
			public void run() {
				// 判断现在系统是还使用自动亮度
				isAuto = BrightnessUtil
						.isAutoBrightness(getContentResolver());
				// 保存当前屏幕亮度
				savedBrightness = BrightnessUtil
						.getScreenBrightness(MainActivity.this);
				// 如果是自动亮度先切换到手动亮度
				if (isAuto) {
					BrightnessUtil.stopAutoBrightness(MainActivity.this);
				}
				// 设置为全亮
				BrightnessUtil.setBrightness(MainActivity.this, 255);
			}
		});
	}
	
	@JavascriptInterface
	public void resetBrightness() {
		System.out.println("ksn:retsetBrightness:");
		wvDayo.post(new Runnable() {
			@Override
			public void run() {
				// Restores the value setBrightness saved and turns auto mode back on if it was on
				// then.
				BrightnessUtil.setBrightness(MainActivity.this, savedBrightness);
				if (isAuto) {
					BrightnessUtil.startAutoBrightness(MainActivity.this);
				}
			}
		});
	}

	public void goPhoto(){
		System.out.println("ksn:goPhoto:");
		wvDayo.post(new Runnable() {
			@Override
			public void run() {
				wvDayo.loadUrl("javascript:goPhoto()");
			}
		});
	}

	/**
	 * Called from onPause; it posts to the UI thread, then runs the page's goQr().
	 */
	public void goQr(){
		System.out.println("ksn:goQr:");
		wvDayo.post(new Runnable() {
			@Override
			public void run() {
				wvDayo.loadUrl("javascript:goQr()");
			}
		});
	}
}
