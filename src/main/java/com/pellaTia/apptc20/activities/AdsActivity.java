/*
 * Shows a run of ads one at a time, taken from an XML file that FileFinder locates for the "tipo"
 * extra. onCreate starts the search. When it completes, onPostExecute parses and filters the file
 * and calls esaminaAd. esaminaAd walks the filtered ads by the index nVisti, and mostraAd turns
 * the chosen ad into an AdsFragment. When the fragment reports OK, the ad is marked in
 * SharedPreferences, nVisti advances and esaminaAd runs again, until every ad has been examined
 * and the activity finishes with RESULT_OK.
 */
package com.pellaTia.apptc20.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.fragments.AdsFragment;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.FileInputStream;

import org.w3c.dom.Node;

public class AdsActivity extends Activity implements	AdsFragment.OnAnnullaPressedListener, AdsFragment.OnOKPressedListener {

	/**
	 * Assigned only in onPostExecute, so esaminaAd and mostraAd can run only after the file has
	 * been found and parsed.
	 */
	private WauXMLDomParser adsParser;
	private int nAds;
	/**
	 * Position in the filtered list of the next ad to examine; esaminaAd skips past ads by raising
	 * it, and onOKPressed raises it after each shown ad.
	 */
	private int nVisti=0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		 DisplayMetrics metrics = new DisplayMetrics();
		    getWindowManager().getDefaultDisplay().getMetrics(metrics);

		    // Dividing by density gives the size in density-independent units, so a 2560x1600
		    // display at density 2.0 yields 1280 by 800 and is locked to landscape, in either
		    // orientation.
		    float yInches= metrics.heightPixels/metrics.density;

		    float xInches= metrics.widthPixels/metrics.density;
		    float minSize=Math.min(xInches, yInches);
		   
		    if (( (yInches==1280 && xInches == 800)||
					(xInches==1280 && yInches == 800)))
			{
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}

		setContentView(R.layout.advertising_container_layout);
		
		Bundle params = getIntent().getExtras();
		final String item = params.getString("item");
		String tipo = params.getString("tipo");
		
		
		final String finalItem; 
		// An empty item extra is passed to the filter as null rather than as an empty string.
		if ("".equals(item)) finalItem=null; else finalItem=item;
		
