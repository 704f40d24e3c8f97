/*
 * Shows a list of items from a WauXMLDomParser and, on a tap, opens a photo slideshow, a video or
 * a PDF, depending on the type passed to setParser. setParser has to run before the view is built,
 * because onCreateView installs the adapter only when a parser is already held. Each tap handler
 * finds the tapped item by list position, sends an analytics event tagged with the event id from
 * shared preferences, and then either hands a new fragment to mCallback or downloads the PDF and
 * opens it in an external viewer. onDestroy deletes the file named after the last tapped PDF and
 * closes the progress dialog.
 */
package com.pellaTia.apptc20.fragments;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.androidAppUtils.HttpToFileTask;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.activities.GoogleAnalyticsApp;
import com.pellaTia.apptc20.activities.GoogleAnalyticsApp.TrackerName;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.xml.WauXMLAdapter;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.util.HashMap;

import org.w3c.dom.Node;

@SuppressLint("UseSparseArrays")
public class DocumentiListaFragment extends SectionFragment {

	private SharedPreferences prefs;
	private ProgressDialog dialog;
	private WauXMLDomParser parser;
	/**
	 * Selects both the row behaviour and the tap action: 0 gives thumbnail rows and a slideshow, 1
	 * a video and 2 a PDF. With any other value, a tap does only what the superclass does.
	 */
	private int fragmentType;
	/**
	 * idPdf is kept in a field so that the download callback and onDestroy can rebuild the same
	 * cached file name.
	 */
	private String idEvento,idPdf;
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = super.onCreateView(inflater, container, savedInstanceState);
		// Preferences are fetched once, but idEvento is read again each time the view is created.
		if(prefs==null){
			prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20",Context.MODE_PRIVATE);
		}
		idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
		// The row layout is always documenti_2_list_item. Without a prior setParser call, no
		// adapter is set here.
		if(parser != null) {
			setAdapter(parser, R.layout.documenti_2_list_item,fragmentType);
		}
		return root;
	}

	/**
	 * Binds the "_TITOLO" field to doc2_list_item_text. A null parser still gives the list an
	 * adapter: an empty ArrayAdapter.
	 */
	protected void setAdapter(WauXMLDomParser result,int layout,final int type) {
		if(result!=null){
			WauXMLAdapter adapter;
			HashMap<Integer,String> idHash = new HashMap<Integer, String>();
			idHash.put(R.id.doc2_list_item_text, "_TITOLO");
			// Only type 0 overrides getView to load thumbnails. Other types use the plain adapter.
			if(type==0){
				adapter = new WauXMLAdapter(getActivity(), layout, idHash, result) {
					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						View view = super.getView(position, convertView, parent);
						final ImageView iv = (ImageView)view.findViewById(R.id.doc2_list_item_img);
						Node item = (Node) getItem(position);
						// ThumbSrc is optional. A relative value gets R.string.indirizzo in front,
						// so "img/a.jpg" becomes indirizzo followed by "img/a.jpg".
						Node thumbNode = getParser().getChildWithName(item, "ThumbSrc");
						if(thumbNode!=null){
							String tmpUrl = Html.fromHtml(thumbNode.getTextContent()).toString();
							if(!tmpUrl.startsWith("http")){
								tmpUrl = getActivity().getResources().getString(R.string.indirizzo) + tmpUrl;
							}
							final String thumbUrl = tmpUrl;
							// The FileFinder runs in the background. Its onPostExecute decodes the
							// file and shows it in the ImageView captured for this row.
							FileFinder ff = new FileFinder(context){
								@Override
								protected void onPostExecute(File result) {
									super.onPostExecute(result);
									Bitmap bmp = BitmapFactory.decodeFile(result.getAbsolutePath());
									iv.setImageBitmap(bmp);
									iv.setVisibility(View.VISIBLE);
								}
							};
							// The first argument is a path under the app's files directory, made
							// by appending the whole thumbnail URL. The URL itself is the second
							// argument.
							ff.execute(getActivity().getFilesDir().getAbsolutePath()+File.separator+thumbUrl,thumbUrl);
						}
						return view;
					}
				};
			} else{
				adapter = new WauXMLAdapter(getActivity(), layout, idHash, result);
			}
			setListAdapter(adapter);
		}else{
			ArrayAdapter<String> ad =  new ArrayAdapter<String>(getActivity(), layout);
			setListAdapter(ad);
		}
	}

	public void setParser(WauXMLDomParser parser,int type){
		this.parser = parser;
		this.fragmentType = type; 
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		switch(fragmentType){
		case 0:startSlideShow(position);
			break;
		// For videos, a "_FROM_YOUTUBE" value of exactly "0" plays in PlayerFragment. Any other
		// value opens a WebPageFragment.
		case 1:Node tmpNode = parser.getChildWithName(parser.getItem(parser.getItemIdByIndex(position)), "_FROM_YOUTUBE");
			if("0".equals(tmpNode.getTextContent())) {
				startVideo(position);
			} else {
				startYouTubeVideo(position);	
			}
			break;
		case 2:showPdf(position);
			break;
		}
	}

	private void startVideo(int position) {
		PlayerFragment player = new PlayerFragment();
		// Src and Id are HTML-decoded before use. The position is turned into an item through
		// getItemIdByIndex and then getItem.
		String url = Html.fromHtml(parser.getChildWithName(parser.getItem(parser.getItemIdByIndex(position)), "Src").getTextContent()).toString();
		String idVideo = Html.fromHtml(parser.getChildWithName(parser.getItem(parser.getItemIdByIndex(position)), "Id").getTextContent()).toString();
		Bundle bundle = new Bundle();
		if(!url.startsWith("http")) {
			url = getResources().getString(R.string.indirizzo)+url;
		}
		// The player receives the absolute URL under the "indirizzo" key.
		bundle.putString("indirizzo",url);
		player.setArguments(bundle);
		String cat = idEvento;
		String action = "VIDEO";
		try {
			// Analytics errors go to ContainerActivity.handleException, so navigation still
			// happens below.
			Tracker t = ((GoogleAnalyticsApp) getActivity().getApplication()).getTracker(TrackerName.APP_TRACKER);
			t.send(new HitBuilders.EventBuilder()
			.setCategory(cat)
			.setAction(action)
			.setLabel(idVideo)
			.setValue(1)
			.build());
		} catch (Exception e) {
			ContainerActivity.handleException(e);
		}
		mCallback.onFragmentItemSelected(player, getId());
	}
	
	private void startYouTubeVideo(int position) {
		String url = Html.fromHtml(parser.getChildWithName(parser.getItem(parser.getItemIdByIndex(position)), "Src").getTextContent()).toString();
		String idVideo = Html.fromHtml(parser.getChildWithName(parser.getItem(parser.getItemIdByIndex(position)), "Id").getTextContent()).toString();
		WebPageFragment fragment = new WebPageFragment(url, true);
		String cat = idEvento;
		String action = "VIDEO";
		try {
			Tracker t = ((GoogleAnalyticsApp) getActivity().getApplication()).getTracker(TrackerName.APP_TRACKER);
			t.send(new HitBuilders.EventBuilder()
			.setCategory(cat)
			.setAction(action)
			.setLabel(idVideo)
			.setValue(1)
			.build());
		} catch (Exception e) {
			ContainerActivity.handleException(e);
		}
		mCallback.onFragmentItemSelected(fragment, getId());
	}
	

	private void showPdf(int position) {
		// idPdf labels the analytics event and names the cached file. _PATH selects the document
		// on the server.
		idPdf = parser.getChildWithName(parser.getItem(parser.getItemIdByIndex(position)), "_ID_PDF").getTextContent();
		String path = parser.getChildWithName(parser.getItem(parser.getItemIdByIndex(position)), "_PATH").getTextContent();
		dialog = new ProgressDialog(getActivity());
		dialog.setIndeterminate(true);
		dialog.show();
		// The file lands in <external cache>/<idEvento>/pdf_<idPdf>_<idEvento>.pdf. For example,
		// idPdf 7 and event 12 give .../12/pdf_7_12.pdf.
		HttpToFileTask task = new HttpToFileTask(getActivity().getExternalCacheDir().getAbsolutePath()+ File.separator+idEvento,"pdf_"+idPdf+"_"+idEvento+".pdf",getActivity(),false){
			@Override
			protected void doWithFile(File file) throws Exception {
				Uri path = Uri.fromFile(file); 
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(path, "application/pdf");
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// The spinner shown above is closed before the viewer starts.
				dialog.dismiss();
				String cat = idEvento;
				String action = "PDF";
				try {
					Tracker t = ((GoogleAnalyticsApp) getActivity().getApplication()).getTracker(TrackerName.APP_TRACKER);
					t.send(new HitBuilders.EventBuilder()
					.setCategory(cat)
					.setAction(action)
					.setLabel(idPdf)
					.setValue(1)
					.build());
				} catch (Exception e) {
					ContainerActivity.handleException(e);
				}
				// If no installed app handles application/pdf, a toast is shown instead of a
				// crash.
				try 
				{ 
					startActivity(intent); 
				} 
				catch(ActivityNotFoundException e) 
				{ 
					Toast.makeText(getActivity(), "No Application Available to View PDF", Toast.LENGTH_SHORT).show(); 
				}
			}
		};
		// Uri.encode escapes "/" and spaces, so "doc/a b.pdf" is sent as "doc%2Fa%20b.pdf" in a
		// single _PATH query value.
		String url = getResources().getString(R.string.indirizzo)+"pdf.do?fun=getImg&_PATH="+Uri.encode(path);
		task.execute(url.toString());
	}

	/**
	 * PhotoPager2 gets the same parser and the tapped position as "rollSelected". The analytics
	 * label is the item's _ID_ROLL.
	 */
	private void startSlideShow(int position) {
		PhotoPager2 foto = new PhotoPager2();
		Bundle bundle = new Bundle();
		foto.setParser(parser);
		bundle.putInt("rollSelected", position);
		foto.setArguments(bundle);
		String idRoll = parser.getChildWithName(parser.getItem(parser.getItemIdByIndex(position)), "_ID_ROLL").getTextContent();
		String cat = idEvento;
		String action = "FOTO";
		try {
			Tracker t = ((GoogleAnalyticsApp) getActivity().getApplication()).getTracker(TrackerName.APP_TRACKER);
			t.send(new HitBuilders.EventBuilder()
			.setCategory(cat)
			.setAction(action)
			.setLabel(idRoll)
			.setValue(1)
			.build());
		} catch (Exception e) {
			ContainerActivity.handleException(e);
		}
		mCallback.onFragmentItemSelected(foto, getId());
	}

	@Override
	public void onDestroy() {
		// Rebuilds the path used by showPdf. If no PDF was opened, idPdf is null and the name
		// contains "null", and delete just returns false when no such file exists.
		File pdfFolder = new File(getActivity().getExternalCacheDir().getAbsolutePath()+File.separator+idEvento);
		File pdfFile = new File(pdfFolder, "pdf_"+idPdf+"_"+idEvento+".pdf");
		pdfFile.delete();
		if(dialog!=null){
			dialog.dismiss();
		}
		super.onDestroy();
	}
}
