/*
 * Builds the rows of a grouped search-results list: sessioni, relazioni, persone, tags and sale,
 * in that order, with a plain TextView header before each non-empty group. The constructor turns
 * each id list into a group size: the items plus one header, or zero when the list is empty.
 * getView compares the position with running sums of those sizes to choose either a header or one
 * of the riempi* fillers. Each filler subtracts the sizes of the earlier groups to index its own
 * list. Each filled row gets a view tag of the form "kind id", which the hosting list fragment
 * parses on click, and all row data is read from the maps of the shared ProgrammaParserHandler.
 */
package com.pellaTia.apptc20.programmaNuovo;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.preferiti.GestoreRelazioniPreferite;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class TrovatiAdapter extends BaseAdapter {

	private ArrayList<String> idsPersone;
	private ArrayList<String> idsSessioni;
	private ArrayList<String> idsRelazioni;
	private ArrayList<String> idsTags;
	private ArrayList<String> idsSale;
	private Context context;
	ProgrammaParserHandler programma;
	/**
	 * Group sizes include the header row and are 0 for an empty group, so an empty group adds
	 * neither rows nor a header.
	 */
	int sizeSessioni;
	int sizeRelazioni;
	int sizePersone;
	int sizeTags;
	int sizeSale;
	private final GestoreRelazioniPreferite gestoreRelazioniPreferite;
	private final SharedPreferences prefs;
	private final String idEvento;
	/**
	 * Accent colour for favourite stars, read once from preferences in the constructor.
	 */
	private final int coloreTesti;

	public TrovatiAdapter(Context context, ProgrammaParserHandler programma,
			ArrayList<String> idsSessioni, ArrayList<String> idsRelazioni,
			ArrayList<String> idsPersone, ArrayList<String> idsTags,
			ArrayList<String> idsSale) {
		// Null lists become empty lists, so the size checks here and in getCount need no null
		// guards.
		this.idsPersone = idsPersone != null ? idsPersone
				: new ArrayList<String>();
		this.idsSessioni = idsSessioni != null ? idsSessioni
				: new ArrayList<String>();
		this.idsRelazioni = idsRelazioni != null ? idsRelazioni
				: new ArrayList<String>();
		this.idsTags = idsTags != null ? idsTags : new ArrayList<String>();
		this.idsSale = idsSale != null ? idsSale : new ArrayList<String>();
		this.context = context;
		this.programma = programma;
		// intestazione + risultati
		sizeSessioni = this.idsSessioni.size() != 0 ? this.idsSessioni.size() + 1 : 0;
		// For example, 3 relazioni ids give sizeRelazioni 4, and an empty list gives 0.
		sizeRelazioni = this.idsRelazioni.size() != 0 ? this.idsRelazioni.size() + 1 : 0;
		sizePersone = this.idsPersone.size() != 0 ? this.idsPersone.size() + 1 : 0;
		sizeTags = this.idsTags.size() != 0 ? this.idsTags.size() + 1 : 0;
		sizeSale = this.idsSale.size() != 0 ? this.idsSale.size() + 1 : 0;
		gestoreRelazioniPreferite = new GestoreRelazioniPreferite(context);
		prefs = context.getSharedPreferences("com.pellaTia.apptc20",
				Context.MODE_PRIVATE);
		// The event id selects the per-event colour key below and names the folder searched for
		// speaker photos.
		idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
		// The event-specific colour key wins; otherwise the multi-event key is used, and 0 when
		// neither is stored.
		coloreTesti = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE"
				+ idEvento, prefs.getInt(
				"com.pellaTia.apptc20.PRINCIPALEappMULTI", 0));

	}

	@Override
	public int getCount() {
		int count = 0;
		// Adds the same per-group sizes as the constructor fields, in a different order, so the
		// total equals their sum; e.g. 2 sessioni and 1 persona give 3 + 2 = 5 rows.
		count = idsPersone.size() != 0 ? idsPersone.size() + 1 : 0;
		// intestazione + risultati
		count = idsSessioni.size() != 0 ? idsSessioni.size() + 1 + count : 0
				+ count;
		count = idsRelazioni.size() != 0 ? idsRelazioni.size() + 1 + count : 0
				+ count;
		count = idsTags.size() != 0 ? idsTags.size() + 1 + count : 0 + count;
		count = idsSale.size() != 0 ? idsSale.size() + 1 + count : 0 + count;
		return count;
	}

	@Override
	public Object getItem(int position) {
		// No item objects are exposed; clicks are routed by the view tag that each filler sets.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// convertView is never reused: every call inflates or creates a new row, so fillers never
		// see leftovers such as tag strips or icons made visible for another item.
		final LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view;
		// The tests start from the last group and move backwards. When a group is empty, its
		// header boundary coincides with the next group's, and the later group's test is checked
		// first, so the header shown is the one for the group that really starts there. Example
		// with 2 sessioni and 1 relazione (sizes 3 and 2): position 0 is the sessioni header, 1
		// and 2 are sessions, 3 is the relazioni header and 4 is the relazione.
		if (position > sizeSessioni + sizeRelazioni + sizePersone + sizeTags) {

			// riempiSala casts this row to TextView, which works because the root of
			// simple_list_item_1 is a TextView.
			view = li.inflate(android.R.layout.simple_list_item_1, parent,
					false);
			riempiSala(view, position);

		} else if (position == sizeSessioni + sizeRelazioni + sizePersone
				+ sizeTags) {

			// Header rows get no view tag, so the fragment ignores clicks on them.
			view = new TextView(context);
			((TextView) view).setText(context.getResources().getString(
					R.string.sale));
		} else if (position > sizeSessioni + sizeRelazioni + sizePersone) {

			// riempiTag casts the inflated root to TextView, so this layout's root must stay a
			// TextView.
			view = li.inflate(R.layout.tag_item_list_item, parent,
					false);
			riempiTag(view, position);
		} else if (position == sizeSessioni + sizeRelazioni + sizePersone) {

			view = new TextView(context);
			((TextView) view).setText(context.getResources().getString(
					R.string.tags));

		} else if (position > sizeSessioni + sizeRelazioni) {

			view = li.inflate(R.layout.relatore_nuovo_list_item, parent,
					false);
			riempiPersona(view, position);

		} else if (position == sizeSessioni + sizeRelazioni) {
			view = new TextView(context);
			((TextView) view).setText(context.getResources().getString(
					R.string.persone));

		} else if (position > sizeSessioni) {
			view = li.inflate(
					R.layout.relazione_nuova_list_item, parent, false);
			riempiRelazione(view, position);
		} else if (position == sizeSessioni) {
			view = new TextView(context);
			((TextView) view).setText(context.getResources().getString(
					R.string.relazioni));
		} else if (position == 0) {
			view = new TextView(context);
			((TextView) view).setText(context.getResources().getString(
					R.string.sessioni));
		} else {
			// Only positions 1 to sizeSessioni - 1 reach this branch.
			view = li.inflate(
					R.layout.programma_nuovo_sessione_item_view, parent, false);
			riempiSessione(view, position);
		}

		return view;

	}

	private void riempiSessione(View view, int position) {
		// Subtracting the header gives the index: position 1 maps to idsSessioni index 0.
		final String idSessione = idsSessioni.get(position - 1);
		@SuppressWarnings("unchecked")
		final HashMap<String, Object> sessione = (HashMap<String, Object>) programma
				.getSessioni().get(idSessione);

		// The fragment splits this tag on a space and takes the second token as the id, so an id
		// containing a space would be cut short.
		view.setTag("sessioni " + idSessione);

		if (sessione != null) {

			((TextView) view.findViewById(R.id.titolo_sessione))
					.setText(ProgrammaNuovoSessioniAdapter
							.formatString((String) sessione.get("_TITOLO")));
			((TextView) view.findViewById(R.id.info_sessione))
					.setText(ProgrammaNuovoSessioniAdapter.formatString((String) sessione
							.get("_V_NOME_SALA")));

			// The documents and abstract icons appear only when their flag is exactly the string
			// "1"; any other value, or no value, hides them.
			final int visibilita = sessione.get("_V_F_DOCUMENTI") != null
					&& sessione.get("_V_F_DOCUMENTI").equals("1") ? View.VISIBLE
					: View.GONE;
			view.findViewById(R.id.icona_attionline).setVisibility(visibilita);
			final int visibilita2 = sessione.get("_V_F_ABSTRACT") != null
					&& sessione.get("_V_F_ABSTRACT").equals("1") ? View.VISIBLE
					: View.GONE;
			view.findViewById(R.id.icona_abstract).setVisibility(visibilita2);

		}
		// tags
		final ArrayList<String> tags = (ArrayList<String>) sessione.get("tags");

		// Each tag id on the session becomes an empty TextView strip with weight 1 in the tags
		// container, coloured from the tag's _COLORE, or 0 (transparent) when it has none. Every
		// listed id must exist in programma.getTag().
		if (tags.size() > 0) {
			LinearLayout tagContainer = (LinearLayout) view
					.findViewById(R.id.tags);

			final HashMap<String, HashMap<String, String>> listaTag = programma
					.getTag();
			for (String idTag : tags) {
				TextView tv = new TextView(context);
				tv.setBackgroundColor(listaTag.get(idTag).get("_COLORE") != null ? Color
						.parseColor(listaTag.get(idTag).get("_COLORE")) : 0);
				tv.setPadding(15, 0, 0, 0);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT, 1);
				tv.setLayoutParams(lp);
				tagContainer.addView(tv);

			}
		}
	}

	private void riempiRelazione(View view, int position) {
		// Skips the sessioni block and the relazioni header: with sizeSessioni 3, position 4 maps
		// to index 0.
		final String idRelazione = idsRelazioni.get(position - 1 - sizeSessioni);
		@SuppressWarnings("unchecked")
		final HashMap<String, Object> relazione = (HashMap<String, Object>) programma
				.getRelazioni().get(idRelazione);

		view.setTag("relazioni " + idRelazione);

		final String titolo = (String) relazione.get("_TITOLO");
		((TextView) view.findViewById(R.id.titolo_relazione))
				.setText(ProgrammaNuovoSessioniAdapter.formatString(titolo));

		// icone
		if ("30".equals((String) relazione.get("_F_ATTOONLINE"))) {
			// Icons are only switched to visible and never reset, which relies on getView
			// inflating a fresh row each time.
			view.findViewById(R.id.icona_attionline).setVisibility(View.VISIBLE);
		}
		// The abstract icon depends only on a URL being present; the online icon above needs
		// _F_ATTOONLINE to be exactly "30".
		if (relazione.get("_URL_ABSTRACT") != null) {
			view.findViewById(R.id.icona_abstract).setVisibility(View.VISIBLE);
		}

		final CheckBox cbStar = (CheckBox) view.findViewById(R.id.cb_star);
		// The star is the CheckBox background, and a colour filter on it shows the favourite
		// state.
		cbStar.setBackgroundResource(android.R.drawable.star_off);
		final Drawable star = cbStar.getBackground();
		if (cbStar != null) {

			// Favourites are tinted with coloreTesti; all others use the system dark grey.
			if (gestoreRelazioniPreferite.isRelazionePreferita(idRelazione)) {
				cbStar.setChecked(true);
				star.setColorFilter(coloreTesti, PorterDuff.Mode.SRC_ATOP);

			} else {
				cbStar.setChecked(false);
				star.setColorFilter(context.getResources().getColor(
						android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
			}
			// An unfocusable star lets the ListView still receive row clicks, which a focusable
			// child in the row would otherwise take.
			cbStar.setFocusable(false);

			cbStar.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The toggle reads the stored state from GestoreRelazioniPreferite on each
					// click, not the checkbox state, then flips both the stored state and the
					// tint.
					if (gestoreRelazioniPreferite
							.isRelazionePreferita(idRelazione)) {
						gestoreRelazioniPreferite
								.impostaComeNonPreferita(idRelazione);
						cbStar.setChecked(false);
						star.setColorFilter(context.getResources().getColor(
								android.R.color.darker_gray),
								PorterDuff.Mode.SRC_ATOP);
					} else {
						gestoreRelazioniPreferite
								.impostaComePreferita(idRelazione);
						cbStar.setChecked(true);
						star.setColorFilter(coloreTesti,
								PorterDuff.Mode.SRC_ATOP);
					}
				}
			});
		}

		// relatore
		final String idRelatore = (String) relazione.get("_V_MAIN_SPEAKER");
		// Without a main speaker, the photo is hidden and the speaker text keeps whatever the
		// layout provides.
		if (idRelatore != null) {
			final HashMap<String, HashMap<String, Object>> persone = programma
					.getPersone();
			final HashMap<String, Object> persDetail = persone.get(idRelatore);
			// Joins prefix, name, surname and suffix with single spaces. A missing prefix or
			// suffix becomes an empty string, so _NOME X and _COGNOME Y with neither prefix nor
			// suffix give " X Y ".
			final String descRel = (persDetail.get("_PREFISSO") != null ? persDetail
					.get("_PREFISSO") : "")
					+ " "
					+ persDetail.get("_NOME")
					+ " "
					+ persDetail.get("_COGNOME")
					+ " "
					+ (persDetail.get("_SUFFISSO") != null ? persDetail
							.get("_SUFFISSO") : "");
			((TextView) view.findViewById(R.id.relatore))
					.setText(ProgrammaNuovoSessioniAdapter.formatString(descRel));

			// img
			final String url = (String) persDetail.get("_URL_FOTO");

			final String nome = "img_" + persDetail.get("Id");

			// The local photo path is filesDir/<event id>/PROGRAMMA/img_<Id>.
			final String path = context.getFilesDir().getAbsolutePath()
					+ File.separator + idEvento + File.separator + "PROGRAMMA"
					+ File.separator + nome;
			final ImageView img = ((ImageView) view
					.findViewById(R.id.img_relatore));
			// FileFinder is run with the local path and the photo URL. When it finishes,
			// onPostExecute receives a File or null, and the photo is either decoded and shown or
			// the image view hidden.
			new FileFinder(context) {
				@Override
				protected void onPostExecute(File result) {
					super.onPostExecute(result);
					if (result != null) {
						Bitmap myBitmap = BitmapFactory.decodeFile(result
								.getAbsolutePath());
						img.setVisibility(View.VISIBLE);
						img.setImageBitmap(myBitmap);
					} else {
						img.setVisibility(View.GONE);
					}
				}
			}.execute(path, url);

		} else {
			((ImageView) view.findViewById(R.id.img_relatore))
					.setVisibility(View.GONE);
		}

		// tags
		final ArrayList<String> tags = (ArrayList<String>) relazione
				.get("tags");

		// Tag strips are built the same way as in riempiSessione.
		if (tags.size() > 0) {
			LinearLayout tagContainer = (LinearLayout) view
					.findViewById(R.id.tags);

			final HashMap<String, HashMap<String, String>> listaTag = programma
					.getTag();
			for (String idTag : tags) {
				TextView tv = new TextView(context);
				tv.setBackgroundColor(listaTag.get(idTag).get("_COLORE") != null ? Color
						.parseColor(listaTag.get(idTag).get("_COLORE")) : 0);
				tv.setPadding(15, 0, 0, 0);

				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT, 1);

				tv.setLayoutParams(lp);
				tagContainer.addView(tv);

			}
		}
	}

	private void riempiPersona(View view, int position) {
		// Skips the sessioni and relazioni blocks and the persone header.
		final String idPersona = idsPersone.get(position - 1 - sizeRelazioni
				- sizeSessioni);
		final HashMap<String, HashMap<String, Object>> persone = programma
				.getPersone();
		final HashMap<String, Object> persona = (HashMap<String, Object>) persone
				.get(idPersona);

		view.setTag("persone " + idPersona);

		final String nome = ProgrammaNuovoSessioniAdapter
				.formatString((String) persona.get("DescriptionExtended"));

		((TextView) view.findViewById(R.id.relatore_nome)).setText(nome);

		// img
		final String url = (String) persona.get("_URL_FOTO");

		final String filename = "img_" + persona.get("Id");
		final String path = context.getFilesDir().getAbsolutePath()
				+ File.separator + idEvento + File.separator + "PROGRAMMA"
				+ filename;

		final ImageView img = ((ImageView) view.findViewById(R.id.relatore_img));
		new FileFinder(context) {
			@Override
			protected void onPostExecute(File result) {
				super.onPostExecute(result);
				if (result != null) {
					Bitmap myBitmap = BitmapFactory.decodeFile(result
							.getAbsolutePath());
					img.setVisibility(View.VISIBLE);
					img.setImageBitmap(myBitmap);
				} else {
					img.setVisibility(View.GONE);
				}
			}
		}.execute(path, url);

		// ruolo
		final TextView coseTv = (TextView) view
				.findViewById(R.id.relatore_cosa_fa);
		// Each setText replaces the previous text. The row therefore keeps only the last type with
		// a non-zero count, in HashMap key order, and the relazioni line below replaces even that
		// whenever the person has any relazioni.
		final HashMap<String, ArrayList<String>> listaTipi = (HashMap<String, ArrayList<String>>) persona
				.get("tipipersone");
		for (String tipo : listaTipi.keySet()) {
			final int nTipo = listaTipi.get(tipo).size();
			if (nTipo > 0) {
				coseTv.setText(tipo + " in " + Integer.toString(nTipo)
						+ " sessioni\n");
			}
		}
		final int nRelazioni = ((ArrayList<String>) persona.get("relazioni"))
				.size();

		// One relazione uses the relazionesing string and more use nrelazione; e.g. 3 gives the
		// relatorein text, then " 3 ", then the nrelazione text.
		if (nRelazioni > 0) {
			coseTv.setText(context.getResources().getString(
					R.string.relatorein)
					+ " "
					+ Integer.toString(nRelazioni)
					+ " "
					+ (nRelazioni == 1 ? context.getResources().getString(
							R.string.relazionesing) + "\n" : context
							.getResources().getString(R.string.nrelazione)
							+ "\n"));
		}
	}

	private void riempiSala(View view, int position) {
		// Subtracts every earlier group and the sale header.
		final String idSala = idsSale.get(position - 1 - sizeTags - sizePersone
				- sizeRelazioni - sizeSessioni);
		final String sala = programma.getSale().get(idSala);

		((TextView) view).setText(ProgrammaNuovoSessioniAdapter.formatString(sala));
		view.setTag("sale " + idSala);

	}

	private void riempiTag(View view, int position) {

		final String idTag = idsTags.get(position - 1 - sizePersone
				- sizeRelazioni - sizeSessioni);
		@SuppressWarnings("unchecked")
		final HashMap<String, String> tag = (HashMap<String, String>) programma
				.getTag().get(idTag);
		((TextView) view).setText(ProgrammaNuovoSessioniAdapter
				.formatString(tag.get("Description")));

		// A missing _COLORE falls back to white. The text is black on bright backgrounds and white
		// otherwise, so it stays readable.
		final int bgColor = (tag.get("_COLORE") != null ? Color.parseColor(tag
				.get("_COLORE")) : Color.WHITE);
		view.setBackgroundColor(bgColor);
		((TextView) view)
				.setTextColor((SessioneDettaglioAdapter.isBright(bgColor) ? Color.BLACK : Color.WHITE));

		// The fragment matches this tag with startsWith("tag").
		view.setTag("tag " + idTag);
	}

}
