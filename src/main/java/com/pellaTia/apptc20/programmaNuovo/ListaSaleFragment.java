/*
 * Shows the rooms of a programme for one day. A spinner of days placed in the action bar chooses
 * the day, and the list shows the room ids stored under that day. The data comes from a
 * ProgrammaParserHandler passed in the arguments with two tags, and getStruttura picks the nested
 * map for that tag pair. In that map, the "giorni" keys are days, and each day's "sale" keys are
 * room ids. Selecting a day rebuilds the list, and clicking a room opens ListaSessioniFragment
 * filtered by day and room through mCallback. Swipe refresh downloads the programme again on a
 * worker thread and rebuilds the spinner.
 */
package com.pellaTia.apptc20.programmaNuovo;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.fragments.SectionFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class ListaSaleFragment extends SectionFragment implements SezioneCambiataListener, AdapterView.OnItemSelectedListener {
	
	/**
	 * Joins the two tags into a key of datiProgramma.getStruttura(); tags "a" and "b" give "a#b".
	 */
	private final String ID_SEPARATOR = "#";
	/**
	 * Stands in for a null or empty tag, so tag1 "a" with no tag2 gives the key "a#null".
	 */
	private final String NULL_TAG = "null";

	private SharedPreferences prefs;
	private String idEvento;
	private int coloreSfondo;
	private int coloreTesti;
	
	ProgrammaParserHandler datiProgramma;
	String tag1;
	String tag2;
	/**
	 * Room ids for the selected day, in list order; onListItemClick indexes it by position, so it
	 * must stay in step with the adapter set in onItemSelected.
	 */
	ArrayList<String> sale;
	HashMap<String, Object> strutturaSessioni;
	/**
	 * Day text last chosen in the spinner, passed on as the first entry of the filter.
	 */
	String giornoSelezionato;
	/**
	 * The spinner currently in the action bar; each caricaDati call replaces it with a new one.
	 */
	Spinner spinnerGiorni;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Without this, onCreateOptionsMenu is never called and the search menu is not added.
		setHasOptionsMenu(true);
		
		// The arguments must hold the parsed programme under "parser"; tag1 and tag2 may be
		// absent, and getStruttura then uses NULL_TAG for them.
		Bundle args = getArguments();
		datiProgramma = (ProgrammaParserHandler)args.get("parser");
		tag1 = (String)args.get("tag1");
		tag2 = (String)args.get("tag2");
		
		prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
		// Each colour is looked up first under a key suffixed with the current event id, then
		// under the "appMULTI" key, and finally falls back to the platform light background
		// colour.
		coloreSfondo = prefs.getInt("com.pellaTia.apptc20.SFONDO"+idEvento, prefs.getInt
				("com.pellaTia.apptc20.SFONDOappMULTI", getResources().getColor(android.R.color.background_light)));
        coloreTesti = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE"+idEvento, prefs.getInt
				("com.pellaTia.apptc20.PRINCIPALEappMULTI", getResources().getColor(android.R.color.background_light)));
		
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// caricaDati only installs the day spinner; the list is filled when the spinner reports
		// its selection to onItemSelected.
		caricaDati();
	}
	
	private void caricaDati() {
		// The structure is looked up in the current data, so a refresh that swaps datiProgramma
		// shows the new one.
		strutturaSessioni = getStruttura(tag1, tag2);
		
		// Days in the map's insertion order; the cast requires "giorni" to hold a LinkedHashMap.
		ArrayList<String> giorni = new ArrayList<String>(((LinkedHashMap<String, Object>)strutturaSessioni.get("giorni")).keySet());
		
		ActionBar actionBar = getActivity().getActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		
		Spinner sp = new Spinner(getActivity());
		
		// The closed spinner shows 16sp text in the text colour; dropdown rows also get the
		// background colour and centred text.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, giorni){
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				((TextView) v).setTextSize(16);
				((TextView) v).setTextColor(coloreTesti);
				return v;
			}
			
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				View v = super.getDropDownView(position, convertView, parent);
				v.setBackgroundColor(coloreSfondo);
				((TextView) v).setTextColor(coloreTesti);
				((TextView) v).setGravity(Gravity.CENTER);
				return v;
			}
		};
		
		sp.setAdapter(adapter);
		sp.setOnItemSelectedListener(this);
		
		SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
		Calendar c = Calendar.getInstance();
		Date today = c.getTime();
		// Today is formatted as dd/MM/yyyy and must equal a day key exactly to be preselected;
		// otherwise the first day is selected.
		int i = giorni.indexOf(format.format(today));
		if (i != -1)
			sp.setSelection(i);
		else {
			sp.setSelection(0);
		}
		
		spinnerGiorni = sp;
		
		// Replaces any custom view set earlier, so repeated caricaDati calls leave only the newest
		// spinner.
		actionBar.setCustomView(sp);
	}
	
	/**
	 * Tries tag1#tag2, then the reversed tag2#tag1, then null#null. For example, tags "x" and ""
	 * try "x#null", then "null#x", then "null#null". Returns null when none of the three keys
	 * exists.
	 */
	private HashMap<String, Object> getStruttura(String tag1, String tag2) {
		if(tag1 == null || "".equals(tag1))
			tag1 = NULL_TAG;
		if(tag2 == null || "".equals(tag2))
			tag2 = NULL_TAG;
		
		HashMap<String, Object> struttura = datiProgramma.getStruttura().get(tag1+ID_SEPARATOR+tag2);
		if(struttura == null) {
			struttura = datiProgramma.getStruttura().get(tag2+ID_SEPARATOR+tag1);
		}
		if(struttura == null) {
			struttura = datiProgramma.getStruttura().get(NULL_TAG+ID_SEPARATOR+NULL_TAG);
		}
		
		return struttura;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.programma_actionbar_menu, menu);
		MenuProgrammaFragment.creaRicerca(menu, getActivity(), coloreTesti, coloreSfondo, datiProgramma, this, mCallback);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	protected boolean getRefreshingEnabled() {
		return true;
	}
	
	@Override
	protected void refreshContent() {
		// Captured before the thread starts, because getActivity() can return null if the fragment
		// is detached while the download runs.
		final Activity activity = getActivity();
		new Thread(new Runnable() {
            public void run() {
                // The download runs off the UI thread. The view is rebuilt on the UI thread even
                // when the download returned null, unless the user has left the screen meanwhile.
                ProgrammaParserHandler parser = MenuProgrammaFragment.scaricaProgramma(activity);
                if (parser != null)
                    datiProgramma = parser;
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (getView() == null)
                            return;
                        caricaDati();
                        // Stops the refresh indicator once the view has been rebuilt.
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                });
            }

            protected void finalize() throws Throwable {
                super.finalize();
            }
        }).start();
	}
	
	@Override
	public void onSezioneCambiata(Sezione.TipoSezione tipo) {
		//se il programma cartaceo e' stato scaricato di nuovo, aggiorno
        if (tipo == Sezione.TipoSezione.PROGRAMMA_CARTACEO) {
            try {
                MenuProgrammaFragment.aggiornaParser();
                getActivity().getFragmentManager().popBackStack(MenuProgrammaFragment.class.getName(), 0);
            } catch (Exception e) {
            	ContainerActivity.handleException(e);
            }
        }
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Registered only while resumed; onPause removes it, so no notification arrives when the
		// fragment is in the background.
		CentraleNotificheDatiCambiati.getInstance(getActivity()).addListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		CentraleNotificheDatiCambiati.getInstance(getActivity()).removeListener(this);
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		if(strutturaSessioni == null)
			strutturaSessioni = getStruttura(tag1, tag2);
		// The day is read from the selected view's text, not from position, so the text must match
		// a "giorni" key exactly.
		String giorno = ((TextView)view).getText().toString();
		giornoSelezionato = giorno;
		sale = new ArrayList<String>(((LinkedHashMap<String, Object>)((LinkedHashMap<String, Object>)((LinkedHashMap<String, Object>)
				strutturaSessioni.get("giorni")).get(giorno))
				.get("sale")).keySet());
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.sala_list_item, sale){
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				// The row shows the name mapped from the room id by getSale(), with HTML markup
				// stripped by Html.fromHtml(...).toString().
				String nomeSala = (String) datiProgramma.getSale().get(sale.get(position));
				((TextView)v).setText(Html.fromHtml(nomeSala).toString());
				return v;
			}
		};
		
		setListAdapter(adapter);
		
		// Skipped when the list is empty, since position 0 would not exist, and on builds whose
		// deviceName resource is "PHONE".
		if ((adapter.getCount() > 0) && (!"PHONE".equals(getResources().getString(R.string.deviceName))))
		{
			final ListView l = getListView();
			//Cliccando la prima sala si visualizzano le sessioni del giorno selezionato in quella sala
			l.performItemClick(l, 0, l.getItemIdAtPosition(0));
		}
	}
	
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		//nothing to do
	}
	
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		String idSala = sale.get(position);
		
		ListaSessioniFragment newFrag = new ListaSessioniFragment();
        Bundle args = new Bundle();
        args.putSerializable("parser", datiProgramma);
        // Tags are copied from the original arguments, not from the fields, so they pass on
        // exactly as this fragment received them.
        args.putString("tag1", this.getArguments().getString("tag1"));
        args.putString("tag2", this.getArguments().getString("tag2"));
        // The filter is {day, room id}; ListaSessioniFragment builds its list directly from it
        // when the day is non-null, instead of showing its own day spinner.
        args.putStringArray("filtro", new String[]{giornoSelezionato, idSala});
        newFrag.setArguments(args);

        // this.getId() tells the callback which container this fragment occupies.
        mCallback.onFragmentItemSelected(newFrag, this.getId());
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// Clears the day spinner from the action bar so it does not stay visible after this view
		// is gone.
		ActionBar actionBar = getActivity().getActionBar();
		actionBar.setCustomView(null);
		actionBar.setDisplayShowCustomEnabled(false);
	}
	

	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onDestroyOptionsMenu() {
		super.onDestroyOptionsMenu();
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
	}
}
