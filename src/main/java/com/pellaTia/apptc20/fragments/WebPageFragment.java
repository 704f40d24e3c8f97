package com.pellaTia.apptc20.fragments;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebChromeClient.CustomViewCallback;
import android.webkit.WebSettings;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.pellaTia.androidAppUtils.HttpToFileTask;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.interfaces.BannerActivity;

import java.io.File;

/**
 * Holds the page URL in a constructor field instead of arguments, so a system re-creation of this
 * fragment loses the URL; the lint check is suppressed for that.
 */
@SuppressLint("ValidFragment")
public class WebPageFragment extends BasicFragment {
	private WebView mWebView;
	private String mUrl;
	// La view principale
	private FrameLayout mContentView;
	// la view che funge da target per una eventuale view figlia
	private FrameLayout mTargetView;
	// gestore del html5
	private MyWebChromeClient mClient;
	private View mCustomView;
	private CustomViewCallback mCustomViewCallback;
	private ProgressDialog dialog;
	private CharSequence actionbarTitle;
	// indica se ho necessita' di occupare interamente lo schermo
	private boolean allScreen = false;

	@SuppressLint("ValidFragment")
	public WebPageFragment(String url) {
		mUrl = url;
	}
	public WebPageFragment(String url, boolean allScreen) {
		mUrl = url;
		this.allScreen = allScreen;
	}

	private SharedPreferences prefs;
	private String idEvento;
	// indica se il pdf e' gia' stato scaricato e aperto
	private boolean pdfAperto = false;

