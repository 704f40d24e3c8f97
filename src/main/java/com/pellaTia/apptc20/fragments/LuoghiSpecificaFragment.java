/*
 * Shows one place's details from the "info" string array argument and a photo gallery fetched over
 * HTTP. Title, address, phone and email go to TextViews, the description to a WebView, and the web
 * address to a clickable TextView. Each of these is hidden when its value is empty. The gallery
 * XML comes from the indirizzo string resource plus the "FotoURL" argument. Its images are
 * downloaded one by one and added to the gallery layout through runOnUiThread. Between onResume
 * and onPause the fragment listens for section changes, and a LUOGHI change pops back to the place
 * list.
 */
package com.pellaTia.apptc20.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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
import com.pellaTia.utils.LinkExtractor;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.xml.sax.SAXException;

@SuppressLint("DefaultLocale")
public class LuoghiSpecificaFragment extends BasicFragment implements SezioneCambiataListener{

	/**
	 * Host activity, cast in onAttach; it receives the WebPageFragment and PhotoPager2 fragments
	 * this screen opens.
	 */
	private OnRowSelectedListener mCallback;
	/**
	 * Captured in onCreate and restored in onResume, so the action bar shows the title from when
	 * this fragment was created, even after a child screen changed it.
	 */
	private String actionbarTitle;
	
	
	public LuoghiSpecificaFragment(){
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Fails fast with a message naming the activity if the host cannot receive selected
		// fragments.
		try {
			mCallback = (OnRowSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnRowSelectedListener");
		}
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Read before super.onCreate; the host needs an action bar, and the cast expects its title
		// to be a plain String.
		actionbarTitle = (String) getActivity().getActionBar().getTitle();
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onResume(){
		super.onResume();
		getActivity().getActionBar().setTitle(actionbarTitle);
		
		// Paired with removeListener in onPause, so notifications arrive only while the fragment
		// is resumed.
		CentraleNotificheDatiCambiati cen = CentraleNotificheDatiCambiati.getInstance(getActivity());
		cen.addListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		
		CentraleNotificheDatiCambiati cen = CentraleNotificheDatiCambiati.getInstance(getActivity());
		cen.removeListener(this);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View view = inflater.inflate(R.layout.luoghi_spec_layout, container, false);

		Bundle args = getArguments();
		// Indexes used: 0 title, 1 address, 2 description, 3 phone, 4 web, 5 email and 8 the
		// external-link flag, which is read only when the web link is tapped.
		final String[] info = args.getStringArray("info");

		TextView titolo = (TextView) view.findViewById(R.id.luogo_titolo);
		// Null becomes "" and the text is escaped, then parsed as HTML; the view is hidden when
		// the parsed text has no characters.
		Spanned s = Html.fromHtml(WauXMLDomParser.escapePredefinedEntities(info[0] != null?info[0]:""));
		if (s.length() == 0)
			titolo.setVisibility(View.GONE);
		else
			titolo.setText(s);

		TextView indirizzo = (TextView) view.findViewById(R.id.luogo_indirizzo);
		s = Html.fromHtml(WauXMLDomParser.escapePredefinedEntities(info[1] != null?info[1]:""));
		if (s.length() == 0)
			indirizzo.setVisibility(View.GONE);
		else
			indirizzo.setText(s);

		WebView descrizione = (WebView) view.findViewById(R.id.luogo_descrizione);
		// Unlike the text fields, the test is on the escaped string, not the parsed text.
		String string = WauXMLDomParser.escapePredefinedEntities(info[2] != null?info[2]:"");
		
		if (string.equals(""))
			descrizione.setVisibility(View.GONE);
		else{
			// Wrapped in a minimal HTML document with no base URL and UTF-8 encoding.
			descrizione.loadDataWithBaseURL(null, "<html><body>"+string+"</body></html>", "text/html", "UTF-8", null);
		}
		
		TextView telefono = (TextView) view.findViewById(R.id.luogo_telefono);
		string = WauXMLDomParser.escapePredefinedEntities(info[3] != null?info[3]:"");
		s = Html.fromHtml(string);
		if (string.equals("") || info[3] == null)
			telefono.setVisibility(View.GONE);
		else
			telefono.setText("Tel : " + s);

		final TextView web = (TextView) view.findViewById(R.id.luogo_web);
		string = WauXMLDomParser.escapePredefinedEntities(info[4] != null?info[4]:"");
		if (string.equals(""))
			web.setVisibility(View.GONE);
		else{
			// Effectively final copy for the click listener below.
			final String webText = string;
			web.setText("Web : " + Html.fromHtml(string));
			web.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only the first extracted link is used; with no link, the tap does nothing.
					List<String> elenco = LinkExtractor.extractLinks(webText);
					if (elenco.isEmpty())
						return;
					String[] elencoStrings = elenco.toArray(new String[0]);
					String url = elencoStrings[0];
					if (!url.toLowerCase().startsWith("http"))
						url = "http://" + url;
					
					// "0" opens the page inside the app through the host; any other value, null
					// included, hands the URL to an ACTION_VIEW intent.
					String fLinkEsterni = info[8];
					if("0".equals(fLinkEsterni)){
						WebPageFragment newFrag = new WebPageFragment(url);
						mCallback.onFragmentItemSelected(newFrag,
								LuoghiSpecificaFragment.this.getId());
					}else{
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(intent);
					}
				}
			});
		}
		TextView mail = (TextView) view.findViewById(R.id.luogo_email);
		string = WauXMLDomParser.escapePredefinedEntities(info[5] != null?info[5]:"");
		s = Html.fromHtml(string);
		if (string.equals("") || info[5] == null)
			mail.setVisibility(View.GONE);
		else
			mail.setText("Email : " + s);
				
