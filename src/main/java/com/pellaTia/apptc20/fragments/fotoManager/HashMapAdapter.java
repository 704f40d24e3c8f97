/*
 * Adapts a list of string maps to list rows, filling text views and loading images in the
 * background, with a section header above each run of items of the same type. Each map holds an
 * item's field values by key. The map argument pairs TextView ids with keys, and the optional
 * mapImg pairs ImageView ids with keys whose values are image URLs. getView does all the binding
 * and uses getHeaderText to compare an item with the one before it.
 */
package com.pellaTia.apptc20.fragments.fotoManager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.apptc20.commons.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class HashMapAdapter extends BaseAdapter{
	private ArrayList<HashMap<String, String>> lista;
	private Context context;
	private int resource;
	private HashMap<Integer, String> map;
	private HashMap<Integer, String> mapImg;

	public HashMapAdapter(ArrayList<HashMap<String, String>> lista,	Context context, int resource, HashMap<Integer, String> map) {
		this.lista = lista;
		this.context = context;
		this.resource = resource;
		this.map = map;
	}

	public HashMapAdapter(ArrayList<HashMap<String, String>> lista,	Context context, int resource, HashMap<Integer, String> map, HashMap<Integer, String> mapImg) {
		this(lista, context, resource, map);
		this.mapImg = mapImg;
		
	}
	
	public int getCount() {
		return lista.size();
	}

	public Object getItem(int position) {
		return lista.get(position);
	}

	/**
	 * Every item must hold a numeric "id"; Long.parseLong throws on a missing or non-numeric
	 * value.
	 */
	public long getItemId(int position) {
		//la chiave per inserire i la ricerca per id e` hardcoded
		//ed e` "id"
		return Long.parseLong(lista.get(position).get("id"));
	}
	
	public String getIdItem(int position){
		//la chiave per inserire i la ricerca per id e` hardcoded
		//ed e` "id"
		return lista.get(position).get("id");
	}

	public View getView(final int position, View convertView, ViewGroup parent) {

		View view = convertView;
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (convertView == null) {
			view = li.inflate(resource, parent, false);
		}
		//recupero le view associate ad ogni tipo di dato
		for (Map.Entry<Integer, String> e : map.entrySet()){
		    TextView value = (TextView)view.findViewById(e.getKey()); 
		    String valore = lista.get(position).get(e.getValue());
		    if (valore != null){
		    value.setText(Html.fromHtml(valore));
		    }
		    else{
		    	value.setText("");
		    }
		}
		
		//inserisco il tipo di item
		view.setTag(lista.get(position).get("tipo"));
		
		//VISUALIZZAZIONE HEADER
		TextView header = (TextView)view.findViewById(R.id.eventi_header);
		//per il primo elemento visualizzo sempre l'header
		//per i successivi visualizzo l'header solo se sono diversi
		if (position == 0 || !getHeaderText(position).equals(getHeaderText(position - 1))){
			header.setVisibility(View.VISIBLE);
			header.setText(getHeaderText(position));
		}
		else{
			header.setVisibility(View.GONE);
		}
		if (mapImg != null){
			for (Map.Entry<Integer, String> e : mapImg.entrySet()){
				String url = Html.fromHtml(lista.get(position).get(e.getValue())).toString();
				final View view1 = view;
				// Relative paths are resolved against the base address in R.string.indirizzo.
				if (!url.startsWith("http:")){        			
					url = context.getResources().getString(R.string.indirizzo) + url;   
				}
				final String urlFoto = url;
				final ImageView ivFoto = (ImageView) view1.findViewById(e.getKey());
				// Tagging the ImageView with its URL lets the download callback skip the bitmap if
				// the row was recycled for another item before the download finished.
				ivFoto.setTag(urlFoto);
				//scarico foto
				FileFinder fototask = new FileFinder(context){
					@Override
					protected void onPostExecute(File flatFile) {
						super.onPostExecute(flatFile);
						if(flatFile!=null && urlFoto.equals(ivFoto.getTag())){
							Bitmap bm = BitmapFactory.decodeFile(flatFile.getAbsolutePath());
							ImageView iv = (ImageView) view1.findViewById(e.getKey());
							iv.setImageBitmap(bm);
						}
					}
				};
				
				// The image is saved under filesDir in a file named after the item's id.
				fototask.execute(context.getFilesDir().getAbsolutePath() + File.separator + lista.get(position).get("id"), url);
				
			}
		}

		return view;
	}

	
	/**
	 * Any tipo other than "E" is treated as a roll; every item must carry a "tipo" key or equals
	 * throws.
	 */
	protected String getHeaderText(int position) {
		String tipo = lista.get(position).get("tipo");
		if (tipo.equals("E")){
			return "ESPOSITORI";
		}
		else {
			return "RULLINI";
		}
	}

}
