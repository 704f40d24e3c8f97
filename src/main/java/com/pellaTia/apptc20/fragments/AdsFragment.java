/*
 * Full-page advertisement dialog built from its arguments: an image path or raw HTML, plus
 * optional OK and exit button texts. A missing argument reads as the text "0", which marks that
 * part as absent in every check below. On API 18 (JELLY_BEAN_MR2) and below, an image path is
 * downloaded with HttpConnectionTask into an ImageView; newer versions show it in a WebView
 * through a small HTML page. Button presses go to the hosting activity, which onAttach requires to
 * implement both listener interfaces.
 */
package com.pellaTia.apptc20.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;

import com.pellaTia.androidAppUtils.HttpConnectionTask;
import com.pellaTia.apptc20.commons.R;

import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

public class AdsFragment extends BasicFragment {
	/**
	 * Both listeners are the attached activity itself, assigned in onAttach before onCreateView
	 * runs.
	 */
	private OnOKPressedListener OKListener;
	private OnAnnullaPressedListener AnnullaListener;
	
	public interface OnAnnullaPressedListener {
		public void onAnnullaPressed(String tipo, String param);
	}

	public interface OnOKPressedListener {
		public void onOKPressed(String id);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A failed cast is rethrown with a message naming the interface, so a host that lacks
			// it fails at attach time instead of on the first click.
			OKListener = (OnOKPressedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement onOKPressedListener");
		}
		try {
			AnnullaListener = (OnAnnullaPressedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnAnnullaPressedListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final Bundle elementi = getArguments();
		String testoOk = Html.fromHtml(elementi.getString("testoOK", "0")).toString();
		String testoEsci = Html.fromHtml(elementi.getString("testoEsci", "0")).toString();
		final String url = elementi.getString("url", "0");
		final String html = elementi.getString("html", "0");
		final ImageView iv;
		final WebView wv;
		View view;
		// The ImageView layout is used only when the API is old and a url is given. In every other
		// case the WebView layout is inflated, so the html branch always has a WebView; exactly
		// one of iv and wv is non-null.
		if (Build.VERSION.SDK_INT<=Build.VERSION_CODES.JELLY_BEAN_MR2 && !"0".equals(url)) {
			view = inflater.inflate(R.layout.advertising_fullpage_layout_iv, container, false);
			iv = (ImageView) view.findViewById(R.id.container_img);
			wv = null;
		} else {
			view = inflater.inflate(R.layout.advertising_fullpage_layout, container, false);
			wv = (WebView) view.findViewById(R.id.container);
			iv = null;
		}

		final String idString = elementi.getString("idString", "0");
		Button okButton = (Button)view.findViewById(R.id.button_ok);
		Button esciButton = (Button)view.findViewById(R.id.button_esci);
		// The OK button is in the layout either way; without "testoOK" it keeps its layout text
		// and gets no click listener. The exit button is made visible only when its text is given.
		if (!"0".equals(testoOk)) {
			okButton.setText(testoOk);
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					OKListener.onOKPressed(idString);
				}
			});
		}
		if (!"0".equals(testoEsci)) {
			esciButton.setText(testoEsci);
			esciButton.setVisibility(View.VISIBLE);
			esciButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The exit type and parameter are read from the same Bundle at click time and
					// may be null if they were never set.
					AnnullaListener.onAnnullaPressed(elementi.getString("tipoEsci"), elementi.getString("paramEsci"));
				}
			});
		}
		if (!"0".equals(url)) {
			if (Build.VERSION.SDK_INT<=Build.VERSION_CODES.JELLY_BEAN_MR2) {
				try {
					final ImageView imageView = iv;
					new HttpConnectionTask<Bitmap>(getActivity()) {
						protected Bitmap processResponse(HttpResponse response) {
							HttpEntity entity = response.getEntity();
							Bitmap bmImg;
							if (entity != null) {
								try {
									InputStream input = entity.getContent();
									// decodeStream returns null for data it cannot decode; that
									// case ends in the "aggiunta immagine vuota" log and leaves
									// the ImageView empty.
									bmImg = BitmapFactory.decodeStream(input);
									if (input != null) {
										input.close();
									}
									entity.consumeContent();
									return bmImg;
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							return null;
						}

						protected void onPostExecute(Bitmap result) {
							if (result != null) {
								Log.w("BITMAP", "aggiunta immagine con altezza" + Integer.toString(result.getHeight()));
								imageView.setImageBitmap(result);
							}
							else Log.w("BITMAP", "aggiunta immagine vuota"); 
							super.onPostExecute(result);
						}
					}.execute(getActivity().getResources().getString(R.string.indirizzo) + Html.fromHtml(url).toString());

				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// Overview mode combined with a wide viewport scales the page to the WebView
				// width.
				wv.getSettings().setLoadWithOverviewMode(true);
				wv.getSettings().setUseWideViewPort(true);
				wv.setDrawingCacheEnabled(true);
				// The image is wrapped in a centred HTML page so the WebView can load it; both the
				// base URL and the history URL are empty.
				String HTML_FORMAT = "<html><body style=\"text-align: center; background-color: null; vertical-align: middle;\"><img src = \"%s\" /></body></html>";
				String ht = String.format(HTML_FORMAT, getActivity().getResources().getString(R.string.indirizzo) + Html.fromHtml(url));
				wv.loadDataWithBaseURL("", ht, "text/html", "UTF-8", "");
			}
		} else if (!"0".equals(html)) {
			// Raw HTML is used only when no url argument is given.
			wv.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
		}
		return view;
	}
}
