/*
 * Builds a detail screen from the "Titolo", "Contenuto" and "url" arguments: the title goes into a
 * TextView, the content into a WebView, and either is hidden when empty. It then fetches an XML
 * document from the base address plus "url", reads the Src value of each item, downloads each
 * image and adds it to the gallery strip, showing a ProgressBar for that image until the image
 * replaces it. Tapping an image hands a PhotoPager2 to the host activity through
 * OnRowSelectedListener. While resumed, the fragment listens for section changes and goes back
 * when the section becomes INFORMAZIONI.
 */
package com.pellaTia.apptc20.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pellaTia.androidAppUtils.HttpConnectionTask;
import com.pellaTia.androidAppUtils.OnRowSelectedListener;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.xml.sax.SAXException;

public class MULTISchedaFragment extends BasicFragment implements SezioneCambiataListener {

	// Container Activity must implement this interface
	private OnRowSelectedListener mCallback;
	/**
	 * Thumbnail clicks need the host as an OnRowSelectedListener, so a host without it fails here
	 * at attach time, with a ClassCastException that names the activity.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mCallback = (OnRowSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()+ " must implement OnRowSelectedListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v=inflater.inflate(R.layout.scheda_dettaglio_layout, container,false);


		Bundle args = getArguments();
		// The request URL is the base address resource with the "url" argument appended, run
		// through Html.fromHtml so entities such as &amp; become plain characters.
		String DATA_URL = Html.fromHtml(getResources().getString(R.string.indirizzo)+args.getString("url")).toString();
		TextView titolo=(TextView)v.findViewById(R.id.scheda_titolo);
		// The title is escaped with escapePredefinedEntities before Html.fromHtml; a missing
		// "Titolo" defaults to "", and empty text hides the TextView with GONE so it takes no
		// space.
		Spanned titoloText=Html.fromHtml(WauXMLDomParser.escapePredefinedEntities(args.getString("Titolo",""))); 
		if(titoloText.toString().equals(""))
			titolo.setVisibility(View.GONE);
		else
			titolo.setText(titoloText);
		WebView descrizione=(WebView)v.findViewById(R.id.scheda_descrizione);			
		String descrizioneText=WauXMLDomParser.escapePredefinedEntities(args.getString("Contenuto",""));
		// A missing "Contenuto" also hides its view; otherwise the content is wrapped in a minimal
		// html/body page and loaded with a null base URL.
		if(descrizioneText.equals(""))
			descrizione.setVisibility(View.GONE);	 
		else
			descrizione.loadDataWithBaseURL(null, "<html><body>"+descrizioneText+"</body></html>", "text/html", "UTF-8", null);

		// Each image adds a ProgressBar to this layout first, and the image later takes that bar's
		// place.
		LinearLayout topLinearLayout = (LinearLayout)v.findViewById(R.id.gallerylayout);
		
		// processResponse parses the response and fills the gallery as a side effect; it always
		// returns null, so onPostExecute receives no data.
		HttpConnectionTask<String>task=new HttpConnectionTask<String>(getActivity()){
			@Override
			protected String processResponse(HttpResponse result){
				try {
					InputStream is= result.getEntity().getContent();
					final WauXMLDomParser domParser=new WauXMLDomParser(is);
					// Every item's Src value is collected, and its index in this list becomes the
					// "position" passed to the pager.
					ArrayList<String> elenco= domParser.getAllChildsWithNameTagValue("item","Src");
					for(int i=0;i<elenco.size();i++){
						final int position=i;
						final String path=Html.fromHtml(elenco.get(i)).toString();
						final Activity activity=getActivity(); 
						
						// Items are skipped when the fragment has no activity, so no progress bar
						// is added and no download starts for them.
						if(activity!=null){
							final ProgressBar tmpProg=new ProgressBar(activity);
							// View changes go through runOnUiThread; the first image also reveals
							// the photogallery container.
							activity.runOnUiThread(
									new Runnable(){
										public void run(){
											topLinearLayout.addView(tmpProg);
											if(v.findViewById(R.id.photogallery).getVisibility()!=View.VISIBLE){
												
												v.findViewById(R.id.photogallery).setVisibility(View.VISIBLE);
											}
											
										}
									}
									);
							//scarico l'immagine
							final ImageView tmp=new ImageView(getActivity());
							try {
								// The image URL is built like DATA_URL: the base address plus the
								// decoded Src path, passed through Html.fromHtml.
								URL url=new URL(Html.fromHtml(getResources().getString(R.string.indirizzo)+path).toString());

								Bitmap bmp = BitmapFactory.decodeStream(url.openConnection().getInputStream());
								tmp.setImageBitmap(bmp);
								LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(
										LinearLayout.LayoutParams.WRAP_CONTENT,
										LinearLayout.LayoutParams.WRAP_CONTENT);
								tmp.setLayoutParams(lp);
								tmp.setAdjustViewBounds(true);
								tmp.setScaleType(ImageView.ScaleType.FIT_XY);
								// The pager gets the same domParser, the Src path as "url" and the
								// index as "position", and the host swaps it in under this
								// fragment's id.
								tmp.setOnClickListener( new View.OnClickListener(){
									@Override
									public void onClick(View v) {
										PhotoPager2 newFrag=new PhotoPager2();
										newFrag.setParser(domParser);
										Bundle bundle= new Bundle();
										bundle.putString("url", path);
										bundle.putInt("position", position);
										newFrag.setArguments(bundle);
										mCallback.onFragmentItemSelected(newFrag, getId());
									}
								});
								// The progress bar for this item is removed and the downloaded
								// image is added in its place.
								activity.runOnUiThread(
										new Runnable(){
											public void run(){
												topLinearLayout.removeView(tmpProg);
												topLinearLayout.addView(tmp);
												
											}
										}
										);
							} catch (MalformedURLException e) {
								// A bad URL or failed download only affects this item; the loop
								// continues with the next Src.
								ContainerActivity.handleException(e);
							} catch (IOException e) {
								ContainerActivity.handleException(e);
							}

							
						}//fine activity not null
					}//fine for


				} catch (IllegalStateException e) {
					// Read or parse errors end the whole loop; images already added stay in the
					// layout.
					ContainerActivity.handleException(e);
				} catch (IOException e) {
					ContainerActivity.handleException(e);
				} catch (ParserConfigurationException e) {
					ContainerActivity.handleException(e);
				} catch (SAXException e) {
					ContainerActivity.handleException(e);
				}
				return null;
			};

			@Override
			protected void onPostExecute(String result) {
				// When notityError is set, the gallery layout is hidden only if nothing was added
				// to it; otherwise the base class handles the result.
				if(notityError){
					if(topLinearLayout.getChildCount()==0){
						topLinearLayout.setVisibility(View.GONE);
					}
				}
				else
					super.onPostExecute(result);
			};

		};
		task.execute(DATA_URL);
		return v;
	}

	@Override
	public void onSezioneCambiata(Sezione.TipoSezione tipo) {
		// Going back is done through the activity's onBackPressed; any exception, such as a
		// missing activity, goes to handleException.
		if(tipo == Sezione.TipoSezione.INFORMAZIONI) {
			try {
				getActivity().onBackPressed();	
			} catch (Exception e) {
				ContainerActivity.handleException(e);
			}
		}			
	}

	@Override
	public void onPause() {
		super.onPause();
		// The listener is registered only between onResume and onPause, so section changes that
		// happen while paused are not delivered.
		CentraleNotificheDatiCambiati.getInstance(getActivity()).removeListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		CentraleNotificheDatiCambiati.getInstance(getActivity()).addListener(this);
	}
}