	@Override
	public void onResume() {
		super.onResume();
		// riprendo l'esecuzione della webview
		mWebView.onResume();

		// se l'url e' un pdf lo scarico e lo apro con un'applicazione esterna, altrimenti uso l'url ripulito.
 		String prova = eliminaAmp(mUrl);
		// Any URL ending in "pdf" is downloaded to the cache under the event id and handed to an
		// external viewer; mUrl keeps the uncleaned value, so the WebView still loads it too.
		if (prova.endsWith("pdf")){
			// Every PDF is saved as "prova.pdf", so a later download overwrites the earlier one
			// for the same event.
			HttpToFileTask ht = new HttpToFileTask(getActivity().getExternalCacheDir().getAbsolutePath()+File.separator+idEvento,"prova.pdf",getActivity(),false){

				@Override
				protected void doWithFile(File f) throws Exception {
					if (f != null) {  
                        Uri path = Uri.fromFile(f);  
                        Intent intent = new Intent(Intent.ACTION_VIEW);  
                        intent.setDataAndType(path, "application/pdf");  
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  
                        try  {  
	                        // Resetting the drawer selection is best effort; a failed cast or
	                        // drawer error must not stop the viewer from opening.
	                        try {
	            				((ContainerActivity)getActivity()).selezionaPrimoNonProgrammaDrawer();
							} catch (Exception e) {}
                            startActivity(intent);  
                        } catch (ActivityNotFoundException e) {  
                            Toast.makeText(getActivity(), "No Application Available to View PDF", Toast.LENGTH_SHORT).show();  
                        }                                         
			        }  
					
				}
				};
			if (!pdfAperto) {
				pdfAperto = true;
				ht.execute(prova);
			}
		} else {
			// Only non-PDF URLs are replaced by the version without "amp;".
			mUrl = prova;
		}
		
		// Hides the sponsor banner only in full-screen mode; onPause restores it unconditionally.
		if (allScreen){
			((BannerActivity)getActivity()).setSponsorVisibility(View.GONE);
		}
		 
		//setto la navigation mode standard
		getActivity().getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);		
	}

	@Override
	public void onPause() {
		super.onPause();
		// dialog is created in onCreateView, so this assumes the view was built before any pause.
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
		// stoppo l'esecuzione di javascript ed html
		mWebView.onPause();
		((BannerActivity)getActivity()).setSponsorVisibility(View.VISIBLE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// mi salvo il titolo attuale della actionbar
		this.actionbarTitle = this.getActivity().getActionBar().getTitle().toString();
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		prefs = getActivity().getSharedPreferences(
				"com.pellaTia.apptc20", Context.MODE_PRIVATE);
		// Needed by onResume to build the PDF cache folder; an empty id puts the file straight in
		// the cache root.
		this.idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO",
				"");
		
		
		// carico e restituisco la vista
		View result = inflater.inflate(R.layout.web_view, container, false);
		//usato per l'action bar
		setHasOptionsMenu(true);
		// mostro il dialog che indica il caricamento
		dialog = new ProgressDialog(getActivity());
		dialog.setIndeterminate(true);
		dialog.show();
		// resetto il titolo della action bar a quello originale
		this.getActivity().getActionBar().setTitle(actionbarTitle);
		return result;
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// associo la webview
		mWebView = (WebView) view.findViewById(R.id.webView1);

		// il tasto back chiude l'eventuale view a tutto schermo
		view.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Consumes only the BACK key release; every other key and the key-down event pass
				// through.
				boolean result = true;
				if (event.getAction() == KeyEvent.ACTION_UP) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						// BACK hides the full-screen view only while one is shown, but the release
						// is consumed either way.
						if (mCustomView != null)
							mClient.onHideCustomView();
					} else {
						result = false;
					}
				} else {
					result = false;

				}
				return result;
			}
		});
	        
		// setto un po' di impostazioni della webview (plugin, javascript, zoom)
		WebSettings woSettings = mWebView.getSettings();
		woSettings.setPluginState(PluginState.ON);
		woSettings.setJavaScriptEnabled(true);
		woSettings.setUseWideViewPort(true);
		woSettings.setLoadWithOverviewMode(true);
		woSettings.setBuiltInZoomControls(true);
		woSettings.setDisplayZoomControls(false);

		// impostazioni un po' piu' raffinate per lo zoom
		woSettings.setSupportZoom(true);

		mWebView.setWebViewClient(new WebViewClient());
		mClient = new MyWebChromeClient();
		mWebView.setWebChromeClient(mClient);
		// associo la view principale (in pratica tutto il layout)
		mContentView = (FrameLayout) view.findViewById(R.id.main_content);

		// associo la view che diventera' il ricettacolo della view
		// eventualmente da visualizzare a tutto schermo
		// DEVO avere due view diverse per i dispositivi phone e tablet
		if ("PHONE".equals(getResources().getString(R.string.deviceName)))
			mTargetView = (FrameLayout) view.findViewById(R.id.target_view);
		else
			// se sono su tablet uso una view che mi metto al "base" del layout
			// di container activity
			mTargetView = (FrameLayout) getActivity().findViewById(
					R.id.fragment_container0);

		// Must run after the clients are set, so progress and full-screen callbacks apply from the
		// first load.
		mWebView.loadUrl(mUrl);
	}

	@Override
	public void onDestroy() {
		dialog.dismiss();
		super.onDestroy();
	}

	/**
	 * Swaps the page for a full-screen custom view (for example HTML5 video) and back, and closes
	 * the loading dialog as progress rises.
	 */
	private class MyWebChromeClient extends WebChromeClient {

		FrameLayout.LayoutParams LayoutParameters = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			// The callback must be kept so onHideCustomView can tell the WebView the view was
			// closed.
			mCustomViewCallback = callback;
			mTargetView.addView(view);
			mCustomView = view;
			mContentView.setVisibility(View.GONE);

			if ("PHONE".equals(getResources().getString(R.string.deviceName))) {
				mTargetView.setVisibility(View.VISIBLE);
			}
			mTargetView.bringToFront();

			((BannerActivity)WebPageFragment.this.getActivity()).setSponsorVisibility(View.GONE);

			// recupero la action bar sull'activity,
			// la nascondo e metto la view full screen
			getActivity().getActionBar().hide();

		}

		@Override
		public void onHideCustomView() {
			// Guarded so a second hide call, from BACK or the WebView, does nothing.
			if (mCustomView != null) {
				mCustomView.setVisibility(View.GONE);
				mTargetView.removeView(mCustomView);
				mCustomView = null;
				if ("PHONE".equals(getResources().getString(
						R.string.deviceName)))
					mTargetView.setVisibility(View.GONE);
				mCustomViewCallback.onCustomViewHidden();
				mContentView.setVisibility(View.VISIBLE);
				((BannerActivity)WebPageFragment.this.getActivity()).setSponsorVisibility(View.VISIBLE);
				// recupero la action bar sull'activity e la mostro di nuovo
				getActivity().getActionBar().show();
			}
		}

		@Override
		public void onCloseWindow(WebView window) {
			super.onCloseWindow(window);
		}

		// controllo lo stato di avanzamento del caricamento

		@Override
		public void onProgressChanged(WebView view, int progress) {
			final Activity activity = WebPageFragment.this.getActivity();

			if (activity != null) {
				// WebView progress is 0 to 100 while the activity bar uses 0 to 10000; 50 becomes
				// 5000.
				activity.setProgress(progress * 100);
				// The dialog closes at 85 rather than 100 so the page is shown before the last
				// resources finish.
				if (progress >= 85)
					dialog.dismiss();
			} else if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}

		}
	}


	/**
	 * Turns "&amp;" into "&" but also removes any other "amp;" in the URL.
	 */
	private String eliminaAmp(String urlString) {
		// elimino &amp;
		return urlString.replace("amp;", "");
	}
	
	//Necessario per mostrare il tasto twitter in alto nelle pagine
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.actionbar_menu, menu);
		final SharedPreferences prefs = this.getActivity().getSharedPreferences(
				"com.pellaTia.apptc20", Context.MODE_PRIVATE);
		String idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
		// The hashtag preference is stored per event by suffixing the event id to the key.
		final String hashtag = prefs.getString("com.pellaTia.apptc20.HASHTAG" + idEvento, "");
		MenuItem twitter = menu.findItem(R.id.btn_twitter);
		// The Twitter button is shown only when the current event has a non-empty hashtag.
		if(hashtag != null && !"".equals(hashtag)){
			twitter.setVisible(true);
			twitter.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(MenuItem item) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/hashtag/"+hashtag));
					startActivity(intent);
					// Returning false lets the menu item's default handling still run.
					return false;
				}
			});

		}
		else{
			twitter.setVisible(false);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}
}
