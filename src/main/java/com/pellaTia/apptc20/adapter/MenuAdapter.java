package com.pellaTia.apptc20.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.xml.WauXMLAdapter;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MenuAdapter extends WauXMLAdapter{
	private int verdone;
	Set<String> infoLette;
	boolean isInfo;

	public void setInfoLette(Set<String> infoLette) {
		this.infoLette = infoLette;
	}
	public MenuAdapter(Context context, int resource,
			HashMap<Integer, String> fieldTags, WauXMLDomParser domParser, boolean isInfo) {
		super(context, resource, fieldTags, domParser);
		this.isInfo =isInfo;
		SharedPreferences prefs = context.getSharedPreferences("com.pellaTia.apptc20",Context.MODE_PRIVATE);
		String idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "appMULTI");
		verdone = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE"+idEvento, prefs.getInt("com.pellaTia.apptc20.SFONDOappMULTI", context.getResources().getColor(android.R.color.background_light)));
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final View v = super.getView(position, convertView, parent);
		Node n = domParser.getChildWithName((Node)getItem(position),"ThumbSrc");
		if(n!=null){
			String url = Html.fromHtml(n.getTextContent()).toString();
			final ImageView iv = (ImageView)v.findViewById(R.id.menu_multi_list_item_img);
			new FileFinder(context){

				@Override
				protected void onPostExecute(File result) {
					super.onPostExecute(result);
					Bitmap bmp = BitmapFactory.decodeFile(result.getAbsolutePath());
					iv.setImageBitmap(bmp);
					iv.setVisibility(View.VISIBLE);
				}
			}.execute(context.getFilesDir().getAbsolutePath()+File.separator+"appMULTI"+File.separator+"immaginiMenu"+File.separator+url,context.getResources().getString(R.string.indirizzo)+url);
		}
		TextView title = (TextView)v.findViewById(R.id.menu_multi_list_item_title);
		//Info
		ArrayList<String> infoDentro = new ArrayList<String>();
		boolean daLeggere = countInfo(infoDentro,(Node)getItem(position),false,false);
		if(infoDentro.size() > 0 && isInfo){
			TextView sqr = (TextView) v.findViewById(R.id.informazioni_list_item_sqr);
			sqr.setVisibility(View.VISIBLE);
			sqr.setText(Integer.toString(infoDentro.size()));
			sqr.setBackgroundResource(R.drawable.rounded_corners);
			GradientDrawable drawable = (GradientDrawable) sqr.getBackground().mutate();
			if(daLeggere){
				drawable.setColor(verdone);
				sqr.setTextColor(getContext().getResources().getColor(R.color.grigino));
			}
			else{
				drawable.setStroke(1, verdone);
				drawable.setColor(getContext().getResources().getColor(android.R.color.transparent));
				sqr.setTextColor(verdone);
			}
		}
		
		return v;
	}

	private boolean countInfo(ArrayList<String> listaId, Node node, boolean countThis, boolean toReturn) {
		boolean result = false;
		NodeList list = domParser.getAllChildsWithName(node,"item");
		if(list.getLength()==0){
			if(countThis){
				String id = domParser.getChildWithName(node,"Id").getTextContent();
				listaId.add(id);
				if(infoLette==null){
					infoLette = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE).getStringSet("com.pellaTia.apptc20.ELENCO_INFO_LETTE", null);
				}
				if(infoLette!=null){
					if(!toReturn)
						if(!infoLette.contains(id)){
							result = true;
						}
						else
							result = toReturn;
					else
						result = true;
				}
				else{
					result = true;
				}
			}
		}
		else{
			for (int i = 0; i < list.getLength(); i++) {
				toReturn = countInfo(listaId,list.item(i),true,toReturn);
			}
			result = toReturn;
		}
		return result;
	}
}
