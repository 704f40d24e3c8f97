package com.pellaTia.apptc20.sinottico;

import android.app.ActionBar;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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
import com.pellaTia.apptc20.dialogs.DialogActivity;
import com.pellaTia.apptc20.dialogs.GestoreHelp;
import com.pellaTia.apptc20.fragments.BasicFragment;
import com.pellaTia.apptc20.interfaces.BannerActivity;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This is the main selector fragment. It is a {@link BasicFragment}. 
 * It implements {@link TouchEventView.OnSessioneClick} to be able to respond to a click on the touchable sinottico.
 *
 */
public class SinotticoFragment extends BasicFragment implements TouchEventView.OnSessioneClick, 
AdapterView.OnItemSelectedListener {
	/**Callback to use for notifying the listening interface that a row was selected*/
	protected OnRowSelectedListener mCallback;
	/**Arraylist of the days*/
	private ArrayList<String> giorni;
	/**Hashmap with the names of the relative room for the day**/
	private HashMap<String, ArrayList<String>> sale;
	/**Hashmap with the informations of each session for every day*/
	private HashMap<String, ArrayList<String[]>> sessioniMap;
	/**Hashmap with the ending hour of each day*/
	private HashMap<String, String> oreFine;
	/**Hashmap with the starting hour of each day*/
	private HashMap<String, String> oreInizio;
	private WauXMLDomParser sessioniParser;
	private int coloreSfondo;
	private int coloreTesti;
	private SharedPreferences prefs;
	private String idEvento;
	/**Public static parser of the fragment*/
	public static WauXMLDomParser parserPubblico;
	private SubMenu submenu;
	private Boolean mostraHelp = false;

	/** Called when attached to activity */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception.
		try {
			// The host must implement OnRowSelectedListener; otherwise attaching fails with a
			// clear message.
			mCallback = (OnRowSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnRowSelectedListener");
		}
	}

	/** Called when the fragment is first created */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO",null);	
		// The colour for the current event takes priority, then the multi-event colour, then the
		// platform light background.
		coloreSfondo = prefs.getInt("com.pellaTia.apptc20.SFONDO"+idEvento, prefs.getInt("com.pellaTia.apptc20.SFONDOappMULTI",getResources().getColor(android.R.color.background_light)));
		coloreTesti = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE"+idEvento, prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI",getResources().getColor(android.R.color.background_light)));
		
		giorni = getArguments().getStringArrayList("giorni");
		sale   = new HashMap<String, ArrayList<String>>();
		oreInizio = new HashMap<String, String>();
		oreFine = new HashMap<String, String>();
		setHasOptionsMenu(true);
		// Exposes this fragment's parser statically so other classes can reach it.
		parserPubblico = domParser;
	}

	/** Called to create the fragment's view. */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.sinottico_layout, null);
		((BannerActivity) getActivity()).setSponsorVisibility(View.GONE);
		TouchEventView sinottico = (TouchEventView) view.findViewById(R.id.sinottico);
		sinottico.setColori(coloreSfondo,coloreTesti);
		sinottico.setOnSessioneClick(this);

		return view;
	}

	/** Called when the Fragment is visible to the user. */
	@Override
	public void onResume() {
		super.onResume();
		getActivity().getActionBar().setTitle("");
		getActivity().getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
	}

	/** Builds the options menu with the help item and the day spinner.*/
	@Override
	public void onCreateOptionsMenu(Menu menu1,MenuInflater inflater) {

		inflater.inflate(R.menu.actionbar_menu, menu1);

		// The inflated menu is cleared right away; only the items added below stay.
		menu1.clear();
		
		//Help dialog
				MenuItem help = menu1.add("help");
				Drawable dr = getResources().getDrawable(R.drawable.help);
				// This will replace all colored pixel from the image with your desired color.
				dr = dr.mutate();
				dr.setColorFilter(coloreTesti, PorterDuff.Mode.SRC_IN); 
				help.setIcon(dr);
				help.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				// prefs can be null if the menu is built before onCreate has run.
				if (prefs == null) prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
				
				// The help item is shown only when both this fragment's flag and the stored
				// preference allow it.
				if (mostraHelp && prefs.getBoolean("com.pellaTia.apptc20.HAHELP", false)) {
					help.setVisible(true);
					help.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						public boolean onMenuItemClick(MenuItem item) {

							
							GestoreHelp.creaDialogHelp(idEvento,getActivity(),"PROGRAMMA","5");
							return false;
						}
					});
				}else{
					help.setVisible(false);
				}
				
				// Item id 4 carries the day spinner as its action view.
				submenu = menu1.addSubMenu(0, 4, 0, "prova");
				
				// Spinner with the days, shown in the action bar
				Spinner sp = new Spinner(getActivity());
				
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
						android.R.layout.simple_list_item_1, giorni) {
					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						View v = super.getView(position, convertView, parent);
						((TextView) v).setTextSize(16);
						((TextView) v).setTextColor(coloreTesti);  

						return v;
					}

					@Override
					public View getDropDownView(int position, View convertView,
							ViewGroup parent) {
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

		super.onCreateOptionsMenu(menu1, inflater);

	}

	/** Called when a session in the sinottico get tapped */
	@Override
	public void onSessioneClick(String idSessione) {
		if (idSessione != null)  {
			Bundle extras = new Bundle();
			extras.putString("idSessione",idSessione);
			
			// sessioniParser is only set once a day has been selected, so a click before that
			// would hit a null parser.
			Node item = sessioniParser.getItem(idSessione);
			// Missing fields are sent as a single space, except idEspositore which becomes empty.
			extras.putString("titolo", sessioniParser.getChildWithName(item, "Description") == null ? " " :sessioniParser.getChildWithName(item, "Description").getTextContent());
			extras.putString("data", sessioniParser.getChildWithName(item, "_V_D_GIORNO") == null ? " " : sessioniParser.getChildWithName(item, "_V_D_GIORNO").getTextContent());
			extras.putString("inizio", sessioniParser.getChildWithName(item, "_ORA_INIZIO") == null ? " " :sessioniParser.getChildWithName(item, "_ORA_INIZIO").getTextContent());
			extras.putString("fine", sessioniParser.getChildWithName(item, "_ORA_FINE") == null ? " " : sessioniParser.getChildWithName(item, "_ORA_FINE").getTextContent());
			extras.putString("sala", sessioniParser.getChildWithName(item, "_V_NOME_SALA") == null ? " " :sessioniParser.getChildWithName(item, "_V_NOME_SALA").getTextContent());

			extras.putString("moderatori", sessioniParser.getChildWithName(item, "_MODERATORI") == null ? " " : sessioniParser.getChildWithName(item, "_MODERATORI").getTextContent());
		
			extras.putString("haDomande", sessioniParser.getChildWithName(item, "_F_DISCUSSIONE") == null ? " " : sessioniParser.getChildWithName(item, "_F_DISCUSSIONE").getTextContent());
			
			extras.putString("oraFine", sessioniParser.getChildWithName(item, "_ORA_FINE") == null ? " " : sessioniParser.getChildWithName(item, "_ORA_FINE").getTextContent());
			extras.putString("oraInizio", sessioniParser.getChildWithName(item, "_ORA_INIZIO") == null ? " " : sessioniParser.getChildWithName(item, "_ORA_INIZIO").getTextContent());
			
			extras.putInt("verdone", coloreTesti);
			//append serial number to extras
			extras.putString("serialNumber", getArguments().getString("serialNumber"));
			extras.putString("idEspositore", sessioniParser.getChildWithName(item, "_V_ID_ESPOSITORE") == null ? "" :sessioniParser.getChildWithName(item, "_V_ID_ESPOSITORE").getTextContent());
			
				//Start the detail dialog activity
				Intent intent = new Intent(getActivity(), DialogActivity.class);
				intent.putExtras(extras);
				startActivity(intent);

		}
	}

	/** Called when a user select one element in the spinner */
	@Override
	public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// The first selection comes before the picker has laid out its row (the rebuilt menu
		// restores its action views' state), with no view: the day is the adapter's item, whose
		// text is the key into the maps, so it must match the _V_D_GIORNO text exactly.
		String giorno = (String) arg0.getItemAtPosition(arg2);
		TouchEventView sinottico = (TouchEventView) getView().findViewById(R.id.sinottico);
		
		// The maps are filled lazily on the first selection, since onCreate leaves sessioniMap
		// null.
		if(sessioniMap == null) creaMappaSessioniESaleDaParser();

		// A day with no sessions passes nulls for all four values.
		sinottico.setDati(sale.get(giorno),oreInizio.get(giorno),oreFine.get(giorno),sessioniMap.get(giorno));
		Log.i("TO_PRINT", "sinottico.setDati("+sale.get(giorno)+", "+oreInizio.get(giorno)+", "+oreFine.get(giorno)+", sessioni);");


	}

	/** Called when a users doesnt select any element in the spinner */
	@Override
	public void onNothingSelected(AdapterView<?> arg0) {

	}


	/** Reads all the sessions from the xml and maps rooms, hours and sessions for every day of the sinottico */
	private void creaMappaSessioniESaleDaParser(){
		sessioniMap = new HashMap<String, ArrayList<String[]>>();
		String idSessione, titolo, giorno, oraInizio, oraFine, sala, haImmagini;
		Node titoloNode, idNode, giornoNode, inizioNode, fineNode, salaNode, attoNode, abstractNode;
		Node sessioni = domParser.getTagWithName("Sessioni");
		String[] datiSessione;
		String datiToPrint;
		NodeList nodeList = sessioni.getChildNodes();
		Node infoNode;
		try {
			// The parser is built once, indexed by day and room; later calls reuse it.
			if(sessioniParser == null) {
				sessioniParser = new WauXMLDomParser(nodeList, new String[]{"_V_D_GIORNO", "_V_NOME_SALA"}, null, null);
				coloreTesti = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE"+idEvento, prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI",getResources().getColor(android.R.color.background_light)));
			}
			for(int i = 0; i<sessioniParser.getItemsLength(); i++){
				// The sorted map is turned into an array on every pass, so the loop follows the
				// parser's sorted order at a cost of one copy per item.
				Map.Entry<String, String> entry = (Map.Entry<String, String>) sessioniParser.getSortedItems().entrySet().toArray()[i];
				infoNode = sessioniParser.items.item( sessioniParser.getItemIndexById(entry.getKey()) );
				
				// Sessions without a day are skipped and appear in none of the maps.
				if ((giornoNode = sessioniParser.getChildWithName(infoNode, "_V_D_GIORNO")) != null) {
					giorno = giornoNode.getTextContent();
					idNode =   sessioniParser.getChildWithName(infoNode, "_ID_SESSIONE");
					idSessione = (idNode == null) ? " " : idNode.getTextContent();
					titoloNode =  sessioniParser.getChildWithName(infoNode, "Description");
					titolo = (titoloNode == null) ?  " " : titoloNode.getTextContent() ;
					inizioNode = sessioniParser.getChildWithName(infoNode, "_ORA_INIZIO");	
					oraInizio = (inizioNode == null) ?  " " : inizioNode.getTextContent();
					// Start and end hours are compared as strings, so they only order correctly
					// with a fixed width such as "09.30"; both the stored value and the compared
					// text have "." replaced by ":".
					if(oreInizio.get(giorno) == null || oreInizio.get(giorno).compareToIgnoreCase(oraInizio.replace(".", ":"))>0) 
						oreInizio.put(giorno, oraInizio.replace(".", ":"));
					fineNode = sessioniParser.getChildWithName(infoNode, "_ORA_FINE"); 
					oraFine = (fineNode == null) ?  " " : fineNode.getTextContent();
					
					// Keeps the latest end hour seen for the day, using the same string comparison
					// as the start hour.
					if(oreFine.get(giorno) == null || oreFine.get(giorno).compareToIgnoreCase(oraFine.replace(".", ":"))<0) oreFine.put(giorno, oraFine.replace(".", ":"));
					salaNode = sessioniParser.getChildWithName(infoNode, "_V_NOME_SALA");
					sala = (salaNode == null) ?  " " : salaNode.getTextContent();

					if(sale.get(giorno) == null) sale.put(giorno, new ArrayList<String>());
					// Rooms are listed once per day, in the order they first appear in the sorted
					// sessions.
					if(!sale.get(giorno).contains(sala)) {
						sale.get(giorno).add(sala);
						Log.w("SALA", sala+" "+giorno);
					}
					haImmagini = "";
					attoNode = sessioniParser.getChildWithName(infoNode, "_V_F_ATTOONLINE");
					abstractNode = sessioniParser.getChildWithName(infoNode, "_V_F_ABSTRACT"); 
					//Per atto Online
					if (attoNode != null) haImmagini += (attoNode.getTextContent().equals("1")) ? "1"  : "0";
					//Per abstract
					
					if (abstractNode != null) haImmagini += (abstractNode.getTextContent().equals("1")) ? "1" : "0";
					// The field order here (id, title, start, end, room, flags) is what
					// TouchEventView receives through setDati.
					datiSessione = new String[] {idSessione, titolo, oraInizio, oraFine, sala, haImmagini};
					datiToPrint = "{"+idSessione+", "+titolo+", "+oraInizio+", "+oraFine+", "+sala+", "+haImmagini+"};";

					if(sessioniMap.get(giorno) == null) sessioniMap.put(giorno, new ArrayList<String[]>());
					sessioniMap.get(giorno).add(datiSessione);
					Log.i("TO_PRINT", "datiSessione = "+datiToPrint);
					Log.i("TO_PRINT", "sessioni.add(datiSessione);");
				}
			}
		} catch (Exception e) { ContainerActivity.handleException(e); }

	}

	/** DialogFragment that passes the given fragment to the callback when its view is created*/
	@SuppressWarnings("deprecation")
	public static class YourDialogFragment extends DialogFragment {
		protected OnRowSelectedListener mCallback;
		private Fragment fragment;

		public static YourDialogFragment newInstance(Fragment newFrag, OnRowSelectedListener mCallback) {
			YourDialogFragment frag = new YourDialogFragment();
			// The fields of a new instance are always null here, so both are always set.
			if ( frag.mCallback == null ) { frag.mCallback = mCallback; }
			if ( frag.fragment == null ) { frag.fragment = newFrag; }
			return frag;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.empty_layout, null);

			// Hands the stored fragment to the callback when the dialog is first shown, targeting
			// the R.id.contain container. A dialog the system recreates has neither field; the
			// fragment it handed on is restored in R.id.contain on its own.
			if (savedInstanceState == null)
				mCallback.onFragmentItemSelected(fragment,R.id.contain); 
			return view;
		}
	}


	/** Return the variable value */
	public Boolean getMostraHelp() {
		return mostraHelp;
	}

	/** Set the variable value */
	public void setMostraHelp(Boolean mostraHelp) {
		this.mostraHelp = mostraHelp;
	}

}
