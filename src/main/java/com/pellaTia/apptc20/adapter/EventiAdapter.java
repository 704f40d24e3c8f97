/*
 * Shows event rows from an XML item list, keeping only events whose title contains a search
 * string, ignoring case and HTML markup. The constructor narrows the parser's filtered item list
 * once. getView then lets the base adapter fill the mapped text views. It adds a logo loaded in
 * the background, a day range built from the start and end nodes, and six feature icons driven by
 * flag nodes.
 */
package com.pellaTia.apptc20.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.xml.WauXMLAdapter;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.w3c.dom.Node;

public class EventiAdapter extends WauXMLAdapter{
	
	/**
	 * Search text matched against titles, with both sides upper-cased so "roma" matches "ROMA". It
	 * must not be null, since it is upper-cased in the constructor and in getView.
	 */
	private String filtro;
	
	public EventiAdapter(Context context, HashMap<Integer, String> map,
			WauXMLDomParser parser, String filtro) {
		super(context, R.layout.eventi_list_item, map,parser);
		this.filtro=filtro;
		// Only the events whose title holds the filter are rows, since a list cannot show a null row.
		ArrayList<String> trovati=new ArrayList<String>();
		for (int i=0;i<parser.getItemsLength();i++){
			String id=parser.getItemIdByFilteredIndex(i);
			// The title node is found through the node name mapped to the title view id. Its text
			// is HTML-decoded to plain text before the match, so tags or entities in a title do
			// not block it.
			if (Html.fromHtml(parser.getChildWithName(parser.getItem(id), map.get(R.id.eventi_list_item_title)).getTextContent()).toString().toUpperCase().contains(filtro.toUpperCase()))
				trovati.add(id);
		}
		// Replaces the parser's filtered list with the matches; with no matches it becomes an
		// empty list, not null.
		parser.setFilteredItems(trovati);
	}
	
	@Override
	public int getCount() {
		return super.getCount();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);

		TextView titolo=(TextView)v.findViewById(R.id.eventi_list_item_title);
		// Re-checks the title the base adapter has just placed in the row; a row that fails the
		// match is returned as null instead of being filled.
		if (titolo.getText().toString().toUpperCase().contains(filtro.toUpperCase())){
			Node logoNode=domParser.getChildWithName((Node)getItem(position), "LogoURL");
			final ImageView iv=(ImageView)v.findViewById(R.id.logo_evento);
			// The row may be a recycled view, so any logo from an earlier event is hidden and its
			// tag cleared before a new load starts.
			iv.setVisibility(View.GONE);
			iv.setTag(R.id.logo_evento, null);
			if (logoNode!=null){
				final String url=Html.fromHtml(logoNode.getTextContent()).toString();
				iv.setTag(R.id.logo_evento, url);
				FileFinder f=new FileFinder(getContext()){

					@Override
					protected void onPostExecute(File f) {
						super.onPostExecute(f);

						// The file arrives later; if the view has meanwhile been reused for
						// another event, its tag holds a different URL and the result is dropped.
						if (f!=null&&url.equals(iv.getTag(R.id.logo_evento))){
							Bitmap bmp = BitmapFactory.decodeFile(f.getAbsolutePath());
							iv.setImageBitmap(bmp);
							iv.setVisibility(View.VISIBLE);
						}
					}

				};

				// The first argument is a path in a loghiEventi folder under the app's files
				// directory, named by the whole URL text; the URL itself is passed second.
				f.execute(getContext().getFilesDir().getAbsolutePath()+File.separator+"loghiEventi"+File.separator+url,url);

			}
			Node inizio=domParser.getChildWithName((Node)getItem(position), "_D_INIZIO");
			Node fine=domParser.getChildWithName((Node)getItem(position), "_D_FINE");
			String data="";
			if(inizio!=null){
				// Dates arrive as yyyy-MM-dd HH:mm:ss and are shown as dd/MM/yyyy with the time
				// dropped, joined by " - " when an end exists.
				SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				SimpleDateFormat sdf2=new SimpleDateFormat("dd/MM/yyyy");
				data = inizio.getTextContent();
				try {
					Date d=sdf.parse(data);
					data=sdf2.format(d);
					if (fine!=null){
						d=sdf.parse(fine.getTextContent());
						data=data+" - "+sdf2.format(d);
					}

				} catch (ParseException e) {
					// On a parse failure, data keeps what it held: the raw start text if the start
					// failed, or the formatted start alone if only the end failed.
					ContainerActivity.handleException(e);
				}

			}
			// With no start node, the date view is left as it was.
			if (!"".equals(data)){
				TextView dataTV=(TextView)v.findViewById(R.id.eventi_list_item_data);
				dataTV.setText(Html.fromHtml(data).toString());
			}

			//logica per visualizzare le icone
			Node es=domParser.getChildWithName((Node)getItem(position), "_V_F_PROGRAMMA");
			// Each icon is shown only when its flag node holds exactly "1"; otherwise it is hidden.
			if (es!=null&&"1".equals(es.getTextContent())){
				v.findViewById(R.id.icona_programma_evento).setVisibility(View.VISIBLE);
			} else {
				v.findViewById(R.id.icona_programma_evento).setVisibility(View.GONE);
			}

            es=domParser.getChildWithName((Node)getItem(position), "_V_F_WEBCAST");
			if (es!=null&&"1".equals(es.getTextContent())){
				v.findViewById(R.id.icona_webcast_evento).setVisibility(View.VISIBLE);
			} else {
				v.findViewById(R.id.icona_webcast_evento).setVisibility(View.GONE);
			}

            es=domParser.getChildWithName((Node)getItem(position), "_V_F_ATTOONLINE");
			if (es!=null&&"1".equals(es.getTextContent())){
				v.findViewById(R.id.icona_attionline_evento).setVisibility(View.VISIBLE);
			} else {
				v.findViewById(R.id.icona_attionline_evento).setVisibility(View.GONE);
			}

            es=domParser.getChildWithName((Node)getItem(position), "_V_F_VIDEO");
			if (es!=null&&"1".equals(es.getTextContent())){
				v.findViewById(R.id.icona_video_evento).setVisibility(View.VISIBLE);
			} else {
				v.findViewById(R.id.icona_video_evento).setVisibility(View.GONE);
			}

            es=domParser.getChildWithName((Node)getItem(position), "_V_F_ABSTRACT");
			if (es!=null&&"1".equals(es.getTextContent())){
				v.findViewById(R.id.icona_abstract_evento).setVisibility(View.VISIBLE);
			} else {
				v.findViewById(R.id.icona_abstract_evento).setVisibility(View.GONE);
			}

            es=domParser.getChildWithName((Node)getItem(position), "_V_F_FOTO");
			if (es!=null&&"1".equals(es.getTextContent())){
				v.findViewById(R.id.icona_foto_evento).setVisibility(View.VISIBLE);
			} else {
				v.findViewById(R.id.icona_foto_evento).setVisibility(View.GONE);
			}

		}
		else{
			v=null;
		}
		return v;
	}
	
}
