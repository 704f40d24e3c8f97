/*
 * Shows a live list of the sessions in each room for the current event. While the fragment is
 * resumed, a Handler loop calls caricaDati at once and then every 10 seconds. Each call fetches
 * XML over HTTP and parses it with the room-name key. The first successful result creates a
 * RelazioniPreferiteAdapter; later results swap the new parser into that adapter and notify it.
 * Tapping a row packs the session's fields into a bundle and passes a RelazioneSpecificaFragment
 * to the host.
 */
package com.pellaTia.apptc20.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pellaTia.androidAppUtils.HttpConnectionTask;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.preferiti.RelazioniPreferiteAdapter;
import com.pellaTia.apptc20.xml.WauXMLAdapter;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.xml.sax.SAXException;

@SuppressLint("UseSparseArrays")
public class SituazioneSaleFragment extends SectionFragment {

	private SharedPreferences prefs;

	/**
	 * Colour read from preferences in onCreate and forwarded to the detail fragment.
	 */
	private int verdone;
	private String idEvento;
	/**
	 * False until the first non-empty result; after that each refresh reuses the same adapter.
	 */
	private boolean adapterSet = false;

	private Handler timerHandler;
	private Runnable timerRunnable;

	/**
	 * 1000*10 = 10000 ms between refreshes.
	 */
	private static final long INTERVALLO_REFRESH = 1000*10;
	@Override
	public void onCreate(Bundle savedInstanceState) {


		super.onCreate(savedInstanceState);

		if (prefs == null)
			prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO","");


		// Falls back from the per-event colour to the app-wide one, then to the platform light
		// background colour.
		verdone = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE"+idEvento, prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", getResources().getColor(android.R.color.background_light)));

	}


	@Override
	public void onResume() {
		super.onResume();
		// A new Handler and Runnable are made on each resume; the Runnable reposts itself after
		// every load.
		timerHandler = new Handler();

		timerRunnable = new Runnable() {
			@Override
			public void run() {
				caricaDati();
				timerHandler.postDelayed(timerRunnable, INTERVALLO_REFRESH);
			}
		};
		// The first load runs 1 ms after resume instead of waiting a full interval.
		timerHandler.postDelayed(timerRunnable, 1);
	}






	@Override
	public void onPause() {
		super.onPause();
		// Stops the repeat loop. A request already running still delivers its result, which is why
		// onPostExecute checks getView and getActivity.
		timerHandler.removeCallbacks(timerRunnable);
	}

	public void caricaDati() {
		new  HttpConnectionTask<WauXMLDomParser>(getActivity()){
			protected WauXMLDomParser  processResponse(HttpResponse response){
				// Stays null if the content cannot be read or parsed, and onPostExecute then shows
				// the empty message.
				WauXMLDomParser wau = null;
				HttpEntity entity = response.getEntity();
				try {
					InputStream is = entity.getContent();
					final String keys[] = {"_V_NOME_SALA"};

					wau = new WauXMLDomParser(keys, is, null, null);
				} catch (Exception e) {
					ContainerActivity.handleException(e);
				} 
				return wau;
			}
			protected void onPostExecute(WauXMLDomParser  wau) {
				super.onPostExecute(wau);

				// An empty or failed result only shows the unavailable text; any adapter already
				// set keeps its old data.
				if(wau == null || wau.getItemsLength() == 0){
					View view = getView();
					if(view != null){
						view.findViewById(R.id.txt_lista_vuota).setVisibility(View.VISIBLE);
						((TextView) view.findViewById(R.id.txt_lista_vuota)).setText("La situazione sale non \u00e8 al momento disponibile");
					}
				}
				else {
					if(getActivity() == null) return;
					final String keys[] = {"_V_NOME_SALA"};
					// Maps row view ids to the XML fields shown in them.
					HashMap<Integer,String> map = new HashMap<Integer,String>();
					map.put(R.id.titolo_relazione, "_TITOLO");
					map.put(R.id.cognome_relatore, "_V_COGNOME");
					map.put(R.id.nome_relatore, "_V_NOME");


					HashMap<Integer,String> imgMap = null;

					// Speaker images are requested only when the deviceName resource is not
					// "PHONE"; otherwise imgMap stays null.
					if(!getActivity().getResources().getString(R.string.deviceName).equals("PHONE")){
						imgMap = new HashMap<Integer,String>();
						imgMap.put(R.id.img_relatore,"URL");
					}

					try {
						// Reuse path: the adapter gets the new parser, and the change notice is
						// posted to the UI thread.
						if(adapterSet){
							final RelazioniPreferiteAdapter adapter = (RelazioniPreferiteAdapter) getListAdapter();
							adapter.setParser(wau);

							getActivity().runOnUiThread(new Runnable(){

								@Override
								public void run() {
									adapter.notifyDataSetChanged();
								}});


						}
						else{


							// Rows are grouped under relazione_header using the same _V_NOME_SALA
							// key as the parser.
							RelazioniPreferiteAdapter adapter = new RelazioniPreferiteAdapter(getActivity(), R.layout.relazione_list_item, map, imgMap, idEvento, wau, keys, R.id.relazione_header, true);
							setListAdapter(adapter);
							adapterSet = true;
						}
					} catch (ParserConfigurationException e) {
						e.printStackTrace();
					} catch (SAXException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}.execute(getActivity().getResources().getString(R.string.indirizzo)+"relazioni.do?fun=getAll&sprq=SITUAZIONESALA&_V_ID_EVENTO="+idEvento);
	}




	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		RelazioneSpecificaFragment newFrag = new RelazioneSpecificaFragment();
		WauXMLAdapter wxa = (WauXMLAdapter) getListAdapter();
		Bundle bundle = new Bundle();

		// Attribute values equal to the text "null" count as missing. A surname "X" with name
		// "null" gives relatore "X ".
		String relatoreString = Html.fromHtml(wxa.getItemAttributeValue(position, "_V_COGNOME")).toString();
		if(relatoreString.equals("null")) relatoreString="";
		String nomeString = wxa.getItemAttributeValue(position, "_V_NOME");
		if(nomeString.equals("null")) nomeString="";
		relatoreString += " "+nomeString;

		bundle.putString("relatore", relatoreString);
		// No date or time is available in this list, so single spaces are passed.
		bundle.putString("data", " ");
		bundle.putString("orario", " ");
		String titoloString = wxa.getItemAttributeValue(position, "_TITOLO");
		if(titoloString.equals("null")) titoloString="";
		bundle.putString("titolo", titoloString);
		String salaString = wxa.getItemAttributeValue(position, "_V_NOME_SALA");
		if(salaString.equals("null")) salaString="";
		bundle.putString("sala", salaString);

		bundle.putString("id_relazione", wxa.getItemAttributeValue(position, "_ID_RELAZIONE"));
		bundle.putInt("verdone", verdone);

		// The row has online proceedings only when _F_ATTOONLINE is exactly "30"; only then is the
		// old relation id added.
		boolean haAtto = "30".equals(wxa.getItemAttributeValue(position, "_F_ATTOONLINE"));
		bundle.putBoolean("haAtto", haAtto);
		if(haAtto){
			bundle.putString("idRelazioneOld", wxa.getItemAttributeValue(position, "_ID_RELAZIONE_OLD"));
		}

		bundle.putString("abstractPath", wxa.getItemAttributeValue(position, "_ABSTRACT_PATH"));
		// The row view's tag must be a String array with the path at index 0 and the url at index
		// 1.
		bundle.putString("url", ((String[])v.getTag())[1]);
		bundle.putString("path", ((String[])v.getTag())[0]);

		newFrag.setArguments(bundle);

		// Hands the detail fragment to the host together with this fragment's id.
		mCallback.onFragmentItemSelected(newFrag, getId());

	}



}
