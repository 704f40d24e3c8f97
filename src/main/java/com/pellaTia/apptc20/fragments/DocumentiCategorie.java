/*
 * Category list of an event's documents. It reads the event id from shared preferences and the
 * session and category ids from the arguments. When the device is online, it sends three requests
 * (photos, videos, other files), and each non-empty XML reply adds a row showing its item count.
 * When the pdf reply (tag 2) arrives, the optional Atti and Eposter rows are added, and the first
 * row may be clicked automatically. Tapping a row opens a DocumentiListaFragment fed with the
 * stored parser for that type, or else a ProgrammaFragment or EposterTopicsFragment.
 * Pull-to-refresh clears the rows and sends the three requests again.
 */
package com.pellaTia.apptc20.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pellaTia.androidAppUtils.HttpConnectionTask;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

public class DocumentiCategorie extends SectionFragment {
	/**
	 * Row labels shown by the adapter. Count rows appear in the order the replies arrive, and the
	 * Atti and Eposter rows follow the pdf row.
	 */
	private ArrayList<String> lista;
	private SharedPreferences prefs;
	private String idEvento, idSessione, idCategoria, actionbarTitle;
	/**
	 * Each field holds the parsed reply of one request, or null if that request failed;
	 * onListItemClick hands it to the list fragment.
	 */
	private WauXMLDomParser rollParser = null, videoParser = null, pdfParser = null;
	/**
	 * Keeps the automatic first-row click to at most once per instance.
	 */
	private boolean firstSelected = false;
	private Boolean haAtti = false, haPoster = false;
	private BaseAdapter adapterCategorie;
	private String tipoDoc; 
	
	public DocumentiCategorie() {
	}

