/*
 * Shows one category's events from an XML feed, split by date into all, past, current and future
 * groups. In tab mode onResume builds four action-bar tabs whose listener calls caricaLista; the
 * first load runs caricaLista, then a finder task, then scaricataLista, which stores the parser
 * and selects a tab, and that selection calls caricaLista again to filter and set the adapter.
 * Ordering D has no tabs and always shows the full list. The aggiornamentoSezione and prendiOnline
 * flags, set by refresh and data-change notifications, decide whether a reselected tab reloads and
 * whether data is downloaded.
 */
package com.pellaTia.apptc20.fragments;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.androidAppUtils.OnlineFinder;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.activities.GoogleAnalyticsApp;
import com.pellaTia.apptc20.activities.PreLoginActivity;
import com.pellaTia.apptc20.adapter.EventiAdapter;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.notifiche_push.GestoreSottoscrizioni;
import com.pellaTia.apptc20.xml.WauXMLAdapter;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.FileInputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.w3c.dom.Node;

/**
 * Registers with CentraleNotificheDatiCambiati while resumed, so that changes to event data
 * reported there rebuild the list, and unregisters in onPause.
 */
@SuppressLint({"SimpleDateFormat", "UseSparseArrays"})
public class EventiMultiFragment extends SectionFragment implements SezioneCambiataListener {
    private String idEvento;
    private SharedPreferences prefs;
    // Cache of date groups filled by dividiPerData under the keys "Passati", "Presenti", "Futuri"
    // and "Tutti"; a getter recomputes all four only when its own key is missing.
    private HashMap<String, ArrayList<String>> filtri = new HashMap<String, ArrayList<String>>();
    // True while the list is being rebuilt for a refresh or data change; it makes onTabReselected
    // reload and makes scaricataLista keep the current tab instead of choosing one. caricaLista
    // and the finder callbacks set it back to false.
    private boolean aggiornamentoSezione = false;
    // Set only by refreshContent; when true, the next load without a parser deletes cached event
    // logos and downloads the XML online instead of reading the local file. The online callback
    // clears it.
    private boolean prendiOnline = false;
    // The tab object itself is removed in onPause, so onResume matches the rebuilt tabs against it
    // by text.
    private ActionBar.Tab tabInPause;
    // Set in onPause and cleared by the next onResume that rebuilds the tabs, which then restores
    // tabInPause.
    private boolean paused = false;
    // Used as the value the parser filters on in field _V_ID_CATEGORIA_APP.
    private String categoria;
    // T, P, R and F select tabs 0 to 3, D shows only the full list with no tabs, and any other
    // value lets scaricataLista choose a tab from the data.
    private String ordinamento;
    private ProgressDialog dialog;
    // Text of the last submitted query, passed to every new EventiAdapter; empty until a query is
    // submitted.
    private String testoRicerca = "";
    // Colour for selected tab text and the stacked bar background.
    private int verdino;
    // Colour for tab borders, unselected tab text, the selected tab fill and the search icon tint.
    private int verdone;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.domParser = null;
        // Preferences are read once here, so colour or event changes apply only when the fragment
        // is created again.
        this.prefs = getActivity().getSharedPreferences(
				"com.pellaTia.apptc20", Context.MODE_PRIVATE);
		this.idEvento = this.prefs.getString(
				"com.pellaTia.apptc20.ID_EVENTO", "");

