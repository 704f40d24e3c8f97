/*
 * Shows the current event's exhibitor list with two action-bar tabs, Nome and Categoria, which
 * re-sort the list adapter. On each resume, caricaDati loads the exhibitor data file in the
 * background, builds an EspositoriAdapter, filters it by the optional type and then calls addTabs,
 * whose listener needs that adapter in order to sort. refreshContent follows the same path with
 * data fetched online. A row click opens either a category page or, through the static
 * preparaAperturaEspositore, a floor plan, web page, detail or multi-card fragment. Ids of opened
 * floor plans collect in planAperte, and onDestroy deletes their cached files.
 */
package com.pellaTia.apptc20.fragments;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.androidAppUtils.OnlineFinder;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.activities.GoogleAnalyticsApp;
import com.pellaTia.apptc20.adapter.EspositoriAdapter;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.xml.WauXMLAdapter;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@SuppressLint("UseSparseArrays")
/**
 * Mostra la lista degli espositori
 * 
 */
public class EspositoriListaFragment extends SectionFragment implements
		SezioneCambiataListener {

	/**
	 * Maps list-row view ids to the XML attribute each one shows; it is handed to every
	 * EspositoriAdapter this fragment builds.
	 */
	private HashMap<Integer, String> map;
	private ActionBar.TabListener tabListener;
	private int verdino;
	/**
	 * verdino is the event's background colour and verdone its main colour. Tabs swap the two
	 * between text and fill to mark the selected tab.
	 */
	private int verdone;
	/**
	 * Cleared when a tab is reselected.
	 */
	private String testoRicerca = "";
	private SharedPreferences prefs;
	private String idEvento;
	private ProgressDialog dialog;
	/**
	 * Position of the last selected or reselected tab.
	 */
	private int tabSelected = 0;
	/**
	 * Becomes true after the first onTabSelected, so the side menu is collapsed and the dialog
	 * dismissed only once per fragment instance.
	 */
	private Boolean firstTabSelected = false;
	/**
	 * Read from the "f_collassabili" argument. When true, the Categoria tab shows categories as
	 * rows to open instead of a sorted list.
	 */
	private Boolean catCollassabili;

	/**
	 * Value of "_ID_TIPO" used to filter exhibitors; null means no filter.
	 */
	private String tipo;

	private final int ID_ORD_CAT = 1;
	private final int ID_ORD_NOM = 2;

	/* se aperte tappando su espositori le planimetrie */
	private ArrayList<String> planAperte = new ArrayList<String>();

	public EspositoriListaFragment() {
	}

	/**
	 * An empty tipo leaves the field null, so no type filter is applied.
	 */
	public EspositoriListaFragment(String tipo) {
		if (!"".equals(tipo)) {
			this.tipo = tipo;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved so a recreated fragment, rebuilt through the no-argument constructor, keeps its
		// type filter.
		outState.putString("tipo", tipo);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// The saved value replaces whatever the constructor set.
			tipo = savedInstanceState.getString("tipo");
		}

		prefs = getActivity().getSharedPreferences(
				"com.pellaTia.apptc20", Context.MODE_PRIVATE);
		idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
		// Each colour falls back in order: the per-event key, then the appMULTI key, then the
		// platform light background. For example, with event id "7" it reads SFONDO7 first.
		verdino = prefs.getInt("com.pellaTia.apptc20.SFONDO" + idEvento,
				prefs.getInt("com.pellaTia.apptc20.SFONDOappMULTI",
						getResources().getColor(android.R.color.background_light)));
		verdone = prefs
				.getInt("com.pellaTia.apptc20.PRINCIPALE" + idEvento,
						prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI",
								getResources().getColor(
										android.R.color.background_light)));

		map = new HashMap<Integer, String>();
		map.put(R.id.espositori_list_item_text, "_TITOLO");
		map.put(R.id.espositori_info, "_PADIGLIONE");

		// Requires arguments to have been set on the fragment.
		catCollassabili = getArguments().getBoolean("f_collassabili", false);

		getActivity()
				.getActionBar()
				.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.i("ESPOSITORI", "OnConfigurationChanged");
	}

	/**
	 * aggiunge le tab e i listener
	 */
	private void addTabs() {

		String[] giorni = { "Nome", "Categoria" };

		ActionBar actionbar = getActivity().getActionBar();
		actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		this.tabListener = new ActionBar.TabListener() {

			@Override
			public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {

				/* collassa il menu sx la prima volta che le tabs sono cliccate */
				if (!EspositoriListaFragment.this.firstTabSelected) {
					// Assumes the host activity is a ContainerActivity.
					ContainerActivity activity = (ContainerActivity) getActivity();
					activity.collassaMenu();
					EspositoriListaFragment.this.firstTabSelected = true;
					if (dialog != null) {
						dialog.dismiss();
					}
				}

				// Reads the tab's custom TextView built in addTabs, then sets selected colours:
				// text in verdino, rounded fill in verdone.
				tabSelected = tab.getPosition();

				TextView tv = (TextView) tab.getCustomView();
				tv.setTextColor(verdino);

				GradientDrawable dw = (GradientDrawable) tv.getBackground();
				dw.setColor(verdone);

				/* recupero l'oggetto adapter */
				ListAdapter listAdapter = EspositoriListaFragment.this.getListAdapter();
				// Returns early on the ArrayAdapter fallback, so the list is left as it is.
				if (!(listAdapter instanceof EspositoriAdapter)) {
					return;
				}
				EspositoriAdapter adapter = (EspositoriAdapter) listAdapter;

				/* sulla tab categoria */
				String[] orderby = null;
				// Relies on the tab text being exactly the "Categoria" entry of giorni.
				if (((String) tab.getText()).equals("Categoria")) {
					if (catCollassabili) {
						// Collapsible mode leaves orderby null, so the list switches to category
						// rows rather than a two-key sort.
						adapter.setShowCategorie(catCollassabili);
						adapter.setHeaderVisibility(false);

					} else {

						// Sorts by category description, then by title within each category.
						orderby = new String[] { "_V_DESCRIZIONE_CATEGORIA",
								"_TITOLO" };
						adapter.setIniziale(false);
						adapter.setHeaderVisibility(true);
					}

				} else {
					// The Nome tab always turns category rows off and sorts by title alone.
					orderby = new String[] { "_TITOLO" };
					adapter.setShowCategorie(false);
					adapter.setIniziale(true);
					adapter.setHeaderVisibility(true);
				}

				// The type filter is applied again before sorting, so the tab switch keeps the
				// same subset of exhibitors.
				if (tipo != null) {
					adapter.setFilter("_ID_TIPO", tipo);
					adapter.filter();
				}

				adapter.setSorting(orderby);

				adapter.sort();
				adapter.setHeaderVisibility(true);
				adapter.notifyDataSetChanged();
				// Goes through the overridden setListAdapter, which on larger devices may
				// auto-open the first row.
				EspositoriListaFragment.this.setListAdapter(adapter);

			}

			@Override
			public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

				// Unselected tabs swap back: text in verdone, fill in verdino.
				TextView tv = (TextView) tab.getCustomView();
				tv.setTextColor(verdone);

				GradientDrawable dw = (GradientDrawable) tv.getBackground();
				dw.setColor(verdino);

			}

			@Override
			public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

				// Reselecting applies the same non-collapsible sorting as onTabSelected, but only
				// when the adapter is a WauXMLAdapter.
				tabSelected = tab.getPosition();

				TextView tv = (TextView) tab.getCustomView();
				tv.setTextColor(verdino);

				GradientDrawable dw = (GradientDrawable) tv.getBackground();
				dw.setColor(verdone);

				ListAdapter listAdapter = EspositoriListaFragment.this.getListAdapter();
				if (!(listAdapter instanceof WauXMLAdapter)) {
					return;
				}
				WauXMLAdapter adapter = (WauXMLAdapter) listAdapter;

				/* sulla tab categoria */
				String[] orderby;
				if (((String) tab.getText()).equals("Categoria")) {

					orderby = new String[] { "_V_DESCRIZIONE_CATEGORIA",
							"_TITOLO" };
					adapter.setIniziale(false);

				} else {
					orderby = new String[] { "_TITOLO" };
					adapter.setIniziale(true);
				}

				if (tipo != null) {
					adapter.setFilter("_ID_TIPO", tipo);
					adapter.filter();
				}

				adapter.setSorting(orderby);

				adapter.sort();
				adapter.setHeaderVisibility(true);
				EspositoriListaFragment.this.setListAdapter(adapter);
				testoRicerca = "";

			}
		};

		/* aggiunge le tab solo se non ci sono gia' entrambe */
		if ((actionbar.getTabCount() == 0) || (actionbar.getTabCount() == 1)) {
			
			// Builds one styled TextView per entry of giorni and uses it as the tab's custom view,
			// which the tab listener later recolours.
			for (int i = 0; i < giorni.length; i++) {

				TextView tv = new TextView(getActivity());
				tv.setTextColor(verdone);
				tv.setBackgroundResource(R.drawable.empty_rounded_corners);

				// The rounded-corners background must be a GradientDrawable; it gets a 2-pixel
				// border in verdone.
				GradientDrawable drawable1 = (GradientDrawable) tv
						.getBackground();
				drawable1.setStroke(2, verdone);

				tv.setGravity(Gravity.CENTER);

				tv.setPadding(5, 5, 5, 5);

				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.MATCH_PARENT));

				params.setMargins(0, 10, 0, 10);
				tv.setLayoutParams(params);

				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

				ActionBar.Tab t;
				t = actionbar.newTab();
				t.setCustomView(tv);

				// Html.fromHtml(...).toString() drops any markup, so the view text and the tab
				// text stay equal plain strings.
				tv.setText(Html.fromHtml(giorni[i]).toString());

				actionbar.addTab(t.setText(Html.fromHtml(giorni[i]).toString())
						.setTabListener(tabListener));
				// Selecting each new tab fires onTabSelected, which needs the EspositoriAdapter, so
				// addTabs runs after setListAdapter; on the ArrayAdapter fallback (or no adapter)
				// the tab handlers leave the list as it is.
				t.select();
			}

			// Colours the stacked tab bar with the event background.
			ColorDrawable color = new ColorDrawable(verdino);
			actionbar.setStackedBackgroundDrawable(color);

			// Selects the Categoria tab (index 1) when tab setup finishes.
			if (catCollassabili) {
				actionbar.getTabAt(1).select();
			} else {
				(actionbar.getTabAt(1)).select();
			}
		}

	}

	@Override
	public void onCreateOptionsMenu(Menu menu1, MenuInflater inflater) {

		super.onCreateOptionsMenu(menu1, inflater);

		inflater.inflate(R.menu.actionbar_menu, menu1);

		// The hashtag is stored per event; when it is empty, the Twitter button stays hidden.
		final String hashtag = prefs.getString(
				"com.pellaTia.apptc20.HASHTAG" + idEvento, "");

		MenuItem twitter = menu1.findItem(R.id.btn_twitter);
		if (!"".equals(hashtag) && hashtag != null) {
			twitter.setVisible(true);
			twitter.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(MenuItem item) {

					// Opens the hashtag page in any app that handles the web URL.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri
							.parse("https://twitter.com/hashtag/" + hashtag));
					EspositoriListaFragment.this.startActivity(intent);

					return false;
				}
			});
		} else {
			twitter.setVisible(false);
		}

	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// The cast assumes the list currently holds an EspositoriAdapter.
		EspositoriAdapter adapter = (EspositoriAdapter) this.getListAdapter();

		if (adapter != null) {
			// In normal mode the row is an exhibitor. A null result means the link was already
			// opened in a browser, so nothing is pushed.
			if (!adapter.getShowCategorie()) {
				FragAndExtras fe = preparaAperturaEspositore(position, adapter,
						planAperte, getActivity());
				if (fe != null) {
					Bundle extras = fe.getExtras();
					Fragment new_frag = fe.getFrag();

					// The "altezza" argument is passed on to every opened fragment.
					extras.putInt("altezza", this.getArguments().getInt(
							"altezza"));
					new_frag.setArguments(extras);
					mCallback.onFragmentItemSelected(new_frag, this.getId());
				}
			} else {
				// In category mode the row is a category, so the intermediate fragment gets the
				// same parser and the row id as "idCat".
				EspositoriIntermedioFragment new_frag = new EspositoriIntermedioFragment();
				new_frag.setDomParser(adapter.getParser());

				Bundle extras = new Bundle();
				extras.putLong("idCat", adapter.getItemId(position));
				extras.putInt("altezza", this.getArguments().getInt("altezza"));
				new_frag.setArguments(extras);

				mCallback.onFragmentItemSelected(new_frag, this.getId());
			}
		}

	}

	/**
	 * Chooses what to open for the row at position and returns the fragment with its arguments, or
	 * null if an external browser was started. With a floor plan it returns a PlanFragment.
	 * Otherwise it returns a WebPageFragment or EspositoreDettaglioFragment for at most one card
	 * that is not poster-only, or an EspositoriBookCaseFragment for the rest.
	 */
	public static FragAndExtras preparaAperturaEspositore(int position,
			EspositoriAdapter adapter, ArrayList<String> planAperte,
			Activity activity) {
		
		WauXMLDomParser parser = adapter.getParser();
		Node selectedNode;
		// In category mode the node is looked up by row id; otherwise the adapter item is the node
		// itself.
		if (adapter.getShowCategorie()) {
			selectedNode = parser.getItem(Long.toString(adapter
					.getItemId(position)));

		} else {
			selectedNode = (Node) adapter.getItem(position);
		}

		
		Node planimNode = parser.getChildWithName(selectedNode, "Planimetria");

		
		Node planimIdNode = null;
		if (planimNode != null) {
			planimIdNode = parser.getChildWithName(planimNode,
					"_ID_PLANIMETRIA");
		}

		/* hanno una planimetria -> si apre il plan */
		FragAndExtras extras;
		// Only a Planimetria child that has an _ID_PLANIMETRIA marks a floor plan.
		if (planimIdNode != null) {

			PlanFragment frag = new PlanFragment();

			NodeList schedeList = parser.getChildWithName(selectedNode,
					"Schede").getChildNodes();
			frag.setSchedeList(schedeList);

			String planimetria = planimIdNode.getTextContent();

			// Records the plan id so onDestroy can delete its cached file.
			if (planAperte != null) {
				planAperte.add(planimetria);
			}
			/* mi faccio un array di tutte le coord relative alla stessa cat */
			String categoria = adapter.getItemAttributeValue(position,
					"_ID_CATEGORIA");
			// Collects the coordinates of every filtered exhibitor whose _V_ID_CATEGORIA equals
			// this row's _ID_CATEGORIA, so the plan can show the whole category.
			ArrayList<String> coordX = adapter.getAllFilteredItemsAttributeValue(
					"_COORDINATAX", "_V_ID_CATEGORIA", categoria);
			ArrayList<String> coordY = adapter.getAllFilteredItemsAttributeValue(
					"_COORDINATAY", "_V_ID_CATEGORIA", categoria);

			/* coordinate del centro dello stand */
			String centerX = adapter.getItemAttributeValue(position,
					"_COORDINATAX");
			String centerY = adapter.getItemAttributeValue(position,
					"_COORDINATAY");

			Bundle extras1 = new Bundle();

			// Description and link flag are forwarded only when there is at most one card.
			if (schedeList.getLength() <= 1) {
				/* caso: al massimo una scheda */
				Node descrizioneNode = parser.getChildWithName(
						schedeList.item(0), "_DESCRIZIONE");
				if (descrizioneNode != null) {
					String desc = descrizioneNode.getTextContent();
					extras1.putString("descrizione", desc);
				}

				Node fNode = parser.getChildWithName(schedeList.item(0),
						"_F_LINK_ESTERNI_DESCRIZIONE");

				if (fNode != null) {
					String fString = fNode.getTextContent();

					extras1.putString("fLinkEsterni", fString);
				}

			}

			/* passo l'URL della planimetria come extra del Bundle */
			NodeList datiPlan = adapter.getParser().getChilds(
					(Node) adapter.getItem(position), "Planimetria");

			try {
				// A failure while reading the plan URL is handled and only leaves "URL" out of the
				// extras.
				WauXMLDomParser planParser = new WauXMLDomParser(datiPlan,
						null, null, null);
				extras1.putString("URL", planParser.getDirectChild("URL")
						.getTextContent());
			} catch (Exception e) {
				ContainerActivity.handleException(e);
			}

			extras1.putString("planimetria", planimetria);
			extras1.putString("centerX", centerX);
			extras1.putString("centerY", centerY);
			extras1.putStringArrayList("coordX", coordX);
			extras1.putStringArrayList("coordY", coordY);
			extras1.putString("titolo",  adapter.getItemAttributeValue(position, "_TITOLO"));

			// An ordered list of label/value pairs for the plan's info panel, sent as a
			// Serializable ArrayList.
			ArrayList<String[]> map = new ArrayList<String[]>();
			map.add(new String[] { "Titolo",
					adapter.getItemAttributeValue(position, "_TITOLO") });
			map.add(new String[] {
					"Descrizione",
					adapter.getItemAttributeValue(position,
							"_V_DESCRIZIONE") });
			map.add(new String[] {
					"Stand",
					adapter.getItemAttributeValue(position, "_PADIGLIONE") });
			map.add(new String[] { "Web",
					adapter.getItemAttributeValue(position, "_WEB") });
			map.add(new String[] { "Email",
					adapter.getItemAttributeValue(position, "_EMAIL") });
			map.add(new String[] {
					"Telefono",
					adapter.getItemAttributeValue(position, "_TELEFONO") });
			map.add(new String[] { "Fax",
					adapter.getItemAttributeValue(position, "_FAX") });
			map.add(new String[] {
					"Contatto",
					adapter.getItemAttributeValue(position, "_CONTATTO") });

			extras1.putSerializable("campi", map);

			extras1.putString("idEspositore",
					adapter.getItemAttributeValue(position, "_ID_ESPOSITORE"));
			
			extras = new FragAndExtras(frag, extras1);

			
		} else {/* non c'è una planimetria */
			
			NodeList schedeList = parser.getChildWithName(selectedNode,
					"Schede").getChildNodes();
			boolean unoSoloLoc = false;
			// A single card whose _F_SOLO_LOCANDINA is "1" counts as poster-only. For example, one
			// card with the flag set to "1" goes to the bookcase fragment.
			if (schedeList.getLength() == 1) {
				Node locNode = parser.getChildWithName(
						schedeList.item(0), "_F_SOLO_LOCANDINA");
				if (locNode != null) {
					unoSoloLoc = "1".equals(locNode.getTextContent());
				}
			}

			if (schedeList.getLength() <= 1 && !unoSoloLoc) {
		
				Bundle extras1 = new Bundle();
				Node descrizioneNode = parser.getChildWithName(
						schedeList.item(0), "_DESCRIZIONE");
				String idEspositore = adapter.getItemAttributeValue(position, "_ID_ESPOSITORE");
				String idScheda = adapter.getItemAttributeValue(position, "_ID_SCHEDA");

				Fragment frag;
				if (descrizioneNode != null) {
					Node fNode = parser.getChildWithName(schedeList.item(0),
							"_F_LINK_ESTERNI_DESCRIZIONE");
					String fString = null;
					if (fNode != null){
						fString = fNode.getTextContent();
					}
					
					// A description starting with "http" in any case is treated as a link. A link
					// flag that is absent or "0" opens it in-app. Any other value, for example
					// "1", starts a browser and returns null.
					if (descrizioneNode.getTextContent().toUpperCase()
							.startsWith("http".toUpperCase())) {
						if ( (fString == null) || (fString != null && "0".equals(fString))) {
							frag = new WebPageFragment(
									descrizioneNode.getTextContent(), true);
						} else {
							Intent intent = new Intent(Intent.ACTION_VIEW,
									Uri.parse(descrizioneNode.getTextContent()));            
							activity.startActivity(intent);
							return null;
						}
					} else {
						frag = new EspositoreDettaglioFragment();
						((EspositoreDettaglioFragment) frag)
								.setSchedaNode(schedeList.item(0));
						extras1.putString("idEspositore", idEspositore);

					}
				} else {
					frag = new EspositoreDettaglioFragment();
					((EspositoreDettaglioFragment) frag)
							.setSchedaNode(schedeList.item(0));
					extras1.putString("idEspositore", idEspositore);
				}
				
				Node fNode = parser.getChildWithName(schedeList.item(0),
						"_F_LINK_ESTERNI_DESCRIZIONE");
				if (fNode != null) {
					String fString = fNode.getTextContent();
					extras1.putString("fLinkEsterni", fString);
				}

				
				// Sends an analytics event with the event id as category, ESPOSITORE as action and
				// the card id as label. A failure is only handled, so navigation still goes ahead.
				SharedPreferences prefs = activity.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
				String idEv = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
				String cat = idEv;
				String action = "ESPOSITORE";
				
				// Get tracker.
				try{
					Tracker t = ((GoogleAnalyticsApp) activity.getApplication()).getTracker(GoogleAnalyticsApp.TrackerName.APP_TRACKER);		
					// Build and send an Event.
					t.send(new HitBuilders.EventBuilder().setCategory(cat)
		                .setAction(action).setLabel(idScheda).setValue(1).build());
				} catch (Exception e){
					ContainerActivity.handleException(e);
				}

				
				extras = new FragAndExtras(frag, extras1);
			} else {

				// More than one card, or one poster-only card, opens a fragment that lists the
				// cards.
				EspositoriBookCaseFragment frag;

				frag = new EspositoriBookCaseFragment();
				frag.setSchedeList(schedeList);
				extras = new FragAndExtras(frag, new Bundle());

			}
		}

		return extras;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Listens for data changes only while resumed; onPause removes the listener.
		CentraleNotificheDatiCambiati.getInstance(getActivity()).addListener(
				this);
		getActivity()
				.getActionBar()
				.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		// Reloads the data on every resume, which also rebuilds the tabs removed in onPause.
		caricaDati();

	}

	@Override
	public void onPause() {
		super.onPause();
		// Removes the tabs and leaves tab mode so other sections get a normal action bar.
		getActivity().getActionBar().removeAllTabs();
		getActivity().getActionBar().setNavigationMode(
				ActionBar.NAVIGATION_MODE_STANDARD);
		CentraleNotificheDatiCambiati.getInstance(getActivity())
				.removeListener(this);
		if (dialog.isShowing())
			dialog.dismiss();

	}

	/**
	 * Shows an indeterminate dialog, then loads the "ESPOSITORI" data file in the background. On
	 * failure the list gets an empty ArrayAdapter; if the EspositoriAdapter constructor throws,
	 * adapter stays null and the type filter is skipped.
	 */
	private void caricaDati() {

		// Each call replaces the dialog field; the loader and the first tab selection dismiss it.
		dialog = new ProgressDialog(getActivity());
		dialog.setIndeterminate(true);
		dialog.show();

		new FileFinder(getActivity()) {
			protected void onPostExecute(File result) {
				super.onPostExecute(result);
				if (dialog != null) {
					dialog.dismiss();
				}
				ListAdapter adapter = null;
				if (result != null) {

					try {

						String[] orderby = new String[] { "_TITOLO" };

						adapter = new EspositoriAdapter(getActivity(), map,
								new FileInputStream(result), orderby);

					} catch (Exception e) {
						ContainerActivity.handleException(e);
					}
				} else {
					adapter = new ArrayAdapter<String>(getActivity(),
							R.layout.espositori_list_item);
				}

				// The exact class check applies the type filter only to an EspositoriAdapter.
				if (adapter != null && adapter.getClass().equals(EspositoriAdapter.class)){
					if (tipo != null) {
						((EspositoriAdapter) adapter).setFilter("_ID_TIPO", tipo);
						((EspositoriAdapter) adapter).filter();
					}
					
				}

				setListAdapter(adapter);
				// Called after setListAdapter so the tab handlers find the adapter.
				addTabs();
			}

		}.execute(new String[] { "ESPOSITORI" });

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Deletes each recorded plan file, named "planimetria_" plus its id, from the event folder
		// under the app's files directory. Missing files are skipped, so ids recorded more than
		// once do no harm.
		for (String idPlan : planAperte) {
			File plan = new File(getActivity().getFilesDir().getAbsolutePath()
					+ File.separator + idEvento, "planimetria_" + idPlan);
			if (plan.exists()) {
				plan.delete();
			}
		}

	}

	
	@Override
	public void onSezioneCambiata(Sezione.TipoSezione tipo) {
		// Reloads only when the exhibitors section is the one that changed.
		if (tipo == Sezione.TipoSezione.ESPOSITORI) {
			caricaDati();
		}
	}

	@Override
	protected boolean getRefreshingEnabled() {
		return true;
	}

	@Override
	protected void refreshContent() {
		// Same adapter-building path as caricaDati but fetches online, shows no progress dialog,
		// and finally stops the swipe indicator.
		new OnlineFinder(getActivity()) {
			
			protected void onPostExecute(File fileDati) {
				super.onPostExecute(fileDati);
				ListAdapter adapter = null;
				if (fileDati != null) {

					try {

						String[] orderby = new String[] { "_TITOLO" };

						adapter = new EspositoriAdapter(getActivity(), map,
								new FileInputStream(fileDati), orderby);

					} catch (Exception e) {
						ContainerActivity.handleException(e);
					}
				} else {
					adapter = new ArrayAdapter<String>(getActivity(),
							R.layout.espositori_list_item);
				}

				if (adapter != null && adapter.getClass().equals(EspositoriAdapter.class)){
					if (tipo != null) {
						((EspositoriAdapter) adapter).setFilter("_ID_TIPO", tipo);
						((EspositoriAdapter) adapter).filter();
					}
					
				}

				setListAdapter(adapter);
				addTabs();
				
				 mSwipeRefreshLayout.setRefreshing(false);
			}

		}.execute(new String[] { "ESPOSITORI" });
		
		
	}

	
	@Override
	public void setListAdapter(ListAdapter adapter) {
		super.setListAdapter(adapter);
		 
		// On phones, and in the multi-event or no-event app, nothing is auto-opened. Otherwise,
		// unless categories are collapsible, the first laid-out row is clicked to fill the detail
		// pane.
		if ( getResources().getString(R.string.deviceName).equals("PHONE")
		 || idEvento.equals("")
		 || idEvento.equals("appMULTI")){
			/* siamo su device piccolo o su applicazione iniziale con tutti gli eventi */
		} else {
			ListView lista = this.getListView();
			if (!catCollassabili){
				if (lista.getChildCount() > 0){
					try {
						lista.performItemClick(lista, 0, lista.getItemIdAtPosition( 0));
					} catch (ArrayIndexOutOfBoundsException e){
						ContainerActivity.handleException(e);
					}					
				}			
			}	 
		}
	}
	
	
	/**
	 * Pairs the fragment to open with the Bundle that will become its arguments.
	 */
	static final class FragAndExtras {
	    private final Fragment frag;
	    private final Bundle extras;

	    public FragAndExtras(Fragment frag, Bundle extras) {
	        this.frag = frag;
	        this.extras = extras;
	    }

	    public Fragment getFrag() { return frag; }
	    public Bundle getExtras() { return extras; }
	}
	
}
