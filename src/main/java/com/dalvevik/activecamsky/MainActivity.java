package com.dalvevik.activecamsky;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends Activity implements OnLongClickListener {

	private static final Map<String, String> additionalHttpHeaders = new HashMap<String, String>();

	static {
		additionalHttpHeaders.put("Content-Type", "image/jpeg");
	}

	private WebView myWebView = null;
	/**
	 * Reset to null at the start of every shouldOverrideUrlLoading call and set only by its JPG
	 * branch; downloadBitMap reads it from a worker thread.
	 */
	private String currentimageurl;
	int screenWidth = 300;
	int screenHeight = 200;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		// 97 percent of the display width, used as the image width in wrapped JPG pages; for
		// example, 1080 px gives 1080*97/100 = 1047. The initial 300 applies only until this line
		// runs.
		screenWidth = getWindowManager().getDefaultDisplay().getWidth()*97/100;
		myWebView = this.findViewById(R.id.webveiw);
		
		myWebView.setHovered(true);
		
		myWebView.loadUrl("http://192.168.42.1");
		myWebView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		WebSettings webSettings = myWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		myWebView.setOnLongClickListener(this);
		myWebView.setWebChromeClient(new WebChromeClient());

		// The no-camera picture is added as a child view over the WebView content and fills the
		// display, while the page still loads behind it.
		if (!isWiFiActive(this)) {
			ImageView noCameraImage = new ImageView(this);
			noCameraImage.setImageResource(R.drawable.nofindcam);
			noCameraImage.setPadding(0, 0, 0, 0);
			noCameraImage.setMinimumWidth(getWindowManager().getDefaultDisplay().getWidth());
			noCameraImage.setMinimumHeight(getWindowManager().getDefaultDisplay().getHeight());
			noCameraImage.setMaxWidth(getWindowManager().getDefaultDisplay().getWidth());
			noCameraImage.setMaxHeight(getWindowManager().getDefaultDisplay().getHeight());
			noCameraImage.setScaleType(ScaleType.FIT_XY);
			noCameraImage.setId(888888);
			noCameraImage.setVisibility(View.VISIBLE);
			myWebView.addView(noCameraImage);

		}
		myWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// Replaces the failed page with a short message and lays the same full-screen
				// no-camera picture over it.
				String summary = "<html><body><b>No WIFI Camera found ! </b> </body></html>";
				view.loadData(summary, "text/html", null);
				ImageView noCameraImage = new ImageView(MainActivity.this);
				noCameraImage.setImageResource(R.drawable.nofindcam);
				noCameraImage.setPadding(0, 0, 0, 0);
				noCameraImage.setMinimumWidth(MainActivity.this.getWindowManager().getDefaultDisplay().getWidth());
				noCameraImage.setMinimumHeight(MainActivity.this.getWindowManager().getDefaultDisplay().getHeight());
				noCameraImage.setMaxWidth(MainActivity.this.getWindowManager().getDefaultDisplay().getWidth());
				noCameraImage.setMaxHeight(MainActivity.this.getWindowManager().getDefaultDisplay().getHeight());
				noCameraImage.setScaleType(ScaleType.FIT_XY);
				view.addView(noCameraImage);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				currentimageurl = null;
				String u = url;
				if (u != null) {

					u = u.toLowerCase();
					if (u.indexOf("media") > -1 && u.endsWith("jpg")) {
						currentimageurl = url;
						// the url is escaped so it cannot break out of the src attribute
						String summary = "<html><head><meta name='viewport' content='width=device-width, initial-scale=1'></head><body>"
								+ "<div data-role='page'><div data-role='content'><img src='" + TextUtils.htmlEncode(url) + "' width='" + screenWidth + "'/></div></div>"
								+ " </body></html>";
						view.loadData(summary, "text/html", null);
						// Returning true stops the WebView from loading the link itself; the false
						// at the end lets every other link load normally.
						return true;

					} else if (u.indexOf("media") > -1 && u.endsWith("mp4")) {
						// Any upper-case JPG in the address is rewritten in lower case, and the
						// address is then handed to whichever app handles ACTION_VIEW for it.
						url = url.replace("JPG", "jpg");
						Uri uri = Uri.parse(url);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
						return true;
					}
				}
				return false;

			}
		});

	}

	/**
	 * Formats the WifiManager address, whose lowest byte is the first octet; for example,
	 * 0x012AA8C0 gives 192.168.42.1. The & 0xFF after each shift drops the sign bits that >>
	 * copies in.
	 */
	private static String intToIp(int i) {

		return new StringBuilder().append(i & 0xFF).append(".").append((i >> 8) & 0xFF).append(".")
				.append((i >> 16) & 0xFF).append(".").append((i >> 24) & 0xFF).toString();
	}

	public static boolean isWiFiActive(Context inContext) {
		Context context = inContext.getApplicationContext();
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (connectivity != null) {
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					// Only the first connected network of type WIFI is judged: the result is true
					// when its address starts with 192.168.42 and false otherwise, and false when
					// no such network is connected.
					if (info[i].getTypeName().equals("WIFI") && info[i].isConnected()) {
						WifiInfo wifiinfo = wifiManager.getConnectionInfo();

						String ip = intToIp(wifiinfo.getIpAddress());
						if (ip.startsWith("192.168.42")) {
							return true;
						} else
							return false;
					}
				}
			}
		}
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override  
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
		// Back from a camera folder, settings or DCIM page steps back in history. From any other
		// page, including one where getOriginalUrl is null, it closes the activity. With no
		// history, the system default applies.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && myWebView.canGoBack()) {  

			String url = myWebView.getOriginalUrl();
			if (url == null) {
				url = "";
			}
			if (url.contains("CMD=GET_FOLDER") || url.contains("CMD=CAM_SETTINGS") || url.contains("FOLDER=") || url.contains("SETTINGS=") || url.contains("/DCIM/")) {
				myWebView.goBack();
			} else {
				finish();
			}
			return true;  
		} else {  
			return super.onKeyDown(keyCode, event);  
		}  
	}  

	@Override
	public boolean onLongClick(View v) {
		Log.i("onLongClick", "onLongClick");
		String url = myWebView.getOriginalUrl();

		// Returning true consumes the press; on other pages, false leaves it to the WebView.
		if (url != null && url.contains("/DCIM/")) {// 判断长按时是图片
			dialog(url);
			return true;
		}

		return false;
	}

	protected void dialog(final String url) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Save the image");
		builder.setTitle("Tip");

		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Thread t = new Thread(new Runnable() {

					@Override
					public void run() {
						// Downloads currentimageurl, the JPG shown last, on a background thread,
						// since Android disallows network access on the main thread. On a folder page
						// none has been shown since the last navigation, and nothing is saved.
						downloadBitMap(currentimageurl);
					}
				});
				t.start();
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * Does nothing for a null url; otherwise opens an HTTP connection with a 6000 ms connect
	 * timeout and streams the body straight to disk.
	 */
	public void downloadBitMap(String url) {

		if (url == null)
			return;

		// Uses the text after the last '/' as the file name, so .../DCIM/100/IMG_0001.JPG gives
		// IMG_0001.JPG; a file already saved under that name is overwritten.
		String filename = url.substring(url.lastIndexOf(File.separatorChar) + 1);

		File filesDir = this.getExternalFilesDir(null);// 获取sdk 卡的路径
		String path = filesDir.getAbsolutePath() + File.separator + filename;
		
		File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

		InputStream is = null;
		try {
			URL myFileUrl = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();

			conn.setConnectTimeout(6000);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			conn.connect();
			is = conn.getInputStream();

			FileOutputStream fos = null;
			try {
				// Creates the Pictures folder and any missing parents, and has no effect when the
				// folder already exists.
				picturesDir.mkdirs();
			 

				File pictureFile = new File(picturesDir, filename);
				fos = new FileOutputStream(pictureFile);
				byte[] bytes = new byte[1024];
				long currenttime = System.currentTimeMillis();
				// Copies in 1024-byte chunks until read returns -1 or 10000 ms have passed since
				// copying began; a read of zero bytes writes nothing and the loop continues.
				while ((System.currentTimeMillis() - currenttime) < 10000) {
					int length = is.read(bytes);
					if (length > 0)
						fos.write(bytes, 0, length);
					if (length == -1)
						break;
				}

			} catch (IOException e) {
				e.printStackTrace();
				// A copy that fails leaves no partial picture behind.
				if (fos != null)
					new File(picturesDir, filename).delete();
			} finally {
				// The output is closed on both the success and the failure path; an IOException
				// from close goes to the outer catch, which also skips is.close and disconnect.
				if (fos != null)
					fos.close();
			}

			is.close();

			conn.disconnect();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

}