	/**
	 * These values are saved in onSaveInstanceState and restored in onCreate, because a recreated
	 * fragment goes through the no-argument constructor.
	 */
	public DocumentiCategorie(String tipo, Boolean atti, Boolean poster){
		tipoDoc = tipo;
		haAtti = atti;
		haPoster = poster;
	}
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View view = super.onCreateView(inflater, container, savedInstanceState);
		setHasOptionsMenu(true);
		if (prefs == null) {
			prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		}
		idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO","");
		lista = new ArrayList<String>();
		final Bundle myArgs = getArguments();
		if (myArgs != null) {
			// A missing id becomes the URL-encoded marker "#_IS_NULL_#", so every query carries
			// both parameters.
			idSessione = myArgs.getString("idSessione", Uri.encode("#_IS_NULL_#"));
			idCategoria = myArgs.getString("idCategoria", Uri.encode("#_IS_NULL_#"));
		}
		if (idSessione == null) {
			idSessione = Uri.encode("#_IS_NULL_#");
		}
		if (idCategoria == null) {
			idCategoria = Uri.encode("#_IS_NULL_#"); 
		}
		ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE); 
		// When offline, a dialog explains the problem and its OK button installs an empty adapter.
		// No request is sent, so the list stays empty until a refresh.
		if (!(cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected())) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(R.string.dialog_documenti)
					.setNeutralButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
									ArrayAdapter<String> ad = new ArrayAdapter<String>(getActivity(), R.layout.informazioni_list_item);
							        setListAdapter(ad);	
								}
									});
			AlertDialog dialog = builder.create();
			dialog.show();
		} else {
			creaIParser();
		}
		return view;
	}
	
	/**
	 * getResources works only while the fragment is attached, hence the isAdded guard.
	 */
	private void creaIParser() {
		if (isAdded()) {
			// The three URLs differ only in endpoint, and _ID_TIPO is added only when tipoDoc is
			// set. For example, with category "5", event "12" and no tipoDoc, the first URL is the
			// base followed by
			// rolls.do?fun=getAll&sprq=FROMAPP&_ID_CATEGORIA=5&_ID_SESSIONE=<marker>&_ID_EVENTO=12.
			creaParser(rollParser, 0, getResources().getString(R.string.indirizzo) + "rolls.do" +
				"?fun=getAll" +
				"&sprq=FROMAPP" +
				"&_ID_CATEGORIA=" + idCategoria +
				"&_ID_SESSIONE=" + idSessione +
				"&_ID_EVENTO=" + idEvento + (tipoDoc!=null ? "&_ID_TIPO=" + tipoDoc : ""), haAtti, haPoster);
			creaParser(videoParser, 1, getResources().getString(R.string.indirizzo) + "video.do" +
				"?fun=getAll" +
				"&sprq=FROMAPP" +
				"&_ID_CATEGORIA=" + idCategoria +
				"&_ID_SESSIONE=" + idSessione +
				"&_ID_EVENTO=" + idEvento + (tipoDoc!=null ? "&_ID_TIPO=" + tipoDoc : ""), haAtti, haPoster);
			creaParser(pdfParser, 2, getResources().getString(R.string.indirizzo) + "pdf.do" +
				"?fun=getAll" +
				"&sprq=FROMAPP" +
				"&_ID_CATEGORIA=" + idCategoria +
				"&_ID_SESSIONE=" + idSessione +
				"&_ID_EVENTO=" + idEvento + (tipoDoc!=null ? "&_ID_TIPO=" + tipoDoc : ""), haAtti, haPoster);
		}
	}
	 
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The adapter reads the lista field on every call instead of keeping its own reference, so
		// after refreshContent replaces the list it shows the new one.
		BaseAdapter adapter = new BaseAdapter() {
			@Override
			public View getView(int position, View convertView, ViewGroup arg2) {
				LayoutInflater li = (LayoutInflater) getActivity().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				View view;
				if (convertView == null)
						view = li.inflate(R.layout.documenti_2_list_item, arg2, false);
				else 
					view = convertView;
				((TextView) view.findViewById(R.id.doc2_list_item_text)).setText(lista.get(position));
				return view;
			}
			@Override
			public long getItemId(int arg0) {
				return arg0;
			}
			@Override
			public Object getItem(int arg0) {
				return lista.get(arg0);
			}
			@Override
			public int getCount() {
				return lista.size();
			}
		}; 
		// The adapter is kept in adapterCategorie so refreshContent can reinstall it after the
		// offline dialog has swapped in an empty ArrayAdapter.
		setListAdapter(adapter);
		adapterCategorie = adapter;
	}
	
	/**
	 * The result reaches the fields through tag in onPostExecute: 0 stores rollParser, 1
	 * videoParser and 2 pdfParser.
	 */
	private void creaParser(final WauXMLDomParser parser, final int tag, String url, final Boolean haAtti, final Boolean haEposter) {
		new HttpConnectionTask<WauXMLDomParser>(getActivity()) {
			protected WauXMLDomParser processResponse(HttpResponse response) {
			HttpEntity entity = response.getEntity();
			WauXMLDomParser parser;
			try {
				InputStream is = entity.getContent();
				// A read or parse failure is passed to ContainerActivity.handleException and
				// yields null; onPostExecute stores the null but adds no row for it.
				parser = new WauXMLDomParser(is);
			} catch (Exception e) {
				ContainerActivity.handleException(e);
				parser = null;
			}
			return parser;
			}
			protected void onPostExecute(WauXMLDomParser result) {
				super.onPostExecute(result);
				switch (tag) {
				case 0:
					rollParser = result;
					// A row is added only for a reply with items, labelled with the resource text
					// and the count in brackets, for example "<Foto text> (3)" for three photos.
					if (result != null && result.getItemsLength() > 0 ) {
						lista.add(context.getResources().getString(R.string.Foto) + " (" + Integer.toString(result.getItemsLength()) + ")");
						((BaseAdapter)getListAdapter()).notifyDataSetChanged();
					}
					break;
				case 1:
					videoParser = result;
					if (result != null && result.getItemsLength() > 0 ) {
						lista.add(context.getResources().getString(R.string.Video) + " (" + Integer.toString(result.getItemsLength()) + ")");
						((BaseAdapter)getListAdapter()).notifyDataSetChanged();
					}
					break;
				case 2: 
					pdfParser = result;
					if (result != null && result.getItemsLength() > 0 ) {
						lista.add(context.getResources().getString(R.string.Altro) + " (" + Integer.toString(result.getItemsLength()) + ")");
						((BaseAdapter)getListAdapter()).notifyDataSetChanged();
					}
					// The Atti and Eposter rows depend only on the constructor flags, not on any
					// reply, and are added when the pdf reply arrives.
					if (haAtti) {
						lista.add(context.getResources().getString(R.string.Atti));
						((BaseAdapter)getListAdapter()).notifyDataSetChanged();
					}
					if (haEposter) {
						lista.add(context.getResources().getString(R.string.Eposter));
						((BaseAdapter)getListAdapter()).notifyDataSetChanged();
					}
					// The automatic click needs a deviceName resource without "PHONE", at least
					// one row and an attached activity. performItemClick routes it through
					// onListItemClick.
					if (!firstSelected && !context.getResources().getString(R.string.deviceName).contains("PHONE") && lista.size() > 0 && getActivity() != null) {
						final ListView lista = getListView();
						lista.performItemClick(lista, 0, lista.getItemIdAtPosition(0));
						firstSelected = true;
					}
					break;
				}
				// Every reply stops the refresh indicator, even while other requests are still
				// pending.
				mSwipeRefreshLayout.setRefreshing(false);
			}
		}.execute(url);
	}
	@Override
	public void setListAdapter(ListAdapter adapter) {
		super.setListAdapter(adapter);
		if (!getResources().getString(R.string.deviceName).equals("PHONE")) {
        }
	}
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The row type is decided by matching the label text. Rows containing the Foto, Video or
		// Altro label go to the document list; every other row goes to Atti or Eposter.
		final String selezionato = (String) ((BaseAdapter)getListAdapter()).getItem(position);
		if (!selezionato.contains(getResources().getString(R.string.Foto)) && 
				!(selezionato.contains(getResources().getString(R.string.Video)) | 
				selezionato.contains(getResources().getString(R.string.Altro)))) {
			Fragment newFrag;
			// Any such row without the Atti label opens EposterTopicsFragment.
			if(selezionato.contains(getResources().getString(R.string.Atti))) {
				newFrag = new ProgrammaFragment();
				Bundle b = new Bundle();
				// The serial number is read from the fragment's prefs, defaulting to a single
				// space.
				b.putString("serialNumber", prefs.getString("serialNumber", " "));
				newFrag.setArguments(b);
			}
			else {
				newFrag = new EposterTopicsFragment();
			}
		    mCallback.onFragmentItemSelected(newFrag, getId());
		} else {
		    // The list fragment gets the stored parser for the row, together with the same tag
		    // number used in creaParser.
		    DocumentiListaFragment newFrag = new DocumentiListaFragment();
		    if (selezionato.contains(getResources().getString(R.string.Foto))) {
		    	newFrag.setParser(rollParser, 0);
		    } else if (selezionato.contains(getResources().getString(R.string.Video))) {
		    	newFrag.setParser(videoParser, 1);
		    } else if (selezionato.contains(getResources().getString(R.string.Altro))) {
		    	newFrag.setParser(pdfParser, 2);
		    }
		    mCallback.onFragmentItemSelected(newFrag, getId());
		}
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
		// The title is captured before super.onCreate and set again in onResume, so returning to
		// this fragment restores it.
		actionbarTitle = getActivity().getActionBar().getTitle().toString();
        super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			tipoDoc = savedInstanceState.getString("tipoDoc");
			haAtti = savedInstanceState.getBoolean("haAtti");
			haPoster = savedInstanceState.getBoolean("haPoster");
		}
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("tipoDoc", tipoDoc);
		// Boolean.TRUE.equals turns a null Boolean into false.
		outState.putBoolean("haAtti", Boolean.TRUE.equals(haAtti));
		outState.putBoolean("haPoster", Boolean.TRUE.equals(haPoster));
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
	    getActivity().getActionBar().setTitle(actionbarTitle);
	}


	@Override
	protected boolean getRefreshingEnabled() {
		// Returning true turns on pull-to-refresh, which runs refreshContent.
		return true;
	}

	@Override
	protected void refreshContent() {
		// Refresh swaps in a new list and reinstalls the adapter built in onViewCreated, which
		// reads the lista field, so new rows show once a reply calls notifyDataSetChanged.
		lista = new ArrayList<String>();
		setListAdapter(adapterCategorie);
		// The new requests append to the new empty list; the old parsers stay in place until each
		// reply overwrites its field.
		creaIParser();
	}
}
