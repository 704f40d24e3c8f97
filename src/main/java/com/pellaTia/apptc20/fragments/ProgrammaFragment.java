/*
 * Shows an event programme read from an XML data file as a list of sessions, with one action-bar
 * tab per day, and can switch to a list of speakers or of favourite talks. getFile loads the file
 * through FileFinder, and refreshContent loads it through OnlineFinder. Both then branch on
 * ordineCorrente: they either build the day tabs in fillTabs or fill the speaker or favourite
 * list. Selecting a tab, a sort option or a search calls onOptionItems12Selected, which asks
 * createSessioniParser for the chosen day's sessions and sets a WauXMLAdapter. The parsers for
 * days, per-day sessions, per-session talks and the Sale nodes are cached in fields and all read
 * from domParser. A row click packs the row's data into a Bundle for a detail fragment and hands
 * that fragment to mCallback.
 */
package com.pellaTia.apptc20.fragments;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.ActionBar.Tab;
import android.app.ActionBar.TabListener;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.SubMenu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SearchView.OnQueryTextListener;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.androidAppUtils.HttpToFileTask;
import com.pellaTia.androidAppUtils.MyListView;
import com.pellaTia.androidAppUtils.OnlineFinder;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.dialogs.GestoreHelp;
import com.pellaTia.apptc20.drawerLeft.Sezione.TipoSezione;
import com.pellaTia.apptc20.preferiti.GestoreRelazioniPreferite;
import com.pellaTia.apptc20.preferiti.IGestoreRelazioniPreferite;
import com.pellaTia.apptc20.preferiti.RelazioniPreferiteAdapter;
import com.pellaTia.apptc20.sinottico.SinotticoFragment;
import com.pellaTia.apptc20.utils.XmlUrlCreator;
import com.pellaTia.apptc20.xml.WauXMLAdapter;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

