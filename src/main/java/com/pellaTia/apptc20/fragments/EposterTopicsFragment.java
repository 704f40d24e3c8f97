/*
 * Shows the e-poster data either as topics grouped by room or as posters ordered by author, with a
 * text search over both. Each load, whether from the local file in getFile or online in
 * refreshContent, parses into the inherited domParser, clears the cached parsers and rebuilds the
 * list in the current order. createParser builds all filtered views on top of that document.
 * ordinaPerSala and ordinaPerAutore turn those views into adapters. Tapping a row opens an
 * EposterListaFragment with the matching posters.
 */
package com.pellaTia.apptc20.fragments;

import android.app.ProgressDialog;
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
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.androidAppUtils.OnlineFinder;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.adapter.EposterAutoreAdapter;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.xml.WauXMLAdapter;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class EposterTopicsFragment extends SectionFragment implements SezioneCambiataListener {

	/**
	 * Current sort mode, matching the sort menu item ids: TOPIC_INT (the default) or POSTER_INT.
	 * It decides which list is rebuilt after a reload, a search or a click.
	 */
	private int ordineCorrente=0;
	
	/**
	 * Per-topic poster parsers keyed by topic id, filled lazily by createParser. It is cleared on
	 * every reload, because its parsers are built from the previous document.
	 */
	private HashMap<String, WauXMLDomParser> eposterParser=new HashMap<String, WauXMLDomParser>();
	/**
	 * Unfiltered-by-default parser over the Topic children, built once per document by
	 * createParser. ordinaPerSala gets this same instance back, so changing its filter changes
	 * what the topic list shows.
	 */
	private WauXMLDomParser topicsParser;
	
	private final int TOPIC_INT=0;
	private final int POSTER_INT=1;
	
	private SharedPreferences prefs;
	private String idEvento;
	
	/**
	 * Theme colour used to tint the menu icons and the search text.
	 */
	private int verdone;
	private String actionbarTitle;
	
	private ProgressDialog dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The title is read before super.onCreate and restored in onResume, so returning to this
		// fragment puts it back after other screens have changed it.
		actionbarTitle=(String) getActivity().getActionBar().getTitle();
		
		super.onCreate(savedInstanceState);
		prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		idEvento=prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
		// Colour lookup falls back from the per-event key to the app-wide key, then to the
		// platform light background colour.
		verdone=prefs.getInt("com.pellaTia.apptc20.PRINCIPALE"+idEvento,  prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", getResources().getColor(android.R.color.background_light)));
	}
	@Override
	public void onResume() {
		super.onResume();
		getActivity().getActionBar().setTitle(actionbarTitle);
		// The listener is added in onResume and removed in onPause, so data-change notifications
		// only reach a visible fragment.
		CentraleNotificheDatiCambiati.getInstance(getActivity()).addListener(this);
		getFile();
	}

	@Override
	public void onPause() {
		super.onPause();
		CentraleNotificheDatiCambiati.getInstance(getActivity()).removeListener(this);
	}

	@Override
	public void onSezioneCambiata(Sezione.TipoSezione tipo) {
		if(tipo==Sezione.TipoSezione.EPOSTER)
			getFile();
	}
	
	/**
	 * Shows the progress dialog before the asynchronous lookup. The sort methods dismiss it once
	 * the list is built.
	 */
	private void getFile() {
		dialog=new ProgressDialog(getActivity());
		dialog.setIndeterminate(true);
		dialog.show();
		
		
		new FileFinder(getActivity()){

			@Override
			protected void onPostExecute(File result) {

				super.onPostExecute(result);
				if(result!=null){
					// If parsing fails, the exception is only printed and the previous domParser
					// stays in use.
					try {
						domParser=new WauXMLDomParser(
								new FileInputStream(result), 
								"data");
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (ParserConfigurationException e) {
						e.printStackTrace();
					} catch (SAXException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

					// These resets must come before sorting, or createParser would reuse parsers
					// that point into the old document.
					topicsParser=null;
					eposterParser.clear();
					switch (ordineCorrente) {
					case TOPIC_INT:
						ordinaPerSala("");
						break;
					case POSTER_INT:
						ordinaPerAutore("");
						break;
					default:
						break;
					}
				} else {
					// A missing file leaves an empty list.
					ArrayAdapter<String> dati;
					
					dati = new ArrayAdapter<String>(
							getActivity(), 
							R.layout.espositori_list_item);

					setListAdapter(dati);

				}
				
			}
			
		}.execute(new String[]{"EPOSTER"});
	}

	@Override
	protected boolean getRefreshingEnabled() {
		return true;
	}

	@Override
	protected void refreshContent() {
		// Same flow as getFile, but it fetches online and ends by stopping the swipe-refresh
		// indicator on both branches.
		new OnlineFinder(getActivity()){

			@Override
			protected void onPostExecute(File result) {

				super.onPostExecute(result);
				if(result!=null){
					try {
						domParser=new WauXMLDomParser(
								new FileInputStream(result), 
								"data");
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (ParserConfigurationException e) {
						e.printStackTrace();
					} catch (SAXException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

					topicsParser=null;
					eposterParser.clear();
					switch (ordineCorrente) {
					case TOPIC_INT:
						// Topics that the new data can't give end here, not in another refresh.
						if(createParser(TOPIC_INT, "")!=null)
							ordinaPerSala("");
						break;
					case POSTER_INT:
						ordinaPerAutore("");
						break;
					default:
						break;
					}
				} else {
					ArrayAdapter<String> dati;
					
					dati = new ArrayAdapter<String>(
							getActivity(), 
							R.layout.espositori_list_item);

					setListAdapter(dati);

				}
				mSwipeRefreshLayout.setRefreshing(false);
			}
			
		}.execute(new String[]{"EPOSTER"});
	}
	
	/**
	 * Builds a poster parser filtered by the search text, then shows it with rows titled by
	 * author. Rows are sorted by author and then by topic title.
	 */
	protected void ordinaPerAutore(String daCercare) {
		WauXMLDomParser posterParser=createParser(POSTER_INT, daCercare);
		
		HashMap<Integer,String> mappaRes = new HashMap<Integer,String>();
		mappaRes.put(R.id.titolo_sessione,"_AUTORE");
		String[] ordine=new String[]{"_AUTORE", "_TITOLO_TOPIC"};
		
		WauXMLAdapter adapter = new EposterAutoreAdapter(getActivity(), 
				R.layout.programma_list_item, mappaRes, posterParser, ordine, 
				R.id.programma_header, true, null, null);
		adapter.setIniziale(true);
		setListAdapter(adapter);
		// The dialog may be null when a search or sort runs before any load.
		if(dialog!=null)
			dialog.dismiss();

	}

	/**
	 * creo l'adapter con i topic divisi per sala.
	 */
	private void ordinaPerSala(String daCercare) {
		// An empty string gives all topics. Other text keeps topics whose title matches or that
		// hold a matching poster.
		final WauXMLDomParser topicParser=createParser(TOPIC_INT, daCercare);
			
		if(topicParser!=null){
			ArrayList<String> filtrati = topicParser.getFilteredItems();
			final WauXMLDomParser posterParser=createParser(POSTER_INT, daCercare);
			
			topicParser.setFilteredItems(filtrati);
	
			
			HashMap<Integer,String> mappaRes = new HashMap<Integer,String>();
			mappaRes.put(R.id.titolo_sessione,"_TITOLO_TOPIC");
			mappaRes.put(R.id.info_sessione,"_D_DISCUSSIONE");
			String[] ordine=new String[]{ "_V_NOME_SALA", "_TITOLO_TOPIC"};
	
			WauXMLAdapter adapter = new WauXMLAdapter(getActivity(),
					R.layout.programma_list_item, mappaRes, topicParser,ordine, 
					R.id.programma_header, true, null, null
					){
	
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					// Rows are recycled, so the icon is set visible or hidden for every row.
					View view = super.getView(position, convertView, parent);
					
					// mostra l'icona se almeno un poster del topic ha il PDF
					boolean hapdf=false;
					Node idTopicNode = topicParser.getChildWithName((Node) getItem(position), "_ID_TOPIC_EPOSTER");
					String idTopic=idTopicNode.getTextContent();
					
					// This scans every poster for every row, so the cost of drawing grows with the
					// number of posters.
					for (int i = 0; i < posterParser.getItemsLength(); i++) {
						Node idPosterTopicNode=posterParser
								.getChildWithName(
										posterParser.getItem(
												posterParser.getItemIdByIndex(i)),
								"_ID_TOPIC");
						String idPosterTopic=idPosterTopicNode.getTextContent();
						if(idTopic.equals(idPosterTopic)){
							Node hasPDFNode=posterParser
									.getChildWithName(
											posterParser.getItem(
													posterParser.getItemIdByIndex(i)),
									"HasPDF");
							if(hasPDFNode!=null)
							{
								String pdf=hasPDFNode.getTextContent();
								if("1".equals(pdf)){
									hapdf=true;
									break;
								}
							}
						}
					}
					
					if(hapdf)
						view.findViewById(R.id.icona_abstract).setVisibility(View.VISIBLE);
					else
						view.findViewById(R.id.icona_abstract).setVisibility(View.GONE);
					
					return view;
				}
				
			};
			setListAdapter(adapter);
		} else {
			// A null topic parser means the local data could not be used, so an online reload is
			// started. Its callback calls this method again if the new data give topics.
			refreshContent();
		}
		if(dialog!=null)
			dialog.dismiss();
	}

	/**
	 * Crea il parser dei topic o dei poster filtrato sul testo cercato.
	 */
	private WauXMLDomParser createParser(int num, String daFiltrare) {
		WauXMLDomParser toReturn=null;

		try {
		// The topic parser is built once and then kept until a reload sets it to null.
		if(topicsParser==null){
			Node father=domParser.getTagWithName("Topic");
			ArrayList<String> filteredItems = new ArrayList<String>();
			NodeList topics=father.getChildNodes();
			topicsParser=new WauXMLDomParser(topics,null,null,null);
		}
		// Each call starts from an unfiltered topic list, which also undoes the filter from any
		// earlier search.
		topicsParser.setFilteredItems(null);
		
		// The search text and the compared fields are both upper-cased, so matching ignores case.
		String testo=daFiltrare.toUpperCase();
		
		if("".equals(testo))
			switch (num) {
			case TOPIC_INT:
				return topicsParser;
			case POSTER_INT:
				NodeList relazioni=domParser
				.getTagWithName("Poster")
				.getChildNodes();
		
		toReturn=new WauXMLDomParser(relazioni, null, null, null);
		return toReturn;
			default:
				return null;
		}
			
		// Collects topic ids for TOPIC_INT or poster ids for POSTER_INT. These become the filter
		// on the parser that is returned.
		ArrayList<String> filteredItems = new ArrayList<String>();
		WauXMLDomParser tuttiTopicsParser=topicsParser;
		
		for (int i = 0; i < tuttiTopicsParser.getItemsLength(); i++) {
			Node topic=tuttiTopicsParser
					.getItem(
							tuttiTopicsParser
							.getItemIdByFilteredIndex(i));
			String idTopic=tuttiTopicsParser
					.getChildWithName(topic, "_ID_TOPIC_EPOSTER").getTextContent();
			// Per-topic parsers are cached and reused across searches until the next reload.
			WauXMLDomParser tmpPosterParser=eposterParser.get(idTopic);
			if(tmpPosterParser==null){
				NodeList relazioni=domParser
						.getTagWithName("Poster")
						.getChildNodes();
				// Builds a parser over all posters, with "_ID_TOPIC" and the topic id as its last
				// two arguments, and stores it per topic id.
				tmpPosterParser=new WauXMLDomParser(relazioni, null, "_ID_TOPIC", idTopic);
				eposterParser.put(idTopic, tmpPosterParser);
			}
			// The filter is reset and applied again on each call, because a cached parser may keep
			// the state left by an earlier search.
			tmpPosterParser.setFilteredItems(null);
			tmpPosterParser.filter();
			String titolo=tuttiTopicsParser.getChildWithName(topic, "_TITOLO_TOPIC").getTextContent().toUpperCase();
			// A match on the topic title takes in the whole topic. For POSTER_INT, that means
			// every poster whose _ID_TOPIC equals this topic id.
			if(titolo.contains(testo)){
				switch (num) {
				case TOPIC_INT:
					filteredItems.add(idTopic);
					break;
				case POSTER_INT:
					for (int j = 0; j < tmpPosterParser.getItemsLength(); j++) {
						Node node=tmpPosterParser
								.getItem(
										tmpPosterParser
										.getItemIdByFilteredIndex(j));
						String posterTopicId=tmpPosterParser
								.getChildWithName(node, "_ID_TOPIC")
								.getTextContent();
						if(posterTopicId.equals(idTopic))
							filteredItems.add(tmpPosterParser
										.getChildWithName(node, "_ID_EPOSTER")
										.getTextContent());
					}
					break;
				default:
					break;
				}
			}else {
				// For TOPIC_INT the labelled loop stops at the first matching poster, so a topic id
				// is added once; for POSTER_INT every matching poster is added.
				cicloPoster:
				for (int j = 0; j < tmpPosterParser.getItemsLength(); j++) {
					Node poster=tmpPosterParser
							.getItem(
								tmpPosterParser
								.getItemIdByFilteredIndex(j));
					// A missing child or text throws, and that field then counts as empty, so the
					// poster can still match on its other fields. For example, with search text
					// "rossi", a poster whose _AUTORE is "Rossi M." gives "ROSSI M.", which
					// contains "ROSSI", so its topic is added even though the topic title does not
					// match.
					String titoloPoster=null;
					try{
								titoloPoster=tmpPosterParser
									.getChildWithName(poster, "_TITOLO_EPOSTER")
									.getTextContent().toUpperCase();
					} catch (Exception e) {
						titoloPoster="";
					}
					String autore=null;
					try{
								autore=tmpPosterParser
									.getChildWithName(poster, "_AUTORE")
									.getTextContent().toUpperCase();
					} catch (Exception e) {
						autore="";
					}
					String altriAutori=null;
					try{
								altriAutori=tmpPosterParser
									.getChildWithName(poster, "_ALTRI_AUTORI")
									.getTextContent().toUpperCase();
					} catch (Exception e) {
						altriAutori="";
					}
					String paroleChiave=null;
					try{
								paroleChiave=tmpPosterParser
									.getChildWithName(poster, "_PAROLE_CHIAVE")
									.getTextContent().toUpperCase();
					} catch (Exception e) {
						paroleChiave="";
					}
					if(titoloPoster.contains(testo)||autore.contains(testo)||altriAutori.contains(testo)||paroleChiave.contains(testo)){
						switch (num) {
						case TOPIC_INT:
							filteredItems.add(idTopic);
							break cicloPoster;
						case POSTER_INT:
							filteredItems.add(tmpPosterParser
									.getChildWithName(poster, "_ID_EPOSTER")
									.getTextContent());
							break;
						default:
							break cicloPoster;
						}
					}
				}	
			}
		}
		switch (num) {
		case TOPIC_INT:
			tuttiTopicsParser.setFilteredItems(filteredItems);
			toReturn=tuttiTopicsParser;
			break;
		case POSTER_INT:
			// The poster result is a fresh parser over all posters, filtered to the collected
			// _ID_EPOSTER values.
			NodeList relazioni=domParser
					.getTagWithName("Poster")
					.getChildNodes();
			toReturn=new WauXMLDomParser(relazioni, null, null, null);
			toReturn.setFilteredItems(filteredItems);
			break;
		default:
			break;
		}
		} catch (Exception e) {
			// On any failure the error is reported and the result falls back to a parser over all
			// Topic children, whatever num asked for. If that also fails, the result stays null,
			// and ordinaPerSala then starts an online refresh.
			ContainerActivity.handleException(e);
			try{
				NodeList topics=domParser.getTagWithName("Topic").getChildNodes();
				toReturn=new WauXMLDomParser(topics,null,null,null);
			} catch (Exception e2) {
				ContainerActivity.handleException(e2);
			}
		}
		return toReturn;
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
		Drawable icon;
		
		inflater.inflate(R.menu.programma_actionbar_menu, menu);
		
		if(prefs==null)
			prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		// The hashtag is stored per event. With no hashtag the share button is hidden.
		final String hashtag=prefs.getString("com.pellaTia.apptc20.HASHTAG"+idEvento, "");
		
		MenuItem twitter = menu.findItem(R.id.btn_twitter);
		
		if("".equals(hashtag)||hashtag==null)
			twitter.setVisible(false);
		else{
			twitter.setVisible(true);
			twitter.setOnMenuItemClickListener(
					new MenuItem.OnMenuItemClickListener() {
						
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							Intent intent=new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/hashtag/"+hashtag));
							startActivity(intent);
							// Returning false does not stop other click handling for this item.
							return false;
						}
					});
		}
		
		/*inizio ordinatore*/
		SubMenu submenu=menu.addSubMenu(Menu.NONE,4, 0, "prova");
		// The sort icon is tinted with the theme colour through a multiply filter.
		icon=getResources().getDrawable(R.drawable.sortby);
		icon.setColorFilter(verdone, PorterDuff.Mode.MULTIPLY);
		submenu.getItem().setIcon(icon);
		submenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		// The two sort entries use TOPIC_INT and POSTER_INT as item ids, which
		// onOptionsItemSelected relies on.
		submenu.add(Menu.NONE,TOPIC_INT, 0, getResources().getString(R.string.ordinare)+" "+getResources().getString(R.string.sala));
		submenu.add(Menu.NONE,POSTER_INT, 0, getResources().getString(R.string.ordinare)+" "+getResources().getString(R.string.relatori));
		
		/*fine ordinatore*/
		/*inizio searchview*/

		SearchView search = (SearchView) menu.findItem(R.id.action_search).getActionView();
		
		
		for (TextView view : ProgrammaFragment.findChildrenByClass(search, TextView.class)) {
			view.setTextColor(verdone);
		}
		icon=getResources().getDrawable(android.R.drawable.ic_menu_search);
		icon.setColorFilter(verdone, PorterDuff.Mode.MULTIPLY);
		menu.findItem(R.id.action_search).setIcon(icon);
		
		// A large maximum width lets the search field spread across the action bar.
		search.setMaxWidth(5000);
		
		search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {
				// Filtering runs only on submit, in the current sort mode. Typing alone changes
				// nothing, because onQueryTextChange does nothing.
				menu.findItem(R.id.action_search).collapseActionView();
				String txt=query;
				
				switch (ordineCorrente) {
				case TOPIC_INT:
					ordinaPerSala(txt);
					break;
				case POSTER_INT:
					ordinaPerAutore(txt);
					break;
				default:
					break;
				}
				
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				return false;
			}
		});
		/*fine searchview*/

		super.onCreateOptionsMenu(menu, inflater);
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		int item_id=item.getItemId();
		
		// Item ids of 0 or 1 are read as the sort entries and become the current mode. The list is
		// then rebuilt with no search text, which drops any active search.
		if(item_id<=1)
			ordineCorrente=item_id;
		
		switch (item_id) {
		case TOPIC_INT:
			ordinaPerSala("");
			break;
		case POSTER_INT:
			ordinaPerAutore("");
			break;
		default:
			break;
		}
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		// In author mode, the shown title text is the author name that is used as the filter
		// value.
		CharSequence elemento=((TextView)v.findViewById(R.id.titolo_sessione)).getText();
				
		WauXMLAdapter wxa=(WauXMLAdapter) getListAdapter();
		WauXMLDomParser parser=wxa.getParser();
		
		Bundle extras=new Bundle();
		EposterListaFragment newFrag=new EposterListaFragment();
		
		String filterField=null;
		String filterValue=null;
		
		// With a null row node, the filter field and value stay null, and the poster parser is
		// built with the same null arguments as the unfiltered parsers in createParser.
		Node elementoNode=(Node)wxa.getItem(position);
		if(elementoNode!=null)
			switch (ordineCorrente) {
			case TOPIC_INT:
				// For a topic row, the room, title and date are passed as arguments, and the
				// poster list is filtered on _ID_TOPIC by the topic id.
				Node contenutoNode=parser.getChildWithName(elementoNode,"_V_NOME_SALA");
				if(contenutoNode!=null)
					extras.putString("sala", contenutoNode.getTextContent());
				contenutoNode=parser.getChildWithName(elementoNode,"_TITOLO_TOPIC");
				if(contenutoNode!=null)
					extras.putString("titolo", contenutoNode.getTextContent());
				contenutoNode=parser.getChildWithName(elementoNode,"_D_DISCUSSIONE");
				if(contenutoNode!=null)
					extras.putString("data", contenutoNode.getTextContent());
				contenutoNode=parser.getChildWithName(elementoNode,"_ID_TOPIC_EPOSTER");
				if(contenutoNode!=null){
					String idTopic=contenutoNode.getTextContent();
					filterField="_ID_TOPIC";
					filterValue=idTopic;
				}
				break;
			case POSTER_INT:
				String nomeAutore=elemento.toString();
				extras.putString("titolo", nomeAutore);
				filterField="_AUTORE";
				filterValue=nomeAutore;
				break;
			default:
				break;
			}

		NodeList posters=domParser
				.getTagWithName("Poster")
				.getChildNodes();
		try {
			// If building the parser throws, the error is printed and the new fragment is still
			// opened, without a parser set.
			newFrag.setDomParser(new WauXMLDomParser(posters, null, filterField, filterValue));
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		newFrag.setArguments(extras);
		// The new fragment is handed to the host callback together with this fragment's id.
		mCallback.onFragmentItemSelected(newFrag, getId());
	}

}
