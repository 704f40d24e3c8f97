/*
 * Builds the rows of a list showing one day's sessions, reading every value from a
 * ProgrammaParserHandler that has already parsed the program. The constructor finds a structure
 * entry by joining two tags with "#", trying both orders. From that entry's "giorni" map it takes
 * the day named by the filter, then either the day's whole "sessioni" list or one room's list
 * under "sale". getView looks up each listed id in the parser's session map to fill the title,
 * room, icons and one colored strip per tag. It shows a start-time header only when a row's start
 * differs from the previous row's.
 */
package com.pellaTia.apptc20.programmaNuovo;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Adapter per la box delle sessioni di un giorno specifico.
 * Nei parametri del costruttore devono essere specificati:
 * 		- contesto (Context)
 * 		- il parser che usa i propri metodi per la costruzione di liste di sessioni, persone, ...
 * 		- coppia di stringhe --> 
 * 			insieme formano l'id della struttura (tag1#tag2 oppure tag2#tag1);
 * 			se una e' null o vuota viene sostituita da "null"
 * 		- filtro: il primo elemento e' il giorno, il secondo (opzionale) la sala
 * */
public class ProgrammaNuovoSessioniAdapter extends BaseAdapter implements SectionIndexer {
	Context context;
	/**
	 * Session ids shown, in list order; stays null when no structure matches, and getCount then
	 * reports zero rows.
	 */
	ArrayList<String> listToShow;
	private DateFormat timeFormat;
	/**
	 * Reads the day/month/year hour:minute:second text stored in each session's _D_ORA_INIZIO.
	 */
	private SimpleDateFormat parseFormat;
	ProgrammaParserHandler parser;
	/**
	 * Joins the two tags into a structure key, and splits the numeric id part in getItemId.
	 */
	private final String ID_SEPARATOR = "#";
	private final String NULL_TAG = "null";
	
	/**
	 * Passes a null structure, so the full constructor looks the structure up in the parser by tag
	 * pair.
	 */
	public ProgrammaNuovoSessioniAdapter(Context context, ProgrammaParserHandler parser, String tag1, String tag2, String[] filterToUse) {
		this(context, parser, tag1, tag2, filterToUse, null);
	}

	/**
	 * When structureToUse is given, the tags play no part in the lookup; structureIdFilter must
	 * hold at least a day id.
	 */
	public ProgrammaNuovoSessioniAdapter(Context context, ProgrammaParserHandler parser, String tag1, String tag2, String[] structureIdFilter, HashMap<String, Object> structureToUse) {
		super();
		this.parser=parser;
		this.context=context;
		// eliminazione stringhe vuote (per id struttura)
		if (tag1 == null || "".equals(tag1))
			tag1 = NULL_TAG;
		if (tag2 == null || "".equals(tag2))
			tag2 = NULL_TAG;
		// creazione lista
		if (structureToUse == null) {
			// Example: tags "A" and "" give key "A#null"; if that key is absent, "null#A" is
			// tried.
			structureToUse = parser.getStruttura().get(tag1+ID_SEPARATOR+tag2);
			if (structureToUse == null)
				structureToUse = parser.getStruttura().get(tag2+ID_SEPARATOR+tag1);
		}
		if (structureToUse != null) {
			// The day map holds "sessioni" with all of that day's session ids and "sale" mapping
			// each room id to its own list, both filled by the parser.
			LinkedHashMap<String, Object> giorno = ((LinkedHashMap<String, Object>)((LinkedHashMap<String, Object>)structureToUse.get("giorni")).get(structureIdFilter[0]));
			// A non-null second filter element narrows the list to that room; a null one falls
			// back to the whole day.
			if (structureIdFilter.length > 1 && structureIdFilter[1] != null) {
				listToShow = (ArrayList<String>) ((LinkedHashMap) (giorno).get("sale")).get(structureIdFilter[1]);
			}
			else {
				listToShow = (ArrayList<String>) giorno.get("sessioni");
			}
		}
        timeFormat = android.text.format.DateFormat.getTimeFormat(context);
        parseFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	}
	
