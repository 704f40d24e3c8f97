/*
 * Shows a web page full screen in a WebView, loaded from the "urlBase" intent extra, under a
 * header with the speaker's name, the title and the speaker's photo, all taken from other intent
 * extras. onCreate first resolves the event's main colour from shared preferences and tints the
 * close button with it. It then fills the header and starts the page load. Clicks are routed by
 * the Integer tag set on each view: 0 closes the screen and 1 toggles the filler view.
 */
package com.pellaTia.apptc20.programmaNuovo;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;

import java.io.File;

public class AttoCartaceoActivity extends Activity implements View.OnClickListener,
		View.OnTouchListener {
	private WebView web;
	private SharedPreferences prefs;
	private String idEvento;
	/**
	 * Main colour of the current event. It tints the close button here and recolours the action
	 * bar title in onPause.
	 */
	private int verdone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.atto_player_webview);
		getActionBar().hide();
		prefs = getSharedPreferences("com.pellaTia.apptc20", MODE_PRIVATE);
		idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
		// Looks up the per-event key first, for example "...PRINCIPALE42" for event "42". If that
		// key is missing it falls back to the app-wide key, and then to the system light
		// background colour.
		verdone = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE"
				+ idEvento, prefs.getInt(
				"com.pellaTia.apptc20.PRINCIPALEappMULTI",
				getResources().getColor(android.R.color.background_light)));
		// If either header view is missing, the exception is only passed to the shared handler.
		// The info and the page are still loaded below.
		try {
			TextView v = (TextView) findViewById(R.id.player_control_header)
					.findViewById(R.id.player_close_btn);
			v.setTextColor(verdone);
			v.setOnClickListener(this);
			// onClick switches on these tags: 0 finishes the activity and 1 toggles the filler.
			v.setTag(Integer.valueOf(0));

			LinearLayout l = (LinearLayout) findViewById(R.id.player_control_header);
			l.setTag(Integer.valueOf(1));
			l.setOnClickListener(this);
			getActionBar().hide();
		} catch (NullPointerException e) {
			ContainerActivity.handleException(e);
		}
		displayInfo();
		startVideo(savedInstanceState);

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (v.getId() == R.id.player) {
			if (event.getAction() == MotionEvent.ACTION_DOWN)
				Log.i("WEBVIEW", "TOUCH");
		}
		// Returning false leaves the event unconsumed, so the WebView still scrolls and zooms; the
		// listener only logs presses.
		return false;
	}

	private void startVideo(Bundle savedInstanceState) {
		web = (WebView) findViewById(R.id.player);
		final WebSettings webSettings = web.getSettings();
		webSettings.setPluginState(WebSettings.PluginState.ON);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDisplayZoomControls(false);
		// Setting any WebViewClient makes links open inside this WebView instead of being handed
		// to an external browser.
		web.setWebViewClient(new WebViewClient());
		String url = getIntent().getStringExtra("urlBase");
			web.loadUrl(url);
		web.setOnTouchListener(this);
	}

	private void displayInfo() {
		String imgUrl = getIntent().getStringExtra("urlFotoRel");
		String path = getIntent().getStringExtra("pathFotoRel");
		String relatore = getIntent().getStringExtra("relatore");
		String titolo = getIntent().getStringExtra("titolo");
		getIntent().getStringExtra("mp3");
		// FileFinder is given the local path and the remote URL. The bitmap is decoded only when
		// it hands back a file; with no file the image view keeps whatever the layout sets.
		if (imgUrl != null) {
			new FileFinder(this) {

				@Override
				protected void onPostExecute(File result) {
					super.onPostExecute(result);
					Log.i(getClass().toString(), "Inserimento immagine relatore");
					if (result != null) {
						ImageView relatoreImg = (ImageView) findViewById(R.id.player_speaker_img);
						Bitmap myBitmap = BitmapFactory.decodeFile(result
								.getAbsolutePath());
						relatoreImg.setImageBitmap(myBitmap);
					}
				}
			}.execute(path, imgUrl);
		}
		// Html.fromHtml(...).toString() drops the markup in the extra and keeps only its plain
		// text.
		if (relatore != null)
			((TextView) findViewById(R.id.player_speaker_nome)).setText(Html
					.fromHtml(relatore).toString());
		if (titolo != null)
			((TextView) findViewById(R.id.player_title)).setText(Html.fromHtml(
					titolo).toString());
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The action bar title view is looked up by the platform's resource name, because the
		// activity has no direct reference to it.
		int titleId = getResources().getIdentifier("action_bar_title", "id",
				"android");
		TextView abTitle = (TextView) findViewById(titleId);
		abTitle.setTextColor(verdone);
	}

	@Override
	public void onClick(View v) {
		int tag = (Integer) v.getTag();
		switch (tag) {
		case 0:
			finish();
			break;
		case 1:
			showHideControl();
			break;
		}
	}

	private void showHideControl() {
		// INVISIBLE still keeps the filler's space in the layout, so toggling does not move the
		// other views.
		if (findViewById(R.id.filler).getVisibility() == View.VISIBLE)
			findViewById(R.id.filler).setVisibility(View.INVISIBLE);
		else
			findViewById(R.id.filler).setVisibility(View.VISIBLE);
	}

}
