/*
 * Shows the information categories for the current event, loaded from the XML file that the
 * finders fetch under the key "INFORMAZIONI". The file is read from local storage, or downloaded
 * again when a swipe refresh sets prendiOnline. The finder's onPostExecute passes the file to
 * scaricateInformazioni, which builds the list adapter and, on non-phone layouts, selects the
 * first row automatically. Clicking a row creates an InformazioniListaFragment that shares this
 * parser and hands it to the activity through mCallback. Between onResume and onPause the fragment
 * listens to CentraleNotificheDatiCambiati and reloads when the INFORMAZIONI section changes.
 */
package com.pellaTia.apptc20.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.androidAppUtils.OnlineFinder;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.adapter.InformazioniCategoriaAdapter;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.xml.WauXMLAdapter;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.HashSet;

@SuppressLint("UseSparseArrays")
public class InformazioniCategorieFragment extends SectionFragment implements SezioneCambiataListener{

	/**
	 * Action bar title captured in onCreate and put back on every load, so the bar shows it again
	 * after a child fragment has changed it.
	 */
	private CharSequence actionbarTitle;

	private SharedPreferences prefs;
	private String idEvento;
	private HashSet<String> infoLette;

	/**
	 * Maps row view ids to the XML attribute whose value the adapter writes into that view.
	 */
	private HashMap<Integer, String> map;
	/**
	 * When true, the automatic click on the first category is skipped; it is set from outside
	 * through setDaNotifica.
	 */
	private boolean daNotifica = (false);
	/**
	 * True only from refreshContent until the online download finishes, so a normal reload reads
	 * the local file.
	 */
	private boolean prendiOnline = false;
	