	public int getCount() {
		return listToShow!=null?listToShow.size():0;
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		// The row id is the part before the first "#": "42#7" gives 42, an id without "#" is
		// parsed whole, and non-numeric text throws NumberFormatException.
		return Long.parseLong(listToShow.get(position).split(ID_SEPARATOR)[0]);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		final LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = null;
		if (convertView==null) {
			view = li.inflate(R.layout.programma_nuovo_sessione_item_view, parent, false);
		} else {
			view = convertView;
		}
		String id = listToShow.get(position);
		view.setTag(id);
		// Session keys are the same strings the structure lists hold, including any "#" event
		// suffix added by the parser.
		HashMap<String, Object> elemento = parser.getSessioni().get(id);
		if (elemento != null) {
			((TextView)view.findViewById(R.id.titolo_sessione)).setText(Html.fromHtml(formatString(((String)elemento.get("_TITOLO")))).toString());
			((TextView)view.findViewById(R.id.info_sessione)).setText(Html.fromHtml(formatString(((String)elemento.get("_V_NOME_SALA")))).toString());
			ImageView img = ((ImageView)view.findViewById(R.id.icona_attionline));
			// An icon shows only when its flag text is exactly "1"; any other value or a missing
			// key hides it.
			img.setVisibility(elemento.get("_V_F_ATTIONLINE") != null && elemento.get("_V_F_ATTIONLINE").equals("1") ? View.VISIBLE : View.GONE);
			img = ((ImageView)view.findViewById(R.id.icona_abstract));
			img.setVisibility(elemento.get("_V_F_ABSTRACT") != null && elemento.get("_V_F_ABSTRACT").equals("1") ? View.VISIBLE : View.GONE);
		}
		// colore sessione
		LinearLayout tagContainer = (LinearLayout)view.findViewById(R.id.tags);
		// Recycled rows still hold the strips added for their previous session, so they are
		// removed before new ones are added.
		tagContainer.removeAllViews();
		// Without session data the row keeps only the cleared strip area, and the time header
		// keeps its previous state.
		if (elemento == null)
			return view;
		ArrayList<String> tags = (ArrayList<String>) elemento.get("tags");
		if ( tags.size() > 0 ) {
			HashMap<String, HashMap<String, String>> listaTag = parser.getTag();
			for (String idTag : tags) {
				TextView tv = new TextView(context);
				// A tag with no entry or no _COLORE gets color 0, which is fully transparent.
				tv.setBackgroundColor(listaTag.get(idTag) != null && listaTag.get(idTag).get("_COLORE") != null ? Color.parseColor(listaTag.get(idTag).get("_COLORE")) : 0);
				tv.setPadding(15, 0, 0, 0);
				// Weight 1 with MATCH_PARENT splits the container evenly, so three tags get a
				// third each.
				tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1));
				tagContainer.addView(tv);
			}
		}

		// orario sessione
		View v = view.findViewById(R.id.programma_header);

		// Rows starting at 09:00, 09:00 and 10:30 show a header on rows 0 and 2 only, grouping
		// sessions that start together; the raw strings are compared.
		if (position != 0) {
			String idVecchio = listToShow.get(position-1);
			HashMap<String, Object> elementoVecchio = parser.getSessioni().get(idVecchio);
			if ( elementoVecchio == null || !elemento.get("_D_ORA_INIZIO").equals(elementoVecchio.get("_D_ORA_INIZIO"))) {
				if ( v != null ) {
					v.setVisibility(View.VISIBLE);
					String dInizio;
					try {
						// The stored text is re-printed in the device's time style; on a
						// ParseException the header stays visible with whatever text it had
						// before.
						dInizio = timeFormat.format(parseFormat.parse((String)elemento.get("_D_ORA_INIZIO")));
						((TextView) v).setText(Html.fromHtml(dInizio));
					} catch (ParseException e) {
						ContainerActivity.handleException(e);
					}
				}
			} else if ( v != null ) {
				v.setVisibility(View.GONE);
			}

		} else {
			// The first row always shows its start time.
			if ( v != null ) {
				v.setVisibility(View.VISIBLE);
				String dInizio;
				try {
					dInizio = timeFormat.format(parseFormat.parse((String) elemento.get("_D_ORA_INIZIO")));
					((TextView) v).setText(Html.fromHtml(dInizio));
				} catch (ParseException e) {
					ContainerActivity.handleException(e);
				}
			}
		}
		return view;
	}

	/**
	 * Turns HTML markup and entities into plain text, returning "" for null.
	 */
	public static String formatString(String _titolo) {
		return _titolo!=null?Html.fromHtml(_titolo).toString():"";
	}

	/**
	 * Section indexing reports no sections and maps every position and section to 0.
	 */
	public Object[] getSections() {
		return new Object[0];
	}
	public int getPositionForSection(int sectionIndex) {
		return 0;
	}
	public int getSectionForPosition(int position) {
		return 0;
	}
}
