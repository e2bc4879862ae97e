/*
 * Shows a web page full screen. showPage stores the URL and starts this activity through the
 * activity saved by initialize, and onCreate loads that URL into the layout's WebView with
 * JavaScript enabled and a black background.
 */
package com.dornetor.drawrace2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import com.velteno.drawrace2gplay.android.row.R;

public class DrawRace2WebViewActivity extends Activity
{
	private static Activity smActivity;
	private static String smUrl;

	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);

		// Hide the window title and status bar
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.webview);

		WebView webview = (WebView)this.findViewById(R.id.webview);

		webview.getSettings().setJavaScriptEnabled(true);
		webview.setBackgroundColor(Color.BLACK);
		webview.loadUrl(smUrl);
	}

	public static void initialize(Activity activity)
	{
		smActivity = activity;
	}

	public static void showPage(String url)
	{
		// The URL is passed through a static field, not the intent, so onCreate loads whichever
		// URL was stored last.
		smUrl = url;

		Intent intent = new Intent();
		intent.setClassName(smActivity, "com.dornetor.drawrace2.DrawRace2WebViewActivity");
		smActivity.startActivity(intent);
	}
}