		// Holds the progress bars, thumbnails and error labels built in processResponse.
		final LinearLayout topLinearLayout = (LinearLayout) view.findViewById(R.id.gallerylayout);
		
		//RICHIAMA QUI DENTRO LA RICHIESTA HTTP
        new HttpConnectionTask<String>(getActivity())
        {        	
			protected String processResponse (HttpResponse response)
        	{
				try {
					InputStream is = response.getEntity().getContent(); //InputStream ottenuto dalla risposta della connessione;
										
					// Captured once; if the fragment is detached, no image is loaded and no view
					// is touched.
					final Activity activity = getActivity();
					
					final WauXMLDomParser domParser = new WauXMLDomParser(is);
					// Each returned value is an image path that is appended to the indirizzo
					// string resource.
					ArrayList<String> elenco = domParser.getAllChildsWithNameTagValue("item", "Src");

					// With no images, the gallery is hidden.
					if(elenco.size() == 0 && activity != null){
						activity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								topLinearLayout.setVisibility(View.GONE);
								
								View v = view.findViewById(R.id.gallerylayout);
								if(v != null)
									v.setVisibility(View.GONE);
							}
						});
					}
					
					// Images load in order: a progress bar is shown, the bitmap is fetched, then
					// the bar is swapped for the image or an error label.
					for (int i = 0; i < elenco.size(); i++) {
						final int position = i;
						if(activity != null){
							final ProgressBar tmpProg = new ProgressBar(activity);
								activity.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									topLinearLayout.addView(tmpProg);
								}
							});
							final ImageView tmp = new ImageView(getActivity());
							
							try {
								URL url = new URL(getActivity().getResources().getString(R.string.indirizzo) + Html.fromHtml(elenco.get(i).toString()));
								
								// decodeStream returns null for data it cannot decode, leaving the
								// ImageView empty.
								Bitmap bmp = BitmapFactory.decodeStream(url.openConnection().getInputStream());
								tmp.setImageBitmap(bmp);
								
								LinearLayout.LayoutParams layoutParams = new 
								        LinearLayout.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
								
								tmp.setLayoutParams(layoutParams);
								
								// 100 dp to pixels, rounded: at density 2.0, 100*2+0.5 = 200.5
								// becomes 200 px.
								float scale = getActivity().getResources().getDisplayMetrics().density;
								int pixels = (int) (100 * scale + 0.5f);
								tmp.setMaxHeight(pixels);
								tmp.setAdjustViewBounds(true);
								tmp.setScaleType(ImageView.ScaleType.FIT_START);
								
								// A tap opens PhotoPager2 on the same parser, starting at this
								// image's position.
								tmp.setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {

										//Luogo selezionato
										PhotoPager2 newFrag = new PhotoPager2();
										
										//passare gli url delle immagini...
										newFrag.setParser(domParser);
										
										Bundle bundle = new Bundle();
										bundle.putString("url", "luoghi_foto.do?fun=getImg&Id=");
										bundle.putInt("position", position);
										
										newFrag.setArguments(bundle);
										
										mCallback.onFragmentItemSelected(newFrag, getId());
									}
								});
								
								activity.runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										topLinearLayout.removeView(tmpProg);
										topLinearLayout.addView(tmp);
									}
								});	
								
							} 
							catch (Exception e) {
								ContainerActivity.handleException(e);
								
								activity.runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										topLinearLayout.removeView(tmpProg);
										TextView tv = new TextView(activity);
										tv.setText(R.string.errore_caricamento_immagine);
										topLinearLayout.addView(tv);
									}
								});
							}
						}
					}
				} catch (IllegalStateException e) {
					// Failures reading or parsing the response are handled here, and
					// processResponse still returns null.
					ContainerActivity.handleException(e);
				} catch (IOException e) {
					ContainerActivity.handleException(e);
				} catch (ParserConfigurationException e) {
					ContainerActivity.handleException(e);
				} catch (SAXException e) {
					ContainerActivity.handleException(e);
				}
				
            	return null;
        	}
			
        	/**
        	 * riporta il task principale a normale se non ci sono stati errori
        	 */
			protected void onPostExecute (String result){
				// When notityError is set, the base handling is skipped, and the gallery is hidden
				// only if nothing was added to it.
				if(this.notityError){
					//se non e' presente alcuna foto viene nascosta la view
					if(topLinearLayout.getChildCount() == 0)
						topLinearLayout.setVisibility(View.GONE);
				}else{
					super.onPostExecute(result);
				}
			}
             
        }.execute(getActivity().getResources().getString(R.string.indirizzo) + Html.fromHtml(getArguments().getString("FotoURL")).toString());

		return view;
	}

	@Override
	public void onSezioneCambiata(Sezione.TipoSezione sezione) {
		// Pops back to the back-stack entry named after LuoghiListaFragment; flag 0 keeps that
		// entry.
		if(sezione == Sezione.TipoSezione.LUOGHI){
			try {
				getActivity().getFragmentManager().popBackStack(LuoghiListaFragment.class.getName(), 0);
			} catch (Exception e) {
				ContainerActivity.handleException(e);
			}
		}
	}
}
