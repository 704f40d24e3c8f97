/*
 * Lists the e-posters of one session from the inherited domParser, under a header with title, date
 * and room taken from the arguments and colored from preferences as in the detail screen. The
 * adapter is rebuilt on every onResume. A tap reads the poster's _ID_EPOSTER and passes it, with
 * the same parser, to a new EposterDetailFragment through mCallback.
 */
package com.pellaTia.apptc20.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.xml.WauXMLAdapter;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.util.HashMap;

import org.w3c.dom.Node;

public class EposterListaFragment extends SectionFragment {

	private SharedPreferences prefs;
	private int verdone;
	private String idEvento;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//recupero i colori da preferences
		prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20",Context.MODE_PRIVATE);
		idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO","");
		// Same color lookup as the detail screen: the per-event key, then PRINCIPALEappMULTI, then
		// the system light background.
		verdone = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + idEvento, prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", getResources().getColor(android.R.color.background_light)));
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.eposter_list_layout, null);
		// Missing argument keys fall back to "", so the header shows empty text rather than
		// failing.
		Bundle extras = getArguments();
		((TextView)view.findViewById(R.id.topic_titolo)).setText(Html.fromHtml(extras.getString("titolo","")));
		((TextView)view.findViewById(R.id.topic_data)).setText(Html.fromHtml(extras.getString("data","")));
		((TextView)view.findViewById(R.id.topic_sala)).setText(Html.fromHtml(extras.getString("sala","")));
		((LinearLayout)view.findViewById(R.id.topic_details)).setBackgroundColor(verdone);
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		HashMap<Integer,String> mappaRes = new HashMap<Integer, String>();
		// Each row shows the poster title in titolo_sessione and the author in info_sessione.
		mappaRes.put(R.id.titolo_sessione, "_TITOLO_EPOSTER");
		mappaRes.put(R.id.info_sessione, "_AUTORE");
		WauXMLAdapter adapter = new WauXMLAdapter(getActivity(), R.layout.programma_list_item, mappaRes, domParser, null, null, false, null, null){
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				// The icona_abstract icon marks posters whose HasPDF is "1", the same test the
				// detail screen uses for its PDF link.
				Node pdfNode = domParser.getChildWithName((Node) getItem(position), "HasPDF");
				// Rows are recycled, so the icon is set visible or hidden for every row.
				if(pdfNode!=null && "1".equals(pdfNode.getTextContent())){
					((ImageView)v.findViewById(R.id.icona_abstract)).setVisibility(View.VISIBLE);
				} else {
					((ImageView)v.findViewById(R.id.icona_abstract)).setVisibility(View.GONE);
				}
				return v;
			}
		};
		setListAdapter(adapter);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		WauXMLAdapter wxa = (WauXMLAdapter) getListAdapter();
		WauXMLDomParser parser = wxa.getParser();
		// This id becomes the "idPoster" argument, which EposterDetailFragment looks up again in
		// the parser.
		String idPoster = parser.getChildWithName((Node) wxa.getItem(position), "_ID_EPOSTER").getTextContent();
		EposterDetailFragment newFrag = new EposterDetailFragment();
		Bundle extras = new Bundle();
		extras.putString("idPoster", idPoster);
		newFrag.setArguments(extras);
		newFrag.setDomParser(domParser);
		mCallback.onFragmentItemSelected(newFrag,getId());
	}
}
