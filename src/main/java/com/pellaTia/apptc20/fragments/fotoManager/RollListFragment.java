/*
 * Shows the photo rolls of the event whose id is kept in shared preferences, and lets the user
 * add, rename and delete rolls. caricaDati runs FotoManagerFileFinder for "FOTO_MANAGER", parses
 * the returned file with a WauXMLDomParser sorted by type and title, and binds the resulting row
 * maps in lista to a HashMapAdapter; pull-to-refresh repeats that load. Changes go through
 * modificaRullino, which asks for a name, and applicaModificaRullino, which calls a server URL
 * and, when the reply reports success, patches lista and notifies the adapter instead of
 * reloading. Tapping a row opens PhotoGalleryActivity, or hands an EspositoriBookCaseFragment to
 * the host activity.
 */
package com.pellaTia.apptc20.fragments.fotoManager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.pellaTia.androidAppUtils.HttpConnectionTask;
import com.pellaTia.androidAppUtils.OnRowSelectedListener;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.fragments.EspositoriBookCaseFragment;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

@SuppressLint("UseSparseArrays") 
public class RollListFragment extends ListFragment{
	/**
	 * Set in onAttach; onListItemClick uses it to ask the host to show another fragment.
	 */
	private OnRowSelectedListener mCallback;
	protected SwipeRefreshLayout mSwipeRefreshLayout;
	
	//variabili utili per inserimento, modifica, eliminazione
	private final String TIPO_INSERT = "insert";
	/**
	 * Compared with equals in applicaModificaRullino; onContextItemSelected passes the literals
	 * "edit" and "delete", which match these values.
	 */
	private final String TIPO_EDIT = "edit";
	private final String TIPO_DELETE = "delete";
	
	//variabile rappresentante l'evento
	private String idEvento;
	
	//elenco rullini
	final ArrayList<ArrayList<HashMap<String, String>>> elencoRullini=new ArrayList<ArrayList<HashMap<String, String>>>();
	/**
	 * Rows in display order, each holding _TITOLO, ThumbSrc, id and tipo; list positions index it
	 * directly, so applicaModificaRullino edits it and then notifies the adapter.
	 */
	ArrayList<HashMap<String, String>> lista;
	
	//parser che estrapola i dati
	private WauXMLDomParser parserRoll;
	
	public RollListFragment() {
		super();
	}
	