		//Cerca files ads
		new FileFinder(this){
			@Override
			protected void onPostExecute(File f)
			{
				super.onPostExecute(f);
				// With no file, only an error dialog is shown and no ad is loaded.
				if (f != null ){
					try{
						adsParser = new WauXMLDomParser (new FileInputStream(f));
						// Narrows the parsed items using the two date fields and the _ID_ITEM
						// field against finalItem; getItemsLength then counts what the filter
						// kept.
						adsParser.filterTwoDates("_D_INIZIO", "_D_FINE", "_ID_ITEM",finalItem);
						nAds=adsParser .getItemsLength() ;
						esaminaAd();
					}catch(Exception e){
						ContainerActivity.handleException(e);
					}
				}
				else
				{
					AlertDialog popup = new AlertDialog.Builder(AdsActivity.this).setNeutralButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
						}
					}).setMessage( getString(R.string.errore_download)).create();
					popup.show();
				}
			}
		}.execute(new String[]{tipo});

	}

	/**
	 * An ad is skipped only when _F_RIPETI is "0", _ID_AD exists and its stored flag is non-zero.
	 * Every other case, including a missing _F_RIPETI, shows the ad. Each skip recurses with the
	 * next index.
	 */
	protected void esaminaAd() {
		if(nVisti < nAds){

			Node ad=adsParser.getItem(adsParser.getItemIdByFilteredIndex(nVisti));

			Node n = adsParser.getChildWithName(ad, "_F_RIPETI");
			Node idn = adsParser.getChildWithName(ad, "_ID_AD");
			if (n != null){
				if ("0".equals(n.getTextContent())){ //se ripeti è a zero
					String idString=null;
					if (idn!=null){ //se id ad esiste
						idString=idn.getTextContent();
						SharedPreferences settings = getSharedPreferences("com.pellaTia.apptc20", MODE_PRIVATE);
						// Same key that onOKPressed writes, so an ad accepted once is found here
						// on later runs.
						if (settings.getInt(getString(R.string.ad_salvato) + "appMULTI" +idString,0) != 0){
							// già visto, passa al prossimo
							nVisti++;
							esaminaAd();
						}
						else{
							mostraAd(ad);
						}
					}
					else{
						mostraAd(ad);
					}
				}
				else{
					//mostra ad
					mostraAd(ad);
				}
			}
			else{
				mostraAd(ad);
			}
		}
		else{
			// tutti gli annunci sono stati esaminati
			finishActivityWithResult(true);
		}
	}
	
	private void finishActivityWithResult(boolean isOK ){
		if (isOK) setResult(RESULT_OK);
		else setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * Exit values are read only when EsciAbilitato is "1". The exit parameter comes from a child
	 * named after the exit type, so TipoEsci "LINK" reads "_LINK_ESCI".
	 */
	private void mostraAd(Node ad)
	{

		Node n = adsParser.getChildWithName(ad, "_TESTO_OK");
		String TestoOk=null;
		if (n!=null){
			TestoOk=n.getTextContent();
		}

		Node f_esci = adsParser.getChildWithName(ad, "EsciAbilitato");
		String TestoEsci = null;
		String TipoEsci = null;
		String paramEsci = null;
		if (f_esci!=null)
			if ("1".equals(f_esci.getTextContent())){
				n = adsParser.getChildWithName(ad, "_TESTO_ESCI");
				if (n!=null){
					TestoEsci=n.getTextContent();
				}

				n = adsParser.getChildWithName(ad, "TipoEsci");
				if (n!=null){
					TipoEsci=n.getTextContent();
					n = adsParser.getChildWithName(ad, "_"+ TipoEsci  +"_ESCI");
					if (n!=null){
						paramEsci=n.getTextContent();
					}
				}

			}
		String Url = null;
		String html=null;
		Node tipoNode = adsParser.getChildWithName(ad, "TipoContenuto");
		if (tipoNode!=null){

			// A FOTO ad uses SPIURL when the deviceName resource contains "PHONE", and TIURL
			// otherwise.
			if ("FOTO".equals(tipoNode.getTextContent())){
				if(getString(R.string.deviceName).contains("PHONE"))
					n = adsParser.getChildWithName(ad, "SPIURL");
				else
					n = adsParser.getChildWithName(ad, "TIURL");

				if (n!=null){
					Url=n.getTextContent();
				}

			}

			if ("HTML".equals(tipoNode.getTextContent())){
				n = adsParser.getChildWithName(ad, "_TESTO");
				if (n!=null){
					//devo scappare eventuali caratteri contenuti nell' xml, tipo < > &
					html="<html><body>"+WauXMLDomParser.escapePredefinedEntities(n.getTextContent())+"</body></html>";

				}

			}
		}

		n = adsParser.getChildWithName(ad, "_ID_AD");
		String IdString=null;

		if (n!=null){
			IdString=n.getTextContent();
		}
		AdsFragment adsfrag = new AdsFragment();

		Bundle bargs = new Bundle();
		// Missing values are left out of the bundle rather than stored as null.
		if (TestoOk!=null)
			bargs.putString("testoOK",TestoOk);  

		if (TestoEsci!=null)
			bargs.putString("testoEsci",TestoEsci); 

		if (Url!=null)
			bargs.putString("url",Url);

		if (html!=null)
			bargs.putString("html",html);

		if (TipoEsci!=null)
			bargs.putString("tipoEsci",TipoEsci);

		if (paramEsci!=null)
			bargs.putString("paramEsci",paramEsci);
		
		if (IdString!=null)
			bargs.putString("idString",IdString);
		
		adsfrag.setArguments(bargs);

		// Each ad replaces the previous fragment in the container and is pushed onto the back
		// stack.
		getFragmentManager()
		.beginTransaction()
		.replace(R.id.fragment_container, adsfrag)
		.addToBackStack(adsfrag.getClass().getName())
		.commit();


	}

	 @Override
     public void onOKPressed(final String idString) {
		 SharedPreferences settings = getSharedPreferences("com.pellaTia.apptc20", MODE_PRIVATE);
           final SharedPreferences.Editor editor = settings.edit();
           // Written for every accepted ad, but read by esaminaAd only for ads whose _F_RIPETI is
           // "0".
           editor.putInt(getString(R.string.ad_salvato) + "appMULTI" + idString, 1);
           editor.commit();
		 nVisti++;
   	  	esaminaAd();
	}

	
	@Override
	public void onAnnullaPressed(String TipoEsci, String param) {
		if ("POPUP".equals(TipoEsci)){
			AlertDialog popup = new AlertDialog.Builder(this).setNeutralButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					dialog.cancel();
				}
			}).setMessage(param).create();
			popup.show();
		}else 
			if ("LINK".equals(TipoEsci)){
			//apri link
				String url = param;
				if (!url.startsWith("http")) url = "http://" + param;
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(browserIntent);
			}
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void finish() {

		super.finish();
	}

	/**
	 * The empty body ignores the back key, so the user leaves an ad only through the fragment's
	 * buttons.
	 */
	@Override
	public void onBackPressed() {
		// il tasto indietro è disabilitato
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

}