		// Each colour is looked up first under the current event's key, then under the appMULTI
		// key, and falls back to the light background colour.
		verdino = this.prefs.getInt("com.pellaTia.apptc20." +"SFONDO" +this.idEvento,
				this.prefs.getInt("com.pellaTia.apptc20." +"SFONDO" +"appMULTI", 
					getResources().getColor(android.R.color.background_light)));
		verdone = this.prefs.getInt("com.pellaTia.apptc20." +"PRINCIPALE" +this.idEvento, 
				this.prefs.getInt("com.pellaTia.apptc20." +"PRINCIPALE" +"appMULTI",
						getResources().getColor(android.R.color.background_light)));
        // getArguments() must be non-null; missing keys give empty strings, which select no fixed
        // ordering.
        this.categoria = this.getArguments().getString("idCat","");
        this.ordinamento = this.getArguments().getString("ordinamento","");
        // The dialog is shown right away and dismissed once the adapter is set or loading fails, or in onPause.
        this.dialog = new ProgressDialog(this.getActivity());
        dialog.setIndeterminate(true);
        dialog.show();
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	final ActionBar actionbar = this.getActivity().getActionBar();
        // With ordering D the whole list is loaded without tabs; the first call finds no parser
        // and so starts the file load.
        if("D".equals(this.ordinamento)) {
            this.getActivity().getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            try {
                this.caricaLista(this.getResources().getString(R.string.tutti));
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
            ActionBar.TabListener tabListener = new ActionBar.TabListener() {
                // Unselected tabs go back to outline style: transparent fill with verdone border
                // and text.
                @Override
                public void onTabUnselected(ActionBar.Tab arg0, FragmentTransaction arg1) {
                    TextView tv = (TextView) arg0.getCustomView();
                    tv.setTextColor(verdone);
                    GradientDrawable dw = (GradientDrawable) tv.getBackground();
                    dw.setColor(getResources().getColor(android.R.color.transparent));
                    dw.setStroke(2,verdone);
                }
                // Selection fills the tab with verdone and rebuilds the list for the tab's text,
                // which must equal one of the four resource strings for a date filter to be
                // applied.
                @Override
                public void onTabSelected(ActionBar.Tab arg0, FragmentTransaction arg1) {
                    TextView tv = (TextView) arg0.getCustomView();
                    tv.setTextColor(verdino);
                    GradientDrawable dw = (GradientDrawable) tv.getBackground();
                    dw.setColor(verdone);
                    try {
                        caricaLista((String)arg0.getText());
                    } catch (Exception e) {
                        ContainerActivity.handleException(e);
                    }
                }
                // Selecting a tab that is already selected lands here; refreshContent,
                // onSezioneCambiata and scaricataLista raise aggiornamentoSezione before select()
                // so the list reloads, while other reselections do nothing.
                @Override
                public void onTabReselected(ActionBar.Tab arg0, FragmentTransaction arg1) {
                	if(aggiornamentoSezione)
                	{
                        TextView tv = (TextView) arg0.getCustomView();
                        tv.setTextColor(verdino);
                        GradientDrawable dw = (GradientDrawable) tv.getBackground();
                        dw.setColor(verdone);
                        try {
                            caricaLista((String)arg0.getText());
                        } catch (Exception e) {
                            ContainerActivity.handleException(e);
                        }
                	}
                }        
            };
            // Tabs are built only when none exist; onPause removes them all, so every resume after
            // a pause rebuilds them here.
            if (actionbar.getTabCount()==0) {
                String[] tabs = {
                        this.getResources().getString(R.string.tutti),
                        this.getResources().getString(R.string.passati),
                        this.getResources().getString(R.string.presenti),
                        this.getResources().getString(R.string.futuri)
                };
                for(int i=0;i< tabs.length;i++) {
                    TextView tv = new TextView(this.getActivity());
    			    tv.setTextColor(verdone);
                    // The background must be a GradientDrawable from empty_rounded_corners, since
                    // the listener casts it to change fill and stroke.
                    tv.setBackgroundResource(R.drawable.empty_rounded_corners);
                    GradientDrawable drawable1 = (GradientDrawable)tv.getBackground();
                	drawable1.setStroke(2, verdone);
                	drawable1.setColor(this.getResources().getColor(android.R.color.transparent));
                	tv.setGravity(Gravity.CENTER);
                    tv.setPadding(5, 5, 5, 5);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    params.setMargins(0, 10, 0, 10);
                    tv.setLayoutParams(params);
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    ActionBar.Tab t = actionbar.newTab();
                    t.setCustomView(tv);
                    tv.setText(Html.fromHtml(tabs[i]).toString());
	                // Tabs are added without being selected; the first selection comes from
	                // scaricataLista or from the paused-tab restore below.
	                actionbar.addTab(t
	                		.setText(Html.fromHtml(tabs[i]).toString())
	                		.setTabListener(tabListener),i,false);
                }
                // With no parser the raw tutti string is passed as the tab; the load is
                // asynchronous and scaricataLista then selects the real tab.
                if(this.domParser==null) {
                    try {
                        this.caricaLista(tabs[0]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The loop keeps the last tab whose text equals the saved one; with no match,
                // selectTab receives null.
                if(this.paused) {
                    this.paused = false;
                    ActionBar.Tab daSelezionare = null;
                    for(int i=0;i<actionbar.getTabCount();i++) {
                        if(this.tabInPause!=null && actionbar.getTabAt(i).getText().equals(this.tabInPause.getText()))
                            daSelezionare = actionbar.getTabAt(i);
                    }
                    actionbar.selectTab(daSelezionare);
                }
            }
        }
        // Runs in both modes; the listener added here is removed in onPause.
        ColorDrawable color = new ColorDrawable(verdino);
        actionbar.setStackedBackgroundDrawable(color);
        CentraleNotificheDatiCambiati.getInstance(this.getActivity()).addListener(this);
    }
    
    @Override
	public void onCreateOptionsMenu(final Menu menu1, MenuInflater inflater) {
		inflater.inflate(R.menu.eventi_actionbar_menu, menu1);	
		Drawable searchDrawable = this.getResources().getDrawable(android.R.drawable.ic_menu_search);
		// MULTIPLY tints the stock search icon with verdone.
		searchDrawable.setColorFilter(this.verdone, PorterDuff.Mode.MULTIPLY);
		menu1.findItem(R.id.action_search).setIcon(searchDrawable);
		final SearchView search = (SearchView) menu1.findItem(R.id.action_search).getActionView();
		// The large max width lets the expanded SearchView take all the width the bar offers.
		search.setMaxWidth(5000);
		search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
		    @Override
		    public boolean onQueryTextSubmit(String query) {
		    	// The list of the current tab is built again, its adapter taking testoRicerca.
		    	testoRicerca = query;
		    	menu1.findItem(R.id.action_search).collapseActionView();
		    	try {
		    		// In tab mode the selected tab's text picks the filter, so a tab must be
		    		// selected when a query is submitted.
		    		caricaLista("D".equals(ordinamento) ? getResources().getString(R.string.tutti) : (String) getActivity().getActionBar().getSelectedTab().getText());
		    	} catch (Exception e) {
		    		ContainerActivity.handleException(e);
		    	}
				// Returning false lets SearchView also run its default submit handling after the
				// reload.
				return false;
		    }
		    @Override
		    public boolean onQueryTextChange(String newText) {
		        // Typing alone filters nothing; only a submit reloads the list.
		        return false;
		    }
		});  
		super.onCreateOptionsMenu(menu1, inflater);
	}
    
    // Without a parser it starts an asynchronous load whose callback calls scaricataLista, which
    // comes back here once the parser exists; with a parser it applies the tab's date group and
    // sets a new adapter. It throws whatever dividiPerData or resource lookups throw.
    private void caricaLista(final String tab) throws Exception {
    	Log.w("EVENTI","chiamata caricoLista su "+tab);
        if(this.domParser==null) {
        	Log.w("EVENTI","caricoLista");
        	if(prendiOnline) {
        		// Cached logo images under appMULTI/loghiEventi are deleted before an online
        		// fetch, files first because File.delete removes only empty directories.
        		File immaginiDir = new File(getActivity().getFilesDir().getAbsolutePath() + File.separator + "appMULTI" + File.separator + "loghiEventi");
            	if (immaginiDir.isDirectory()) {
        			File[] files = immaginiDir.listFiles();
        		    for (File immagine : files)
        		        immagine.delete();
        		}
            	immaginiDir.delete();
        		// Both finders run with key "EVENTI"; a null result file is turned into an empty
        		// list by scaricataLista.
        		new OnlineFinder(this.getActivity()) {
                    @Override
                    protected void onPostExecute(File result) {
                        super.onPostExecute(result);
                    	scaricataLista(tab, result);
                    	aggiornamentoSezione = false;
                    	prendiOnline = false;
                    	// Only this online path stops the swipe refresh indicator, since only
                    	// refreshContent sets prendiOnline.
                    	mSwipeRefreshLayout.setRefreshing(false);
                    	Log.w("EVENTI","aggsezione = false dom null");
                    }
                }.execute("EVENTI");
        	}
        	else {
	        	new FileFinder(this.getActivity()) {
	                @Override
	                protected void onPostExecute(File result) {
	                    super.onPostExecute(result);
	                    scaricataLista(tab, result);
	                    aggiornamentoSezione = false;
	                    Log.w("EVENTI","aggsezione = false dom null");
	                }
	            }.execute("EVENTI");
        	}
        }        
        else {
        	Log.w("EVENTI","lista caricata");
        	// A tab text matching none of the four strings leaves the parser's filtered items as
        	// they were.
        	if(this.getResources().getString(R.string.tutti).equals(tab)) {
        		this.domParser.setFilteredItems(this.getEventiTutti(this.domParser));
        		Log.w("EVENTI","dati eventi tutti");
        	}
        	else if(this.getResources().getString(R.string.passati).equals(tab)) {
        		this.domParser.setFilteredItems(this.getEventiPassati(this.domParser));
        		Log.w("EVENTI","dati eventi passati");
        	}
        	else if(this.getResources().getString(R.string.presenti).equals(tab)) {
        		this.domParser.setFilteredItems(this.getEventiPresenti(this.domParser));
        		Log.w("EVENTI","dati eventi presenti");
        	}
        	else if(this.getResources().getString(R.string.futuri).equals(tab)) {
        		this.domParser.setFilteredItems(this.getEventiFuturi(this.domParser));
        		Log.w("EVENTI","dati eventi futuri");
        	}
        	
        	Log.w("EVENTI","faccio adapter");
	        // Maps each row view id to the XML field it shows: title and venue.
	        HashMap<Integer, String> map = new HashMap<Integer, String>();
	        map.put(R.id.eventi_list_item_title, "_TITOLO_EVENTO");
	        map.put(R.id.eventi_list_item_luogo, "_V_SEDE_EVENTO");
	        WauXMLAdapter adapter = new EventiAdapter(this.getActivity(),
	                map, this.domParser,this.testoRicerca);
	
	        Log.w("EVENTI","metto l'adapter");
	        // A new adapter is built on every call, so the current search text and filter are both
	        // applied.
	        this.setListAdapter(adapter);
			Log.w("EVENTI","messo adapter");
			if(this.dialog!=null) {
				this.dialog.dismiss();  
			}
			this.aggiornamentoSezione = false;
			Log.w("EVENTI","aggsezione = false dom diverso null");
        }
    }
    
    // Parses the file from a finder task, filtered to this category, stores the parser, then
    // either picks a starting tab or, during an update, rebuilds the list for the tab that asked.
    // A null file gives an empty list; a file that fails to parse is deleted and a toast asks the
    // user to reopen the section.
    private void scaricataLista(String tab, File result) {
    	Log.w("EVENTI","parso lista");
        if(result!=null) {
            try {
                WauXMLDomParser parser = new WauXMLDomParser(null,
                		new FileInputStream(result),"_V_ID_CATEGORIA_APP",EventiMultiFragment.this.categoria);
                this.domParser = parser;
                if(!this.aggiornamentoSezione) {
                	Log.w("EVENTI","ho parsato, scelgo la tab da selezionare");
                    //decido la tab in cui mettermi in base all'ordinamento o a
                	//cosa c'è nell'xml scaricato
                    if("T".equals(this.ordinamento))
                        this.getActivity().getActionBar().getTabAt(0).select();
                   else if("P".equals(this.ordinamento))
                        this.getActivity().getActionBar().getTabAt(1).select();
                    else if("R".equals(this.ordinamento))
                        this.getActivity().getActionBar().getTabAt(2).select();
                    else if("F".equals(this.ordinamento))
                        this.getActivity().getActionBar().getTabAt(3).select();
                    else if("D".equals(this.ordinamento))
                        this.caricaLista(this.getResources().getString(R.string.tutti));
                    else if(parser.getItemsLength()<6) { //con meno di 6 eventi faccio selezionare tutti
                        // The flag is raised around select() so that, if tab 0 is already
                        // selected, onTabReselected still rebuilds the list.
                        this.aggiornamentoSezione = true;
                        this.getActivity().getActionBar().getTabAt(0).select();
                        Log.w("EVENTI","selezioni tutti");
                        this.aggiornamentoSezione = false;
                    }
                    else if(this.getEventiPresenti(parser).size()>0) //se c'è un evento presente lo faccio selezionare
                    {
                        // The date groups come from filtri if already cached, otherwise they are
                        // computed from this parser.
                        this.getActivity().getActionBar().getTabAt(2).select();
                        Log.w("EVENTI","selezioni presenti");
                    }
                    else if(this.getEventiFuturi(parser).size()>0) //e se no i futuri
                    {
                        this.getActivity().getActionBar().getTabAt(3).select();
                        Log.w("EVENTI","selezioni futuri");
                    }
                    else {
                    	//se non ci sono eventi atti ad essere selezionati, o tutti quelli esistenti sono finiti,
                    	// faccio selezionare tutti
                        this.aggiornamentoSezione = true;
                        this.getActivity().getActionBar().getTabAt(0).select();
                        this.aggiornamentoSezione = false;
                        Log.w("EVENTI","selezioni tutti (else)");
                    }
                }
                else
                {
                	//in aggiornamento ricarico la lista sulla tab corrente
                    EventiMultiFragment.this.caricaLista(tab);
                }
            } catch (Exception e) {
            	Log.w("EVENTI","errore in parsing");
                ContainerActivity.handleException(e);
                // The unreadable file is deleted by path; result is non-null in this branch.
                File xml = new File(result.getAbsolutePath());
                xml.delete();
                Toast.makeText(EventiMultiFragment.this.getActivity(),
                        "Errore nel file contenente gli eventi; provare a aprire nuovamente la sezione", Toast.LENGTH_LONG).show();
                if(this.dialog!=null) {
                    this.dialog.dismiss();
                }
            }
        }
        else {
        	Log.w("EVENTI","faccio adapter se il restult è null");
            // An empty adapter replaces the list, so no rows are shown.
            ListAdapter adapter = new ArrayAdapter<String>(EventiMultiFragment.this.getActivity(),
                    R.layout.espositori_list_item);
            EventiMultiFragment.this.setListAdapter(adapter);
            if(this.dialog!=null) {
                this.dialog.dismiss();
            }
        }
    }
    
    // Each of these getters fills filtri through dividiPerData only when its own group is missing,
    // then returns the cached list; on a cache hit the parser argument is not used.
    private ArrayList<String> getEventiFuturi(WauXMLDomParser parser) throws Exception {
        if(this.filtri.get("Futuri")==null)
            dividiPerData(parser);
        return this.filtri.get("Futuri");
    }
    
    private ArrayList<String> getEventiPresenti(WauXMLDomParser parser) throws Exception {
        if(this.filtri.get("Presenti")==null)
            dividiPerData(parser);
        return this.filtri.get("Presenti");
    }
    
    private ArrayList<String> getEventiPassati(WauXMLDomParser parser) throws Exception {
        if(this.filtri.get("Passati")==null)
            dividiPerData(parser);
        return this.filtri.get("Passati");
    }
    
    private ArrayList<String> getEventiTutti(WauXMLDomParser parser) throws Exception {
        if(this.filtri.get("Tutti")==null)
            dividiPerData(parser);
        return this.filtri.get("Tutti");
    }
    
    // Splits the filtered items in one pass, comparing the _D_FINE and _D_INIZIO texts as strings
    // with the current time in the same pattern, which orders correctly only if the XML uses this
    // exact zero-padded format. Past events are collected only until the first event that has not
    // ended, so items must come with every ended event first. All four filtri entries are
    // replaced.
    private void dividiPerData(WauXMLDomParser parser) throws ParseException {
        ArrayList<String> passatiList = new ArrayList<String>();
        ArrayList<String> presentiList = new ArrayList<String>();
        ArrayList<String> futuriList = new ArrayList<String>();
        ArrayList<String> tuttiList = new ArrayList<String>();
        boolean finitiPassati = false;
        SimpleDateFormat dateFormat =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date today = new Date();
        String todayString = dateFormat.format(today);
        Log.w("EVENTI","divido per data");
        for(int i=0;i<parser.getItemsLength();i++) {
            String evento = parser.getChildWithName(parser.getItem(parser.getItemIdByFilteredIndex(i)),"_ID_EVENTO").getTextContent();
            // Tutti and passati insert at the front, reversing item order, while presenti and
            // futuri keep it: items A (ended), B (running), C (not started) give passati [A],
            // presenti [B], futuri [C] and tutti [C, B, A].
            tuttiList.add(0,evento);
            if(!finitiPassati) {
                String fine = parser.getChildWithName(parser.getItem(parser.getItemIdByFilteredIndex(i)),"_D_FINE").getTextContent();
                // An end equal to now counts as not ended.
                if(fine.compareTo(todayString)<0)
                    passatiList.add(0,evento);
                else {
                    finitiPassati = true;
                    String inizio = parser.getChildWithName(parser.getItem(parser.getItemIdByFilteredIndex(i)),"_D_INIZIO").getTextContent();
                    // A start equal to now counts as present.
                    if(inizio.compareTo(todayString)>0)
                        futuriList.add(evento);
                    else
                        presentiList.add(evento);
                }
            }
            else {
                String inizio = parser.getChildWithName(parser.getItem(parser.getItemIdByFilteredIndex(i)),"_D_INIZIO").getTextContent();
                if(inizio.compareTo(todayString)>0)
                    futuriList.add(evento);
                else
                    presentiList.add(evento);
            }
        }
        this.filtri.put("Passati",passatiList);
        this.filtri.put("Presenti",presentiList);
        this.filtri.put("Futuri",futuriList);
        this.filtri.put("Tutti",tuttiList);
        Log.w("EVENTI","diviso per Data");
    }
    
    
	@Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The clicked row's node is read through the adapter's parser to get its _ID_EVENTO.
        String idEvento = ((WauXMLAdapter)getListAdapter()).getParser().getChildWithName((Node)this.getListAdapter().getItem(position),"_ID_EVENTO").getTextContent();
        Intent intent = new Intent(this.getActivity(), PreLoginActivity.class);
        intent.putExtra("idEvento",idEvento);
        // NO_HISTORY keeps PreLoginActivity off the back stack once the user leaves it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        final String cat = "APP";
        final String action = "EVENTO";
        // Analytics failures are only reported, so the event still opens.
        try{
            Tracker t = ((GoogleAnalyticsApp) this.getActivity().getApplication()).getTracker(
                    GoogleAnalyticsApp.TrackerName.APP_TRACKER);
            t.send(new HitBuilders.EventBuilder()
                    .setCategory(cat)
                    .setAction(action)
                    .setLabel(idEvento)
                    .setValue(1)
                    .build());
        }
        catch(Exception e) {
            ContainerActivity.handleException(e);
        }
        this.startActivity(intent);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        this.tabInPause = this.getActivity().getActionBar().getSelectedTab();
        this.paused = true;
        // Removing the tabs is what lets onResume's tab-count check rebuild them.
        this.getActivity().getActionBar().removeAllTabs();
        this.getActivity().getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        CentraleNotificheDatiCambiati.getInstance(this.getActivity()).removeListener(this);
        // dialog is created in onCreate, so it is non-null here.
        if(this.dialog.isShowing()) {
        	this.dialog.dismiss();
        }
    }
    
