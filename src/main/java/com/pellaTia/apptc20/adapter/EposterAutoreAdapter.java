/*
 * Collapses e-poster rows into one row per author and shows, for each author, the name, the number
 * of posters and an abstract icon when any of them has a PDF. The constructor walks the parser's
 * current items, keeps the _ID_EPOSTER of the first item in each run of equal _AUTORE values, and
 * installs that id list as the parser's filter. It then re-sorts by author and topic title.
 * getView reads rows through that filter but counts posters over all parser items.
 */
package com.pellaTia.apptc20.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.xml.WauXMLAdapter;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Node;

/**
 * Adapter personalizzato di WauXMLAdapter: estrae i dati dal WauXMLDomParser e
 * li formatta riempiendo la pagina tramite getView. Raggruppa gli e-poster per
 * autore; per ciascun autore mostra il nome, il numero di poster e l'icona
 * dell'abstract se almeno uno dei poster ha un PDF
 */
public class EposterAutoreAdapter extends WauXMLAdapter {

	public EposterAutoreAdapter(Context context, int resource, HashMap<Integer, String> map, WauXMLDomParser parser, String[] sortingFields, Integer header, boolean visibility, String filterField, String filterValue) {
		super(context, resource, map, parser, sortingFields, header, visibility, filterField, filterValue);

		ArrayList<String> filteredItems = new ArrayList<String>();
		int max;
		// The loop bound follows the filter when one is set; otherwise every parsed item is
		// walked.
		if (domParser.filteredItems == null) {
			max = domParser.items.getLength();
		} else {
			max = domParser.filteredItems.size();
		}
		for (int i = 0; i < max; i++) {
			// Only adjacent items are compared, so authors are merged only when they sit next to
			// each other: authors A, A, B give two ids, but A, B, A give three.
			if (i != 0) {
				CharSequence autore = getFieldText("_AUTORE", i);
				CharSequence altroAutore = getFieldText("_AUTORE", i - 1);
				if (!autore.equals(altroAutore)) {
					filteredItems.add(domParser.getChildWithName((Node) getItem(i), "_ID_EPOSTER").getTextContent());
				}
			} else {
				filteredItems.add(domParser.getChildWithName((Node) getItem(i), "_ID_EPOSTER").getTextContent());
			}
		}

		// The new id list replaces any previous filter, and sorting by _AUTORE then _TITOLO_TOPIC
		// puts the remaining rows in author order.
		domParser.setFilteredItems(filteredItems);
		String[] ordine = { "_AUTORE", "_TITOLO_TOPIC" };
		domParser.setSortingFields(ordine);
		domParser.sort();
	}

	@Override
	public int getCount() {
		return domParser.getFilteredItems().size();

	}

	@Override
	public long getItemId(int position) {
		return Long.parseLong(domParser.getItemId((Node) getItem(position)));

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		// A fresh view is inflated on every call and convertView is not reused, so the header or
		// icon visibility set here cannot carry over from another position.
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = li.inflate(resource, parent, false);

		// With nonRipetere set, a row whose field equals the previous row's field is shrunk to 1
		// pixel high and hidden, so consecutive duplicates appear once.
		if (nonRipetere != null && position != 0 && getFieldText(nonRipetere, position).equals(getFieldText(nonRipetere, position - 1))) {
			ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
			view.setLayoutParams(param);
			view.setVisibility(View.GONE);

		} else {
			// The header shows at position 0 and wherever the header text differs from the
			// previous row's; with headerVisibility false it is always hidden.
			if (headerId != null) {
				if (headerVisibility) {
					if (position != 0) {
						if (!getHeaderText(position).equals(getHeaderText(position - 1))) {
							view.findViewById(headerId).setVisibility(View.VISIBLE);
							fillHeader(view, position);
						} else {
							view.findViewById(headerId).setVisibility(View.GONE);
						}
					} else {
						view.findViewById(headerId).setVisibility(View.VISIBLE);
						fillHeader(view, position);
					}
				} else {
					view.findViewById(headerId).setVisibility(View.GONE);
				}
			}
			String autore = domParser.getChildWithName((Node) getItem(position), "_AUTORE").getTextContent();
			((TextView) view.findViewById(R.id.titolo_sessione)).setText(Html.fromHtml(autore));
			int nPoster = 0;
			// The count scans domParser.items rather than the filtered list, so every poster by
			// the author is counted. For example, three items by one author, one of them with
			// HasPDF "1", show "3" with the plural string and the icon visible.
			for (int i = 0; i < domParser.items.getLength(); i++) {
				String autoreNow = domParser.getChildWithName(domParser.items.item(i), "_AUTORE").getTextContent();
				if (autoreNow.equals(autore)) {
					nPoster++;
					if (domParser.getChildWithName(domParser.items.item(i), "HasPDF").getTextContent().equals("1")) {
						view.findViewById(R.id.icona_abstract).setVisibility(View.VISIBLE);

					}

				}
			}
			String numeroPoster = Integer.toString(nPoster);
			((TextView) view.findViewById(R.id.info_sessione)).setText(numeroPoster + " "
					+ (nPoster == 1 ? context.getResources().getString(R.string.poster) : context.getResources().getString(R.string.posters)));
		}

		return view;
	}

}
