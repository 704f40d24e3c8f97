/*
 * Shows one information item: its body is shown as HTML in a WebView and, on non-phone layouts, a
 * logo is loaded from a file. The arguments come from the bundle built by
 * InformazioniListaFragment. Opening the item adds its id to the read-info set in shared
 * preferences and refreshes ContainerActivity's menu. While resumed, a change to the INFORMAZIONI
 * section pops the back stack back to the categories list.
 */
package com.pellaTia.apptc20.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class InformazioniDettaglioFragment extends BasicFragment implements SezioneCambiataListener {

	/**
	 * Action bar title captured before super.onCreate and restored once the view is built.
	 */
	private CharSequence actionbarTitle;
	private SharedPreferences prefs;
	private String idEvento;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		actionbarTitle= (String) getActivity().getActionBar().getTitle();
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View view= inflater.inflate(R.layout.informazioni_3, container, false);

		Bundle arguments= getArguments();
		// Recupera gli argomenti.
		CharSequence titolo_actionbar= arguments.getCharSequence("titolo_actionbar");
		String contenuto= arguments.getString("_V_CORPO");
		String idInfo= arguments.getString("idInfo");
		String nomeFile = arguments.getString("nomeFile");
		prefs= getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		idEvento= prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
		SharedPreferences.Editor editor= prefs.edit();
		// The stored set is copied into a new HashSet before idInfo is added, because the set
		// returned by getStringSet must not be modified and writing back a new instance makes sure
		// the change is saved.
		Set<String> set= prefs.getStringSet("com.pellaTia.apptc20.ELENCO_INFO_LETTE", null);
		HashSet<String> s;
		if(set==null){
			s= new HashSet<String>();
		}else{
			s= new HashSet<String>(set);
		}
		// Adding an id that is already in the set leaves the set unchanged, so reopening an item
		// does no harm.
		s.add(idInfo);

		editor.putStringSet("com.pellaTia.apptc20.ELENCO_INFO_LETTE", (s));
		editor.commit();

		// This is an exact class match, so a subclass of ContainerActivity does not get its menu
		// refreshed.
		if(getActivity().getClass().equals(ContainerActivity.class))
			((ContainerActivity)getActivity()).refreshMenuView();

		getActivity().getActionBar().setTitle(actionbarTitle);

		WebView text = (WebView) view.findViewById(R.id.info3_text);
		// The body is escaped with the parser's escapePredefinedEntities before it is wrapped in
		// html and body tags; a null base URL is used.
		contenuto = WauXMLDomParser.escapePredefinedEntities(contenuto);
		text.loadDataWithBaseURL(null, "<html><body>" + contenuto + "</body></html>", "text/html", "UTF-8", null);


		ImageView logo= (ImageView) view.findViewById(R.id.info3_logo);
		// The logo is loaded only when deviceName does not contain "PHONE" and the file at the
		// passed path exists. Otherwise the ImageView keeps its layout default, and on phones it
		// is removed.
		if(!getResources().getString(R.string.deviceName).contains("PHONE")){
			File file= new File(nomeFile);
			if(file.exists()){
				Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
				logo.setImageBitmap(bmp);}
		}
		else{
			logo.setVisibility(View.GONE);
		}
		return view;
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

	@Override
	public void onSezioneCambiata(Sezione.TipoSezione tipo) {
		if(tipo==Sezione.TipoSezione.INFORMAZIONI){
			try {
				// Pops every entry above the back-stack entry named after the categories
				// fragment's class, leaving that entry on top. Failures are passed to
				// handleException.
				getActivity().getFragmentManager().popBackStack(InformazioniCategorieFragment.class.getName(), 0);
			} catch (Exception e) {
				ContainerActivity.handleException(e);
			}
		}
	}
}
