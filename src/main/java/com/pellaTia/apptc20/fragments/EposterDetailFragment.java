/*
 * Shows the details of one e-poster, found in domParser through the "idPoster" argument, with a
 * header colored from preferences. When the poster's HasPDF field is "1", two views appear: a link
 * that logs an analytics event, downloads the poster PDF and opens it in an external viewer, and a
 * button that opens PoniDomandaFragment for the same poster. The host activity must implement
 * OnRowSelectedListener, which onAttach enforces, and domParser must be set before onCreateView
 * runs, as EposterListaFragment does with setDomParser.
 */
package com.pellaTia.apptc20.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pellaTia.androidAppUtils.HttpToFileTask;
import com.pellaTia.androidAppUtils.OnRowSelectedListener;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.activities.GoogleAnalyticsApp;
import com.pellaTia.apptc20.activities.GoogleAnalyticsApp.TrackerName;
import com.pellaTia.apptc20.commons.R;

import java.io.File;

import org.w3c.dom.Node;

public class EposterDetailFragment extends BasicFragment {

	/**
	 * mCallback is set in onAttach from the host activity and receives the question fragment.
	 */
	protected OnRowSelectedListener mCallback;
	private SharedPreferences prefs;
	private int verdone;
	private ProgressDialog dialog;
	private String idEvento;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mCallback = (OnRowSelectedListener) activity;

		} catch (ClassCastException e) {
			// A host that does not implement the interface fails at attach time, with a message
			// that names the activity.
			throw new ClassCastException(activity.toString() + " must implement OnRowSelectedListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//recupero i colori da preferences
		prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20",Context.MODE_PRIVATE);
		idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO","");
		// The color is looked up in three steps: the per-event key, then PRINCIPALEappMULTI, then
		// the system light background. For event "12", the first key is
		// "com.pellaTia.apptc20.PRINCIPALE12".
		verdone = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + idEvento, prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", getResources().getColor(android.R.color.background_light)));
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.eposter_detail_layout,null);
		String idPoster = getArguments().getString("idPoster");
		// Each optional field below fills its TextView only when the node exists, and its text is
		// HTML-decoded.
		Node poster = domParser.getItem(idPoster);
		Node tmp = domParser.getChildWithName(poster, "_AUTORE");
		if(tmp!=null){
			((TextView)view.findViewById(R.id.poster_autore)).setText(Html.fromHtml(tmp.getTextContent()).toString());
		}
		tmp = domParser.getChildWithName(poster, "_TITOLO_EPOSTER");
		if(tmp!=null){
			((TextView)view.findViewById(R.id.poster_titolo)).setText(Html.fromHtml(tmp.getTextContent()).toString());
		}
		((LinearLayout)view.findViewById(R.id.poster_details)).setBackgroundColor(verdone);
		tmp = domParser.getChildWithName(poster, "_V_D_DISCUSSIONE");
		if(tmp!=null){
			((TextView)view.findViewById(R.id.poster_data)).setText(Html.fromHtml(tmp.getTextContent()).toString());
		}
		tmp = domParser.getChildWithName(poster, "_V_NOME_SALA");
		if(tmp!=null){
			((TextView)view.findViewById(R.id.poster_sala)).setText(Html.fromHtml(tmp.getTextContent()).toString());
		}
		//HasPDF
		tmp = domParser.getChildWithName(poster, "HasPDF");
		// The PDF link and the question button are shown only when HasPDF is exactly "1".
		// Otherwise they keep the visibility set in the layout.
		if(tmp!=null && tmp.getTextContent().equals("1")){
			TextView tv = (TextView) view.findViewById(R.id.poster_pdf);
			tv.setVisibility(View.VISIBLE);
			tv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					String idPoster = getArguments().getString("idPoster");
					String cat = idEvento;
					String action = "POSTER";
					try {
						Tracker t = ((GoogleAnalyticsApp) getActivity().getApplication()).getTracker(TrackerName.APP_TRACKER);
						t.send(new HitBuilders.EventBuilder()
						.setCategory(cat)
						.setAction(action)
						.setLabel(idPoster)
						.setValue(1)
						.build());
					} catch (Exception e) {
						ContainerActivity.handleException(e);
					}
					// PDFURL is always prefixed with R.string.indirizzo. A missing node leaves an
					// empty string, and then nothing is downloaded.
					Node urlNode = domParser.getChildWithName(poster, "PDFURL");
					String urlString = "";
					if(urlNode!=null){
						urlString = getActivity().getResources().getString(R.string.indirizzo)+urlNode.getTextContent();
					}
					if(!urlString.equals("")){
						apriPdf(urlString);
					}
				}
			});
			TextView domanda = (TextView) view.findViewById(R.id.poster_domanda);
			domanda.setVisibility(View.VISIBLE);
			domanda.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					PoniDomandaFragment newFrag = new PoniDomandaFragment();
					Bundle args = new Bundle();
					// The question fragment gets the same idPoster argument that this screen was
					// opened with.
					args.putString("idPoster", idPoster);
					newFrag.setArguments(args);
					mCallback.onFragmentItemSelected(newFrag,getId());					
				}
			});
		}
		return view;
	}

	protected void apriPdf(String url) {
		dialog = new ProgressDialog(getActivity());
		dialog.setIndeterminate(true);
		dialog.show();
		// Every download for an event uses the single name eposter_<idEvento>.pdf in <external
		// cache>/<idEvento>.
		HttpToFileTask task = new HttpToFileTask(getActivity().getExternalCacheDir().getAbsolutePath()+ File.separator+idEvento,"eposter_"+idEvento+".pdf",getActivity(),false){
			@Override
			protected void doWithFile(File file) throws Exception {
				// The dialog is dismissed once the download ends, whatever the outcome.
				if(dialog!=null && dialog.isShowing()){
					dialog.dismiss();
				}
				// A null file means the download gave nothing, so an error toast is shown instead
				// of a viewer.
				if(file!=null){
					Uri path = Uri.fromFile(file); 
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(path, "application/pdf");
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					try 
					{ 
						startActivity(intent); 
					}catch(ActivityNotFoundException e) 
					{ 
						Toast.makeText(getActivity(), "No Application Available to View PDF", Toast.LENGTH_SHORT).show(); 
					}
				}else{
					Toast.makeText(getActivity(), "Errore nel download", Toast.LENGTH_SHORT).show();
				}
			}
		};
		task.execute(url.toString());
	}

	@Override
	public void onPause() {
		super.onPause();
		// Closes a dialog that is still open when the fragment is paused, so it does not stay on
		// screen.
		if(dialog!=null && dialog.isShowing()){
			dialog.dismiss();
		}
	}
}
