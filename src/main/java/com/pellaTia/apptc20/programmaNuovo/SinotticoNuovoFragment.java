/*
 * Shows a program's daily timetable in a TouchEventView, with a day Spinner in the action bar
 * choosing which day is drawn. onCreate reads the saved colours, the ProgrammaParserHandler and
 * two tags from the arguments. creaMappaSessioniESale then turns the matching structure into
 * per-day maps of room names, session rows, earliest start and latest end, all keyed by the
 * formatted day label. Picking a day, or the first menu build, calls cliccaGiorno, which hands
 * that day's entries to the view. Tapping a session opens DialogActivityNuovo, and while resumed
 * the fragment listens for section changes so it can go back to MenuProgrammaFragment.
 */
package com.pellaTia.apptc20.programmaNuovo;

import android.app.ActionBar;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.pellaTia.androidAppUtils.OnRowSelectedListener;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.fragments.BasicFragment;
import com.pellaTia.apptc20.interfaces.BannerActivity;
import com.pellaTia.apptc20.sinottico.TouchEventView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * Takes three kinds of callback: session taps from TouchEventView, section changes from
 * CentraleNotificheDatiCambiati, and day picks from the Spinner built in onCreateOptionsMenu.
 */
public class SinotticoNuovoFragment extends BasicFragment implements TouchEventView.OnSessioneClick, SezioneCambiataListener, AdapterView.OnItemSelectedListener {


	private SubMenu submenu;

	/**
	 * Day labels in the order they were added; each label is also the key into sale, sessioniMap,
	 * oreInizio and oreFine, so the Spinner text can be used directly as a lookup key.
	 */
	private ArrayList<String> giorni;
	private HashMap<String, ArrayList<String>> sale;
	/**
	 * Per day, one String[] per session holding id, title, start HH:mm, end HH:mm, room name, a
	 * two-character flag string and comma-joined tag colours.
	 */
	private HashMap<String, ArrayList<String[]>> sessioniMap;

	/**
	 * Earliest start and latest end per day as HH:mm strings, giving the time range handed to the
	 * view.
	 */
	private HashMap<String, String> oreInizio;
	private HashMap<String, String> oreFine;
	private DateFormat dateFormat;
	private DateFormat timeFormat;

	private ProgrammaParserHandler programma;
	private SharedPreferences prefs;
	private String idEvento;
	private int coloreSfondo;
	private int coloreTesti;
	private SimpleDateFormat parseFormat;

	protected OnRowSelectedListener mCallback;

	String tag1;
	String tag2;


	/**
	 * Structure keys are two tags joined by this separator, as in "A#B"; NULL_TAG takes the place
	 * of a missing tag.
	 */
	private final String ID_SEPARATOR = "#";
	private final String NULL_TAG = "null";
	private Boolean mostraHelp = false;

