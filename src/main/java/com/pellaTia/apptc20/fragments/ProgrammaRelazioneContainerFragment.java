/*
 * Shows one programme entry in one of two layouts: a session screen with its title, date, times
 * and room above a tabbed list of reports, documents and evaluation, or a speaker screen listing
 * that speaker's reports. Data comes from the fragment arguments and from the inherited domParser
 * sections "Relazioni", "Sessioni", "Valutazioni" and "Sale". A click on a report fills a Bundle,
 * including map data from aggiungiExtraPlanimetria, and hands a RelazioneSpecificaFragment to the
 * host activity through OnRowSelectedListener. setlayout must run before the view is created, and
 * creaParserRelazioniDiRelatore must fill relazioniDiscussione before clickRelatore reads it.
 */
package com.pellaTia.apptc20.fragments;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.androidAppUtils.HttpConnectionTask;
import com.pellaTia.androidAppUtils.OnRowSelectedListener;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.activities.ValutationActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.dialogs.GestoreHelp;
import com.pellaTia.apptc20.drawerLeft.Sezione.TipoSezione;
import com.pellaTia.apptc20.preferiti.RelazioniPreferiteAdapter;
import com.pellaTia.apptc20.xml.WauXMLAdapter;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The host activity must implement OnRowSelectedListener, because every click path hands its next
 * fragment to that callback. The fragment listens for data changes only between onResume and
 * onPause.
 */
@SuppressLint({ "UseSparseArrays", "DefaultLocale" })
public class ProgrammaRelazioneContainerFragment extends BasicFragment implements SezioneCambiataListener {

	// Read when the options menu is built and passed on to the detail fragments. It stays false
	// where no setMostraHelp call sets it, as from the timetable's dialog.
	private Boolean mostraHelp = false;

	// Container Activity must implement this interface
	OnRowSelectedListener mCallback;

	// Chooses which of the two layouts is inflated, and also which branches run in onCreateView,
	// onViewCreated, onResume and the help menu. It defaults to the session layout.
	private int layout_2 = R.layout.programma_relazione_container_layout;

	// The app's private preferences file, which holds the event id, the colours and the help flag.
	private SharedPreferences prefs;
	// The date shown in the header. The report click listener rewrites it to "" when it holds the
	// text "null".
	private String data;
	// The room name from the arguments, defaulting to "". It stays null in the speaker layout,
	// which is what makes clickRelatore take each item's own room.
	private String sala;
	// Used as a suffix for the colour preference keys and passed on to the adapters, the help
	// dialog and the documents URL. It is "" when no event id is stored.
	private String idEvento;
	// The event background colour. It fills unselected tabs and colours the text of the selected
	// tab.
	private int verdino;
	// The event main colour. It fills the header and pressed or selected tabs, colours unselected
	// tab text and tints the help icon.
	private int verdone;
	// Set once the single report of a speaker has been opened automatically, so that recreating
	// the view pops this fragment instead of showing a one-item list again.
	private boolean clickAutomaticoFatto;
	private String orario;
	// Only set from outside through setSchedeList, and passed unchanged to the detail and map
	// fragments.
	private NodeList schedeList;
	// Built lazily by getSaleParser and then reused for every lookup.
	private WauXMLDomParser saleParser;
	// The tag of the last tab clicked. onResume compares it with each button's position in the row
	// to decide which tab to select again.
	private Integer bottoneAttivo = 0;
	// Maps a report id to {discussion flag, start time, end time}. creaParserRelazioniDiRelatore
	// fills it and clickRelatore reads it.
	private HashMap<String, String[]> relazioniDiscussione = new HashMap<String, String[]>();