    @Override
    protected boolean getRefreshingEnabled() {
        return true;
    }
    
    @Override
    protected void refreshContent() {
    	this.domParser = null;
    	// Removes the filtri entry keyed by the current tab text, or by the tutti text in D mode.
    	if("D".equals(this.ordinamento))
        	this.filtri.remove(this.getResources().getString(R.string.tutti));
    	else
    		this.filtri.remove(this.getActivity().getActionBar().getSelectedTab().getText());
        this.aggiornamentoSezione = true;
        this.prendiOnline = true;
        Log.w("EVENTI","aggsezione = true");
        if("D".equals(this.ordinamento)) {
            try {
                this.caricaLista(this.getResources().getString(R.string.tutti));
                aggiornaToken();
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else
        	this.getActivity().getActionBar().getSelectedTab().select();
    }

    // Runs push registration on a new background thread with the stored event id and the e-mail
    // stored for that id.
    private void aggiornaToken() {
    	Thread th = new Thread (new  Runnable () {
			@Override
			public void run() {
				GestoreSottoscrizioni gestore = new GestoreSottoscrizioni(getActivity());
				SharedPreferences prefs = getActivity().getSharedPreferences(
						"com.pellaTia.apptc20", Context.MODE_PRIVATE);
				String idEvento = prefs.getString(
						"com.pellaTia.apptc20.ID_EVENTO", "");
				String mail = prefs.getString(
						"com.pellaTia.apptc20.EMAIL" + idEvento, "");
				// Push registration uses event id "0" for the multi-event container. The e-mail
				// key is built from the id before it is adjusted.
				if(idEvento.equals("appMULTI"))
					idEvento = "0";
				gestore.registraIdPush(idEvento, mail);						
			}
		});
		th.start();
	}

	@Override
	public void onSezioneCambiata(Sezione.TipoSezione tipo) {
		if(tipo==Sezione.TipoSezione.ITEM_EVENTO || tipo==Sezione.TipoSezione.LISTA_EVENTI) {
	    	this.domParser = null;
	    	this.filtri.remove(this.getActivity().getActionBar().getSelectedTab().getText());
	        this.aggiornamentoSezione = true;
	        Log.w("EVENTI","aggsezione = true");
	        this.getActivity().getActionBar().getSelectedTab().select();
		}
	}
}
