/*
 * Lists information categories, each with a count badge whose style shows whether every entry in
 * the category has been read. The ids of read entries come from shared preferences. The badge is
 * filled with the event's accent color while any entry is unread, and outlined in that color once
 * all are read.
 */
package com.pellaTia.apptc20.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.xml.WauXMLAdapter;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.IOException;
import java.util.HashMap;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class InformazioniCategoriaAdapter extends WauXMLAdapter {
	
	private int verdone;
	private Set<String> infoLette ;
	
	@SuppressWarnings("static-access")
	public InformazioniCategoriaAdapter(Context context,
			HashMap<Integer, String> map, WauXMLDomParser parser)
			throws ParserConfigurationException, SAXException, IOException {
		super(context, R.layout.informazioni_list_item, map, parser);
		SharedPreferences prefs = context.getSharedPreferences(
				"com.pellaTia.apptc20", context.MODE_PRIVATE);
			String idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "appMULTI");
				int sfondoDefault=context.getResources().getColor(android.R.color.background_light);
				// Accent color is the PRINCIPALE color stored for the current event id. If none is
				// stored, it falls back to the SFONDO color for appMULTI, then to the platform
				// light background.
				verdone = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE"+ idEvento,prefs
						.getInt("com.pellaTia.apptc20.SFONDO"+ "appMULTI", sfondoDefault));
				
				// Null when nothing has been stored; every entry then counts as unread.
				infoLette = prefs.getStringSet("com.pellaTia.apptc20.ELENCO_INFO_LETTE",null);
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View v = super.getView(position, convertView, parent);
			
		TextView edittext = ((TextView) v.findViewById(R.id.informazioni_list_item_sqr));
			
		 // Badge text is the category's NInfo value with HTML removed; that node must exist.
		 String string = getParser().getChildWithName(getParser().getItem(getParser().getItemIdByIndex(position)), "NInfo").getTextContent();
		 
		 edittext.setText(Html.fromHtml(string).toString());
		 
		 NodeList informazioni = getParser().getChilds(getParser().getItem( getParser().getItemIdByIndex(position)), "Informazioni");
		 int numberInfo = 0;
		 int numberInfoLette = 0;
		 for (int i = 0; i < informazioni.getLength(); i++) {
			numberInfo++;
			
			// An entry's id is the text of the first attribute in its attribute map.
			String info = informazioni.item(i).getAttributes().item(0).getTextContent();
			if (infoLette == null || info == null){
				Log.i("CONTROLLO","infoLette");
			}
			
			// Read entries are counted and skipped. The first unread entry styles the badge and
			// stops the loop, leaving numberInfo one above numberInfoLette.
			if(infoLette != null && infoLette.contains(info)){
				numberInfoLette++;
				continue;
			}
			 
			 edittext = ((TextView) v.findViewById(R.id.informazioni_list_item_sqr));
			  GradientDrawable shape = null;
			  edittext.setBackgroundResource(R.drawable.rounded_corners);
			  // mutate gives this view its own drawable state, so coloring one badge does not
			  // recolor others built from the same resource.
			  shape = (GradientDrawable) edittext.getBackground().mutate();
			  shape.setColor(verdone);
				 
			((TextView) v.findViewById(R.id.informazioni_list_item_sqr)).setTextColor(this.getContext().getResources().getColor(R.color.grigino));
			
			break;
		}
		
		// Example: with three entries, the first read and the second unread, the loop ends at 2
		// counted and 1 read, so the filled style stays. With no entries both counts are 0 and the
		// badge is outlined.
		if(numberInfoLette==numberInfo){
			
			edittext = ((TextView) v.findViewById(R.id.informazioni_list_item_sqr));
			edittext.setBackgroundResource(R.drawable.rounded_corners);
			GradientDrawable shape = (GradientDrawable) edittext.getBackground().mutate();
			shape.setStroke(1, verdone);
			shape.setColor(this.getContext().getResources().getColor(android.R.color.transparent));
			((TextView) v.findViewById(R.id.informazioni_list_item_sqr)).setTextColor(verdone);
						
		}
		
		
		return v;
	}

}