	// setta il layout da visualizzare
	public void setlayout(int layout) {
		// Takes effect only if called before onCreateView, since layout_2 is read when inflating
		// and by the later lifecycle steps.
		layout_2 = layout;
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			// The stored callback is the only route by which list clicks open the next screen.
			mCallback = (OnRowSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnRowSelectedListener");
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// onCreateOptionsMenu also reads this preferences file and reloads it itself if prefs is
		// still null.
		prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
		// Each colour is looked up with a per-event key first, for example
		// "com.pellaTia.apptc20.SFONDO" + "7" when idEvento is "7". If that key is missing, the
		// "appMULTI" key is tried, and then the platform's light background colour.
		verdino = prefs.getInt("com.pellaTia.apptc20.SFONDO"+idEvento, prefs.getInt("com.pellaTia.apptc20.SFONDOappMULTI", getResources().getColor(android.R.color.background_light)));
		verdone = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE"+idEvento, prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", getResources().getColor(android.R.color.background_light)));
		// Reset only here. A fragment brought back from the back stack gets a new view but not a
		// new onCreate, so the flag survives for onViewCreated to see.
		clickAutomaticoFatto = false;
		// Without this, onCreateOptionsMenu would never be called for this fragment.
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The arguments must already be set, because both branches read them without a null check.
		View view = inflater.inflate(layout_2, container, false);
		// recupera argomenti
		Bundle bundle = getArguments();
		// setta i dati nella schermata "programma_relazione_container_layout"
		if (layout_2 == R.layout.programma_relazione_container_layout) {			

			view.findViewById(R.id.relazione_details).setBackgroundColor(verdone);
			((TextView) view.findViewById(R.id.relazione_titolo)).setText(Html.fromHtml(bundle.getString("titolo")).toString());
			data = bundle.getString("data");
			((TextView) view.findViewById(R.id.relazione_data)).setText(Html.fromHtml(data).toString());
			// Joins the two times with a dash. For example, "09:00" and "10:30" give
			// "09:00-10:30", and missing values give just "-".
			orario = bundle.getString("inizio", "") + "-" + bundle.getString("fine", "");
			((TextView) view.findViewById(R.id.relazione_orario)).setText(Html.fromHtml(orario).toString());
			// The default "" keeps the later equals("null") checks from running on a null value in
			// this layout.
			sala = bundle.getString("sala", "");
			((TextView) view.findViewById(R.id.relazione_sala)).setText(Html.fromHtml(sala).toString());
			((TextView) view.findViewById(R.id.relazione_sala)).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Opens the map only when the arguments contain a "planimetria" id. Otherwise
					// the click has no effect.
					apriPlanimetria();
				}
			});
			// setta i moderatori se presenti
			if (!bundle.getString("moderatori", "").equals("")) {
				((TextView) view.findViewById(R.id.relazione_moderatori)).setText(Html.fromHtml(getResources().getString(R.string.moderatori) + bundle.getString("moderatori", "")).toString());
			}
			// setta i dati nella schermata "programma_relatore_layout"
		} else if (layout_2 == R.layout.programma_relatore_layout) {

			((TextView) view.findViewById(R.id.relatore_nome)).setText(Html.fromHtml(bundle.getString("nome")).toString());
			// In this layout data can still be "" or "null", in which case clickRelatore takes the
			// date from the clicked item instead.
			data = bundle.getString("data");
			((TextView) view.findViewById(R.id.relazione_data)).setText(Html.fromHtml(data).toString());

			// The deviceName string resource tells phone builds from others. Phones use standard
			// navigation, other devices use action bar tabs.
			if (getResources().getString(R.string.deviceName).equals("PHONE")) {
				getActivity().getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			} else
				getActivity().getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

			final ListView lv = ((ListView) view.findViewById(R.id.relazione_list_container));

			// visualizza le relazioni relative al relatore
			try {
				// Builds the parser from the names in the arguments. As a side effect it fills
				// relazioniDiscussione, which every later clickRelatore call needs.
				WauXMLDomParser parserParziale = creaParserRelazioniDiRelatore(bundle.getString("nomeRelatore"), bundle.getString("cognomeRelatore"));

				HashMap<Integer, String> map = new HashMap<Integer, String>();
				// Binds each view id in the row layout to the XML field whose text it shows. Here
				// only the title is bound.
				map.put(R.id.titolo_relazione, "_TITOLO");

				// No image map is passed, so the rows show no speaker picture.
				RelazioniPreferiteAdapter adapter = new RelazioniPreferiteAdapter(getActivity(), R.layout.relazione_list_item, map, null, idEvento, parserParziale);

				lv.setAdapter(adapter);

				lv.setOnItemClickListener(new OnItemClickListener() {

					public void onItemClick(final AdapterView<?> arg0, final View arg1, int position, final long arg3) {
						clickRelatore(lv, arg1, position);
					}
				});
			} catch (Exception e) {
				// Any failure while building the parser or adapter is passed to the activity's
				// shared handler instead of being thrown.
				ContainerActivity.handleException(e);
			}

		}
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The same list id exists in both layouts, and the steps below read its adapter.
		final ListView lv = ((ListView) view.findViewById(R.id.relazione_list_container));
		// se è stato eseguito l'onclik automatico, annulla
		if (clickAutomaticoFatto) {
			// l'onpopup, per uscire dal fragment
			getFragmentManager().popBackStack();
		} else {
			// se è stato inserito un solo relatore cerca la relazione
			// corrispondente a quel relatore
			if (layout_2 == R.layout.programma_relatore_layout && lv.getAdapter().getCount() == 1 && !clickAutomaticoFatto) {
				// A fresh row view is built only for its tag, which holds the {path, url} of the
				// speaker photo that clickRelatore puts into the bundle.
				View v = lv.getAdapter().getView(0, null, lv);
				clickRelatore(lv, v, 0);
				// segna che è stato eseguito il clickautomatico
				clickAutomaticoFatto = true;
			}
			
			// itera i file presenti hai path corrispondenti
			final ImageView img = ((ImageView) view.findViewById(R.id.relatore_foto));

			// Each row's view is built again just to read its {path, url} tag, and a FileFinder
			// task is started for that pair.
			for (int i = 0; i < lv.getCount(); i++) {
				String[] coord = ((String[]) lv.getAdapter().getView(i, null, null).getTag());
				String url = coord[1];
				String path = coord[0];

				// The task runs off the UI thread and delivers a File or null. Each file found is
				// decoded into the same ImageView, so the last task to finish decides the picture
				// shown.
				new FileFinder(getActivity()) {
					protected void onPostExecute(File result) {
						super.onPostExecute(result);
						if (result != null) {
							// prende la foto da mettere nell'imageview
							Bitmap myBitmap = BitmapFactory.decodeFile(result.getAbsolutePath());
							// setta la foto trovata nell'imageview
							img.setImageBitmap(myBitmap);
						}
					}
				}.execute(new String[] { path, url });
			}
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onResume() {
		super.onResume();
		// recupera l'action bar e registra il listener dei cambiamenti
		final ActionBar actionbar = getActivity().getActionBar();
		// Registering here and removing in onPause means onSezioneCambiata only fires while the
		// fragment is in the foreground.
		CentraleNotificheDatiCambiati.getInstance(getActivity()).addListener(this);
		// imposta la navigation mode standard se siamo in modalità "telefono"
		if (layout_2 == R.layout.programma_relatore_layout && getResources().getString(R.string.deviceName).equals("PHONE")) {
			actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		}

		// crea il clicklistener per i bottoni (tabs) che verranno creati
		OnClickListener cl = new OnClickListener() {

			@Override
			public void onClick(View v) {

				// The click handler first clears the selection and colour of every button in the
				// tab row, then marks the clicked one and shows its content through clickFunction.
				LinearLayout lin = (LinearLayout) getView().findViewById(R.id.bottoni_tabs);

				for (int i = 0; i < lin.getChildCount(); i++) {
					Button btn = (Button) lin.getChildAt(i);
					btn.setSelected(false);
					btn.setTextColor(verdone);
				}

				v.setSelected(true);
				((Button) v).setTextColor(verdino);

				Integer tag = (Integer) v.getTag();

				clickFunction(tag);
			}
		};

		// Two parallel lists: the label and the tag of a tab sit at the same index.
		ArrayList<String> tabList = new ArrayList<String>();
		ArrayList<Integer> tagList = new ArrayList<Integer>();

		// aggiungi tab "relazioni"
		tabList.add("Relazioni");
		// The reports tab is always present and always has tag 0.
		tagList.add(0);

		// aggiungi tab "documenti" solo se presente
		String idSessione = getArguments().getString("idSessione");

		NodeList sessioniNode = domParser.getTagWithName("Sessioni").getChildNodes();
		WauXMLDomParser sessioniParser;
		try {
			// Reads each session in "Sessioni" so that the current session can be looked up by its
			// id.
			sessioniParser = new WauXMLDomParser(sessioniNode, null, null, null);
			if (idSessione != null && sessioniParser != null) {
				// The documents tab is added only when the session's _V_F_DOCUMENTI field is
				// exactly "1".
				if (sessioniParser.getChildWithName(sessioniParser.getItem(idSessione), "_V_F_DOCUMENTI").getTextContent().equals("1")) {
					tabList.add("Documenti");
					tagList.add(1);
				}
			}

			// aggiungi tab " valutazione" solo se presente
			if (domParser != null && domParser.getTagWithName("Valutazioni").getChildNodes().getLength() > 0) {
				tabList.add("Valutazione");
				tagList.add(2);
			}

			// getView is null when the view has not been created, in which case no tabs are built.
			View v = getView();
			// verifica se lo fragment è visibile
			if (v != null) {
				// prendi il contenitore del bottone (tab)
				LinearLayout buttonLayout = (LinearLayout) v.findViewById(R.id.bottoni_tabs);
				// Only a layout that has the tab row gets tabs, which is the session layout.
				if (buttonLayout!=null) {
					// verifica che non ci siano già tab
					if (buttonLayout.getChildCount() == 0) {
						// A single tab would be the reports tab alone, so no buttons are drawn and
						// the report list is filled directly in the else branch.
						if (tabList.size() > 1) {
							// crea per ogni tab creata uno puscante corrispondente
							for (int i = 0; i < tabList.size(); i++) {
								String button = tabList.get(i);
								Button bt = new Button(getActivity());
								bt.setText(Html.fromHtml(button).toString());
								bt.setTextColor(verdone);
								bt.setTag(tagList.get(i));
								bt.setOnClickListener(cl);
								// disegna il bottone
								ColorDrawable sfondo = new ColorDrawable(verdino);
								ColorDrawable principale = new ColorDrawable(verdone);
								StateListDrawable states = new StateListDrawable();
								states.addState(new int[] { android.R.attr.state_pressed }, principale);
								states.addState(new int[] { android.R.attr.state_selected }, principale);
								states.addState(new int[] { android.R.attr.state_focused }, principale);
								states.addState(new int[] {}, sfondo);

								// setBackground exists only from API 16. Older versions fall back
								// to setBackgroundDrawable.
								if (Build.VERSION.SDK_INT >= 16) {
									bt.setBackground(states);
								} else
									bt.setBackgroundDrawable(states);

								// seleziona il tab che era attivo
								if (i == bottoneAttivo) {
									bt.setTextColor(verdino);
									bt.setSelected(true);
									bt.callOnClick();
								}
								buttonLayout.addView(bt);
							}

						} else {
							// visualizza le relazioni se ne esistono
							// altrimenti un array vuoto
							final ListView lv = ((ListView) v.findViewById(R.id.relazione_list_container));
							// The null adapter is only a placeholder, because setAdapterRelazioni
							// builds its own.
							final WauXMLAdapter adapter = null;
							HashMap<Integer, String> map = new HashMap<Integer, String>();
							setAdapterRelazioni(lv, adapter, map);
						}
						// il contenitore ha già i tab
					} else {
						// initclick su primo bottone
						Button btn = (Button) buttonLayout.getChildAt(0);
						int tag = (Integer) btn.getTag();
						btn.setSelected(true);
						btn.setTextColor(verdino);
						clickFunction(tag);
					}
				}
			}
			if (getResources().getString(R.string.deviceName).equals("PHONE")) {
				actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			}
		} catch (Exception e1) {
			// Any failure while reading the sessions, valuations or building tabs goes to the
			// activity's shared handler.
			ContainerActivity.handleException(e1);
		}
	}

	@Override
	public void onPause() {
		// Removes the listener added in onResume so that no change notice reaches a paused
		// fragment.
		CentraleNotificheDatiCambiati.getInstance(getActivity()).removeListener(this);
		super.onPause();
	}

	
	
	
	@Override
	public void onSezioneCambiata(TipoSezione tipo) {
		// Only a change to the programme section matters here, and all other section types are
		// ignored.
		if (tipo == TipoSezione.PROGRAMMA) {
			// stacca il fragment se la sezione programma è stata cambiata
			try {
				// With flag 0, FragmentManager pops every entry above the one recorded under
				// ProgrammaFragment's class name and leaves that entry showing.
				getActivity().getFragmentManager().popBackStack(ProgrammaFragment.class.getName(), 0);
			} catch (Exception e) {
				ContainerActivity.handleException(e);
			}
		}
	}

	

	public void clickFunction(Integer tag) {

		final ListView lv = ((ListView) getView().findViewById(R.id.relazione_list_container));
		// Stored so that onResume can select the same tab again when the tabs are rebuilt.
		bottoneAttivo = tag;
		// A new field map is created on each click, so bindings from a previous tab do not carry
		// over.
		final WauXMLAdapter adapter = null;
		HashMap<Integer, String> map = new HashMap<Integer, String>();
		// controlla il tag dalla lista per capire la schermata da visualizzare
		switch (tag) {
			// Tag 0 fills the list with reports, tag 1 loads documents over the network, and tag 2
			// opens the evaluation activity. Any other tag does nothing.
			case 0:
				setAdapterRelazioni(lv, adapter, map);
				break;
			case 1:
				mostraDocumenti(lv, map);
				break;
			case 2:
				mostraActivityValutazione();
				break;
		}
	}

	
	
	
	
	
	
	
	
	
	
	private void setAdapterRelazioni(ListView lv, WauXMLAdapter adapter, HashMap<Integer, String> map) {

		// The reports are read from the shared document and narrowed by the filter chosen below.
		NodeList nodeList = domParser.getTagWithName("Relazioni").getChildNodes();

		// definisci il template per la schermata delle relazioni
		map.put(R.id.titolo_relazione, "_TITOLO");
		map.put(R.id.cognome_relatore, "_V_COGNOME");
		map.put(R.id.nome_relatore, "_V_NOME");

		try {
			// se è stato inviato un filtro recuperalo e crea un Parser Parziale
			String idFiltro = getArguments().getString("idSessione");
			String nomeFiltro = "_ID_SESSIONE";

			// A session id takes precedence. Without one, the reports are filtered by the speaker
			// id, so an argument idRelatore of "12" keeps only items whose _ID_RELATORE is "12".
			if (idFiltro == null) {
				idFiltro = getArguments().getString("idRelatore");
				nomeFiltro = "_ID_RELATORE";
			}
			
			HashMap<Integer, String> imgMap = null;
			// Speaker pictures from the "URL" field are bound only on non-phone builds.
			if (!getActivity().getResources().getString(R.string.deviceName).equals("PHONE")) {
				imgMap = new HashMap<Integer, String>();
				imgMap.put(R.id.img_relatore, "URL");
			}
			
			WauXMLDomParser parserParziale = new WauXMLDomParser(nodeList, null, nomeFiltro, idFiltro);

			// crea l'adapter delle relazioni da visualizzare nel listview
			adapter = new RelazioniPreferiteAdapter(getActivity(), R.layout.relazione_list_item, map, imgMap, idEvento, parserParziale);
		} catch (Exception e1) {
			ContainerActivity.handleException(e1);
		}
		// gestisci il comportamento dei listeners sui click delle
		// relazioni visualizzate
		lv.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(final AdapterView<?> arg0, final View arg1, int position, final long arg3) {

				RelazioneSpecificaFragment newFrag = new RelazioneSpecificaFragment();
				newFrag.setMostraHelp(mostraHelp);
				// The listener reads the adapter in place when the click happens, not the one
				// built in this call.
				WauXMLAdapter wxa = (WauXMLAdapter) lv.getAdapter();

				Bundle bundle = new Bundle();
				// Field values that come back as the text "null" are turned into "". The speaker
				// is sent as surname, a space, then first name.
				String relatoreString = Html.fromHtml(wxa.getItemAttributeValue(position, "_V_COGNOME")).toString();
				relatoreString = relatoreString.equals("null") ? "" : relatoreString;
				String nomeString = wxa.getItemAttributeValue(position, "_V_NOME");
				nomeString = nomeString.equals("null") ? "" : nomeString;
				bundle.putString("relatore", relatoreString + " " + nomeString);
				// The cleaned date is written back to the field, so later clicks see "" instead of
				// "null".
				data = data.equals("null") ? "" : data;
				bundle.putString("data", data);
				String orarioString = wxa.getItemAttributeValue(position, "_ORA_INIZIO");
				orarioString = orarioString.equals("null") ? "" : orarioString;
				bundle.putString("orario", orarioString);
				String titoloString = wxa.getItemAttributeValue(position, "_TITOLO");
				titoloString = titoloString.equals("null") ? "" : titoloString;
				bundle.putString("titolo", titoloString);
				sala = sala.equals("null") ? "" : sala;
				bundle.putString("sala", sala);
				bundle.putString("id_relazione", wxa.getItemAttributeValue(position, "_ID_RELAZIONE"));
				// Bundle.getInt returns 0 when the "verdone" argument is missing.
				bundle.putInt("verdone", getArguments().getInt("verdone"));
				// se _F_ATTOONLINE vale "30" è presente un atto online
				// della relazione selezionata
				boolean haAtto = "30".equals(wxa.getItemAttributeValue(position, "_F_ATTOONLINE"));
				bundle.putBoolean("haAtto", haAtto);
				// id della relazione vecchia
				String relOld = wxa.getItemAttributeValue(position, "_ID_RELAZIONE_OLD");
				if (relOld != null) {
					bundle.putString("idRelazioneOld", relOld);
					bundle.putString("serialNumber", getArguments().getString("serialNumber"));
				}
				// path del file abstract della relazione
				bundle.putString("abstractPath", wxa.getItemAttributeValue(position, "_ABSTRACT_PATH"));

				// aggiungi l'url e il path della foto del relatore
				bundle.putString("url", ((String[]) arg1.getTag())[1]);
				bundle.putString("path", ((String[]) arg1.getTag())[0]);

				// serve per la funzione delle domande
				bundle.putString("haDomande", getArguments().getString("haDomande"));
				// The date and time are joined with a space to make the question window's start
				// and end for the detail screen.
				bundle.putString("oraFine", data + " " + getArguments().getString("oraFine"));
				bundle.putString("oraInizio", data + " " + getArguments().getString("oraInizio"));
				try {
					// aggiungi i dati per la planimetria
					aggiungiExtraPlanimetria(bundle, (String) getArguments().get("idEspositore"));
					// Runs only if aggiungiExtraPlanimetria did not throw, since an exception
					// skips the rest of the try block.
					newFrag.setSchedeList(schedeList);
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
				} catch (SAXException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				// invia la relazione al fragment così da permetterne la
				// lettura
				newFrag.setArguments(bundle);

				// se il fragment non ha un contenitore mostra i dettagli
				// della relazione in un popup
				if (ProgrammaRelazioneContainerFragment.this.getId() == 0) {
					newFrag.show(getFragmentManager(), "prova");
					// altrimenti passa il fragment dei dettagli all'activity
				} else {
					mCallback.onFragmentItemSelected(newFrag, getId());
				}
			}
		});
		// notifica l'invalidazione dei dati dell'adapter
		adapter.notifyDataSetInvalidated();
		// setta il nuovo adapter
		lv.setAdapter(adapter);
	}

	// setta la schermata dei documenti nel ListView
	@SuppressWarnings({ "unchecked" })
	private void mostraDocumenti(final ListView lv, HashMap<Integer, String> map) {
		// il testo dell'elemento mostra il campo "_NOME"
		map.put(R.id.informazioni_list_item_text, "_NOME");
		// setta il listener che gestisce la scelta dell'utente
		lv.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(final AdapterView<?> arg0, final View arg1, final int arg2, final long arg3) {

				// The next fragment gets the row position, the session id and the category id,
				// read from the list's adapter when the click happens.
				Fragment newFrag = new DocumentiCategorie(null, false, false);
				// passo la posizione al successivo fragment
				Bundle arguments = new Bundle();
				arguments.putInt("position", arg2);
				arguments.putString("idSessione", getArguments().getString("idSessione"));
				arguments.putString("idCategoria", ((WauXMLAdapter) lv.getAdapter()).getItemAttributeValue(arg2, "_ID_CATEGORIA"));
				newFrag.setArguments(arguments);
				// A null container id leaves the choice of where to show the fragment to the
				// activity.
				mCallback.onFragmentItemSelected(newFrag, null);
			}
		});
		// The documents are fetched for this session, in the device language, and for this event.
		String idSessione = getArguments().getString("idSessione");
		// recupera le informazioni da scaricare
		String url = getResources().getString(R.string.indirizzo) + "categoriedocumenti.do?fun=getAll&sprq=FROMAPP&_V_ID_SESSIONE=" + idSessione + "&Lingua="
				+ Locale.getDefault().getISO3Language().toUpperCase() + "&_ID_EVENTO=" + idEvento;
		// processResponse runs in the background and turns the response body into a parser, or
		// null on any error. onPostExecute then runs on the UI thread and installs the adapter.
		new HttpConnectionTask<WauXMLDomParser>(getActivity()) {
			@Override
			protected WauXMLDomParser processResponse(HttpResponse response) {
				WauXMLDomParser parser;
				final HttpEntity entity = response.getEntity();
				try {
					InputStream is = entity.getContent();
					// crea il parser per il listView
					parser = new WauXMLDomParser(is);
				} catch (Exception e) {
					ContainerActivity.handleException(e);
					parser = null;
				}
				return parser;
			}

			@Override
			protected void onPostExecute(WauXMLDomParser result) {
				super.onPostExecute(result);
				// A failed download leaves an empty list instead of the previous tab's rows.
				if (result != null) {
					// setta l'adattatore
					lv.setAdapter(new WauXMLAdapter(ProgrammaRelazioneContainerFragment.this.getActivity(), R.layout.informazioni_list_item, map, result));
				} else {
					lv.setAdapter(new ArrayAdapter<String>(ProgrammaRelazioneContainerFragment.this.getActivity(), R.layout.documenti_2_list_item));
				}
			}
		}.execute(new String[] { url });
	}

	private void mostraActivityValutazione() {
		// crea l'intent
		Intent intent = new Intent(getActivity(), ValutationActivity.class);
		// inserisci il titolo nell'intent
		intent.putExtra("titolo", getArguments().getString("titolo"));
		// recupera i dati nel format xml per i cristeri di valutazione
		NodeList nodeList = domParser.getTagWithName("Valutazioni").getChildNodes();
		// crea un parser così da poter recuperare le informazioni
		WauXMLDomParser pars;
		try {
			// Items of this parser are identified by their _ID_CRITERIO text instead of the
			// default id.
			pars = new WauXMLDomParser(nodeList, null, null, null) {
				@Override
				public String getItemId(Node item) {
					return getChildWithName(item, "_ID_CRITERIO").getTextContent();
				}
			};
			// recupera tutti i valori nei vari nodi relativi ai criteri di valutazione
			ArrayList<String> criteri = pars.getAllValueInTag("Description");
			ArrayList<String> idCriteri = pars.getAllValueInTag("_ID_CRITERIO");
			// aggiungi i valori all'intent
			intent.putExtra("criteri", criteri);
			intent.putExtra("idCriteri", idCriteri);
			// ValutationActivity receives the title, the criteria and the session id as extras.
			intent.putExtra("idSessione", getArguments().getString("idSessione"));
			startActivity(intent);
		} catch (Exception e) {
			ContainerActivity.handleException(e);
		}
	}

	// ritorna il parser con le relazioni del relatore
	public WauXMLDomParser creaParserRelazioniDiRelatore(String nome, String cognome) throws ParserConfigurationException, SAXException, IOException {

		// recupera i nodi delle relazioni
		Node father = domParser.getTagWithName("Relazioni");
		// A report matches when its name matches and its surname matches. A part matches when the
		// argument is "", when the node is missing, or when the text is equal. For example, a name
		// "A" with surname "" keeps the reports named "A" and those with no _V_NOME node.
		NodeList nodeList = father.getChildNodes();

		// Collects the ids of the matching reports, and uses "" for a report without an id node.
		ArrayList<String> filterList = new ArrayList<String>();

		// ricostruisci l'xml
		WauXMLDomParser parser = new WauXMLDomParser(nodeList, null, null, null);
		NodeList sessioniList = domParser.getTagWithName("Sessioni").getChildNodes();
		// Used below to read the discussion flag and times of each report's session.
		WauXMLDomParser sessioniParser = new WauXMLDomParser(sessioniList, null, null, null);

		for (int i = 0; i < nodeList.getLength(); i++) {
			Node nomeNodo = parser.getChildWithName(nodeList.item(i), "_V_NOME");
			Node cognomeNodo = parser.getChildWithName(nodeList.item(i), "_V_COGNOME");
			Node sessioneNodo = parser.getChildWithName(nodeList.item(i), "_ID_SESSIONE");
			Node idRelazioneNode = parser.getChildWithName(nodeList.item(i), "_ID_RELAZIONE");
			String idRelazione = "";
			if (idRelazioneNode != null) {
				idRelazione = idRelazioneNode.getTextContent();
			}

			// se trova nodi corrispondenti inseriscili nella lista delle
			// relazioni
			if (nomeNodo != null) {
				if (!nome.equals("")) {
					if (nome.equals(nomeNodo.getTextContent())) {
						if (cognomeNodo != null) {
							if (!cognome.equals("")) {
								if (cognome.equals(cognomeNodo.getTextContent())) {
									filterList.add(idRelazione);
								}
							} else {
								filterList.add(idRelazione);
							}
						} else {
							filterList.add(idRelazione);
						}
					}
				} else {
					if (cognomeNodo != null) {
						if (!cognome.equals("")) {
							if (cognome.equals(cognomeNodo.getTextContent())) {
								filterList.add(idRelazione);
							}
						} else {
							filterList.add(idRelazione);
						}
					} else {
						filterList.add(idRelazione);
					}
				}
			} else {
				if (cognomeNodo != null) {
					if (!cognome.equals("")) {
						if (cognome.equals(cognomeNodo.getTextContent())) {
							filterList.add(idRelazione);
						}
					} else {
						filterList.add(idRelazione);
					}
				} else {
					filterList.add(idRelazione);
				}
			}

			// controllo delle dscusisoni
			if (sessioneNodo != null) {
				String idSessione = sessioneNodo.getTextContent();

				Node sessioneSceltaNode = sessioniParser.getItem(idSessione);

				if (sessioneSceltaNode != null) {

					Node discussioneNode = sessioniParser.getChildWithName(sessioneSceltaNode, "_F_DISCUSSIONE");
					Node oraFineNode = sessioniParser.getChildWithName(sessioneSceltaNode, "_ORA_FINE");
					Node oraInizioNode = sessioniParser.getChildWithName(sessioneSceltaNode, "_ORA_INIZIO");

					String[] array;

					if (discussioneNode != null) {

						String discussione = discussioneNode.getTextContent();

						// Times missing from the session stay "0". A session without a discussion
						// flag gets {"0","0","0"}.
						String oraInizio = "0";
						String oraFine = "0";

						if (oraFineNode != null) {
							oraFine = oraFineNode.getTextContent();
						}

						if (oraInizioNode != null) {
							oraInizio = oraInizioNode.getTextContent();
						}

						array = new String[] { discussione, oraInizio, oraFine };

						// A second report with the same id overwrites the earlier entry.
						relazioniDiscussione.put(idRelazione, array);

					} else {
						array = new String[] { "0", "0", "0" };
						relazioniDiscussione.put(idRelazione, array);
					}
				}
			}
		}

		// setta il filtro con le relazioni del relatore
		parser.setFilteredItems(filterList);
		return parser;
	}

	private void clickRelatore(final ListView lv, final View arg1, int position) {
		// This builds the same kind of bundle as the report click in setAdapterRelazioni, but
		// takes more values from the clicked item.
		RelazioneSpecificaFragment newFrag = new RelazioneSpecificaFragment();
		newFrag.setMostraHelp(mostraHelp);
		WauXMLAdapter wxa = (WauXMLAdapter) lv.getAdapter();

		Bundle bundle = new Bundle();
		String relatoreString = Html.fromHtml(wxa.getItemAttributeValue(position, "_V_COGNOME")).toString();
		relatoreString = relatoreString.equals("null") ? "" : relatoreString;
		// Unlike the session list, only the surname is sent as "relatore".
		bundle.putString("relatore", relatoreString);

		// If the fragment had no date, the date comes from this item's _V_D_GIORNO, for this
		// click only.
		String data = (this.data.equals("null") || this.data.equals("")) ? Html.fromHtml(wxa.getItemAttributeValue(position, "_V_D_GIORNO")).toString() : this.data;
		data = data.equals("null") ? "" : data;

		bundle.putString("data", data);
		String orarioString = Html.fromHtml(wxa.getItemAttributeValue(position, "_ORA_INIZIO")).toString();
		orarioString = orarioString.equals("null") ? "" : orarioString;
		bundle.putString("orario", orarioString);
		String titoloString = Html.fromHtml(wxa.getItemAttributeValue(position, "_TITOLO")).toString();
		titoloString = titoloString.equals("null") ? "" : titoloString;
		bundle.putString("titolo", titoloString);
		// In the speaker layout sala is never set from the arguments, so each clicked item
		// gives its own.
		bundle.putString("sala", (sala==null) ? wxa.getItemAttributeValue(position, "_V_NOME_SALA") : sala);
		bundle.putString("id_relazione", wxa.getItemAttributeValue(position, "_ID_RELAZIONE"));
		bundle.putInt("verdone", getArguments().getInt("verdone"));
		bundle.putString("url", ((String[]) arg1.getTag())[1]);
		bundle.putString("path", ((String[]) arg1.getTag())[0]);
		// se _F_ATTOONLINE vale "30" è presente un atto online della
		// relazione selezionata
		boolean haAtto = "30".equals(wxa.getItemAttributeValue(position, "_F_ATTOONLINE"));
		bundle.putBoolean("haAtto", haAtto);
		String idRelazione = Html.fromHtml(wxa.getItemAttributeValue(position, "_ID_RELAZIONE")).toString();
		// Reads the entry that creaParserRelazioniDiRelatore stored for this report id. The
		// question flag and the session's start and end times, each joined with the date, feed the
		// questions feature.
		bundle.putString("haDomande", relazioniDiscussione.get(idRelazione)[0]);
		bundle.putString("oraInizio", data + " " + relazioniDiscussione.get(idRelazione)[1]);
		bundle.putString("oraFine", data + " " + relazioniDiscussione.get(idRelazione)[2]);

		// The old report id and the serial number are sent only when the report has online
		// proceedings.
		if (haAtto) {
			bundle.putString("idRelazioneOld", wxa.getItemAttributeValue(position, "_ID_RELAZIONE_OLD"));
			bundle.putString("serialNumber", getArguments().getString("serialNumber"));
		}

		// The exhibitor used for the map comes from the clicked item here, not from the arguments.
		String idEspositore = wxa.getItemAttributeValue(position, "_V_ID_ESPOSITORE");

		try {
			// aggiungi i dati per la planimetria
			aggiungiExtraPlanimetria(bundle, idEspositore);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// invia la relazione al fragment così da potere leggere il tutto
		newFrag.setArguments(bundle);

		newFrag.setSchedeList(schedeList);

		// The detail fragment always goes to the activity, with this fragment's container id.
		// There is no dialog case here.
		mCallback.onFragmentItemSelected(newFrag, getId());
	}

	// per verificare idi aprire il tasto help
	public Boolean getMostraHelp() {
		return mostraHelp;
	}

	// setta se aprire o meno il tasto help
	public void setMostraHelp(Boolean mostraHelp) {
		this.mostraHelp = mostraHelp;
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		// setta il menu da mostrare
		inflater.inflate(R.menu.actionbar_menu, menu);
		// prendi l'elemento "tasto for help" dal menù
		final MenuItem help = menu.findItem(R.id.btn_help);
		// prendi le risorse dei drawable
		Drawable dr = getResources().getDrawable(R.drawable.help);
		dr = dr.mutate();
		// mutate() gives this icon its own drawable state, so the tint does not affect other users
		// of the same resource. SRC_IN paints the icon's shape in the main colour.
		dr.setColorFilter(verdone, PorterDuff.Mode.SRC_IN);
		help.setIcon(dr);
		// recupera l'informazione relativa alla presenza dell'help
		boolean haHelp;
		// The menu can be built when prefs is still null, so the preferences are loaded here as
		// well.
		if (prefs == null) {
			prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
			haHelp = prefs.getBoolean("com.pellaTia.apptc20.HAHELP", false);
		} else {
			haHelp = prefs.getBoolean("com.pellaTia.apptc20.HAHELP", false);
		}
		// Help shows only when this fragment was asked to show it and the stored HAHELP flag is
		// true.
		if (mostraHelp && haHelp) {
			help.setVisible(true);

			// setta i dati per l'help in base al tipo di schermata da visualizzare
			help.setOnMenuItemClickListener(new OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					// Each layout opens the "PROGRAMMA" help with its own page argument.
					if (layout_2 == R.layout.programma_relazione_container_layout) {
						GestoreHelp.creaDialogHelp(idEvento, getActivity(), "PROGRAMMA", "2");
					} else if (layout_2 == R.layout.programma_relatore_layout) {
						GestoreHelp.creaDialogHelp(idEvento, getActivity(), "PROGRAMMA", "3");
					}
					// Returning false leaves the click unconsumed, so the normal menu handling
					// still runs.
					return false;
				}
			});
		} else {
			help.setVisible(false);
		}

	}

	// restituisce il parser delle sale

	private WauXMLDomParser getSaleParser() throws ParserConfigurationException, SAXException, IOException {

		// se il parser delle sale è già stato creato riusalo,
		// altrimenti costruiscilo
		Node father = domParser.getTagWithName("Sale");
		NodeList sessioni = father.getChildNodes();

		if (saleParser == null) {
			saleParser = new WauXMLDomParser(sessioni, null, null, null);
		}

		return saleParser;
	}

	private void aggiungiExtraPlanimetria(Bundle extras, String idEspositore) throws ParserConfigurationException, SAXException, IOException {
		// Finds the exhibitor by id among the rooms. When no match is found, only "idEspositore"
		// is added to the bundle.
		WauXMLDomParser parser = getSaleParser();
		Node espositore = parser.getItem(idEspositore);

		Node planimNode = null;
		if (espositore != null) {
			planimNode = parser.getChildWithName(espositore, "Planimetria");

			// The coordinate nodes are read without a null check, so an exhibitor entry is
			// expected to have both of them.
			String centerX = parser.getChildWithName(espositore, "_COORDINATAX").getTextContent();
			String centerY = parser.getChildWithName(espositore, "_COORDINATAY").getTextContent();

			extras.putString("plan_centerX", centerX);
			extras.putString("plan_centerY", centerY);

			Node schedeNode = parser.getChildWithName(espositore, "Schede");
			if (schedeNode != null) {
				NodeList schedeList = schedeNode.getChildNodes();
				// The description and the external link flag are copied only when "Schede" has at
				// most one child, and they are read from item(0).
				if (schedeList.getLength() <= 1) {
					Node descrizioneNode = parser.getChildWithName(schedeList.item(0), "_DESCRIZIONE");
					if (descrizioneNode != null) {
						String desc = descrizioneNode.getTextContent();
						extras.putString("plan_descrizione", desc);
					}
					Node fNode = parser.getChildWithName(schedeList.item(0), "_F_LINK_ESTERNI_DESCRIZIONE");
					if (fNode != null) {
						String fString = fNode.getTextContent();
						extras.putString("plan_fLinkEsterni", fString);
					}
				}
			}

			NodeList datiPlan = parser.getChildWithName(espositore, "Planimetria").getChildNodes();

			try {
				// The map URL is read inside its own try block, so a failure there is handled and
				// the remaining extras are still added.
				WauXMLDomParser planParser = new WauXMLDomParser(datiPlan, null, null, null);
				extras.putString("plan_URL", planParser.getDirectChild("URL").getTextContent());
			} catch (Exception e) {
				ContainerActivity.handleException(e);
			}

			extras.putString("plan_titolo", parser.getChildWithName(espositore, "_TITOLO").getTextContent());

			// A list of {label, value} pairs for the map's detail panel. Any field without a node
			// gets "".
			ArrayList<String[]> map = new ArrayList<String[]>();
			map.add(new String[] { "Titolo", parser.getChildWithName(espositore, "_TITOLO") == null ? "" : parser.getChildWithName(espositore, "_TITOLO").getTextContent() });
			map.add(new String[] { "Descrizione",
					parser.getChildWithName(espositore, "_V_DESCRIZIONE") == null ? "" : parser.getChildWithName(espositore, "_V_DESCRIZIONE").getTextContent() });
			map.add(new String[] { "Stand", parser.getChildWithName(espositore, "_PADIGLIONE") == null ? "" : parser.getChildWithName(espositore, "_PADIGLIONE").getTextContent() });
			map.add(new String[] { "Web", parser.getChildWithName(espositore, "_WEB") == null ? "" : parser.getChildWithName(espositore, "_WEB").getTextContent() });
			map.add(new String[] { "Email", parser.getChildWithName(espositore, "_EMAIL") == null ? "" : parser.getChildWithName(espositore, "_EMAIL").getTextContent() });
			map.add(new String[] { "Telefono", parser.getChildWithName(espositore, "_TELEFONO") == null ? "" : parser.getChildWithName(espositore, "_TELEFONO").getTextContent() });
			map.add(new String[] { "Fax", parser.getChildWithName(espositore, "_FAX") == null ? "" : parser.getChildWithName(espositore, "_FAX").getTextContent() });
			map.add(new String[] { "Contatto", parser.getChildWithName(espositore, "_CONTATTO") == null ? "" : parser.getChildWithName(espositore, "_CONTATTO").getTextContent() });

			// An ArrayList of String arrays is Serializable, so the whole list travels in the
			// bundle.
			extras.putSerializable("plan_campi", map);
		}

		// The map id is added only when the exhibitor has a "Planimetria" node.
		if (planimNode != null) {
			String planimetria = parser.getChildWithName(planimNode, "_ID_PLANIMETRIA").getTextContent();
			extras.putString("planimetria", planimetria);
		}
		extras.putString("idEspositore", idEspositore);
	}

	protected void apriPlanimetria() {
		Bundle arguments = getArguments();
		// Reads the plan_* keys from this fragment's own arguments, the keys
		// aggiungiExtraPlanimetria writes. Nothing happens without a "planimetria" id.
		String planimetria = arguments.getString("planimetria");
		if (planimetria != null) {
			PlanFragment frag = new PlanFragment();
			Bundle extras = new Bundle();
			// The keys are renamed for PlanFragment, for example plan_URL becomes URL and
			// plan_centerX becomes centerX.
			extras.putString("URL", arguments.getString("plan_URL"));
			extras.putString("planimetria", arguments.getString("planimetria"));
			extras.putString("centerX", arguments.getString("plan_centerX"));
			extras.putString("centerY", arguments.getString("plan_centerY"));
			extras.putString("titolo", arguments.getString("plan_titolo"));
			extras.putSerializable("campi", arguments.getSerializable("plan_campi"));
			extras.putString("idEspositore", arguments.getString("idEspositore"));
			frag.setArguments(extras);
			frag.setSchedeList(schedeList);
			// The map opens in this fragment's container through the host activity.
			mCallback.onFragmentItemSelected(frag, getId());
		}
	}

	public NodeList getSchedeList() {
		return schedeList;
	}

	public void setSchedeList(NodeList schedeList) {
		this.schedeList = schedeList;
	}

}
