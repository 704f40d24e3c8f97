package com.pellaTia.apptc20.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellaTia.androidAppUtils.LogoSetter;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.xml.WauXMLAdapter;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class LuoghiAdapter extends WauXMLAdapter{
	private HashMap<String, String[]> categorie;
	private ArrayList<String> ordineCategorie;
	private WauXMLDomParser parserLista;
	private String idEvento;
	private String codApp;
	private Boolean showCategorie = false;
	
	public Boolean getShowCategorie() {
		return showCategorie;
	}

	public void setShowCategorie(Boolean showCategorie) {
		this.showCategorie = showCategorie;
	}

	public LuoghiAdapter(Context context,
			HashMap<Integer, String> fieldTags, WauXMLDomParser parser)
					throws ParserConfigurationException, SAXException, IOException {
		super(context, R.layout.luoghi_list_item, fieldTags, parser);
		parserLista = parser;
		if(parser.getItemsLength()>0){
			idEvento = parser.getChildWithName((Node)getItem(0), "_ID_EVENTO")==null?null:parser.getChildWithName((Node)getItem(0), "_ID_EVENTO").getTextContent();
			codApp = parser.getChildWithName((Node)getItem(0), "_COD_APP")==null?null:parser.getChildWithName((Node)getItem(0), "_COD_APP").getTextContent();
		}
		setIniziale(false);
		setHeaderId(R.id.programma_header);
		String [] orderby = {"_V_DESCRIZIONE_CATEGORIA","_TITOLO"};
		setSorting(orderby);
		sort();
		setHeaderVisibility(true);
	}
	
	public int getCount() {
		int count;
		if(!showCategorie){
			count = super.getCount();
		}
		else{
			if(categorie == null)
				trovaCategorie();
			count = categorie.size();
		}
		return count;
	}
	
	private void trovaCategorie() {
		categorie = new HashMap<String, String[]>();
		NodeList list = parserLista.getItems();
		for(int i=0;i<parserLista.getItemsLength();i++){
			Node item2;
			if(parserLista.getFilteredItems()==null)
				item2 = list.item(i);
			else
				item2 = parserLista.getItem(parserLista.getFilteredItems().get(i));
			Node idCatNode = parserLista.getChildWithName(item2, "_V_ID_CATEGORIA_LUOGO");
			String idCat = "";
			if(idCatNode!=null)
				idCat = idCatNode.getTextContent();
			if(!"".equals(idCat)){
				if(categorie.get(idCat)!=null){
					Integer nExp = Integer.parseInt(categorie.get(idCat)[1]);
					String stringNExp = Integer.toString(nExp + 1); 
					String[] catItem = {categorie.get(idCat)[0],stringNExp};
					categorie.put(idCat, catItem);
				}
				else{
					Node catNode = domParser.getChildWithName(item2, "_V_DESCRIZIONE_CATEGORIA");
					if(catNode!=null){
						String cat = catNode.getTextContent();
						String[] catItem = {cat,"1"};
						categorie.put(idCat, catItem);
					}
				}
			}
		}
		ArrayList<String> lista = new ArrayList<String>();
		for (String cat : categorie.keySet()) {
			lista.add(cat);
		}
		Collections.sort(lista);
		ordineCategorie = lista;
	}

	@Override
	public Object getItem(int position) {
		Object item;
		if(!showCategorie){
			item = super.getItem(position);
		}
		else{
			if(categorie == null)
				trovaCategorie();
			item = categorie.get(ordineCategorie.get(position));
		}
		return item;
	}
	@Override
	public long getItemId(int position) {
		return !showCategorie?
				Long.parseLong(parserLista.getItemId((Node)getItem(position)))
				:
				Long.parseLong(ordineCategorie.get(position));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v;
		if(!showCategorie){
			v = super.getView(position, null, parent);
			ImageView iv = (ImageView)v.findViewById(R.id.luoghi_logo);
			String idSoggetto = parserLista.getChildWithName((Node)getItem(position), "_V_ID_SOGGETTO").getTextContent();
			new LogoSetter(context, idEvento, codApp).set(idSoggetto, iv);
		}
		else{
			LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = li.inflate(R.layout.informazioni_list_item, parent,false);
			TextView text = (TextView) v.findViewById(R.id.informazioni_list_item_text);
			text.setText(Html.fromHtml(categorie.get(ordineCategorie.get(position))[0]).toString());

			TextView numeroView = (TextView) v.findViewById(R.id.informazioni_list_item_sqr);
			numeroView.setText(Html.fromHtml(categorie.get(ordineCategorie.get(position))[1]).toString());

			SharedPreferences prefs = context.getSharedPreferences("com.pellaTia.apptc20",Context.MODE_PRIVATE);
			int coloreTesto = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE"+idEvento, prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", context.getResources().getColor(android.R.color.background_light)));

			numeroView.setTextColor(coloreTesto);
			numeroView.setBackgroundResource(R.drawable.rounded_corners);
			GradientDrawable drawable = (GradientDrawable) numeroView.getBackground();
			drawable.setStroke(1, coloreTesto);
			drawable.setColor(getContext().getResources().getColor(android.R.color.transparent));
		}
		return v;
	}
}
