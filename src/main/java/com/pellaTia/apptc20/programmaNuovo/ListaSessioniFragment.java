/*
 * Lists the sessions of a programme, either for a day and room received as "filtro" or for a day
 * chosen from a spinner in the action bar. creaLista builds a ProgrammaNuovoSessioniAdapter from
 * the data, the tags, the filter and the structure chosen by getStruttura. Clicking a row opens
 * SessioneDettaglioFragment with the session id stored in the row view's tag. The options menu is
 * added only when the view sits in R.id.fragment_container. Swipe refresh downloads the programme
 * on a worker thread, reloads the list, and deletes the files in the event's PROGRAMMA folder.
 */
package com.pellaTia.apptc20.programmaNuovo;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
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

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class ListaSessioniFragment extends SectionFragment implements SezioneCambiataListener, AdapterView.OnItemSelectedListener {

	/**
	 * Joins the two tags into a structure key, e.g. "a#b".
	 */
	private final String ID_SEPARATOR = "#";
	/**
	 * Replaces a null or empty tag when the key is built.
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
	 * {day, room id} from the arguments; when the day is set, no spinner is created, and the room
	 * entry is kept when the spinner picks another day.
	 */
	String[] filtro;
	HashMap<String, Object> strutturaSessioni;
	Menu menuAzioni;
	
	/**
	 * True only after caricaDati has put the day spinner into the action bar; onDestroyView clears
	 * the custom view only then, otherwise leaving the action bar as it is.
	 */
	private boolean aggiuntoSpinner = false;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle args = getArguments();
		datiProgramma = (ProgrammaParserHandler)args.get("parser");
		tag1 = (String)args.get("tag1");
		tag2 = (String)args.get("tag2");
		// A missing "filtro" gives null, which sends caricaDati down the spinner path.
		filtro = (String[])args.get("filtro");
		
		prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
		// Colours are looked up per event id first, then under the "appMULTI" keys, then the
		// platform light background colour.
		coloreSfondo = prefs.getInt("com.pellaTia.apptc20.SFONDO"+idEvento, prefs.getInt
				("com.pellaTia.apptc20.SFONDOappMULTI", getResources().getColor(android.R.color.background_light)));
        coloreTesti = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE"+idEvento, prefs.getInt
				("com.pellaTia.apptc20.PRINCIPALEappMULTI", getResources().getColor(android.R.color.background_light)));
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// The parent view's id decides the menu; in any container other than fragment_container
		// this fragment adds no menu items.
		if(R.id.fragment_container == ((ViewGroup)getView().getParent()).getId())
			setHasOptionsMenu(true);
		else setHasOptionsMenu(false);
		
		caricaDati();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.programma_actionbar_menu, menu);
		MenuProgrammaFragment.creaRicerca(menu, getActivity(), coloreTesti, coloreSfondo, datiProgramma, this, mCallback);
		menuAzioni = menu;
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	private void caricaDati() {
		// Looked up on each call so that data swapped in by a refresh is used.
		strutturaSessioni = getStruttura(tag1, tag2);
		
		if(filtro != null && filtro[0] != null) {
			// caricaDati runs again on refresh, so the flag is reset here; a filtered instance
			// never owns the action-bar view.
			aggiuntoSpinner = false;
			creaLista(filtro);
		} else {
			// Days in the map's insertion order; "giorni" must hold a LinkedHashMap.
			ArrayList<String> giorni = new ArrayList<String>(((LinkedHashMap<String, Object>)strutturaSessioni.get("giorni")).keySet());
			
			ActionBar actionBar = getActivity().getActionBar();
			actionBar.setDisplayShowCustomEnabled(true);
			
			Spinner sp = new Spinner(getActivity());
			
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_expandable_list_item_1, giorni){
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
			// Preselects today, formatted dd/MM/yyyy, when it equals a day key; otherwise the
			// first day. The spinner then reports the selection to onItemSelected, which builds
			// the list.
			int i = giorni.indexOf(format.format(today));
			if (i != -1)
				sp.setSelection(i);
			else {
				sp.setSelection(0);
			}
			
			aggiuntoSpinner = true;
			
			// Replaces any custom view set earlier.
			actionBar.setCustomView(sp);
		}
	}
	
	private HashMap<String, Object> getStruttura(String tag1, String tag2) {
		if(tag1 == null || "".equals(tag1))
			tag1 = NULL_TAG;
		if(tag2 == null || "".equals(tag2))
			tag2 = NULL_TAG;
		
		// Order of lookup: tag1#tag2, then tag2#tag1, then null#null; tags "x" and null try
		// "x#null", "null#x", "null#null". Returns null when none exists.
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
	protected boolean getRefreshingEnabled() {
		return true;
	}
	
	@Override
	protected void refreshContent() {
		// Captured before the thread starts, since getActivity() can become null if the fragment
		// detaches during the download.
		final Activity activity = getActivity();
		new Thread(new Runnable() {
            public void run() {
                ProgrammaParserHandler parser = MenuProgrammaFragment.scaricaProgramma(activity);
                if (parser != null)
                    datiProgramma = parser;
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // The user may have left the screen while the download ran.
                        if (getView() == null)
                            return;
                        caricaDati();
                        
                        // After the reload, the files directly in <files dir>/<idEvento>/PROGRAMMA
                        // are deleted, then the folder itself. File.delete removes a directory
                        // only when it is empty, so a non-empty subfolder keeps the folder in
                        // place.
                        File immaginiDir = new File(getActivity().getFilesDir().getAbsolutePath()+File.separator+
    		    				idEvento+File.separator+"PROGRAMMA");
    		    		if(immaginiDir.isDirectory()) {
    		    			File[] files = immaginiDir.listFiles();
    		    			for (File immagine : files) {
    		    				immagine.delete();
    		    			}
    		    		}
    		    		immaginiDir.delete();
    		            
                        // Stops the refresh indicator after the list has been rebuilt.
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
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// The day is taken from the selected view's text, so it must match a "giorni" key exactly.
		String giorno = ((TextView)view).getText().toString();
		
		// The room from the arguments is kept. With arguments {"d", "r7"}, picking day "e" gives
		// {"e", "r7"}; without "filtro" it gives {"e", null}.
		String[] filtro = new String[]{giorno, null};
		if (this.filtro != null)
			filtro[1] = this.filtro[1];

		creaLista(filtro);
	}
	
	private void creaLista(String[] filtro) {
		ProgrammaNuovoSessioniAdapter adapter = createAdapter(filtro);
		setListAdapter(adapter);
		
		// Auto-opens the first session only when the list has a row, the build's deviceName is not
		// "PHONE", and this fragment's id is fragment_container.
		if ((adapter.getCount() > 0) && (!"PHONE".equals(getResources().getString(R.string.deviceName))) 
				&& (getId() == R.id.fragment_container))
		{
			final ListView l = getListView();
			//Cliccando il primo elemento si visualizza il dettaglio della prima sessione della lista
			l.performItemClick(l.getAdapter().getView(0, null, null), 0, l.getAdapter().getItemId(0));
		}
	}
	
	private ProgrammaNuovoSessioniAdapter createAdapter(String[] filtro) {
		// onItemSelected can run before caricaDati has set the structure, so it is looked up here
		// if still missing.
		if(strutturaSessioni == null)
			strutturaSessioni = getStruttura(tag1, tag2);
		
		return new ProgrammaNuovoSessioniAdapter(this.getActivity(), datiProgramma, tag1, tag2, filtro, strutturaSessioni);
	}
	
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		//nothing to do
	}
	
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		// Every row view must carry its session id as a String tag; the position is not used.
		String idSessione = (String) v.getTag();
		
		SessioneDettaglioFragment newFrag = new SessioneDettaglioFragment();
        Bundle args = new Bundle();
        args.putSerializable("parser", datiProgramma);
        args.putString("sessione", idSessione);
        newFrag.setArguments(args);

        // this.getId() tells the callback which container this fragment occupies.
        mCallback.onFragmentItemSelected(newFrag, this.getId());
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// The action bar is cleared only if this instance set the spinner there.
		if(aggiuntoSpinner) {
			ActionBar actionBar = getActivity().getActionBar();
			actionBar.setCustomView(null);
			actionBar.setDisplayShowCustomEnabled(false);
		}
	}
}