	public void setDaNotifica(boolean daNotifica) {
		this.daNotifica = daNotifica;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		actionbarTitle = (String) getActivity().getActionBar().getTitle();
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		// Defaults to an empty string, which scaricateInformazioni treats as "no event" and so
		// does not auto-select a row.
		idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");

		map = new HashMap<Integer, String>();
		map.put(R.id.informazioni_list_item_text, "_V_NOME");
		map.put(R.id.informazioni_list_item_sqr, "_V_N_INFO");
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		caricaInformazioni();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		Bundle chosenExtras = new Bundle();
		// Values are read from the XML item behind the clicked row: its name becomes the child's
		// action bar title, and its category id selects the child's content.
		chosenExtras.putString("titolo_actionbar", ((WauXMLAdapter) getListAdapter()).getItemAttributeValue(
				position, "_V_NOME"));
		String idCat= ((WauXMLAdapter) getListAdapter()).getItemAttributeValue(
				position, "_ID_CATEGORIA_INFO");
		chosenExtras.putString("_ID_CATEGORIA_INFO", idCat);
		// The position lets the list fragment find the same category again in the shared parser.
		chosenExtras.putInt("posizione", position);

		InformazioniListaFragment new_frag = new InformazioniListaFragment();
		new_frag.setArguments(chosenExtras);
		// The list fragment reads the chosen category's children from this parser in its onCreate,
		// so the parser must be set before the fragment is shown.
		new_frag.setDomParser(((WauXMLAdapter)getListAdapter()).getParser());

		//ACTIVITY A CUI INVIO IL FRAGMENT DA MOSTRARE
		mCallback.onFragmentItemSelected(new_frag, getId());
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

	private void caricaInformazioni() {
		getActivity().getActionBar().setTitle(actionbarTitle);

		// If the read-info set has never been stored, an empty one is saved so later reads of the
		// key find a value.
		infoLette= (HashSet<String>) prefs.getStringSet("com.pellaTia.apptc20.ELENCO_INFO_LETTE", null);
		if(infoLette==null){

			infoLette= new HashSet<String>();
			SharedPreferences.Editor editor = prefs.edit();
			editor.putStringSet("com.pellaTia.apptc20.ELENCO_INFO_LETTE", new HashSet<String>());
			editor.commit();

		}
		// Kept in a final local so the anonymous finder callbacks can use it once the file
		// arrives.
		final ListView lista=getListView();
		// Con prendiOnline il file viene riscaricato, altrimenti si usa quello locale.
		FileFinder f;
		if(prendiOnline){
			// The online branch also stops the swipe spinner and clears prendiOnline, so the next
			// load goes back to the local file.
			f= new OnlineFinder(getActivity()){
				@Override
				protected void onPostExecute(File result) {
					super.onPostExecute(result);
					scaricateInformazioni(lista, result);
					mSwipeRefreshLayout.setRefreshing(false);
					prendiOnline = false;
				}

			};
		}else{
			f= new FileFinder(getActivity()){
				@Override
				protected void onPostExecute(File result) {
					super.onPostExecute(result);
					scaricateInformazioni(lista, result);
				}

			};
		}
		// Runs asynchronously; the list is filled only when onPostExecute receives the file.
		f.execute("INFORMAZIONI");
	}

	private void scaricateInformazioni(final ListView lista, File result) {
		// A null file gives an empty ArrayAdapter. If the parser or adapter throws, the exception
		// is passed to handleException and the adapter stays null.
		ListAdapter adapter = null;
		if(result!= null){
			WauXMLDomParser parser;
			try {
				parser = new WauXMLDomParser(new FileInputStream(result));
				Log.w("INFORMAZIONI","Il numero di categorie del parser di: "+ result.toString() + "è: " + parser.getItemsLength());
				adapter = new InformazioniCategoriaAdapter(getActivity(), map,
						parser);
			} catch (Exception e) {
				ContainerActivity.handleException(e);
			}
		} else{
			adapter = new ArrayAdapter<String>(getActivity(), R.layout.espositori_list_item);
		}
		setListAdapter(adapter);
		// The first row is clicked only when all of these hold: the deviceName resource is not
		// "PHONE", an event id is set, it is not "appMULTI", and the fragment was not opened from
		// a notification. performItemClick goes through onListItemClick.
		if(!getActivity().getResources().getString(R.string.deviceName).
				equals("PHONE") 
				&& !idEvento.equals("") && 
				!idEvento.equals("appMULTI") && !daNotifica){
			if(this.getListAdapter().getCount() > 0 ){
				lista.performItemClick(lista, 0, lista.getItemIdAtPosition(0));
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.actionbar_menu, menu);

		// Reloads the preferences if this runs while prefs is still unset.
		if (prefs == null) {
			prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		}
		// The key is suffixed with the event id; for event "42" it reads
		// "com.pellaTia.apptc20.HASHTAG42". An empty value hides the button.
		final String hashtag= prefs.getString("com.pellaTia.apptc20.HASHTAG"+idEvento, "");

		// Get the menu item.
		MenuItem twitter = menu.findItem(R.id.btn_twitter);
		// Il pulsante compare solo se l'evento ha un hashtag.
		if(!"".equals(hashtag)&& hashtag!=null){
			twitter.setVisible(true);
			twitter.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(MenuItem arg0) {
					// Opens the hashtag page on twitter.com in whatever app handles the view
					// intent.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/hashtag/"+ hashtag));
					startActivity(intent);
					return false;
				}
			});

		}
		else{
			twitter.setVisible(false);
		}
	}

	@Override
	public void onSezioneCambiata(Sezione.TipoSezione tipo) {
		// Changes to other section types are ignored.
		if(tipo==Sezione.TipoSezione.INFORMAZIONI){
			caricaInformazioni();
		}
	}

	@Override
	protected boolean getRefreshingEnabled() {
		return true;
	}

	@Override
	protected void refreshContent() {
		// The flag must be set before the load so that caricaInformazioni picks the OnlineFinder.
		prendiOnline = true;
		caricaInformazioni();
	}

}
