/*
 * Lists the information items of one category and opens the chosen item in
 * InformazioniDettaglioFragment. In onCreate it reads the parser that the categories fragment
 * passed through setDomParser, finds the category at argument "posizione", and wraps that
 * category's "Informazioni" children in a partial parser. The row adapter is built from that
 * partial parser and sets each row's title and logo. A click builds the detail bundle, sends an
 * analytics event and hands the new fragment to the activity. While resumed, a change to the
 * INFORMAZIONI section pops the back stack back to the categories list.
 */
package com.pellaTia.apptc20.fragments;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pellaTia.androidAppUtils.LogoSetter;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.activities.GoogleAnalyticsApp;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.xml.WauXMLAdapter;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.util.HashMap;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@SuppressLint("UseSparseArrays")
public class InformazioniListaFragment extends SectionFragment implements SezioneCambiataListener{

	private String idEvento;
	private SharedPreferences prefs;
	/**
	 * The title comes from the clicked row's TextView; the body and id come from the XML item at
	 * that position.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		Bundle chosen_extras= new Bundle();

		String corpo= ((WauXMLAdapter)getListAdapter()).getItemAttributeValue(position, "_V_CORPO");
		chosen_extras.putString("_V_CORPO", corpo);

		//Prendo l'idInfo alla posizione in cui ho fatto il click
		String idInfo= ((WauXMLAdapter)getListAdapter()).getItemAttributeValue(position, "_ID_INFORMAZIONE");
		chosen_extras.putString("idInfo", idInfo);

		chosen_extras.putCharSequence("titolo_actionbar", ((TextView)v.
				findViewById(R.id.info2_list_item_title)).getText());
		// The tag is the logo path that getView stored on the row; the detail fragment loads the
		// image from it.
		chosen_extras.putString("nomeFile", (String)v.getTag());
		Fragment new_frag= new InformazioniDettaglioFragment();
		new_frag.setArguments(chosen_extras);
		String cat= "APP";
		String  action= "INFO";
		// Sends an analytics event with category "APP", action "INFO", the info id as label and
		// value 1. Any failure is passed to handleException, so navigation still happens.
		try {
			// tracciamento dell'apertura di un'informazione.
			Tracker t = ((GoogleAnalyticsApp)getActivity().getApplication()).
					getTracker(GoogleAnalyticsApp.TrackerName.APP_TRACKER);
			t.send(new HitBuilders.EventBuilder()
			.setCategory(cat)
			.setAction(action)
			.setLabel(idInfo)
			.setValue(1)
			.build());
		} catch (Exception e) {
			ContainerActivity.handleException(e);
		}
		//ACTIVITY A CUI INVIO IL FRAGMENT DA MOSTRARE
		mCallback.onFragmentItemSelected(new_frag, getId());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		prefs= getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		// Defaults to null here, not the empty string; null is treated as "appMULTI" when paths
		// are built below.
		idEvento= prefs.getString("com.pellaTia.apptc20.ID_EVENTO", null);
		Bundle bundle= getArguments();
		
		final int position= bundle.getInt("posizione");

		HashMap<Integer, String> map= new HashMap<Integer, String>();
		map.put(R.id.info2_list_item_title, "_V_TITOLO");
		// Requires domParser to be set before onCreate. The position is turned into an item id,
		// then into the item, then into its "Informazioni" children.
		NodeList nodeList= domParser.getChilds(domParser.getItem(domParser.getItemIdByIndex(position)), "Informazioni");
		WauXMLAdapter adapter= null;
		final WauXMLDomParser parserParziale;
		try {
			parserParziale = new WauXMLDomParser(nodeList, null, null, null);

				// For event "42" the path is filesDir/42/evento_42.xml. For a null or "appMULTI"
				// event it is filesDir/appMULTI/dati_app.xml. The file is only checked for
				// existence; rows are read from parserParziale.
				String path= getActivity().getFilesDir().getAbsolutePath() + File.separator	+ idEvento + File.separator + "evento_" + idEvento + ".xml";
				if(idEvento == null || idEvento.equals("appMULTI")){
					path= getActivity().getFilesDir().getAbsolutePath() + File.separator + "appMULTI" + File.separator + "dati_app.xml";
				}
				File file= new File(path); 
				if(file.exists()){
					adapter= new WauXMLAdapter(getActivity(), R.layout.informazioni_2_list_item, map, parserParziale){
						@Override
						public View getView (int position, View convertView, ViewGroup parent){
							View view= super.getView(position, convertView, parent);
							ImageView iv= (ImageView) view.findViewById(R.id.info2_list_item_img);
							String idSoggetto= parserParziale.getChildWithName((Node) getItem(position), "_ID_SOGGETTO").getTextContent();
							String codApp= null;
							if(parserParziale.getChildWithName((Node) getItem(position), "_COD_APP")!=null){
								codApp= parserParziale.getChildWithName((Node) getItem(position), "_COD_APP").getTextContent();
							}
							String idEv= null;
							if(parserParziale.getChildWithName((Node) getItem(position), "_ID_EVENTO")!=null){
								idEv= parserParziale.getChildWithName((Node) getItem(position), "_ID_EVENTO").getTextContent();
							}
							(new LogoSetter(context, idEv, codApp)).set(idSoggetto, iv);
							// This is the path later passed to the detail fragment as nomeFile;
							// for event "42" and subject "7" it is filesDir/42/Logo_7.png.
							view.setTag(context.getFilesDir().getAbsolutePath() + File.separator +
									(idEvento==null? "appMULTI" : idEvento) + File.separator + "Logo_" + idSoggetto +".png");
							return view;
						}
					};
					}
		} catch (Exception e) {
			ContainerActivity.handleException(e);
		}

		// If the event file is missing or building the adapter threw, no adapter is set.
		if(adapter!= null)
			setListAdapter(adapter);	


	}

	/**
	 * Returns the event id read in onCreate, which may be null.
	 */
	protected String getIdEvento(){
		return idEvento;
	}

	@Override
	public void onSezioneCambiata(Sezione.TipoSezione tipo) {
		if(tipo==Sezione.TipoSezione.INFORMAZIONI){
			try {
				// Pops every entry above the back-stack entry named after the categories
				// fragment's class; failures are passed to handleException.
				getActivity().getFragmentManager().popBackStack(InformazioniCategorieFragment.class.getName(), 0);
			} catch (Exception e) {
				ContainerActivity.handleException(e);
			}
		}
	}


	@Override
	public void onResume() {
		super.onResume();
		CentraleNotificheDatiCambiati.getInstance(getActivity()).addListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		CentraleNotificheDatiCambiati.getInstance(getActivity()).removeListener(this);
	}

}
