package com.pellaTia.apptc20.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.xml.WauXMLAdapter;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Adapter personalizzato di WauXMLAdapter: estrae i dati dal WauXMLDomParser e
 * li formatta riempiendo la pagina tramite getView. Permette di visualizzare la
 * pagina sia nella modalità in cui mostra la lista degli espositori sia in
 * quella in cui mostra le macrocategorie cui gli espositori appartengono
 */
public class EspositoriAdapter extends WauXMLAdapter {

	/**
	 * Maps a category id to {description, exhibitor count as text}; it is built lazily and not
	 * rebuilt after the first time.
	 */
	private HashMap<String, String[]> categorie;
	private ArrayList<String> ordineCategorie;
	/**
	 * false shows the exhibitor list, true shows the categories.
	 */
	private Boolean showCategorie = false;
	private RiempitaListaListener rListener;
	private boolean cliccatoPrimo = false;


	public EspositoriAdapter(Context context, int resource, HashMap<Integer, String> map, WauXMLDomParser domParser) {
		super(context, resource, map, domParser);
		setHeaderId(R.id.espositori_header);
		setHeaderVisibility(true);
		setIniziale(true);
	}
	
	public EspositoriAdapter(Context context, HashMap<Integer, String> map, InputStream is, String[] orderBy) throws ParserConfigurationException, SAXException,
			IOException {
		super(context, R.layout.espositori_list_item, map, is, orderBy, R.id.espositori_header);
		setHeaderVisibility(true);
		setIniziale(true);
	}
/**
 * @return un Boolean che indica se l'adapter sta presentando la lista degli espositori o
 * quella delle macrocategorie
 */
	public Boolean getShowCategorie() {
		return showCategorie;
	}

	/**
	 * Imposta l'interruttore che passa dalla lista degli espositori a quella
	 * delle macrocategorie; la lista delle macrocategorie sarà generata
	 * automaticamente dall'adapter leggendo la lista di tutti gli espositori.
	 * 
	 * @param showCategorie
	 *            true se si devono mostrare le macrocategorie, false per
	 *            mostrare la lista degli espositori
	 */
	public void setShowCategorie(Boolean showCategorie) {
		this.showCategorie = showCategorie;

	}

	@Override
	public int getCount() {
		int count;
		if (!showCategorie) {
			count = super.getCount();
		} else {
			// The categories are built on first use, so getCount, getItem and getView can each be
			// the first to call in category mode.
			if (categorie == null) {
				trovaCategorie();
			}
			count = categorie.size();
		}

		return count;
	}

	private void trovaCategorie() {
		categorie = new HashMap<String, String[]>();
		NodeList list = domParser.getItems();

		// Loops over getItemsLength but indexes the filtered ids when a filter exists, so that
		// list needs at least as many entries as there are items.
		for (int i = 0; i < domParser.getItemsLength(); i++) {
			Node item;
			if (domParser.getFilteredItems() == null) {
				item = list.item(i);
			} else {
				item = domParser.getItem(domParser.getFilteredItems().get(i));
			}
			String idCat = "";
			Node idCatNode = domParser.getChildWithName(item, "_ID_CATEGORIA");
			if (idCatNode != null) {
				idCat = idCatNode.getTextContent();
			}
			// Items with no category id are left out; a new category is added only if it also has
			// a description.
			if (!"".equals(idCat)) {
				Integer nExp;
				if (categorie.get(idCat) != null) {
					nExp = Integer.parseInt(categorie.get(idCat)[1]);
					// The count is kept as text and increased by one, for example "2" becomes "3".
					String stringNExp = Integer.toString(nExp + 1);
					String[] catItem = { categorie.get(idCat)[0], stringNExp };
					categorie.put(idCat, catItem);
				} else {
					Node catNode = domParser.getChildWithName(item, "_V_DESCRIZIONE_CATEGORIA");
					if (catNode != null) {
						String cat = catNode.getTextContent();
						String[] catItem = { cat, "1" };
						categorie.put(idCat, catItem);
					}
				}
			}
		}
		ArrayList<String> lista = new ArrayList<String>();
		for (Map.Entry<String, String[]> cat : categorie.entrySet()) {
			// Joins description and id with "#-*" so sorting orders categories by description,
			// then the id is cut back out after the first marker.
			lista.add(cat.getValue()[0] + "#-*" + cat.getKey());
		}
		Collections.sort(lista);
		for (int i = 0; i < lista.size(); i++) {
			String idCat = lista.get(i);
			int ind = idCat.indexOf("#-*");
			idCat = idCat.substring(ind + 3);
			lista.set(i, idCat);
		}
		ordineCategorie = lista;

	}

	@Override
	public Object getItem(int position) {
		Object item;
		if (!showCategorie) {
			item = super.getItem(position);
		} else {
			if (categorie == null) {
				trovaCategorie();
			}
			// id delle categorie ordinati per descrizione
			item = categorie.get(ordineCategorie.get(position));
		}
		return item;
	}

	@Override
	public long getItemId(int position) {
		long id;
		if (!showCategorie) {
			id = Long.parseLong(domParser.getItemId((Node) getItem(position)));
		} else {
			// In category mode the row id is the category id, which must be numeric.
			id = Long.parseLong(ordineCategorie.get(position));
		}
		return id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		if (!showCategorie) {
			view = super.getView(position, convertView, parent);
		} else {
			LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			if (convertView == null) {
				view = li.inflate(R.layout.informazioni_list_item, parent, false);
			} else {
				view = convertView;
			}
			((TextView) view.findViewById(R.id.informazioni_list_item_text)).setText(Html.fromHtml(categorie.get(ordineCategorie.get(position))[0]));

			TextView numeroView = (TextView) view.findViewById(R.id.informazioni_list_item_sqr);
			numeroView.setText(Html.fromHtml(categorie.get(ordineCategorie.get(position))[1]).toString());
			// The number badge uses the event's main colour, then the multi-app one, then the dark
			// background colour.
			SharedPreferences prefs = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
			idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
			int coloreTesto = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + idEvento, prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI",
					context.getResources().getColor(android.R.color.background_dark)));
			numeroView.setTextColor(coloreTesto);
			numeroView.setBackgroundResource(R.drawable.rounded_corners);
			GradientDrawable drawable1 = (GradientDrawable) numeroView.getBackground();
			drawable1.setStroke(1, coloreTesto);
			drawable1.setColor(getContext().getResources().getColor(android.R.color.transparent));
		}
		// avvisa il listener una sola volta, quando la lista risulta riempita
		if (rListener != null) {
			Log.i(EspositoriAdapter.class.getName(), "LISTENER");
			// Fires on the view for position 1, or position 0 when the list holds one row, and
			// cliccatoPrimo keeps it to one call for this adapter's life.
			if (position == 1 || getCount() == 1) {
				Log.i(EspositoriAdapter.class.getName(), "ULTIMO");
				if (!cliccatoPrimo) {
					Log.i(EspositoriAdapter.class.getName(), "NON CLICCATO");
					rListener.onRiempite();
					cliccatoPrimo = true;
				}
			}
		}
		return view;
	}

	/**
	 * Listener per il riempimento della lista mostrata dalla pagina
	 */
	public static interface RiempitaListaListener {
		/**
		 * Evento eseguito una sola volta, quando la lista è stata riempita
		 */
		public void onRiempite();
	}

	public void setListener(RiempitaListaListener listener) {
		Log.i(EspositoriAdapter.class.getName(), "settato listener");
		rListener = listener;
	}
}
