/*
 * Lists the entries of the XML held in domParser through MenuAdapter, binding the "Titolo" field
 * to each row's title. In info mode, set through setInfoEvento before onCreate, entries whose ids
 * are in the ELENCO_INFO_LETTE preference set are marked as read. With no parser, the list is
 * loaded from the "INFORMAZIONI" file, and pull-to-refresh downloads it again. Row taps go to
 * GestoreClickListaMultiEvento, which reports the chosen fragment back. The callback records the
 * read id, passes the info flag and pending ids to a child list, then hands the fragment to the
 * activity. idsToClick drives a chain of automatic clicks down nested lists.
 */
package com.pellaTia.apptc20.fragments;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.androidAppUtils.OnRowSelectedListener;
import com.pellaTia.androidAppUtils.OnlineFinder;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.adapter.MenuAdapter;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.drawerLeft.MenuDinamicoSceltaSelezionata;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.utils.GestoreClickListaMultiEvento;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@SuppressLint("UseSparseArrays")
public class MULTIListaFragment extends SectionFragment implements SezioneCambiataListener{

	/**
	 * Read by ricarica in onCreate, so it must be set before the fragment is created.
	 */
	private boolean isInfoEvento;
	/**
	 * The same list object is handed to each child list, so removing an id here consumes it for
	 * the whole chain.
	 */
	private ArrayList<String> idsToClick;
	/**
	 * Set only when ricarica loads the info list from file; it turns on pull-to-refresh.
	 */
	private boolean primaPaginaInfo = false;
	/**
	 * Stops the automatic click from repeating when the view is created again, for example on
	 * returning to this list.
	 */
	private boolean idCliccato = false;
	private GestoreClickListaMultiEvento gestore;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ricarica();		
	}
	
	private void ricarica() {
		// creo la mappa per il binding dei dati con l'adapter
		HashMap<Integer, String> map = new HashMap<Integer, String>();
		map.put(R.id.menu_multi_list_item_title, "Titolo");
				
		// With a parser, the adapter is built at once; in info mode without one, it is built after
		// the file loads; otherwise no adapter is set.
		if(domParser != null){
			//costruisco l'adapter
			MenuAdapter ad = new MenuAdapter(getActivity(), R.layout.menu_multi_list_item, map, domParser, isInfoEvento);
			//se e' informazione devo estrarre e impostare l'elenco delle info gia lette
			if(isInfoEvento){
				SharedPreferences prefs = getActivity().getSharedPreferences(
						"com.pellaTia.apptc20", Context.MODE_PRIVATE);
				// Null when nothing has been read yet; it is passed to the adapter as is.
				Set<String> infoLette = prefs.getStringSet("com.pellaTia.apptc20.ELENCO_INFO_LETTE", null);
				ad.setInfoLette(infoLette);
			}
			//e lo imposto
			setListAdapter(ad);
		}else if(isInfoEvento){
			primaPaginaInfo = true;
			new FileFinder(getActivity()){
				
				protected void onPostExecute(File result) {
					super.onPostExecute(result);
					
					ListAdapter adapter = null;
					if(result != null){
						try{
							MULTIListaFragment.this.domParser = new WauXMLDomParser(new FileInputStream(result));
							adapter = new MenuAdapter(getActivity(), R.layout.menu_multi_list_item, map, domParser, true);
						}catch(Exception ex){
							ContainerActivity.handleException(ex);
						}
					}else{
						// No file found gives an empty list instead of leaving the old content.
						adapter = new ArrayAdapter<String>(context, R.layout.espositori_list_item);
					}
					setListAdapter(adapter);
				}
			}.execute(new String[]{"INFORMAZIONI"});
		}

	}
	
	/**
	 * Stores the reference without copying it; see idsToClick.
	 */
	public void setIdsToClick(ArrayList<String> idToClick){
		this.idsToClick = idToClick;
		
	}
	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        //Callback che viene chiamato da GestoreClickListaMultiEvento per comunicare con il chiamante
        MenuDinamicoSceltaSelezionata sceltoFrag = new MenuDinamicoSceltaSelezionata()
		{
			@Override
			public void onSceltoFrammento(android.app.Fragment fragment) {
				// Adds the tapped item's id to the saved read set and refreshes the activity's
				// menu.
				if(isInfoEvento){
					SharedPreferences prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20",
						Context.MODE_PRIVATE);
					
					String idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", null);
					SharedPreferences.Editor editor = prefs.edit();

					Set<String> set = prefs.getStringSet("com.pellaTia.apptc20.ELENCO_INFO_LETTE", null);
					HashSet<String> s;
					if (set == null){
						// nessuna info letta finora
						s = new HashSet<String>();
					}else{
						// copia modificabile dell'insieme salvato
						s = new HashSet<String>(set);
					}
					String idItemCliccato = fragment.getArguments().getString("ID_QUESTO_ITEM");
					// A null or empty id is not added, but the set is still written back.
					if(idItemCliccato != null && !"".equals(idItemCliccato)){
						s.add(idItemCliccato);
					}
					
					// Exact class match, so a child list of this type stays in info mode.
					if (fragment.getClass().equals(MULTIListaFragment.class)) {
						((MULTIListaFragment) fragment).setInfoEvento(true);
					}
					
					editor.putStringSet("com.pellaTia.apptc20.ELENCO_INFO_LETTE", s);
					// commit writes synchronously, so refreshMenuView sees the new set.
					editor.commit();
					if(getActivity().getClass().equals(ContainerActivity.class)){
						((ContainerActivity)getActivity()).refreshMenuView();
					}
				}
				// The child gets the remaining ids only if some are left.
				if(MULTIListaFragment.this.idsToClick != null && MULTIListaFragment.this.idsToClick.size() > 0){
					if(fragment.getClass().equals(MULTIListaFragment.class)){
						((MULTIListaFragment) fragment).setIdsToClick(MULTIListaFragment.this.idsToClick);
					}
				}
				((OnRowSelectedListener) MULTIListaFragment.this.getActivity()).onFragmentItemSelected(fragment, MULTIListaFragment.this.getId());
				
			}
		};
        //Click listener
		gestore = new GestoreClickListaMultiEvento(sceltoFrag, getActivity(), this);
        // A new handler is created each time the view is built.
        getListView().setOnItemClickListener(gestore);
        // The row matching the first pending id is selected and clicked as if tapped, then the id
        // is removed; with ["12","40"], this list clicks 12 and the child list receives ["40"]. An
        // id not found (-1) is kept and nothing is clicked. A parser is required here.
        if(idsToClick != null && idsToClick.size() > 0 && !idCliccato){
        	String idDaCliccare = idsToClick.get(0);
        	int index = domParser.getItemIndexById(idsToClick.get(0));
        	if(index > -1){
        		setSelection(index);
        		gestore.onItemClick(getListView(), getView(), index, getSelectedItemId());
        		idsToClick.remove(0);
        		
        		//il click automatico e' gia' stato eseguito
        		idCliccato = true;
        	}
        	
        }
	}
	
	public void setInfoEvento(boolean isInfo){
		isInfoEvento = isInfo;

	}

	@Override
	protected boolean getRefreshingEnabled() {
		// Refresh is allowed only on the top info page loaded from file.
		return primaPaginaInfo;
	}

	@Override
	protected void refreshContent() {

		// creo la mappa per il binding dei dati con l'adapter
		final HashMap<Integer, String> map = new HashMap<Integer, String>();
		map.put(R.id.menu_multi_list_item_title, "Titolo");

		if(isInfoEvento){
			// Clears cached menu images: each entry directly under appMULTI/immaginiMenu is
			// deleted, then the folder itself, which File.delete removes only once it is empty.
			File dirSorgente = new File(getActivity().getFilesDir().getAbsolutePath()+ 
			        File.separator + "appMULTI" + File.separator + "immaginiMenu");
			if(dirSorgente.isDirectory())
			{
			    // get a list of the files
			    File[] children = dirSorgente.listFiles();
			     // loop through each file
			    for (File f : children) 
			    {
			    	f.delete();
			    }    
			}    
			dirSorgente.delete();

			// Downloads "INFORMAZIONI" again and rebuilds the adapter as ricarica does, also
			// applying the read set.
			new OnlineFinder(getActivity()) {
				
				@Override
				protected void onPostExecute(File result) {
					super.onPostExecute(result);
										
					ListAdapter adapter = null;
					if(result != null){
						try{
							MULTIListaFragment.this.domParser = new WauXMLDomParser(new FileInputStream(result));
							
							adapter = new MenuAdapter(getActivity(), R.layout.menu_multi_list_item, map, domParser, true);
							//se e' informazione devo estrarre e impostare l'elenco delle info gia lette
							if(isInfoEvento){
								SharedPreferences prefs = getActivity().getSharedPreferences(
										"com.pellaTia.apptc20", Context.MODE_PRIVATE);
								Set<String> infoLette = prefs.getStringSet("com.pellaTia.apptc20.ELENCO_INFO_LETTE", null);
								((MenuAdapter)adapter).setInfoLette(infoLette);
							}
						}catch(Exception ex){
							ContainerActivity.handleException(ex);
						}
					}else{
						adapter = new ArrayAdapter<String>(context, R.layout.espositori_list_item);
					}
					setListAdapter(adapter);
					// Stops the refresh spinner whether or not loading succeeded.
					mSwipeRefreshLayout.setRefreshing(false);
				}
			}.execute(new String[]{"INFORMAZIONI"});
		}
	}
	
	@Override
	public void onSezioneCambiata(Sezione.TipoSezione sezione) {
		// Clearing the parser makes ricarica reload the info list from file.
		if(isInfoEvento && sezione == Sezione.TipoSezione.INFORMAZIONI){
			try {
				domParser = null;
				ricarica();
			}catch (Exception e) {
				ContainerActivity.handleException(e);
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Returning from the ad the click handler was waiting on releases it and repeats the
		// pending click.
		gestore.setAspettaUtente(false);
		// An exception from the repeated click is reported rather than thrown out of the callback.
		try {
			gestore.faiClick();
		} catch (Exception e) {
			ContainerActivity.handleException(e);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		
		CentraleNotificheDatiCambiati cen = CentraleNotificheDatiCambiati.getInstance(getActivity());
		// Paired with addListener in onResume.
		cen.removeListener(this);
	}
	
	
	@Override
	public void onResume(){
		super.onResume();
		
		CentraleNotificheDatiCambiati cen = CentraleNotificheDatiCambiati.getInstance(getActivity());
		cen.addListener(this);
		
		// Reapplies the read set so items opened in child screens show as read on return; the
		// empty fallback ArrayAdapter is skipped.
		if(isInfoEvento){
			ListAdapter la = getListAdapter();
			if(la instanceof MenuAdapter){
				MenuAdapter ad = (MenuAdapter) la;
								
				SharedPreferences prefs = getActivity().getSharedPreferences(
						"com.pellaTia.apptc20", Context.MODE_PRIVATE);
				Set<String> infoLette = prefs.getStringSet("com.pellaTia.apptc20.ELENCO_INFO_LETTE", null);
				ad.setInfoLette(infoLette);
				ad.notifyDataSetChanged();
			}
		}
	}
}
