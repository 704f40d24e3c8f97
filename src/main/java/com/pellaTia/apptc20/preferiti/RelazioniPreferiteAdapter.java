package com.pellaTia.apptc20.preferiti;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.xml.WauXMLAdapter;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Adapter di WauXMLAdapter che si occupa di gestire i preferiti.
 */
public class RelazioniPreferiteAdapter extends WauXMLAdapter {
	/** Gestore dei relatori preferiti */
	private final IGestoreRelazioniPreferite gestoreRelazioniPreferite;
	
	/** Colore delle stelline una volta selezionate */
	private int verdone;
	
	/** Prefs del verdone*/
	private SharedPreferences prefs;
	
	/**
	 * Costruttore 
	 * 
	 * Stessi parametri del super con l'aggiunta di:
	 * 
	 * @param sortingFields  campi xml su cui è basato l'ordinamento
	 * @param header header eventualmente da aggiungere nella lista
	 * @param visibility visibilità del separatore
	 */ 
	public RelazioniPreferiteAdapter(Context context, int textViewResourceId,
			HashMap<Integer, String> fields,
			HashMap<Integer, String> imgFields, String idEvento,
			WauXMLDomParser domParser) throws ParserConfigurationException,
			SAXException, IOException {
		this(context, textViewResourceId, fields, imgFields, idEvento, domParser, null, null, false);
	}
	
	public RelazioniPreferiteAdapter(Context context, int textViewResourceId,
			HashMap<Integer, String> fields,
			HashMap<Integer, String> imgFields, String idEvento,
			WauXMLDomParser domParser, String[] sortingFields, Integer header,
			boolean visibility) throws ParserConfigurationException,
			SAXException, IOException {
		super(context, textViewResourceId, fields, imgFields, idEvento,	domParser, sortingFields, header, visibility);
		
		nullText = true;
		prefs = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		// Colour key is "PRINCIPALE" + current event id, falling back to "PRINCIPALEappMULTI" and
		// then to the system light background colour.
		verdone = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE"+prefs.getString("com.pellaTia.apptc20.ID_EVENTO", ""),
				prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", context.getResources().getColor(android.R.color.background_light)));
		gestoreRelazioniPreferite = new GestoreRelazioniPreferite(context);
	}
	
	public void setParser(WauXMLDomParser parser) {
		this.domParser=parser;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Quello che la getView normale faceva
		View ll = super.getView(position, convertView, parent);
		
		// Padding dell'id ad almeno 4 cifre
		String idRelazioneOld = getItemAttributeValue(position, "_ID_RELAZIONE_OLD");
		// Left-pads with zeros to at least 4 characters, e.g. "42" becomes "0042"; longer ids are
		// left as they are. The padded value is not used below.
		while(idRelazioneOld.length()<4)
			idRelazioneOld = "0"+idRelazioneOld;
		
		Node relazioneNode = (Node)getItem(position);
		
		if(relazioneNode!=null) {
			// handle img
			Node urlNode = getParser().getChildWithName(relazioneNode, "URL");
			String url = " " ;
			if(urlNode!=null)
				url = urlNode.getTextContent();
			String myBitmap = "img_"+getItemAttributeValue(position, "_V_NOME")+getItemAttributeValue(position, "_V_COGNOME");
			// The cache path is files dir / idEvento / "img_" + name + surname; two relators with
			// the same name share one file.
			String path = context.getFilesDir().getAbsolutePath()+File.separator+idEvento+File.separator+myBitmap;
			String[] tag = {path,url};
			ll.setTag(tag);
			if(imgMap!=null) {
				for(Map.Entry<Integer,String> e : imgMap.entrySet()) {
						// Each image field starts its own asynchronous load. Because views are
						// recycled, a late result is dropped if the row now shows a different
						// item.
						final ImageView img = (ImageView) ll.findViewById(e.getKey());
						// load image with FileFinder
						new FileFinder(context) {
							@Override
							protected void onPostExecute(File result) {
								super.onPostExecute(result);
								if(ll.getTag()!=tag)
									return;
								if(result!=null) {
									// Load image to target image view
									Bitmap myBitmap = BitmapFactory.decodeFile(result.getAbsolutePath());
									img.setImageBitmap(myBitmap);
								} else {
									img.setImageDrawable(null);
								}
							}
						}.execute(path,url);
				}
			}
			
		}
		
		// AGGIUNTA PER I PREFERITI in WauXMLAdapter!!!
		
		// Aggiungo l'abilitazione alla scelta dei preferiti
		CheckBox cbStar = (CheckBox) ll.findViewById(R.id.cb_star);
		
		// mutate() gives this row its own drawable, so its colour filter does not tint the stars
		// of other rows.
		Drawable star = context.getResources().getDrawable(R.drawable.star).mutate();
		
		if(cbStar!=null) {
			cbStar.setButtonDrawable(star);
			// Imposto/controllo lo stato della stellina
			final String idRelazione = getItemAttributeValue(position, "_ID_RELAZIONE");
			if(gestoreRelazioniPreferite.isRelazionePreferita(idRelazione)){
				cbStar.setChecked(true);
				star.setColorFilter(verdone, PorterDuff.Mode.MULTIPLY);
				
			}else {
				cbStar.setChecked(false);
				star.setColorFilter(context.getResources().getColor(android.R.color.darker_gray), PorterDuff.Mode.MULTIPLY);
				
			}
			
			// Without this, the checkbox takes focus and blocks clicks on the list row.
			cbStar.setFocusable(false);
			cbStar.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The toggle reads the stored state again instead of the checkbox, so the
					// stored value decides what is shown.
					if(gestoreRelazioniPreferite.isRelazionePreferita(idRelazione)) {
						gestoreRelazioniPreferite.impostaComeNonPreferita(idRelazione);
						cbStar.setChecked(false);
						star.setColorFilter(context.getResources().getColor(android.R.color.darker_gray), PorterDuff.Mode.MULTIPLY);
					}else {
						gestoreRelazioniPreferite.impostaComePreferita(idRelazione);
						cbStar.setChecked(true);
						star.setColorFilter(verdone, PorterDuff.Mode.MULTIPLY);
					}
					
				}
			});
		}
		
		// Se ci sono atti online mostro l'iconcina
		Node attoNode = this.domParser.getChildWithName((Node)getItem(position) , "_F_ATTOONLINE");
		
		// The online-acts icon is shown only when the value is exactly "30"; otherwise it is
		// hidden, so a recycled view does not keep it visible.
		if(attoNode!=null && "30".equals(attoNode.getTextContent())) 
			ll.findViewById(R.id.icona_attionline).setVisibility(View.VISIBLE);
		else
			ll.findViewById(R.id.icona_attionline).setVisibility(View.GONE);
		
		if(domParser.getChildWithName((Node)getItem(position) , "_ABSTRACT_PATH") != null)
			ll.findViewById(R.id.icona_abstract).setVisibility(View.VISIBLE);
		else
			ll.findViewById(R.id.icona_abstract).setVisibility(View.GONE);
		
		return ll;
	}
	
	@Override
	public long getItemId(int position) {
		Long n = Long.valueOf(0);
		try {
			// Spaces and '#' are removed and the rest is parsed in base 36, e.g. "a#1" becomes
			// "a1", which is 10*36+1 = 361. Ids that do not parse give 0.
			n = Long.parseLong(domParser.getItemId((Node)getItem(position)).replace(" ", "").replace("#", ""),36);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return n;
	}
}