@SuppressLint({ "DefaultLocale", "SimpleDateFormat" })
public class ProgrammaFragment extends SectionFragment implements
		SezioneCambiataListener {
	// Maps a list-item view id to the XML tag whose text fills it in session rows. titolo_sessione
	// is fixed to "Description". info_sessione is switched to whichever of room name or start time
	// is not the primary sort key.
	private HashMap<Integer, String> map;
	// Colours are read per event from preferences in onCreate. verdone is used for text, strokes
	// and icon tints, verdino for button and bar backgrounds. A selected tab swaps the two.
	private int verdone,verdino;
	private String idEvento;
	// Built once from the Giorni nodes. Its _D_GIORNO values, in order, are the tab labels, and
	// the same list is kept in giorniTab.
	private WauXMLDomParser giorniParser;
	// Cache keyed by the day string. Each parser holds the sessions whose _V_D_GIORNO equals that
	// day. refreshContent replaces the map with an empty one.
	private HashMap<String, WauXMLDomParser> sessioniParser;
	// Cache keyed by session id. Each parser holds the Relazioni nodes with that _ID_SESSIONE. It
	// is filled lazily while searching.
	private HashMap<String, WauXMLDomParser> relazioniParser;
	private ProgressDialog dialog;
	// Current list mode: 0 is time then room, 1 is room then time, 2 is speakers and 3 is
	// favourites. The values match the submenu item ids added in onCreateOptionsMenu.
	private int ordineCorrente = 0;
	private IGestoreRelazioniPreferite gestoreRelazioniPreferite;
	private Menu menu_2;
	// Search text waiting to be applied. The next onOptionItems12Selected uses it, and
	// setListAdapter resets it to "", so a search affects one list fill only.
	private String testoRicerca = "";
	private WauXMLDomParser saleParser;
	private SharedPreferences prefs;
	// Records whether setListAdapter has already auto-clicked a row on non-phone layouts. It is
	// reset in onPause and on every tab selection, so the next adapter can click again.
	private boolean clickPerformed = false;
	private ActionBar actionbar;
	private ArrayList<String> giorniTab; 
	// Per-day list of filtered session ids, saved when the day parser is first built in the
	// no-search path. It is restored before each reuse, which undoes a previous search filter.
	private HashMap<String, ArrayList<String>> sessioniFiltri;
	private TabListener tabListener;
	// Set once addTabs has added the last day tab. Until then onTabSelected does not fill the
	// list, so the selections made while tabs are being added do not each rebuild it.
	private boolean tabCaricati=false;
	// Tab index to reselect. onPause sets it from tab_selected, and fillTabs overwrites it with
	// the index of today's day when today is one of the event days.
	private int tab_selected_pause;
	// Row that setListAdapter auto-clicks. onPause copies the last clicked row into it, and each
	// tab selection resets it to 0.
	private int sezioneSelezionataPause=0;
	private int sezioneSelezionata=0;
	private String actionbar_title;
	// Title captured in onCreate and put back on the action bar in every onResume.
	private CharSequence actionbarTitle;
	private int tab_selected;
	private Boolean mostraHelp = false;


	public ProgrammaFragment() {
	}

	@SuppressLint("UseSparseArrays")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i("PROGRAMMA", "onCreate");
		// The caches are created before any load, because createSessioniParser and refreshContent
		// read and replace them.
		sessioniParser = new HashMap<String, WauXMLDomParser>();
		sessioniFiltri = new HashMap<String, ArrayList<String>>();
		relazioniParser = new HashMap<String, WauXMLDomParser>();
		
		actionbarTitle = (String) getActivity().getActionBar().getTitle();
		super.onCreate(savedInstanceState);
		(new TabHost(getActivity())).setId(android.R.id.tabhost);
		
		
		map = new HashMap<Integer, String>();
		map.put(R.id.titolo_sessione, "Description"); 
		prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20",
				Context.MODE_PRIVATE);

		idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
		Bundle bund = getArguments();
		// Lookup order is the per-event key, then the "appMULTI" key, then the platform light
		// background colour. verdone below uses the same chain with the PRINCIPALE keys.
		verdino = prefs.getInt("com.pellaTia.apptc20.SFONDO" + idEvento, prefs.getInt("com.pellaTia.apptc20.SFONDOappMULTI", getResources().getColor(android.R.color.background_light)));
		
		verdone = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + idEvento, 
				prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", getResources().getColor(android.R.color.background_light)));
		actionbar = getActivity().getActionBar();
		// Tabs show the "titolo_actionbar" argument when arguments were given. Otherwise they show
		// the action bar's current title.
		actionbar_title = (String) (bund != null ? bund.getCharSequence("titolo_actionbar") : actionbar.getTitle());
		
		
	}
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Loading starts here rather than in onCreate. getFile needs the activity for its
        // ProgressDialog and FileFinder, and the finder's result fills the list view.
        super.onActivityCreated(savedInstanceState);
        getFile();
        
    }
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);

		return v;
	}
	
	@Override
	protected boolean getRefreshingEnabled() {
		// Always true, so refreshing is enabled for this section and refreshContent handles it.
		return true;
	}

	@Override
	protected void refreshContent() {
		// A zero-delay post runs the reload on a later turn of the current thread's message loop
		// instead of inside the caller.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
					XmlUrlCreator xuc = new XmlUrlCreator(getActivity(), null, idEvento);
					String baseDir = getActivity().getFilesDir().getAbsolutePath()
							+ File.separator
							+ (idEvento.equals("0") ? "appMULTI" : idEvento);
					// The parsed tree and the per-day and per-session caches are dropped so the
					// downloaded file is parsed fresh. giorniParser and saleParser keep their
					// earlier contents.
					domParser = null;
					sessioniParser = new HashMap<String, WauXMLDomParser>();
					relazioniParser = new HashMap<String, WauXMLDomParser>();
					OnlineFinder onlineFinder = new OnlineFinder(getActivity()) {
						@Override
						protected void onPostExecute(File result) {
							super.onPostExecute(result);
							Log.i("PROGRAMMA", "preso il file online");
							if (result != null) {
								try {
									// domParser is set here, so fillTabs skips its own parse and
									// reuses this tree.
									domParser = new WauXMLDomParser(new FileInputStream(result), "data");
									if (ordineCorrente == 2) {
										riempiRelatori();
									} else if (ordineCorrente == 3) {
										riempiPreferiti();
									} else {
										fillTabs(result);
									}
								} catch (Exception e) {
									ContainerActivity.handleException(e);
								}
							} else {
								// A null result means nothing was fetched. An empty adapter clears
								// the list and the section indexer is rebuilt for it.
								ArrayAdapter<String> adapter = new ArrayAdapter<String>(
										getActivity(),
										R.layout.espositori_list_item);
								setListAdapter(adapter);
								try {
									((MyListView) getListView())
											.invalidateSectionIndexer();
								} catch (IllegalStateException e) {
									// non fare niente
								}
							}
							// On non-phone layouts and for a real event id, the first row is
							// clicked so the detail pane opens.
							if (!getResources().getString(R.string.deviceName).equals("PHONE") &&!idEvento.equals("")&&!idEvento.equals("appMULTI")) {	
								ListView lista = getListView();
								lista.performItemClick(lista,
										0,
										lista.getItemIdAtPosition(0));
								Log.i("PROGRAMMA", "FATTO IL CLICK");
								}
							// The refresh spinner is stopped in every outcome, including a null
							// result or a caught exception.
							mSwipeRefreshLayout.setRefreshing(false);
						}
					};
					onlineFinder
							.execute("PROGRAMMA");
			}}, 0);
	}
	
	@Override
	public void onPause() {
		Log.i("PROGRAMMA", "onResume");
		// All tabs are removed on pause, so a later return has to re-add them, either through
		// addTabs or through sort item 0 in onOptionsItemSelected.
		getActivity().getActionBar().removeAllTabs();
		if (getResources().getString(R.string.deviceName).contains("PHONE"))
			getActivity().getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		CentraleNotificheDatiCambiati.getInstance(getActivity())
				.removeListener(this);
		// dialog is created by getFile, which runs from onActivityCreated before the fragment can
		// pause.
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
		// The clicked row and tab are saved so the next fill can reselect them. Clearing
		// clickPerformed lets the next setListAdapter auto-click again.
		sezioneSelezionataPause = sezioneSelezionata;
		tab_selected_pause = tab_selected;
		clickPerformed = false;
		super.onPause();
	}
	
	

	@Override
	public void onResume() {
		super.onResume();
		getActivity().getActionBar().setTitle(actionbarTitle);
		getActivity().getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		// Registration is paired with the removal in onPause. While resumed, a change to the
		// programme section reaches onSezioneCambiata.
		CentraleNotificheDatiCambiati.getInstance(getActivity())
				.addListener(this);
		
		View v = getView();
		if (v != null) {
			Button sSale = (Button) v.findViewById(R.id.sinottico_btn);
			sSale.setVisibility(View.VISIBLE);
			sSale.setBackgroundColor(verdino);
			sSale.setTextColor(verdone);

			// Opens SinotticoFragment with the same parsed tree and the day labels. giorniTab
			// stays null until the day setup posted by fillTabs has run.
			sSale.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					SinotticoFragment newFragment = new SinotticoFragment();
					newFragment.setMostraHelp(mostraHelp);
					newFragment.setDomParser(domParser);
					Bundle b = new Bundle();
					b.putStringArrayList("giorni", giorniTab);
					newFragment.setArguments(b);
					mCallback.onFragmentItemSelected(newFragment, null);
				}
			});
		}
	}
	
	protected ArrayList<String[]> preparaArraySessioni() {
		if(sessioniParser!=null){
		}
		return null;
	}

	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);
		// The favourites manager is built as soon as an activity is attached; riempiPreferiti
		// reads its stored id set.
		gestoreRelazioniPreferite = new GestoreRelazioniPreferite(activity);
	}

	// Loads the programme file and fills the list for the current order. The dialog shown here is
	// dismissed in onOptionItems12Selected, once speakers or favourites are listed, when the file
	// is missing or the programme has no sessions, or in onPause.
	private void getFile() {
		// A new dialog is created on each call and replaces the reference to the previous one.
		dialog = new ProgressDialog(getActivity());

		dialog.setIndeterminate(true);
		dialog.show();
		Log.i("PROGRAMMA", "getFile il file");
				FileFinder fileFinder = new FileFinder(getActivity()) {
					@Override
					protected void onPostExecute(File result) {
						super.onPostExecute(result);
						Log.i("PROGRAMMA", "preso il file");
						if (result != null) {
							try {
								// The list that is filled depends on ordineCorrente at the time
								// the file arrives. onSezioneCambiata sets it to 0 before calling,
								// so a section change always rebuilds the day tabs.
								if (ordineCorrente == 2) {
									riempiRelatori();
								} else if (ordineCorrente == 3) {
									riempiPreferiti();
								} else {
									fillTabs(result);
								}
							} catch (Exception e) {
								ContainerActivity.handleException(e);
							}
							if (ordineCorrente >= 2)
								dialog.dismiss();
						} else {
							dialog.dismiss();
							// With no file, the list is cleared with an empty adapter. Its indexer
							// is rebuilt, and the IllegalStateException thrown when no list view
							// exists yet is ignored.
							ArrayAdapter<String> adapter = new ArrayAdapter<String>(
									getActivity(), R.layout.espositori_list_item);
							setListAdapter(adapter);
							try {
								((MyListView) getListView())
										.invalidateSectionIndexer();
							} catch (IllegalStateException e) {
								// non fare niente
							}
						}
					}
				};
				fileFinder.execute("PROGRAMMA");
	}

	// Parses the file into domParser unless a tree already exists, then checks the Sessioni
	// children. With none, the programme is shown as a PDF. Otherwise tab navigation is turned on,
	// and a background thread builds giorniParser and posts the rest of the setup back to this
	// thread. That posted part picks today's tab, may show the room-status button, creates the
	// shared tabListener and calls addTabs.
	private void fillTabs(File file) throws FileNotFoundException, ParserConfigurationException, SAXException,
			IOException {
		// The handler is bound to the calling thread's looper, so handler.post runs the day setup
		// on the thread that called fillTabs.
		final Handler handler = new Handler(new Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				((ContainerActivity) getActivity()).collassaMenu();				
				return false;
			}
		});
		if (domParser == null) {
			domParser = new WauXMLDomParser(new FileInputStream(file), "data");
		}
		Log.i("PROGRAMMA", "parsato");
		NodeList sessioni = domParser.getTagWithName("Sessioni")
				.getChildNodes();
		// An empty Sessioni element means the event has no structured programme. The dialog is
		// closed and the PDF path is taken instead of building tabs.
		if (sessioni.getLength() == 0) {
			if (dialog != null)
				dialog.dismiss();
			mostraProgrammaPdf();
		} else {
			actionbar.setStackedBackgroundDrawable(new ColorDrawable(verdino));
			actionbar.setTitle(actionbar_title);
			actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
				Thread th = new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							NodeList giorni = domParser
									.getTagWithName("Giorni").getChildNodes();

							// Built only once and kept across reloads.
							if (giorniParser == null) {
								giorniParser = new WauXMLDomParser(giorni, null,
										null, null);
								Log.i("PROGRAMMA", "parsati giorni");
							}
							handler.post(new Runnable() {		
								@Override
								public void run() {
									ArrayList<String> giorni = giorniParser
											.getAllValueInTag("_D_GIORNO");
									// iniziato becomes true once any day is before now and then
									// stays true. dafinire becomes true once any day has now
									// earlier than its midnight plus 24 h. The button below needs
									// both, so the event has started and has a day not yet over.
									// Example with days 10, 11 and 12 of a month at 15:00 on the
									// 11th: day 10 sets iniziato, day 11 sets dafinire, and day 11
									// is chosen as today.
									boolean iniziato = false;
									boolean dafinire = false;
									SimpleDateFormat format = new SimpleDateFormat(
											"dd/MM/yyyy");
									Calendar c = Calendar
											.getInstance();
									Date today = c.getTime();
									for (int i = 0; i < giorni.size(); i++) {
										try {
											String giorno = giorni.get(i);
											// Dates are parsed as dd/MM/yyyy, giving midnight in
											// the default time zone. A label that fails to parse
											// is logged and skipped, and the flags keep their
											// previous values.
											Date date = format.parse(giorno);
											if (iniziato || date.before(today))
												iniziato = true;
											else
												iniziato = false;
											if (dafinire
													|| today.getTime() < date
														.getTime() + 86400000L)
												dafinire = true;
											else
												dafinire = false;
											
											// A day counts as today when now falls within the 24 h
											// after its midnight. Its index becomes the tab
											// addTabs will select, overriding the tab remembered
											// in onPause.
											if (date.getTime() < today
													.getTime()
													&& date.getTime() + 86400000L > today.getTime()){
												tab_selected_pause = i;
												Log.i("PROGRAMMA", "scelto quale tab prendere");
											}
										} catch (ParseException e) {
											Log.e("PROGRAMMA",
													"PROBLEMA PARSE GIORNI");
									}
								}
		
		
		
								// The per-event preference F_SITSALE hides the room-status button
								// even while the event is running.
								Boolean nascondiSSale = prefs.getBoolean(
										"com.pellaTia.apptc20.F_SITSALE" + idEvento,
										false);		
								if (iniziato && dafinire && !nascondiSSale) {
									View v = getView();
									if (v != null) {
										Button sSale = (Button) v.findViewById(R.id.btn_situazione_sale);
										sSale.setVisibility(View.VISIBLE);
										sSale.setBackgroundColor(verdino);
										sSale.setTextColor(verdone);
		
										sSale.setOnClickListener(new OnClickListener() {
		
											@Override
											public void onClick(View v) {
												SituazioneSaleFragment sSaleFrag = new SituazioneSaleFragment();
												mCallback.onFragmentItemSelected(
														sSaleFrag, getId());
											}
										});
									}
								}		
								// createSessioniParser indexes this list by tab_selected, so it
								// must be set before any tab is selected.
								giorniTab = giorni;
								tabListener = new TabListener() {
									
									
									
									@Override
									public void onTabSelected(Tab tab,
											FragmentTransaction ft) {	
										// Resetting the flag and the row makes each newly selected
										// day auto-click its first row on non-phone layouts.
										clickPerformed = false;
										((ContainerActivity)getActivity()).collassaMenu();
										sezioneSelezionataPause=0;
										Log.i("PROGRAMMA","CLICCATA TAB "+tab.getPosition());
										if (tabCaricati) {
											Log.i("PROGRAMMA","tab caricati");
											// The tab index is stored for createSessioniParser,
											// which uses it to pick the day of the sessions to
											// list.
											tab_selected = tab.getPosition();
											TextView tv = (TextView) tab.getCustomView();
											if (tv !=null) {
												tv.setTextColor(verdino);
												GradientDrawable dw = (GradientDrawable) tv.getBackground();
												dw.setColor(verdone);
											}
											
											Log.i("PROGRAMMA", "ordine "+ordineCorrente);
											// Only the two session orders are refilled on a tab
											// change. The speaker and favourite lists do not
											// depend on the day, so they ignore it.
											switch (ordineCorrente) {
												case 0:{
													String[] ordineOraSala = new String[] {"_ORA_INIZIO", "_V_NOME_SALA"};
													// The row's info field shows the secondary sort key.
													// Here the list is sorted by start time, so the room
													// name is shown.
													map.put(R.id.info_sessione, "_V_NOME_SALA");
													onOptionItems12Selected(ordineOraSala);
													break;
												}
												case 1: {
													String[] ordineSalaOra = new String[] {"_V_NOME_SALA", "_ORA_INIZIO"};
													map.put(R.id.info_sessione, "_ORA_INIZIO");
													onOptionItems12Selected(ordineSalaOra);
													break;}
												default: break;
											}
										}
									}
									
									@Override
									public void onTabUnselected(Tab tab,
											FragmentTransaction ft) {
										// Restores the unselected colours. This expects the custom
										// TextView with a GradientDrawable background that addTabs
										// and onOptionsItemSelected set on every tab.
										TextView tv = (TextView) tab.getCustomView();
										tv.setTextColor(verdone);
										GradientDrawable dw = (GradientDrawable) tv.getBackground();
										dw.setColor(verdino);
									}
		
									@Override
									public void onTabReselected(Tab tab,
											FragmentTransaction ft) {
										((ContainerActivity)getActivity()).collassaMenu();
										
									}
								};
								addTabs(giorni);
							}
							});
						} catch (Exception e) {
							ContainerActivity.handleException(e);
						}
					}
				});
				// The thread is started only when the bar has no tabs, so a reload while tabs are
				// shown does not add a second set.
				if (getActivity().getActionBar().getTabCount() == 0)
					th.start();
				
		}
	}
	// Adds one tab per day label, each with a rounded TextView as its custom view and all sharing
	// tabListener. It then selects the remembered tab. It does nothing when tabs already exist or
	// the fragment is detached, but the final selection still runs when tabs are present.
	public void addTabs(ArrayList<String> giorni) {				
		Log.i("PROGRAMMA", "addTab");
		 Log.i("PROGRAMMA", "TabCount="+actionbar.getTabCount());
		 if (actionbar.getTabCount()==0 && getActivity()!=null) {
			for (int i = 0; i < giorni.size(); i++) {
				Log.i("PROGRAMMA", "addTab"+i);
				
				TextView tv = new TextView(getActivity());
				tv.setTextColor(verdone);
				// The background comes from a drawable resource. The cast to GradientDrawable is
				// what lets the stroke and, later, the fill colour be set.
				tv.setBackgroundResource(R.drawable.empty_rounded_corners);
				GradientDrawable bordo = (GradientDrawable) tv.getBackground();
				bordo.setStroke(2, verdone);
				tv.setGravity(Gravity.CENTER);
				tv.setPadding(5, 5, 5, 5);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
				params.setMargins(0, 10, 0, 10);		
				tv.setLayoutParams(params);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

				
				
				Tab t = actionbar.newTab();
				t.setCustomView(tv);
				// Html.fromHtml strips any markup or entities from the day label. The same text is
				// set on both the custom view and the tab.
				tv.setText(Html.fromHtml(giorni.get(i)).toString());
				
				actionbar.addTab(t.setText(Html.fromHtml(giorni.get(i)).toString()).setTabListener(tabListener));	
				 if (i!=tab_selected_pause) {	
					t.select();
					((ContainerActivity) getActivity()).collassaMenu();
				}
				 // The flag is raised only on the last tab. Earlier selections therefore skip the
				 // list fill, and the explicit select below is the one that fills the list for the
				 // chosen day.
				 if (i == giorni.size() -1) {
					 Log.i("PROGRAMMA","tab_caricati");
					 tabCaricati=true;
				 }
			}	
		}
		if (actionbar.getTabCount()>0) {
			// tab_selected_pause must be a valid index below the tab count. It comes either from
			// onPause or from today's day in fillTabs. The tab the action bar selected by itself is
			// let go first, so that the select below is a selection also with a single day.
			actionbar.selectTab(null);
			actionbar.getTabAt(tab_selected_pause).select();
			Log.i("PROGRAMMA","click tab"+tab_selected_pause);
			((ContainerActivity) getActivity()).collassaMenu();
		}
	}

	// Used when the programme has no sessions. It downloads the PDF whose address is stored under
	// the per-event PROGRAMMA key into the external cache, in a folder named by idEvento, and
	// opens it with a PDF viewer. An empty address or a null downloaded file leaves an empty list
	// instead.
	private void mostraProgrammaPdf() {
		String urlString = prefs.getString("com.pellaTia.apptc20.PROGRAMMA" + idEvento, "");
		if (!"".equals(urlString)) {
			// The stored address is passed through Html.fromHtml so HTML entities in it become
			// plain characters before the download.
			Spanned url = Html.fromHtml(urlString);
			HttpToFileTask compFile = new HttpToFileTask(getActivity()
					.getExternalCacheDir().getAbsolutePath()
					+ File.separator + idEvento, "programmapdf_" + idEvento
					+ ".pdf", getActivity(), false) {

			 @Override
				protected void doWithFile(File file) throws Exception {
					if (file != null) {

						Uri path = Uri.fromFile(file);
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(path, "application/pdf");
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						try {
							// The drawer selection is moved away from the programme before the
							// viewer starts. Any failure in that step is ignored so that the PDF
							// still opens.
							try{
								((ContainerActivity) getActivity()).selezionaPrimoNonProgrammaDrawer();
							}catch(Exception e){
								
							}
							startActivity(intent);
						} catch (ActivityNotFoundException e) {
							// With no app able to show PDFs, only a short toast is shown and the
							// drawer change above stays in effect.
							Toast.makeText(getActivity(),
									"No Application Available to View PDF",
									Toast.LENGTH_SHORT).show();
						}

					} else {
						ArrayAdapter<String> ad = new ArrayAdapter<String>(
								getActivity(),
								R.layout.documenti_2_list_item);
						setListAdapter(ad);
						try {
							((MyListView) getListView())
									.invalidateSectionIndexer();
						} catch (IllegalStateException e) {
							// non fare niente
						}
					}
				}
			};
			compFile.execute(url.toString());

		} else {
			ArrayAdapter<String> ad = new ArrayAdapter<String>(getActivity(),
					R.layout.documenti_2_list_item);
			setListAdapter(ad);
			try {
				((MyListView) getListView()).invalidateSectionIndexer();
			} catch (IllegalStateException e) {
				// non fare niente
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.programma_actionbar_menu, menu);
		// prefs is loaded here too when still null, because the hashtag, help and colour lookups
		// below read it.
		if(prefs==null){
			prefs = getActivity().getSharedPreferences(
					"com.pellaTia.apptc20", Context.MODE_PRIVATE);
		}
		final String hashtag = prefs.getString("com.pellaTia.apptc20.HASHTAG" + idEvento,"");
		MenuItem twitter = menu.findItem(R.id.btn_twitter);
		// The hashtag item is shown only when the per-event hashtag preference is non-empty. It
		// opens the public hashtag page for that tag with ACTION_VIEW.
		if (!"".equals(hashtag) && hashtag != null) {
			twitter.setVisible(true);
			twitter.setOnMenuItemClickListener(new OnMenuItemClickListener() {
				
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					Intent intent = new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("https://twitter.com/hashtag/"
									+ hashtag));
					startActivity(intent);						
					return false;
				}
			});
		} else {
			twitter.setVisible(false);
		}

		// Sort submenu. Its child items use ids 0 to 3, which onOptionsItemSelected treats as the
		// new ordineCorrente. The submenu's own id 4 falls to the default case there.
		SubMenu submenu = menu.addSubMenu(
				Menu.NONE, 
				4, 
				Menu.NONE, 
				"prova");
		Drawable iconaOrdina = getResources().getDrawable(R.drawable.sortby);
		iconaOrdina.setColorFilter(verdone, PorterDuff.Mode.MULTIPLY);
		submenu.getItem().setIcon(iconaOrdina);
		submenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		submenu.add(Menu.NONE, 
				0, 
				Menu.NONE, 
				getResources().getString(R.string.ordinare) + " " +
				getResources().getString(R.string.orario));
		
		submenu.add(Menu.NONE, 
				1, 
				Menu.NONE, 
				getResources().getString(R.string.ordinare) + " " +
				getResources().getString(R.string.sala));
		
		submenu.add(Menu.NONE, 
				2, 
				Menu.NONE, 
				getResources().getString(R.string.ordinare) + " " +
				getResources().getString(R.string.relatori));	
		submenu.add(Menu.NONE, 
				3, 
				Menu.NONE, 
				getResources().getString(R.string.preferiti));
		
		
	
		
		SearchView search = (SearchView) menu.findItem(R.id.action_search).getActionView();
		// The SearchView's inner text views are found recursively and recoloured with the event
		// colour.
		for (TextView textView : findChildrenByClass(search, TextView.class)) {
		    textView.setTextColor(verdone);
		}
		Drawable searchDrawable = getResources().getDrawable(android.R.drawable.ic_menu_search);
		searchDrawable.setColorFilter(verdone, PorterDuff.Mode.MULTIPLY);
		menu.findItem(R.id.action_search).setIcon(searchDrawable);
		// A large max width effectively removes the width cap, so the expanded search box can use
		// the bar's width.
		search.setMaxWidth(5000);
		search.setOnQueryTextListener(new OnQueryTextListener() {			
			@Override
			public boolean onQueryTextSubmit(String query) {
				// The query is stored and the list is refilled in time-then-room order.
				// createSessioniParser applies the stored text and setListAdapter then clears it.
				// ordineCorrente and the info field in map are left unchanged.
				testoRicerca = query;
				menu.findItem(R.id.action_search).collapseActionView();
				String[] ordineOraSala = new String[] {"_ORA_INIZIO", "_V_NOME_SALA"};
				onOptionItems12Selected(ordineOraSala);
				
				return false;
			}
			@Override
			public boolean onQueryTextChange(String newText) {
				return false;
			}
		});
		
		
		MenuItem help = (MenuItem) menu.findItem(R.id.btn_help);
		Drawable dr = getResources().getDrawable(R.drawable.help);
		// mutate gives this drawable its own state, so the colour filter does not carry over to
		// other users of the help icon.
		dr = dr.mutate();
		dr.setColorFilter(verdone, PorterDuff.Mode.SRC_IN);
		help.setIcon(dr);
		// Help is offered only when this fragment was told to show help and the app-wide HAHELP
		// preference is true.
		if( mostraHelp && prefs.getBoolean("com.pellaTia.apptc20.HAHELP", false) ){
			help.setVisible(true);	
			help.setOnMenuItemClickListener(new OnMenuItemClickListener() {
				
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					GestoreHelp.creaDialogHelp(idEvento, getActivity(), "PROGRAMMA", "1");
					return false;
				}
			});
			
		}
		else
			help.setVisible(false);
		// The menu is kept so onOptionsItemSelected can enable or hide the search item later.
		menu_2 = menu;
		super.onCreateOptionsMenu(menu, inflater);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int item_id = item.getItemId();
		// Indexing is switched off on the current session or speaker adapter before the list
		// changes.
		if (getListAdapter() instanceof WauXMLAdapter)
			((WauXMLAdapter) getListAdapter()).setIndexingActive(false);
		switch (item_id) {
			case 0: {
				ordineCorrente = item_id;
				menu_2.findItem(R.id.action_search).setEnabled(true);
				
				
				// Tabs may have been removed (onPause removes all of them), so returning to time
				// order rebuilds them from the cached days, on the day remembered in onPause.
				if (actionbar.getTabCount() ==0) {
					ArrayList<String> giorni = giorniParser
							.getAllValueInTag("_D_GIORNO");
					for (int i = 0; i < giorni.size(); i++) {
						TextView tv = new TextView(getActivity());
						tv.setTextColor(verdone);
						tv.setBackgroundResource(R.drawable.empty_rounded_corners);
						GradientDrawable bordo = (GradientDrawable) tv.getBackground();
						bordo.setStroke(2, verdone);
						tv.setGravity(Gravity.CENTER);
						tv.setPadding(5, 5, 5, 5);
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
								new ViewGroup.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.MATCH_PARENT));
						params.setMargins(0, 10, 0, 10);		
						tv.setLayoutParams(params);
						tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

						Tab t = actionbar.newTab();
						t.setCustomView(tv);
						tv.setText(Html.fromHtml(giorni.get(i)).toString());
						actionbar.addTab(t.setText(Html.fromHtml(giorni.get(i)).toString()).setTabListener(tabListener));	
					}
					
					actionbar.getTabAt(tab_selected_pause).select();
					((ContainerActivity) getActivity()).collassaMenu();
				}
				// Time order always returns to tab mode, whether or not the tabs had to be rebuilt
				// above.
				actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
				((ContainerActivity) getActivity()).collassaMenu();
				String[] ordineOraSala = new String[] {"_ORA_INIZIO", "_V_NOME_SALA"};				
				// The info field shows the room name because time is the primary key. Case 1 below
				// does the reverse and shows the start time.
				map.remove(R.id.info_sessione);
				map.put(R.id.info_sessione, "_V_NOME_SALA");
				onOptionItems12Selected(ordineOraSala);
				break;
			}
			case 1: {
				ordineCorrente = item_id;
				menu_2.findItem(R.id.action_search).setEnabled(true);
				actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
				((ContainerActivity) getActivity()).collassaMenu();
				String[] ordineSalaOra = new String[] {"_V_NOME_SALA", "_ORA_INIZIO"};				
				map.remove(R.id.info_sessione);
				map.put(R.id.info_sessione, "_ORA_INIZIO");
				onOptionItems12Selected(ordineSalaOra);
				break;
			}
			case 2: {
				ordineCorrente = item_id;
				// Search is disabled for speakers and favourites, since createSessioniParser
				// filters only sessions.
				menu_2.findItem(R.id.action_search).setEnabled(false);
				riempiRelatori();
				break;
			}
			case 3: {
				ordineCorrente = item_id;
				menu_2.findItem(R.id.action_search).setEnabled(false);
				riempiPreferiti();
				break;
			}
			default:
				break;
		}
		// The search item is visible exactly when it is enabled, so switching order also shows or
		// hides it.
		menu_2.findItem(R.id.action_search).setVisible(menu_2.findItem(R.id.action_search).isEnabled());
		return super.onOptionsItemSelected(item);

	}

	@SuppressLint("UseSparseArrays")
	private void riempiPreferiti() {
		// Standard navigation hides the day tabs, since favourites are not split by day.
		actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		((ContainerActivity) getActivity()).collassaMenu();
		NodeList relazioni = domParser.getTagWithName("Relazioni")
				.getChildNodes();
		HashMap<Integer, String> mapRelazioni = new HashMap<Integer, String>();
		mapRelazioni.put(R.id.titolo_relazione, "_TITOLO");
		mapRelazioni.put(R.id.cognome_relatore, "_V_COGNOME");
		mapRelazioni.put(R.id.nome_relatore, "_V_NOME");
		HashMap<Integer, String> imgMapRelazioni = new HashMap<Integer, String>();
		imgMapRelazioni.put(R.id.img_relatore, "URL");
		try {
			// A parser over all Relazioni nodes, narrowed to the _ID_RELAZIONE values in the
			// stored favourites set. The adapter shows the title, surname, name and image URL of
			// each talk.
			WauXMLDomParser relazioniParser = new WauXMLDomParser(relazioni,
					null, null, null);
			Set<String> listaRelazioniPreferite = gestoreRelazioniPreferite
					.getListaRelazioniPreferite();
			relazioniParser.setFilter("_ID_RELAZIONE",
					listaRelazioniPreferite);
			relazioniParser.filter();
			RelazioniPreferiteAdapter relazioniAdapter = new RelazioniPreferiteAdapter(
					getActivity(), R.layout.relazione_list_item, mapRelazioni,
					imgMapRelazioni, idEvento, relazioniParser);
			setListAdapter(relazioniAdapter);
			try {
				((MyListView) getListView()).invalidateSectionIndexer();
			} catch (IllegalStateException e) {
				// non fare niente
			}
		} catch (ParserConfigurationException e) {
			ContainerActivity.handleException(e);
		} catch (SAXException e) {
			ContainerActivity.handleException(e);
		} catch (IOException e) {
			ContainerActivity.handleException(e);
		}
	}

	@SuppressLint("UseSparseArrays")
	private void riempiRelatori() {
		NodeList relatori = domParser.getTagWithName("Relatori")
				.getChildNodes();
		try {
			// Tabs are hidden because the speaker list is not split by day.
			getActivity().getActionBar().setNavigationMode(
					ActionBar.NAVIGATION_MODE_STANDARD);
			// Each speaker row shows Description as its title and _V_N_RELAZIONI as its subtitle,
			// with an image loaded from the URL tag.
			HashMap<Integer, String> map2 = new HashMap<Integer, String>();
			map2.put(R.id.info2_list_item_title, "Description");
			map2.put(R.id.info_list_item_subtitle, "_V_N_RELAZIONI");

			HashMap<Integer, String> imgMap = new HashMap<Integer, String>();
			imgMap.put(R.id.info2_list_item_img, "URL");
			final WauXMLDomParser relatoriParser = new WauXMLDomParser(
					relatori, null, null, null);

			final String[] ordineDescrizione = new String[] { "Description" };
			WauXMLAdapter relatoriAdapter = new WauXMLAdapter(
					getActivity(), R.layout.relatore_list_item, map2,
					imgMap, idEvento, relatoriParser) {

				@Override
				public View getView(int position, View convertView,
						ViewGroup parent) {
					View view = super.getView(position, convertView, parent);
					// The icons are shown when the flag text is "1" and hidden otherwise. When the
					// flag node is missing, the icon keeps whatever state the row view already
					// had.
					Node attoNode = relatoriParser
							.getChildWithName((Node) getItem(position),
									"_V_F_ATTOONLINE");
					if (attoNode != null)
						if ("1".equals(attoNode.getTextContent()))
							view.findViewById(R.id.icona_attionline)
									.setVisibility(View.VISIBLE);
						else
							view.findViewById(R.id.icona_attionline)
									.setVisibility(View.GONE);
					Node absNode = domParser.getChildWithName(
							(Node) getItem(position), "V_F_ABSTRACT"); 
					if (absNode != null)
						if ("1".equals(absNode.getTextContent()))
							view.findViewById(R.id.icona_abstract)
									.setVisibility(View.VISIBLE);
						else
							view.findViewById(R.id.icona_abstract)
									.setVisibility(View.GONE);
					return view;
				}
				
			};
			// Rows are sorted by Description, with headers placed in informazioni_header.
			relatoriAdapter.setIndexingActive(true);
			relatoriAdapter.setSorting(ordineDescrizione);	
			relatoriAdapter.setHeaderId(R.id.informazioni_header);
			relatoriAdapter.setHeaderVisibility(true);
			relatoriAdapter.setIniziale(true);
			setListAdapter(relatoriAdapter);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The current adapter's parser resolves the clicked row's node and its fields. What is
		// opened depends on ordineCorrente.
		WauXMLAdapter wxa = ((WauXMLAdapter) getListAdapter());
		WauXMLDomParser parser = wxa.getParser();
		Fragment newFrag;
		Bundle extras = new Bundle();
		// Index of the clicked item in the parser, found through its id. It is passed on only for
		// speaker rows.
		int posizione = parser.getItemIndexById(parser
				.getItemId((Node) wxa.getItem(position)));
		// Remembered so that after a pause setListAdapter can auto-click the same row again.
		sezioneSelezionata = position;
		final String dataString = wxa.getItemAttributeValue(position,
				"_V_D_GIORNO");
		switch (ordineCorrente) {
			case 0:
			case 1:
				// Session rows open ProgrammaRelazioneContainerFragment with the session's fields.
				// The start and end times are stored under two key names each, and _ID_SESSIONE
				// must exist or getTextContent fails.
				newFrag = new ProgrammaRelazioneContainerFragment();
				((ProgrammaRelazioneContainerFragment) newFrag).setMostraHelp(mostraHelp);
				String idSessione = parser
						.getChildWithName((Node) wxa.getItem(position),
								"_ID_SESSIONE").getTextContent();
				extras.putString("idSessione", idSessione);
				extras.putString("titolo",
						wxa.getItemAttributeValue(position, "Description"));
				extras.putString("data", dataString);
				extras.putString("inizio",
						wxa.getItemAttributeValue(position, "_ORA_INIZIO"));
				extras.putString("fine",
						wxa.getItemAttributeValue(position, "_ORA_FINE"));
				extras.putString("sala",
						wxa.getItemAttributeValue(position, "_V_NOME_SALA"));
				extras.putString("moderatori",
						wxa.getItemAttributeValue(position, "_MODERATORI"));
				extras.putString("haDomande",
						wxa.getItemAttributeValue(position, "_F_DISCUSSIONE"));
				extras.putString("oraFine",
						wxa.getItemAttributeValue(position, "_ORA_FINE"));
				extras.putString("oraInizio",
						wxa.getItemAttributeValue(position, "_ORA_INIZIO"));
				extras.putInt("verdone", verdone);
				// imposta l'espositore
				String idEspositore = wxa.getItemAttributeValue(position,
						"_V_ID_ESPOSITORE");
				try {
					// When the session has a non-empty exhibitor id, the floor-plan and exhibitor
					// extras are added and the exhibitor's Schede list is handed to the fragment.
					if (!"".equals(idEspositore)) {
						NodeList schedeList = aggiungiExtraPlanimetria(extras,
								idEspositore);
						((ProgrammaRelazioneContainerFragment) newFrag)
								.setSchedeList(schedeList);
					}

				} catch (ParserConfigurationException e) {

					e.printStackTrace();
				} catch (SAXException e) {

					e.printStackTrace();
				} catch (IOException e) {

					e.printStackTrace();
				}
				break;
			case 2:
				// Speaker rows reuse the container fragment with the speaker layout. A missing
				// name or surname becomes "", but _ID_RELATORE must exist.
				newFrag = new ProgrammaRelazioneContainerFragment();
				((ProgrammaRelazioneContainerFragment) newFrag).setMostraHelp(mostraHelp);
				Node nomeNode = parser.getChildWithName((Node) wxa.getItem(position),
						"_NOME");
				String nomeRelatore = "";
				if(nomeNode!=null)
					nomeRelatore = nomeNode.getTextContent();
				Node cognomeNode = parser.getChildWithName((Node) wxa.getItem(position),
						"_COGNOME");
				String cognomeRelatore = "";
				if(cognomeNode!=null)
					cognomeRelatore = cognomeNode.getTextContent();
				String idRelatore = parser
						.getChildWithName((Node) wxa.getItem(position),
								"_ID_RELATORE").getTextContent();
				extras.putString("idRelatore", idRelatore);
				extras.putString("nomeRelatore", nomeRelatore);
				extras.putString("cognomeRelatore", cognomeRelatore);
				extras.putInt("item_position", posizione);
				extras.putString("nome",
						wxa.getItemAttributeValue(position, "_COGNOME"));
				extras.putString("data", dataString);
				extras.putString("url", wxa.getItemAttributeValue(position,
						"URL"));
				
				
				extras.putInt("verdone", verdone);

				((ProgrammaRelazioneContainerFragment) newFrag).setlayout(R.layout.programma_relatore_layout);
				break;
			case 3:
				// Favourite rows open a single talk. Room, discussion flag and times come from the
				// talk's session, looked up by _ID_SESSIONE in a fresh parser over all Sessioni
				// nodes.
				RelazioneSpecificaFragment relspecFrag = new RelazioneSpecificaFragment();
				relspecFrag.setMostraHelp(mostraHelp);
				newFrag = relspecFrag;
				wxa.getItem(position);
				String cognomeRis = wxa.getItemAttributeValue(position,"_V_COGNOME"); 
				String nomeRis =wxa.getItemAttributeValue(position,"_V_NOME");
				extras.putString("relatore",  cognomeRis + " " + nomeRis);
				extras.putString("data", dataString);
				extras.putString("orario",
						wxa.getItemAttributeValue(position, "_ORA_INIZIO"));
				extras.putString("titolo",
						wxa.getItemAttributeValue(position, "_TITOLO"));
				String idSection = wxa.getItemAttributeValue(position,
						"_ID_SESSIONE");
				NodeList sessioni = domParser.getTagWithName("Sessioni")
						.getChildNodes();
				try {
					WauXMLDomParser sessioniParser = new WauXMLDomParser(sessioni,
							null, null, null);
					String sala = sessioniParser.getChildWithName(
							sessioniParser.getItem(idSection), "_V_NOME_SALA")
							.getTextContent();
					extras.putString("sala", sala);
					
					String domande = "0";
					Node domandeNode = sessioniParser.getChildWithName(
							sessioniParser.getItem(idSection), "_F_DISCUSSIONE");
					if(domandeNode!=null)
						domande = domandeNode.getTextContent();
					extras.putString("haDomande", domande);
					
					// The times are sent as the day and time joined by a space, in the form
					// dd/MM/yyyy HH:mm. A missing time node gives "0" after the day.
					String inizio = "0";
					Node inizioNode = sessioniParser.getChildWithName(
							sessioniParser.getItem(idSection), "_ORA_INIZIO");
					if(inizioNode!=null)
						inizio = inizioNode.getTextContent();
					extras.putString("oraInizio", dataString + " " + inizio);
					
					String fine = "0";
					Node fineNode = sessioniParser.getChildWithName(
							sessioniParser.getItem(idSection), "_ORA_FINE");
					if(fineNode!=null)
						fine= fineNode.getTextContent();
					extras.putString("oraFine", dataString + " " + fine);
					
					Node espNode = sessioniParser.getChildWithName(
							sessioniParser.getItem(idSection), "_V_ID_ESPOSITORE");
					if(espNode!=null){
						String idEspositore2 = espNode.getTextContent();
						if (!"".equals(idEspositore2)) {
							NodeList schedeList = aggiungiExtraPlanimetria(
									extras, idEspositore2);
							((RelazioneSpecificaFragment) newFrag)
									.setSchedeList(schedeList);
						}
					}

					
				} catch (Exception e) {
					ContainerActivity.handleException(e);
				}

				extras.putString("id_relazione",
						wxa.getItemAttributeValue(position, "_ID_RELAZIONE"));
				// The online-paper extras, the old talk id and the serial number, are added only
				// when _F_ATTOONLINE is exactly "30".
				boolean haAtto = "30".equals(wxa
						.getItemAttributeValue(position, "_F_ATTOONLINE"));
				extras.putBoolean("haAtto", haAtto);
				if (haAtto) {
					extras.putString("idRelazioneOld", wxa
							.getItemAttributeValue(position,
									"_ID_RELAZIONE_OLD"));
					extras.putString("serialNumber",
							getArguments().getString("serialNumber"));
				}
				extras.putString("abstractPath", wxa
						.getItemAttributeValue(position, "_ABSTRACT_PATH"));
				// When the row view carries a String[] tag, index 1 is the image URL and index 0
				// is the local path. Otherwise the URL attribute is used and the path is built as
				// files dir / idEvento / "img_" followed by name and surname.
				extras.putString("url",
						v.getTag() != null ? ((String[]) v.getTag())[1] : wxa
								.getItemAttributeValue(position, "URL"));
				extras.putString("path",
						v.getTag() != null ? ((String[]) v.getTag())[0]
								: getActivity().getFilesDir().getAbsolutePath()
										+ File.separator + idEvento
										+ File.separator + "img_"
										+ wxa.getItemAttributeValue(position,
												"_NOME")
										+ wxa.getItemAttributeValue(position,
												"_COGNOME"));

				break;
			default:
				return;
		}
		// The serial number from this fragment's arguments is added for every case that reaches
		// here.
		extras.putString("serialNumber",
				getArguments().getString("serialNumber"));
		newFrag.setArguments(extras);
		// Only the container fragment receives the parsed tree. The single-talk fragment gets what
		// it needs through the bundle and the Schede list.
		if(newFrag.getClass().equals(ProgrammaRelazioneContainerFragment.class))
			((ProgrammaRelazioneContainerFragment) newFrag)
					.setDomParser(domParser);
		mCallback.onFragmentItemSelected(newFrag, getId());

	}

	// Looks up the exhibitor with the given id in the cached Sale parser and writes its floor-plan
	// id, coordinates, plan image URL, title and contact fields into extras. It returns the
	// exhibitor's Schede children. The Schede, _COORDINATAX, _COORDINATAY, Planimetria and _TITOLO
	// children are read without null checks.
	private NodeList aggiungiExtraPlanimetria(Bundle extras, String idEspositore)
			throws ParserConfigurationException, SAXException, IOException {
		WauXMLDomParser parser = getSaleParser();
		Node espositore = parser.getItem(idEspositore);
		NodeList schedeList = parser.getChildWithName(espositore, "Schede").getChildNodes();
		Node planimNode = parser.getChildWithName(espositore, "Planimetria");
		if(planimNode!=null){
			Node planimIdNode = parser.getChildWithName(planimNode, "_ID_PLANIMETRIA");
			if(planimIdNode!=null){
				String planimetria = planimIdNode.getTextContent();
				extras.putString("planimetria", planimetria);
			}
		}

		String centerX = parser.getChildWithName(espositore, "_COORDINATAX")
				.getTextContent();
		String centerY = parser.getChildWithName(espositore, "_COORDINATAY")
				.getTextContent();
		// With at most one scheda, that scheda's description and external-link flag are copied
		// into extras. Both are skipped when the node is missing.
		if (schedeList.getLength() <= 1) {
			Node descrizioneNode = parser.getChildWithName(schedeList.item(0),
					"_DESCRIZIONE");
			if(descrizioneNode!=null){
				String desc = descrizioneNode.getTextContent();
				extras.putString("plan_descrizione", desc);
			}
			Node fNode = parser.getChildWithName(schedeList.item(0),
					"_F_LINK_ESTERNI_DESCRIZIONE");
			if(fNode!=null){
				String fString = fNode.getTextContent();
				extras.putString("plan_fLinkEsterni", fString);
			}
		}
		WauXMLDomParser planParser;
		NodeList datiPlan = parser.getChildWithName(espositore, "Planimetria")
				.getChildNodes();
		try {
			// The plan URL is read in its own try block, so a failure there is reported and the
			// remaining extras are still written.
			planParser = new WauXMLDomParser(datiPlan, null, null, null);
			extras.putString("plan_URL", planParser.getDirectChild("URL")
					.getTextContent());
		} catch (Exception e) {
			ContainerActivity.handleException(e);
		}
		extras.putString("plan_centerX", centerX);
		extras.putString("plan_centerY", centerY);
		extras.putString("plan_titolo", parser.getChildWithName(espositore,
				"_TITOLO").getTextContent());
		// Label/value pairs for the detail screen, in a fixed order. A missing tag gives "" so
		// every label is always present. An ArrayList of String arrays can be stored with
		// putSerializable.
		ArrayList<String[]> map = new ArrayList<String[]>();
		map.add(new String[] {
				"Titolo",
				parser.getChildWithName(espositore, "_TITOLO") == null ? ""
						: parser.getChildWithName(espositore, "_TITOLO")
								.getTextContent() });
		map.add(new String[] {
				"Descrizione",
				parser.getChildWithName(espositore, "_V_DESCRIZIONE") == null ? ""
						: parser.getChildWithName(espositore, "_V_DESCRIZIONE")
								.getTextContent() });
		map.add(new String[] {
				"Stand",
				parser.getChildWithName(espositore, "_PADIGLIONE") == null ? ""
						: parser.getChildWithName(espositore, "_PADIGLIONE")
								.getTextContent() });
		map.add(new String[] {
				"Web",
				parser.getChildWithName(espositore, "_WEB") == null ? "" : parser.getChildWithName(espositore, "_WEB").getTextContent() });
		map.add(new String[] {
				"Email",
				parser.getChildWithName(espositore, "_EMAIL") == null ? "" : parser.getChildWithName(espositore, "_EMAIL").getTextContent() });
		map.add(new String[] {
				"Telefono",
				parser.getChildWithName(espositore, "_TELEFONO") == null ? "" : parser.getChildWithName(espositore, "_TELEFONO").getTextContent() });
		map.add(new String[] {
				"Fax",
				parser.getChildWithName(espositore, "_FAX") == null ? "" : parser.getChildWithName(espositore, "_FAX").getTextContent() });
		map.add(new String[] {
				"Contatto",
				parser.getChildWithName(espositore, "_CONTATTO") == null ? "" : parser.getChildWithName(espositore, "_CONTATTO").getTextContent() });
		extras.putSerializable("plan_campi", map);
		extras.putString("idEspositore", idEspositore);

		return schedeList;
	}

	// Fills the list with the selected day's sessions, narrowed by any pending search text, and
	// sorted by ordine with the first key as primary. Session rows use programma_header for
	// section headers. The progress dialog is dismissed on both success and failure.
	private void onOptionItems12Selected(final String[] ordine) {
		try {
				Log.i("PROGRAMMA", "parser sessioni");
				// The stored text is upper-cased so the search in createSessioniParser compares
				// case-insensitively against upper-cased descriptions and names.
				WauXMLDomParser sessioniParser = createSessioniParser(testoRicerca
						.toUpperCase());
				
				Log.i("PROGRAMMA","parsate le sessioni n="+sessioniParser.getItemsLength());
				setListAdapter(new WauXMLAdapter(getActivity(),
				R.layout.programma_list_item, map,
				sessioniParser, ordine, 
				R.id.programma_header,true,null,null) {
							
							@Override
							public View getView(int position,
									View convertView, ViewGroup parent) {
								
								View v = super.getView(position, convertView,
										parent);
								// Both flags are read from the row's node through domParser.
								// getTextContent is called on the result, so every session node
								// needs _V_F_ATTOONLINE and _V_F_ABSTRACT children.
								if ("1".equals(domParser.getChildWithName((Node) getItem(position),
										"_V_F_ATTOONLINE").getTextContent()))
									v.findViewById(R.id.icona_attionline).setVisibility(
											View.VISIBLE);
								if ("1".equals(domParser.getChildWithName((Node) getItem(position),
										"_V_F_ABSTRACT").getTextContent()))
									v.findViewById(R.id.icona_abstract).setVisibility(
											View.VISIBLE);

								return v;
							}
							
							@Override
							public Object getItem(int position) {
								return super.getItem(position);
							}
						});
				((WauXMLAdapter) getListAdapter()).notifyDataSetChanged();
				Log.i("PROGRAMMA","NOTIFICATO CAMBIAMENTO");
				Log.i("PROGRAMMA", "settato adapter");
				try {
					((MyListView) getListView())
							.invalidateSectionIndexer();
					Log.i("PROGRAMMA", "invalidateSectionIndexer");
				} catch (IllegalStateException e) {
					// non fare niente
				}
				Log.i("PROGRAMMA", "dismissing dialog :"+dialog);
				if (dialog!=null) {
					dialog.dismiss();
				}
		}catch(Exception e){
			ContainerActivity.handleException(e);
			if (dialog!=null) {
				dialog.dismiss();
			}
		}
		
	}
	
	@Override
	public void onSezioneCambiata(TipoSezione tipo) {
		// Only a change to the programme section reloads. The order is reset to time order, so
		// getFile rebuilds the day tabs.
		if (tipo == TipoSezione.PROGRAMMA) {
			ordineCorrente=0;
			getFile();
		}
	}
	@Override
	public void setListAdapter(ListAdapter adapter) {
		// Every list change in this fragment passes through here, so the indexer rebuild and
		// search reset below apply to all modes.
		super.setListAdapter(adapter);
		try {
			((MyListView) getListView()).invalidateSectionIndexer();
		} catch (IllegalStateException e) {
			// non fare niente
		}
		// On non-phone layouts for a real event, the first adapter after a pause or a tab change
		// clicks the row at sezioneSelezionataPause. The click is skipped when fragment_container2
		// already holds a fragment, but clickPerformed is set in either case.
		if (!clickPerformed && !getResources().getString(R.string.deviceName)
				.equals("PHONE")
				&& !idEvento.equals("")
				&& !idEvento.equals("appMULTI")) {
			ListView lista = getListView();
			if(getFragmentManager().findFragmentById(R.id.fragment_container2)==null){
				lista.performItemClick(lista,
						sezioneSelezionataPause,
						lista.getItemIdAtPosition(sezioneSelezionataPause));
			}
			clickPerformed=true;
		}
		// The search text is consumed here, so the next fill without a new query lists the whole
		// day again.
		testoRicerca="";
	}

	// Returns the parser for the day at tab_selected. With non-empty text, it keeps a session when
	// its Description contains the text or when any of its talks matches. Talks are checked on
	// Description, on name plus surname joined without a space, and on surname. Example: name "AB"
	// and surname "CD" join to "ABCD", so "BC" matches but "AB CD" does not. On any error it falls
	// back to an unfiltered day parser.
	public WauXMLDomParser createSessioniParser(final String testoRicerca) {
		Node father = domParser.getTagWithName("Sessioni");

		ArrayList<String> filteredItems = new ArrayList<String>();

		NodeList sessioni = father.getChildNodes();
		final String testo = testoRicerca.toUpperCase();
		WauXMLDomParser tmpSessioniParser = null;
		Log.w("RICERCA", "TestoCercato: " + testo);
		if (!"".equals(testo)) {
			WauXMLDomParser tutteSessioniParser = null;
			try {
				// The cached day parser is reused, and its saved filter is restored before
				// scanning, so a new search runs over the day's base list rather than over the
				// last search result.
				tmpSessioniParser = sessioniParser
						.get(giorniTab.get(tab_selected));
				if (tmpSessioniParser == null) {
					tmpSessioniParser = new WauXMLDomParser(sessioni, null,
							"_V_D_GIORNO", giorniTab.get(tab_selected));
					sessioniParser.put(giorniTab
							.get(tab_selected), tmpSessioniParser);
				}
				tmpSessioniParser.setFilteredItems(sessioniFiltri.get(giorniTab
						.get(tab_selected)));				
				tutteSessioniParser = tmpSessioniParser;
			} catch (Exception e) {
				ContainerActivity.handleException(e);
				try {
					tmpSessioniParser = new WauXMLDomParser(sessioni, null,
							"_V_D_GIORNO", giorniTab
									.get(tab_selected));
				} catch (Exception e1) {
					ContainerActivity.handleException(e1);
					tmpSessioniParser = null;
				}
				// If the day parser cannot be prepared, a fresh unfiltered one is returned without
				// attempting the search.
				return tmpSessioniParser;
			}
			

			try {
				// Iterates only over currently visible items, mapping the filtered index to an
				// item id and then to the node.
				for (int i = 0; i < tutteSessioniParser.getItemsLength(); i++) {
					Node sessione = tutteSessioniParser.getItem(tutteSessioniParser
							.getItemIdByFilteredIndex(i));
					
					String descrSessione = tutteSessioniParser.getChildWithName(sessione,
							"Description").getTextContent();					
					descrSessione = descrSessione.toUpperCase();					
					Log.w("RICERCA", "Descrizione SESSIONE: " + descrSessione);
					if (descrSessione.contains(testo)) {
						Log.w("RICERCA", "La sessione contiene il testo");
						filteredItems.add(tutteSessioniParser.getChildWithName(
								sessione, "_ID_SESSIONE").getTextContent());
					} else {
						Log.w("RICERCA", "La sessione NON contiene il testo");
						// verifica che nelle sessione ci sia qualche relatore
						// corrispondente alla ricerca
						String idSessione = tutteSessioniParser.getChildWithName(
								sessione, "_ID_SESSIONE").getTextContent();
						
						// The talks of each session are parsed once and cached by session id for
						// later searches.
						WauXMLDomParser relazioniParser = this.relazioniParser
								.get(idSessione);
						if (relazioniParser == null) {
							NodeList relazioni = domParser.getTagWithName("Relazioni")
									.getChildNodes();
							relazioniParser = new WauXMLDomParser(relazioni,
									null, "_ID_SESSIONE", idSessione);
							this.relazioniParser.put(idSessione, relazioniParser);
						}
						boolean testoInRelazione = false;
						for (int j = 0; j < relazioniParser.getItemsLength(); j++) {
							Node relazione = relazioniParser
									.getItem(relazioniParser
											.getItemIdByFilteredIndex(j));
							
							String descrRelazione = "";
							// Missing talk fields are caught and left as "", so a talk without a
							// name or description can still match on its other fields.
							try{
								descrRelazione = relazioniParser.getChildWithName(relazione,
									"Description").getTextContent();
								descrRelazione = descrRelazione.toUpperCase();
							}catch(Exception e){
												
							}
							String nomeRelatore="";
							try{
								nomeRelatore =  relazioniParser.getChildWithName(
									relazione, "_V_NOME").getTextContent();
							nomeRelatore = nomeRelatore.toUpperCase();
							}catch(Exception e){
							}
							
							String cognomeRelatore = "";
							try{
								cognomeRelatore = relazioniParser.getChildWithName(
								relazione, "_V_COGNOME").getTextContent();
							cognomeRelatore = cognomeRelatore.toUpperCase();
							}catch (Exception e){
								
							}
							
							Log.w("RICERCA", "RELAZIONE: " + descrRelazione + " NOME: " + nomeRelatore + " COGNOME: " + cognomeRelatore);
							if (descrRelazione.contains(testo) || (nomeRelatore + "" + cognomeRelatore).contains(testo) || cognomeRelatore.contains(testo)) {
								Log.w("RICERCA", "La RELAZIONE contiene il testo");
								filteredItems.add(idSessione);
								testoInRelazione = true;
							}
							// The first matching talk adds the session id once and ends the scan
							// of that session.
							if (testoInRelazione) {
								break;
							}
						}

					}
				}
				// The match list becomes the cached day parser's filter. It stays there until the
				// no-search path restores the saved list.
				tmpSessioniParser.setFilteredItems(filteredItems);
			} catch (Exception e) {
				ContainerActivity.handleException(e);
				try {
					tmpSessioniParser = new WauXMLDomParser(sessioni, null,
							"_V_D_GIORNO", giorniTab
									.get(tab_selected));
				} catch (Exception e1) {
					ContainerActivity.handleException(e1);
					tmpSessioniParser = null;
				}
			}
		} else {
			ArrayList<String> tmpSessioniFiltro = null;
			try {
				if (sessioniParser != null) {
					tmpSessioniParser = sessioniParser.get(giorniTab
							.get(tab_selected));
					tmpSessioniFiltro = sessioniFiltri.get(giorniTab
							.get(tab_selected));
				}
				// First use of a day: the parser is built, and its initial filtered list is saved
				// in sessioniFiltri before being cached, so later calls can reset to it.
				if (tmpSessioniParser == null) {
					tmpSessioniParser = new WauXMLDomParser(sessioni, null,
							"_V_D_GIORNO", giorniTab
									.get(tab_selected));
					tmpSessioniFiltro = tmpSessioniParser.getFilteredItems();
					sessioniParser.put(giorniTab
							.get(tab_selected), tmpSessioniParser);
					sessioniFiltri.put(giorniTab
							.get(tab_selected), tmpSessioniFiltro);
				}
				// Reapplying the saved list undoes any filter left behind by an earlier search on
				// this day.
				tmpSessioniParser.setFilteredItems(tmpSessioniFiltro);
			} catch (Exception e) {
				ContainerActivity.handleException(e);
				tmpSessioniParser = null;
			}
		}
		return tmpSessioniParser;
	}

	private WauXMLDomParser getSaleParser()
			throws ParserConfigurationException, SAXException, IOException {
		// Built once from the Sale children and then cached. refreshContent clears domParser and
		// the session and talk caches but does not reset this field.
		Node father = domParser.getTagWithName("Sale");
		NodeList sessioni = father.getChildNodes();
		if (saleParser == null) {
			saleParser = new WauXMLDomParser(sessioni, null, null, null);
		}
		return saleParser;
	}

	public void filter(String testo) {
		if (testo != null && !testo.equals("")) {
			WauXMLAdapter adapter = (WauXMLAdapter) getListAdapter();
			int count = getListAdapter().getCount();
			for (int i = 0; i < count; i++) {
				String descrizione1 = adapter.getItemAttributeValue(i,
						"Description");
				if (descrizione1.contains(testo)) {
				}
			}
		}
	}

	// raccoglie ricorsivamente le view figlie della classe indicata
	public static <V extends View> Collection<V> findChildrenByClass(
			ViewGroup viewGroup, Class<V> clazz) {
		// Starts with an empty list that the recursive helper fills in place.
		return gatherChildrenByClass(viewGroup, clazz,
				new ArrayList<V>());
	}

	// Pre-order walk over the children of viewGroup, not over viewGroup itself. Each child is
	// added when it is an instance of clazz, and the walk then descends into it if it is a
	// ViewGroup, so matches nested in matching groups are also collected.
	private static <V extends View> Collection<V> gatherChildrenByClass(
			ViewGroup viewGroup, Class<V> clazz, Collection<V> childrenFound) {

		for (int i = 0; i < viewGroup.getChildCount(); i++) {
			final View child = viewGroup.getChildAt(i);
			if (clazz.isAssignableFrom(child.getClass())) {
				// The unchecked cast is backed by the isAssignableFrom test on the child's runtime
				// class.
				childrenFound.add((V) child);
			}
			if (child instanceof ViewGroup) {
				gatherChildrenByClass((ViewGroup) child, clazz, childrenFound);
			}
		}

		return childrenFound;
	}
	public Boolean getMostraHelp() {
		return mostraHelp;
	}
	// Read by onCreateOptionsMenu to decide whether the help item appears, and passed on to every
	// detail fragment this one opens.
	public void setMostraHelp(Boolean mostraHelp) {
		this.mostraHelp = mostraHelp;
	}

}
