/*
 * Loads and lists the questions of one televoting session. Each resume reads the session code from
 * the "sessione" argument and fetches "TELEVOTER#"+code through an OnlyOnlineFinder subclass,
 * which parses the stream into a WauXMLDomParser and then binds it to the list with a custom
 * WauXMLAdapter. An empty or failed load shows a dialog that leaves the screen. Tapping a row
 * whose _F_RISPOSTA text is "0" opens TelevoterRisposteFragment for that question, and
 * pull-to-refresh repeats the same load.
 */
package com.pellaTia.apptc20.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pellaTia.androidAppUtils.OnlyOnlineFinder;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.xml.WauXMLAdapter;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.InputStream;
import java.util.HashMap;

@SuppressLint("UseSparseArrays")
public class TelevoterDomandeFragment extends SectionFragment {

	/**
	 * Set in onResume before caricaDati runs, because the request key and the arguments passed to
	 * the answer screen are both built from it.
	 */
	private String idSessione;

	@Override
	public void onResume() {
		super.onResume();
		idSessione = (String) getArguments().get("sessione");
		getActivity().getActionBar().setTitle(getResources().getString(R.string.sessione_voto)+" - "+idSessione);
		caricaDati();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		v.setBackgroundColor(1);
		return v;
	}

	private void caricaDati() {
		// The result is cast to WauXMLDomParser, so it is the value built in doWithInputStream.
		new OnlyOnlineFinder(getActivity()) {
			
			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);

				// doWithInputStream returns null when parsing throws, so a broken response ends in
				// the same dialog as a session with no items.
				if(result != null){
					try {
						WauXMLDomParser parser = (WauXMLDomParser)result;
						if(parser.getItemsLength()>0){
							// Maps each row view id to the XML field the adapter writes into it.
							HashMap<Integer, String> map = new HashMap<Integer, String>();
							map.put(R.id.numero, "_N_ORDINE");
							map.put(R.id.domanda, "_TESTO");
							map.put(R.id.risposta, "_F_RISPOSTA");
							WauXMLAdapter adapter = new WauXMLAdapter(getActivity(), R.layout.televoter_domanda_list_item, map,  parser){

								@Override
								public View getView(int position, View convertView,
										ViewGroup parent) {
									View v = super.getView(position, convertView, parent);
									String risposta = ((TextView)v.findViewById(R.id.risposta)).getText().toString();
									TextView domanda = (TextView)v.findViewById(R.id.domanda);
									// Each row view caches its original background and question
									// text colours once, under the R.id.domanda tag. A recycled
									// view greyed for an answered question can then be restored
									// when it is reused for an open one, for example when rows
									// with "1" and "0" share a convertView.
									Object[] originali = (Object[])v.getTag(R.id.domanda);
									if(originali == null){
										Drawable sfondo = v.getBackground();
										originali = new Object[]{sfondo != null ? sfondo.getConstantState() : null, domanda.getTextColors()};
										v.setTag(R.id.domanda, originali);
									}
									// The text read here was filled by super.getView, so the
									// colouring follows the current item and not the recycled one.
									if(!"0".equals(risposta)){
										v.setEnabled(false);
										v.setBackgroundColor(getResources().getColor(R.color.grigino));
										((TextView)v.findViewById(R.id.domanda)).setTextColor(getResources().getColor(R.color.grigione));
									}else{
										v.setEnabled(true);
										Drawable.ConstantState stato = (Drawable.ConstantState)originali[0];
										v.setBackgroundDrawable(stato != null ? stato.newDrawable() : null);
										domanda.setTextColor((ColorStateList)originali[1]);
									}
									return v;
								}
								
							};
							setListAdapter(adapter);
						}else{
							noSession();
						}
					} catch (Exception e) {
						// A bad cast or adapter failure goes to ContainerActivity and shows no
						// dialog.
						ContainerActivity.handleException(e);
					}
				}else{
					noSession();
				}
				// Runs after every branch, including a caught exception, so the refresh spinner
				// always stops.
				mSwipeRefreshLayout.setRefreshing(false);
			}

			// The OK button cancels the dialog and goes back, so the user never stays on an empty
			// list.
			private void noSession() {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(R.string.empty_televoter_session)
				.setNeutralButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						getActivity().onBackPressed();
					}
				});
				AlertDialog dialog = builder.create();
				dialog.show();
			}

			@Override
			protected Object doWithInputStream(InputStream in) {
				WauXMLDomParser parser;
				try {
					parser = new WauXMLDomParser(in);
				} catch (Exception e) {
					e.printStackTrace();
					parser = null;
				}
				return parser;
			}
		}.execute(new String[]{"TELEVOTER#"+idSessione});
	}
	
	/**
	 * Turns on pull-to-refresh, which calls refreshContent to reload the same session.
	 */
	@Override
	protected boolean getRefreshingEnabled(){
		return true;
	}

	@Override
	protected void refreshContent() {
		caricaDati();
	}

	@Override
	public void onListItemClick(ListView l, View v, final int position, final long id) {
	    super.onListItemClick(l, v, position, id);
	    WauXMLAdapter adapter = ((WauXMLAdapter)getListAdapter());
	    String risposta = ((TextView)v.findViewById(R.id.risposta)).getText().toString();
		// Applies the same "0" test as getView, so greyed rows open nothing.
		if("0".equals(risposta)){
			TelevoterRisposteFragment frag = new TelevoterRisposteFragment();
			Bundle args = new Bundle();
			// The adapter's item id becomes idDomanda, which TelevoterRisposteFragment sends as
			// _ID_DOMANDA.
			args.putLong("idDomanda", adapter.getItemId(position));
			args.putString("codDomanda", ((TextView)v.findViewById(R.id.numero)).getText().toString());
			args.putString("codSessione", idSessione);
			frag.setArguments(args);
			// Hands the new fragment to the host callback together with this fragment's id.
			mCallback.onFragmentItemSelected(frag, getId());
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
}