	// -------------------------------------------------------------------------------------------------------
	// LIFECYCLE
	// -------------------------------------------------------------------------------------------------------

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement OnRowSelectedListener; a wrong host fails here,
			// with a message naming the activity, instead of later when the callback is used.
			mCallback = (OnRowSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnRowSelectedListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", null);
		// Colours fall back in three steps: the key for the current event, then the shared
		// appMULTI key, then the platform light background. With no saved event id the
		// concatenation produces a key ending in "null".
		coloreSfondo = prefs.getInt("com.pellaTia.apptc20.SFONDO" + idEvento, prefs.getInt("com.pellaTia.apptc20.SFONDOappMULTI", getResources().getColor(android.R.color.background_light)));
		coloreTesti = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + idEvento, prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", getResources().getColor(android.R.color.background_light)));

		Bundle bundle = getArguments();
		// The arguments must carry the parsed program under "programma"; tag1 and tag2 may be
		// absent and are normalised in getStruttura.
		programma = (ProgrammaParserHandler) bundle.getSerializable("programma");
		tag1 = bundle.getString("tag1");
		tag2 = bundle.getString("tag2");

		// The maps are built before any view exists; the draw at the end of creaMappaSessioniESale
		// is skipped on this path because submenu is still null.
		if (sessioniMap == null)
			creaMappaSessioniESale();
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.sinottico_layout, null);
		((BannerActivity) getActivity()).setSponsorVisibility(View.GONE);
		TouchEventView sinottico = (TouchEventView) view.findViewById(R.id.sinottico);
		sinottico.setColori(coloreSfondo, coloreTesti);
		sinottico.setOnSessioneClick(this);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		getActivity().getActionBar().setTitle("");
		getActivity().getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        // Registered only between onResume and onPause, so section changes are received only while
        // the fragment is in the foreground.
        CentraleNotificheDatiCambiati.getInstance(getActivity()).addListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
        CentraleNotificheDatiCambiati.getInstance(getActivity()).removeListener(this);
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.programma_actionbar_menu, menu);
		// This submenu item exists to host the day Spinner as an always-visible action view.
		submenu = menu.addSubMenu(0, 4, 0, "prova");
		Spinner sp = new Spinner(getActivity());
		if (giorni == null)
			creaMappaSessioniESale();
		// The collapsed Spinner shows the day in 16sp text in the text colour; dropdown rows get
		// the background colour and centred text.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, giorni) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				((TextView) v).setTextSize(16);
				((TextView) v).setTextColor(coloreTesti);
				return v;
			}
			@Override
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
		submenu.getItem().setActionView(sp);
		submenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		// The search controls are added to the same menu, with the program, this fragment and the
		// row callback.
		MenuProgrammaFragment.creaRicerca(menu, getActivity(), coloreTesti, coloreSfondo, programma, this, mCallback);
		super.onCreateOptionsMenu(menu, inflater);
		// Both onCreateOptionsMenu and creaMappaSessioniESale can trigger the first draw;
		// isDatiSetted keeps a day the user already chose from being replaced. With no days there
		// is nothing to draw.
		if (!giorni.isEmpty() && submenu != null && ((TouchEventView) getView().findViewById(R.id.sinottico)) != null
				&& !((TouchEventView) getView().findViewById(R.id.sinottico)).isDatiSetted())
			cliccaGiorno(giorni.get(0));
	}

	@Override
	public void onSessioneClick(String idSessione) {
		// A null id is ignored, so a tap that hits no session opens nothing.
		if (idSessione != null) {
			Bundle args = new Bundle();
			// The program reaches the dialog activity through its static field; only the session
			// id travels in the intent.
			DialogActivityNuovo.data = programma;
			args.putString("sessione", idSessione);
			Intent intent = new Intent(getActivity(), DialogActivityNuovo.class);
			intent.putExtras(args);
			getActivity().startActivity(intent);
		}
	}

	// -------------------------------------------------------------------------------------------------------
	//	CLASSE PER DIALOG
	// -------------------------------------------------------------------------------------------------------

	public static class YourDialogFragment extends DialogFragment {

		private Fragment fragment;
		protected OnRowSelectedListener mCallback;

		/**
		 * The callback and fragment live only in fields, so a recreated dialog comes back with
		 * both null; the fragment it handed on is then restored in R.id.contain on its own.
		 */
		public static YourDialogFragment newInstance(Fragment newFrag, OnRowSelectedListener mCallback) {
			YourDialogFragment yourDialogFragment = new YourDialogFragment();
			if (yourDialogFragment.mCallback == null)
				yourDialogFragment.mCallback = mCallback;
			if (yourDialogFragment.fragment == null)
				yourDialogFragment.fragment = newFrag;
			return yourDialogFragment;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.empty_layout, null);
			// Showing the dialog immediately asks the callback to put the fragment into
			// R.id.contain, once; the view itself is empty.
			if (savedInstanceState == null)
				mCallback.onFragmentItemSelected(fragment, new Integer(R.id.contain));
			return view;
		}
	}

	// -------------------------------------------------------------------------------------------------------
	// METODI PER COSTRUIRE TouchEventView
	// -------------------------------------------------------------------------------------------------------

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// The chosen row's text is the formatted day label, which is the same key cliccaGiorno
		// looks up in all four maps.
		if (view != null) {
			String giorno = ((TextView) view).getText().toString();
			cliccaGiorno(giorno);
		}
	}

	private void cliccaGiorno(String giorno){
		TouchEventView sinottico = (TouchEventView) getView().findViewById(R.id.sinottico);
		// A label missing from the maps passes nulls to the view.
		sinottico.setDati(sale.get(giorno), oreInizio.get(giorno), oreFine.get(giorno), sessioniMap.get(giorno));

		Log.i("TO_PRINT", "sinottico.setDati(" + String.valueOf(sale.get(giorno)) + ", " + oreInizio.get(giorno) + ", " + oreFine.get(giorno)+ ", sessioni);");
	}

	// metodi per creare la mappa che caratterizza il sinottico

	private void creaMappaSessioniESale(){
		// Source times arrive as dd/MM/yyyy HH:mm:ss and are shown as HH:mm.
		timeFormat = new SimpleDateFormat("HH:mm");
		dateFormat = android.text.format.DateFormat.getDateFormat(getActivity());
		parseFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		sessioniMap = new HashMap<String, ArrayList<String[]>>();
		giorni = new ArrayList<String>();
		sale = new HashMap<String, ArrayList<String>>();
		sessioniMap = new HashMap<String, ArrayList<String[]>>();
		oreInizio = new HashMap<String, String>();
		oreFine = new HashMap<String, String>();

		HashMap<String, Object> struttura = getStruttura(tag1, tag2);
		HashMap<String, HashMap<String, Object>> giorniMap = new HashMap<String, HashMap<String, Object>>();
		if (struttura != null) {
			giorniMap = (HashMap<String, HashMap<String, Object>>) struttura.get("giorni");
		}

		// Days follow the iteration order of giorniMap, so the Spinner keeps that map's order and
		// nothing here sorts it.
		for (String giornoId : giorniMap.keySet()) {
			HashMap<String, Object> giorno = giorniMap.get(giornoId);
			SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
			// The dd/MM/yyyy day id is reformatted as the default locale's medium date, and that
			// label becomes the key; if parsing fails the raw id is kept as the key.
			try {
				Date date = format.parse(giornoId);
				DateFormat f = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
				giornoId = f.format(date);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			giorni.add(giornoId);
			sale.put(giornoId, new ArrayList<String>());
			sessioniMap.put(giornoId, new ArrayList<String[]>());

			// Room names are collected in the LinkedHashMap's key order, each id translated
			// through programma.getSale().
			LinkedHashMap<String, ArrayList<String>> saleMap = (LinkedHashMap<String, ArrayList<String>>) giorno.get("sale");
			for (String idSala : saleMap.keySet()) {
				sale.get(giornoId).add(programma.getSale().get(idSala));
			}

			ArrayList<String> sessioniId = (ArrayList<String>) giorno.get("sessioni");
			for (String idSessione : sessioniId) {
				HashMap<String, Object> sessione = programma.getSessioni().get(idSessione);
				String immaginiString;

				// Two-digit flag string: the first digit mirrors _V_F_ATTOONLINE and the second
				// _V_F_ABSTRACT, each "1" only when the value is exactly "1"; for example "10"
				// when only the first is set.
				if("1".equals(sessione.get("_V_F_ATTOONLINE")))
					immaginiString = "1";
				else
					immaginiString = "0";
				if("1".equals(sessione.get("_V_F_ABSTRACT")))
					immaginiString += "1";
				else
					immaginiString += "0";

				String inizioString = "";
				try {
					inizioString = timeFormat.format(parseFormat.parse((String) sessione.get("_D_ORA_INIZIO")));
				} catch (ParseException e) {
					e.printStackTrace();
				}

				String fineString = "";
				try {
					fineString = timeFormat.format(parseFormat.parse((String) sessione.get("_D_ORA_FINE")));
				} catch (ParseException e) {
					e.printStackTrace();
				}

				// If only one time parses, the other copies it: start "" and end "10:30" give
				// 10:30 to 10:30. If both fail, both stay empty.
				if("".equals(fineString))
					fineString = inizioString;
				if("".equals(inizioString))
					inizioString = fineString;

				ArrayList<String> idTags = (ArrayList<String>) sessione.get("tags");
				String tagString = "";
				HashMap<String, HashMap<String, String>> listaTag = programma.getTag();
				// Only tags that have a _COLORE are included; the colours are joined with commas
				// and the trailing comma is trimmed, for example "red,blue".
				for (String idTag : idTags) {
					String colore = listaTag.get(idTag).get("_COLORE");
					if (colore != null)
						tagString += colore + ",";
				}
				if (tagString.length() > 0)
					tagString = tagString.substring(0, tagString.length() - 1);

				String[] datiSessione = {idSessione, (String) sessione.get("_TITOLO"),
						inizioString, fineString,
						(String) sessione.get("_V_NOME_SALA"), immaginiString, tagString};
				sessioniMap.get(giornoId).add(datiSessione);
				Date date;
				try {
					// Times are compared after being reduced to HH:mm and parsed again, so only
					// the time of day counts; a stored "09:00" is replaced by a session starting
					// at 08:30.
					Date oraInizio = parseFormat.parse((String) sessione.get("_D_ORA_INIZIO"));
					String oraInizioString = timeFormat.format(oraInizio);
					// controllo se già esiste un orario di inizio e se esiste mi prendo quello
					if (oreInizio.get(giornoId) != null)
						date = timeFormat.parse(oreInizio.get(giornoId));
					else
						date = null;
					Date oraInizioNuova = timeFormat.parse(oraInizioString);
					// se esiste me lo guardo e se l'orario di inizio di questa sessione è piu piccolo
					// sostituisco quello nella mappa
					if (oraInizio != null && (date == null || oraInizioNuova.before(date)))
						oreInizio.put(giornoId, oraInizioString);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				try {
					Date oraFine = parseFormat.parse((String) sessione.get("_D_ORA_FINE"));
					String oraFineString = timeFormat.format(oraFine);
					if (oreFine.get(giornoId) != null)
						date = timeFormat.parse(oreFine.get(giornoId));
					else
						date = null;
					Date oraFineNuova = timeFormat.parse(oraFineString);
					// Mirror of the start check: a later end replaces the stored one, so "17:00"
					// gives way to "18:15".
					if (oraFine != null && (date == null || oraFineNuova.after(date)))
						oreFine.put(giornoId, oraFineString);
				} catch (ParseException e) {
					e.printStackTrace();
				}

			}
		}
		// The first day is drawn only once the menu exists, the view is found and nothing has been
		// drawn yet. When this runs from onCreate, the null submenu stops the check before getView
		// is reached.
		if (submenu != null && ((TouchEventView) getView().findViewById(R.id.sinottico)) != null
				&& !((TouchEventView) getView().findViewById(R.id.sinottico)).isDatiSetted())
			cliccaGiorno(giorni.get(0));
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	// METODI PER SAPERE E SETTARE SE BISOGNA LANCIARE dialog aiuto

	public Boolean getMostraHelp() {
		return mostraHelp;
	}

	public void setMostraHelp(Boolean mostraHelp) {
		this.mostraHelp = mostraHelp;
	}

	private HashMap<String, Object> getStruttura(String tag1, String tag2) {
		// Missing or empty tags become "null", so tag1 "A" with no tag2 tries "A#null", then
		// "null#A", then "null#null".
		if (tag1 == null || "".equals(tag1))
			tag1 = NULL_TAG;
		if (tag2 == null || "".equals(tag2))
			tag2 = NULL_TAG;
		HashMap<String, Object> struttura;
		// The pair is tried in both orders, with the all-null key as the last fallback; a null
		// result leaves creaMappaSessioniESale with no days.
		struttura = programma.getStruttura().get(tag1 + ID_SEPARATOR + tag2);
		if (struttura == null) {
			struttura = programma.getStruttura().get(tag2 + ID_SEPARATOR + tag1);
		}
		if (struttura == null) {
			struttura = programma.getStruttura().get(NULL_TAG + ID_SEPARATOR + NULL_TAG);
		}
		return struttura;
	}

	@Override
	public void onSezioneCambiata(Sezione.TipoSezione tipo) {
		// Only PROGRAMMA_CARTACEO is handled: the parser is refreshed, then the back stack pops to
		// MenuProgrammaFragment's entry. Flag 0 keeps that entry itself, and any failure goes to
		// ContainerActivity.handleException.
		if(tipo == Sezione.TipoSezione.PROGRAMMA_CARTACEO){
			try{
				MenuProgrammaFragment.aggiornaParser();
				getActivity().getFragmentManager().popBackStack(MenuProgrammaFragment.class.getName(), 0);
			}catch(Exception e){
				ContainerActivity.handleException(e);
			}
		}
    }

}