	// serve per essere notificati di una eventuale scelta sulla lista effettuata dall'utente
	// il parent deve implementare l'interfaccia
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Fails early with a clearer message if the host activity cannot receive row
			// selections.
			mCallback = (OnRowSelectedListener) activity;
		}
		catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
            + " must implement OnRowSelectedListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		SharedPreferences prefs=getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		// Falls back to an empty string when no event is stored; the id goes into every roll URL
		// and into the parser key built in onListItemClick.
		idEvento=prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
		getActivity().getActionBar().setTitle("Foto Manager");
	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Done here because the list view exists only once the view is created; without it long
		// presses never reach onCreateContextMenu.
		registerForContextMenu(getListView());
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info= (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Rows whose view tag is "E" get no context menu, so only the other rows can be edited or
		// deleted.
		if(!info.targetView.getTag().equals("E")){
			super.onCreateContextMenu(menu, v, menuInfo);
		    MenuInflater inflater = getActivity().getMenuInflater();
		    inflater.inflate(R.menu.roll_context_menu, menu);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean res=true;
		AdapterView.AdapterContextMenuInfo info= (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int itemId=item.getItemId();
		if(itemId==R.id.action_delete){
			try {
				// info.id is the adapter item id, sent as the roll id; a null title is fine
				// because delete never encodes it.
				applicaModificaRullino("delete", Long.toString(info.id), null, info.position);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		else if(itemId==R.id.action_edit){
			modificaRullino("edit", Long.toString(info.id), info.position);
		}
		else{
			res=super.onContextItemSelected(item);
		}
		return res;
	}
	
	// inflo una view con dentro la listview
	@SuppressLint("InflateParams") @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.sectionlist_layout, null);
		// The load is asynchronous, so the adapter is set later in onPostExecute while the refresh
		// layout below is configured at once.
		caricaDati();
		mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh);
        mSwipeRefreshLayout.setColorScheme( R.color.grigino, 
                                            R.color.grigione, 
                                            android.R.color.background_dark, 
                                            R.color.grigione );
        // Subclasses can return false from getRefreshingEnabled to turn off pull-to-refresh.
        mSwipeRefreshLayout.setEnabled( getRefreshingEnabled() );
        mSwipeRefreshLayout.setOnRefreshListener( 
        		new SwipeRefreshLayout.OnRefreshListener() {
        			@Override
        			public void onRefresh() {
        				refreshContent();
        				Log.d("SECTION_FRAGMENT", "on refresh");
        			}
        		} 
        );
        return rootView;
	}
	protected boolean getRefreshingEnabled() {
		return true;
	}
	protected void refreshContent ()  {
    	caricaDati();
        // Called right after the asynchronous load starts, so the spinner stops before the new
        // data arrives.
        mSwipeRefreshLayout.setRefreshing( false );
    }
	private void caricaDati() {
		new FotoManagerFileFinder(getActivity()){
			@Override
			protected void onPostExecute(File result) {
				super.onPostExecute(result);
				// A null file leaves the current list and adapter as they were.
				if(result!=null){
					try {
						final String[] campi={"_TITOLO", "ThumbSrc"};
						final String[] sortby=new String[]{"_V_TIPO", "_TITOLO"};
						parserRoll=new WauXMLDomParser(sortby, new FileInputStream(result), true){
							@Override
							protected int parserCompareItems(String[] key1, String[] key2) {
								// The type key sorts descending, ignoring case, then the title
								// ascending; for example type "R" against "E" gives a positive
								// compare, negated to negative, so "R" rows come first.
								int res=key1[0].compareToIgnoreCase(key2[0])*-1;
								if(res==0){
									res=key1[1].compareToIgnoreCase(key2[1]);
								}
								//per mantenere l'ordine originale nel caso che il titolo sia lo stesso
								if(res==0){ 
									// Two items with equal type and title never compare as 0.
									res =-1;
								}
								return res;
							}
							@Override
							public ArrayList<HashMap<String, String>> getAllItemsRequestedChildren(
									String[] campi) {
								ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String,String>>();
								for(int i=0;i<sortedItems.size();i++){
					    			HashMap<String,String> mappa=new HashMap<String, String>();
					    			// Takes the i-th sorted entry by turning the entry set into an
					    			// array on each pass; the entry key finds the matching DOM
					    			// item.
					    			Map.Entry<String, String> entry= (Map.Entry<String, String>) getSortedItems().entrySet().toArray()[i];
					    			Node item=items.item(getItemIndexById(entry.getKey()));
					    			for(String campo:campi){
					    				Node campoNode=getChildWithName(item, campo);
					    				// A missing child yields a single space rather than null,
					    				// so the adapter always finds a value.
					    				String value=" ";
					    				if(campoNode!=null){
					    					value=campoNode.getTextContent();
					    				}
					    				mappa.put(campo, value);
					    			}
					    			//AGGIUNTA DI ID E TIPO
					    			String idvalue=getItemId(item).split("#")[0];
					    			String idTipo=getItemId(item).split("#")[2];
					    			mappa.put("id", idvalue);
					    			mappa.put("tipo", idTipo);
					    			//FINE AGGIUNTA
					    			result.add(mappa);
					    		}
								return result;
							}
						};
						// Must run before getAllItemsRequestedChildren, which walks the sorted
						// items.
						parserRoll.sort();

						lista=parserRoll.getAllItemsRequestedChildren(campi);
						HashMap<Integer,String> map=new HashMap<Integer, String>();
						// Maps view ids to row keys: the text view shows _TITOLO and the image
						// view loads ThumbSrc.
						map.put(R.id.eventi_item_txt, "_TITOLO");
						HashMap<Integer, String> imgMap=new HashMap<Integer, String>();
						imgMap.put(R.id.eventi_item_img, "ThumbSrc");
						setListAdapter(new HashMapAdapter(lista, context, R.layout.eventilistitemlayout, map, imgMap) {});
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (ParserConfigurationException e) {
						e.printStackTrace();
					} catch (SAXException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}.execute("FOTO_MANAGER");
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflates only into an empty menu, so items the host already added are not duplicated.
		if(menu.size()==0){
			getActivity().getMenuInflater().inflate(R.menu.actionbar_menu_nosub, menu);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = super.onOptionsItemSelected(item);
		int itemId = item.getItemId();
		if (itemId == R.id.action_add) {
			// Insert needs no id or position; the new row is always placed at the top.
			modificaRullino(TIPO_INSERT, null, 0);
		}
		return res;
	}

	private void modificaRullino(final String tipo, final String id,final int posizione) {
		// The dialog starts empty even when editing, and the text is sent as typed, empty
		// included; only OK applies the change.
		final EditText tv=new EditText(getActivity());
		AlertDialog addDialog=new AlertDialog.Builder(getActivity())
		.setTitle("Inserisci il nome del rullino")
		.setView(tv)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String titolo= tv.getText().toString();
				try {
					applicaModificaRullino(tipo, id, titolo, posizione);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}).create();
		addDialog.show();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Rebuilds the parser key id#idEvento#tipo, relying on the adapter item id at this
		// position being the roll id.
		Node selectedNode=parserRoll.getItem(Long.toString(((HashMapAdapter)getListAdapter()).getItemId(position)) + "#" + idEvento + "#" + lista.get(position).get("tipo"));
		if("E".equals(lista.get(position).get("tipo"))){
			NodeList schedeList=parserRoll.getChildWithName(selectedNode, "Schede").getChildNodes();
			// Type "E" rows with more than one child under Schede open the bookcase view with
			// photo viewing on; the rest open the gallery like any other row.
			if(schedeList!=null && schedeList.getLength()>1){
				EspositoriBookCaseFragment frag=new EspositoriBookCaseFragment();
				frag.setSchedeList(schedeList);
				frag.setVediFoto(true);
				// The host receives the new fragment together with this fragment's id.
				mCallback.onFragmentItemSelected(frag, getId());
			}
			else{
				Intent intent=new Intent(getActivity(), PhotoGalleryActivity.class);
				intent.putExtra("idRoll", lista.get(position).get("id"));
				intent.putExtra("tipo", lista.get(position).get("tipo"));
				startActivity(intent);
			}
		}
		else{
			Intent intent=new Intent(getActivity(), PhotoGalleryActivity.class);
			intent.putExtra("idRoll", lista.get(position).get("id"));
			intent.putExtra("tipo", lista.get(position).get("tipo"));
			startActivity(intent);
		}
	}

	private void applicaModificaRullino(final String tipo, final String id,final String titolo, final int posizione) throws UnsupportedEncodingException {
		String url="";
		if(tipo.equals(TIPO_INSERT)){
			// URLEncoder turns spaces into "+", which is replaced with "%20", so "Roll 1" is sent
			// as "Roll%201".
			url=FotoManagerUrlGetter.getInsertRollUrl(getActivity(), idEvento, URLEncoder.encode(titolo, "UTF-8").replace("+", "%20"));
		}
		else if(tipo.equals(TIPO_EDIT)){
			url=FotoManagerUrlGetter.getEditRollUrl(getActivity(), idEvento, URLEncoder.encode(titolo, "UTF-8").replace("+", "%20"), id);
		}
		else{
			url=FotoManagerUrlGetter.getDeleteRollUrl(getActivity(), idEvento, id);
		}
		HttpConnectionTask<String> connect=new HttpConnectionTask<String>(getActivity()){
			@Override
			protected String processResponse(HttpResponse result){
				String s = null;
				try {
					// Any read error leaves s null, and onPostExecute then makes no change.
					s = EntityUtils.toString(result.getEntity());
				} catch (ParseException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return s;
			}
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if(result!=null){
					// The message is the text after "<message><![CDATA[" (18 characters) up to the
					// next "]".
					int indexstart=result.indexOf("<message><![CDATA[")+18;
					int indexend=result.indexOf("]",indexstart);
					String s=result.substring(indexstart,indexend );
					// Success is detected only by the word "successo" in the message; the new or
					// edited roll id is then read after the 19-character "<_ID_ROLL><![CDATA["
					// marker.
					if(s.contains("successo")){
						indexstart=result.indexOf("<_ID_ROLL><![CDATA[")+19;
						indexend=result.indexOf("]",indexstart);
						String id=result.substring(indexstart,indexend );
					
						HashMap<String,String> map=new HashMap<String, String>();
						// Edited and inserted rows get tipo "R" and an empty thumbnail, and no
						// reload happens, so order and thumbnails may differ from the parsed file
						// until the next refresh.
						if(tipo.equals(TIPO_INSERT)){
							map.put("_TITOLO", titolo);
							map.put("ThumbSrc", "");
							map.put("id", id);
							map.put("tipo", "R");
							lista.add(0, map);
						}
						else if(tipo.equals(TIPO_EDIT)){
							map.put("_TITOLO", titolo);
							map.put("ThumbSrc", "");
							map.put("id", id);
							map.put("tipo", "R");
							lista.set(posizione, map);
						}
						else{
							// Delete removes the row at the position the context menu reported.
							lista.remove(posizione);
						}
						HashMapAdapter ad=(HashMapAdapter) getListAdapter();
						// The adapter is redrawn from the changed lista.
						ad.notifyDataSetChanged();
					}
				}
			}
		};
		connect.execute(url);
	}
}
