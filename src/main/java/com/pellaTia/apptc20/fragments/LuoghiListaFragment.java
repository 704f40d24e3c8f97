/*
 * Shows the current event's places as a list. Data loads in the background: a FileFinder looks up
 * LUOGHI, a ChainedFileFinder then looks up HOME, and only when both are found is the LUOGHI file
 * parsed into a LuoghiAdapter. Tapping a row opens either a map of places sharing its category,
 * built by preparaMappaFrag, or a LuoghiIntermedioFragment for that category. The action bar adds
 * a hashtag button and a submenu to sort by category or by name. The fragment listens for
 * data-change notifications only while resumed, and reloads on resume, on LUOGHI changes and, from
 * the network, on pull to refresh.
 */
package com.pellaTia.apptc20.fragments;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;
import com.pellaTia.androidAppUtils.ChainedFileFinder;
import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.androidAppUtils.MyListView;
import com.pellaTia.androidAppUtils.OnlineFinder;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.adapter.LuoghiAdapter;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.xml.WauXMLAdapter;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;

@SuppressLint("UseSparseArrays") public class LuoghiListaFragment extends SectionFragment implements SezioneCambiataListener{
	private HashMap<Integer, String> map;
	private String idEvento;
	private SharedPreferences prefs;
	private CharSequence actionbarTitle;
	private Boolean catCollassabili;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The title is read before anything else runs. onResume puts it back, so coming back to
		// this fragment restores the action bar title that other fragments may have changed.
		actionbarTitle = (String)getActivity().getActionBar().getTitle();
		super.onCreate(savedInstanceState);
		// idEvento falls back to an empty string when no event is stored, and setListAdapter
		// treats that as having no specific event.
		if(prefs == null)prefs=getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
        idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
		// This view-to-attribute map binds the row title view to _TITOLO. The same map is passed
		// to every LuoghiAdapter built here and in refreshContent.
		map=new HashMap<Integer, String>();
		map.put(R.id.titolo_sessione, "_TITOLO");
		// Arguments must be set before onCreate runs, since getArguments() is dereferenced here.
		// The flag decides whether the adapter groups rows by category, and with that whether a
		// tap opens the category screen or the map.
		catCollassabili = this.getArguments().getBoolean("f_collassabili", false);
	}

	@Override
	public void onResume() {
		super.onResume();
		getActivity().getActionBar().setTitle(actionbarTitle);
		// Listening only between onResume and onPause keeps onSezioneCambiata from reloading while
		// the fragment is hidden. caricaDati runs on every resume, so the list always reflects the
		// local files.
		CentraleNotificheDatiCambiati.getInstance(this.getActivity()).addListener(this);
		this.caricaDati();
	}
	@Override
	public void onPause() {
		super.onPause();
		CentraleNotificheDatiCambiati.getInstance(this.getActivity()).removeListener(this);
	}
	@Override
	protected boolean getRefreshingEnabled(){
		return true;
	}
	/**
	 * Reads local files without going to the network. If LUOGHI is missing, an empty adapter
	 * replaces the list. If HOME is missing, the callback does nothing and the previous adapter
	 * stays. Each callback checks getActivity() because the async task may finish after the
	 * fragment has been detached.
	 */
	private void caricaDati(){
		FileFinder ff = new FileFinder(this.getActivity()){
			@Override
			protected void onPostExecute(final File result) {
				super.onPostExecute(result);
				if(result != null){
					if(LuoghiListaFragment.this.getActivity() != null){
						ChainedFileFinder chfind = new ChainedFileFinder(LuoghiListaFragment.this.getActivity()){
							@Override
							protected void onPostExecute(File finalResult) {
								super.onPostExecute(finalResult);
								if(finalResult != null){
									WauXMLDomParser parserParziale;
									try {
										// The parser reads prevFile, which is the LUOGHI file
										// passed in below, not finalResult. The HOME lookup only
										// decides whether parsing happens.
										parserParziale = new WauXMLDomParser(new FileInputStream(this.getPrevFile()));
										LuoghiAdapter adapter = new LuoghiAdapter(LuoghiListaFragment.this.getActivity(),map, parserParziale);
										adapter.setShowCategorie(catCollassabili);
										setListAdapter(adapter);
									} catch (Exception e) {
										// On a parse or adapter failure the exception goes to the
										// shared handler, and the list keeps whatever adapter it
										// had.
										ContainerActivity.handleException(e);
									}
								}
							}
						};
						// prevFile must be set before execute() so that the second callback can
						// read the LUOGHI file back.
						chfind.setPrevFile(result);
						chfind.execute("HOME");
					}
				}else if(LuoghiListaFragment.this.getActivity() != null){
					// With no LUOGHI file an empty adapter replaces the list, so old rows
					// disappear. onListItemClick casts to LuoghiAdapter and would fail with
					// ClassCastException on this one.
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(LuoghiListaFragment.this.getActivity(),R.layout.espositori_list_item);
					setListAdapter(adapter);
				}
			}
		};
		ff.execute("LUOGHI");
	}
	/*
	 * Gestisce il click sull'elemento della lista
	 * Si recupera l'adapter
	 * Se non ha le categorie, crea un frammento map
	 * richiamando il metodo preparaMappaFrag.
	 * Altrimenti crea un frammento di tipo
	 * IntermedioFragment
	 * Tramite callback viene scambiato il frammento
	 * */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The cast assumes a LuoghiAdapter is installed; see the note in caricaDati.
		LuoghiAdapter adapter = (LuoghiAdapter)getListAdapter();
		Fragment frag;
		Bundle args = new Bundle();
		// Without categories each row is a place, so preparaMappaFrag builds the map and fills
		// args. With categories each row is a category, so its item id becomes idCat and the same
		// parser is handed on, so the file is not parsed again.
		if(!adapter.getShowCategorie())
			frag = LuoghiListaFragment.preparaMappaFrag(position, adapter, args, this.idEvento);
		else{
			// qui siamo nella lista per categoria IN APP
			frag = new LuoghiIntermedioFragment();
			((LuoghiIntermedioFragment)frag).setDomParser(adapter.getParser());
			args.putLong("idCat", adapter.getItemId(position));
		}
		// Arguments are attached after either branch, so the idEvento, idSoggetto and FotoURL
		// written by preparaMappaFrag reach the map fragment.
		frag.setArguments(args);
		mCallback.onFragmentItemSelected(frag, getId());	

	}
	/*
	 * Crea un map con l'array del parser e una lista
	 * di tutti i luoghi con stessa categoria del click effettuato.
	 * Viene poi recuperata la posizione del luogo su cui si ha fatto click,
	 * il titolo e gli altri attributi necessari alla mappa 
	 * e restituisce il frammento composto.
	 * */
	public static LuoghiMappaFragment preparaMappaFrag(int position, LuoghiAdapter adapter, Bundle args, String idEvento) {
		// Scans every row and keeps those whose category string equals the clicked row's, plus
		// every row flagged as the venue. For example, clicking a "Bar" row collects all "Bar"
		// rows and the venue. Markers are keyed by LatLng, so two rows with identical coordinates
		// leave only the later one.
		HashMap <LatLng, String[]> _ePos = new HashMap <LatLng, String[]>();
		String sedeString = null;
		LatLng sedePos = null;
		for (int i = 0; i < adapter.getCount(); i++) {
			// Rows without a category match only other rows without a category; a missing
			// _F_IS_SEDE value counts as not the venue.
			if (adapter.getItemAttributeValue(position, "_V_DESCRIZIONE_CATEGORIA").equals(adapter.getItemAttributeValue(i, "_V_DESCRIZIONE_CATEGORIA")) || adapter.getItemAttributeValue(i, "_F_IS_SEDE").equals("1")) {
				try {
					// The slot order is shared with LuoghiMappaFragment, which reads slot 0
					// (title, marker title and lookup key), 7 (place id, analytics label), 9
					// (subject id, logo) and 10 (photo URL).
					String[] descrizione = {adapter.getItemAttributeValue(i, "_TITOLO"),adapter.getItemAttributeValue(i, "_INDIRIZZO"),adapter.getItemAttributeValue(i, "_DESCRIZIONE"),adapter.getItemAttributeValue(i, "_TELEFONO"),adapter.getItemAttributeValue(i, "_WEB"),adapter.getItemAttributeValue(i, "_EMAIL"),adapter.getItemAttributeValue(i, "_ID_EVENTO"), adapter.getItemAttributeValue(i, "_ID_LUOGO"), adapter.getItemAttributeValue(i, "_F_LINK_ESTERNI"), adapter.getItemAttributeValue(i, "_V_ID_SOGGETTO"), adapter.getItemAttributeValue(i, "FotoURL")};
					// _POSIZIONE holds longitude first, then latitude: "9.19,45.46" becomes
					// LatLng(45.46, 9.19). A value with fewer than two parts, or one that is not a
					// number, throws before put(), so that row gets no marker.
					String[] points = adapter.getItemAttributeValue(i, "_POSIZIONE").split(",");
					Double longi = Double.parseDouble(points[0]);
					Double lati = Double.parseDouble(points[1]);
					LatLng punto = new LatLng(lati,longi);
					_ePos.put(punto, descrizione);
					// When several rows are flagged as the venue, the last one scanned becomes
					// sedePos.
					if("1".equals(adapter.getItemAttributeValue(i, "_F_IS_SEDE"))){
						sedeString = adapter.getItemAttributeValue(i, "_POSIZIONE");
					}
				} catch (Exception e) {
					ContainerActivity.handleException(e);
				}
			}
		}
		LatLng pos1;
		// sedePos stays null when no venue row parsed. The map then zooms on the clicked place
		// alone instead of fitting both points.
		if(sedeString != null){
			String[] points = sedeString.split(",");
			try {
				Double long1 = Double.parseDouble(points[0]);
				Double lat1 = Double.parseDouble(points[1]);
				sedePos = new LatLng(lat1,long1);
			} catch (Exception e) {
				ContainerActivity.handleException(e);
				sedePos = new LatLng(0.0, 0.0);
			}
		}
		try {
			// An unparsable position for the clicked place centres the map at (0,0). That point
			// matches no marker, so no info window opens.
			String string = adapter.getItemAttributeValue(position, "_POSIZIONE");
			String[] points = string.split(",");
			Double longi = Double.parseDouble(points[0]);
			Double lati = Double.parseDouble(points[1]);
			pos1 = new LatLng(lati,longi);
		} catch (Exception e) {
			pos1 = new LatLng(0.0, 0.0);
		}
		LuoghiMappaFragment frag = LuoghiMappaFragment.newInstance(_ePos, pos1, sedePos);
		// These arguments are read by the map's click handler; the caller must set them on the
		// returned fragment. Each place's own logo and photos travel in its marker's array.
		args.putString("idSoggetto", adapter.getItemAttributeValue(position, "_V_ID_SOGGETTO"));
		args.putString("idEvento", idEvento);
		args.putString("FotoURL", adapter.getItemAttributeValue(position, "FotoURL"));
		return frag;
	}
	/* (non-Javadoc)
	 * @see android.app.ListFragment#onCreateOptionsMenu(android.view.Menu, android.view.MenuInflater)
	 * Assegna il relativo menu alla actionBar
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The hashtag is stored per event. When it is empty the Twitter button is hidden;
		// otherwise a tap opens the hashtag page in a browser.
		inflater.inflate(R.menu.actionbar_menu, menu);
		if(prefs == null)prefs=getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
        String hashtag = prefs.getString("com.pellaTia.apptc20.HASHTAG"+idEvento, "");
        final MenuItem twitter = menu.findItem(R.id.btn_twitter);
        if(!"".equals(hashtag) && hashtag!=null){
        	twitter.setVisible(true);
        	twitter.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					Intent launchBrowser1 = new Intent(Intent.ACTION_VIEW,Uri.parse("https://twitter.com/hashtag/"+hashtag));
					startActivity(launchBrowser1);
					// Returning false lets the framework continue its normal handling of the item.
					return false;
				}
			});
        }
        else
        	twitter.setVisible(false);
		// The submenu is shown only as a tinted icon in the action bar. Its two entries get ids 0
		// and 1, which onOptionsItemSelected switches on.
		SubMenu submenu =  menu.addSubMenu(0, 0, 0, "prova");
		Drawable sortby = getResources().getDrawable(R.drawable.sortby);
		// The icon colour is the event's main colour, then the appMULTI colour, then the system
		// light background. MULTIPLY tints the drawable with it.
		int verdone = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE"+idEvento, prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", getResources().getColor(android.R.color.background_light)));
		sortby.setColorFilter(verdone, PorterDuff.Mode.MULTIPLY);
		submenu.getItem().setIcon(sortby);
		submenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		submenu.add(0, 0, 0, getActivity().getResources().getString(R.string.ordine_cat));
		submenu.add(0, 1, 1, getActivity().getResources().getString(R.string.ordine_nome));
		super.onCreateOptionsMenu(menu, inflater);
	}
	/* (non-Javadoc)
	 * @see android.app.ListFragment#onOptionsItemSelected(android.view.MenuItem)
	 * Ordina la lista sulla base dell'event del menu scelto.
	 * Per ordinare per nome vengono riattivati gli indici
	 * per la scambio rapido nella adapter,
	 * disattivati per ordinare per categoria 
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Fast-scroll indexing is switched off before either sort, and only the name sort turns it
		// back on. Grouped category headers would not match an alphabetical index.
		if(this.getListAdapter() instanceof WauXMLAdapter)
			((WauXMLAdapter)this.getListAdapter()).setIndexingActive(false);
		switch (item.getItemId()) {
		// Sorts by category, then by title, with section headers. Grouping goes back to the value
		// from the fragment arguments. If the empty ArrayAdapter is installed, the cast throws and
		// the catch absorbs it.
		case 0:
			try {
				String[] orderby = {"_V_DESCRIZIONE_CATEGORIA", "_TITOLO"};
				LuoghiAdapter adapter = (LuoghiAdapter) this.getListAdapter();
				adapter.setShowCategorie(catCollassabili);
				adapter.setIniziale(false);
				adapter.setHeaderId(R.id.programma_header);
				adapter.setSorting(orderby);
				adapter.sort();
				adapter.setHeaderVisibility(true);
				adapter.notifyDataSetChanged();
			} catch (Exception e) {
				ContainerActivity.handleException(e);
			}
			return true;
		// Sorts by title only, as a flat list with indexing enabled, ignoring the category
		// setting.
		case 1:
			try {
				String[] ordby={"_TITOLO"};
				LuoghiAdapter adapter = (LuoghiAdapter) this.getListAdapter();
				((WauXMLAdapter)this.getListAdapter()).setIndexingActive(true);
				adapter.setShowCategorie(false);
				adapter.setHeaderVisibility(true);
				adapter.setIniziale(true);
				adapter.setHeaderId(R.id.programma_header);
				adapter.setSorting(ordby);
				adapter.sort();
				adapter.notifyDataSetChanged();
			} catch (Exception e) {
				ContainerActivity.handleException(e);
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	@Override
	protected void refreshContent(){
		// Same chain as caricaDati, except that OnlineFinder fetches LUOGHI from the network. The
		// spinner stops as soon as the LUOGHI fetch ends, before the HOME lookup finishes. The
		// early return on detach skips setRefreshing(false).
		OnlineFinder onlf = new OnlineFinder(this.getActivity()){
			@Override
			protected void onPostExecute(final File result) {
				super.onPostExecute(result);
				if(LuoghiListaFragment.this.getActivity() == null)
					return;
				if(result != null){
					ChainedFileFinder chfind = new ChainedFileFinder(LuoghiListaFragment.this.getActivity()){
						@Override
						protected void onPostExecute(File finalResult) {
							super.onPostExecute(finalResult);
							if(finalResult != null && LuoghiListaFragment.this.getActivity() != null){
								WauXMLDomParser parserParziale;
								try {
									parserParziale = new WauXMLDomParser(new FileInputStream(this.getPrevFile()));
									LuoghiAdapter adapter = new LuoghiAdapter(LuoghiListaFragment.this.getActivity(),map, parserParziale);
									adapter.setShowCategorie(catCollassabili);
									setListAdapter(adapter);
								} catch (Exception e) {
									ContainerActivity.handleException(e);
								}
							}
						}
					};
					chfind.setPrevFile(result);
					chfind.execute("HOME");
				}else{
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(LuoghiListaFragment.this.getActivity(),R.layout.espositori_list_item);
					setListAdapter(adapter);
				}
				mSwipeRefreshLayout.setRefreshing(false);
			}
		};
		onlf.execute("LUOGHI");
	}
	@Override
	public void onSezioneCambiata(Sezione.TipoSezione tipo) {
		
		// Changes to other sections are ignored.
		if(tipo == Sezione.TipoSezione.LUOGHI){
			this.caricaDati();
		}
	}
	@Override
	public void setListAdapter(ListAdapter adapter){
		// The custom list view caches its section index, so that index has to be invalidated each
		// time the adapter changes.
		super.setListAdapter(adapter);
		((MyListView)getListView()).invalidateSectionIndexer();
		/*
		 * Se il layout non e' del phone seleziono la prima voce,
		 * tranne che nella appMULTI
		 */
		if(!(this.getResources().getString(R.string.deviceName).equals("PHONE")) && !this.idEvento.equals("")){
			if(!idEvento.equals("appMULTI")){
				ListView lista = getListView();
				if(!this.catCollassabili && lista.getChildCount() > 0)
					try{
						lista.performItemClick(lista, 0, lista.getItemIdAtPosition(0));
					}
					catch(ArrayIndexOutOfBoundsException aiob){
						ContainerActivity.handleException(aiob);
					}
			}
		}
	}
}
