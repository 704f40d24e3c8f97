/*
 * Lets the user rate a session's criteria with star widgets and sends the votes to the server. On
 * creation it colours the screen from per-event preferences, then downloads the votes already
 * stored for this event, session and device. If any come back, they fill the stars, the save
 * button loses its listener and the rows are made non-clickable. The inner CriteriAdapter keeps
 * one star widget per criterion position, so votes read back by position line up with the
 * criterion ids from the intent. Saving joins votes and ids into comma lists, sends them and
 * closes the activity whatever the server answers.
 */
package com.pellaTia.apptc20.activities;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pellaTia.androidAppUtils.HttpConnectionTask;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.utils.MoreStarWidget;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Activity per l'inserimento da parte dell'utente delle valutazioni relative ad una serie di
 * criteri ed una sessione
 */
@SuppressLint("InflateParams")
public class ValutationActivity extends Activity {

	private String idEvento;
	private String email;
	private ListView list;
	/**
	 * Maps criterion id to saved vote text, filled from the getAll download. A non-empty map takes
	 * the save listener away and seeds the stars; CriteriAdapter reads it and is only created
	 * after it is filled.
	 */
	private HashMap<String, String> valutazioni;
	/**
	 * Indeterminate dialog shown while the criteria download runs; it is dismissed when parsable
	 * XML arrives, or in onPause.
	 */
	private ProgressDialog pDial;

	private int verdino;
	private int verdone;
	private SharedPreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		valutazioni = new HashMap<String, String>();
		prefs = getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
		email = prefs.getString(getString(R.string.username_salvato) + idEvento, "");

		// Each colour is looked up first under the event-specific key, then under the shared
		// appMULTI key, and finally falls back to the platform light background colour; verdino
		// paints backgrounds and verdone paints text.
		verdino = prefs.getInt("com.pellaTia.apptc20.SFONDO" + idEvento,
				prefs.getInt("com.pellaTia.apptc20.SFONDOappMULTI",
						getResources().getColor(android.R.color.background_light)));
		verdone = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + idEvento,
				prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI",
						getResources().getColor(android.R.color.background_light)));

		setContentView(R.layout.valutazioni_layout);
		final Intent intent = getIntent();

		Button salva = (Button) findViewById(R.id.save);

		// salva is passed in so the download callback can remove its click listener once earlier
		// votes are found.
		scaricaCriteri(intent, salva);

		ActionBar actionbar = getActionBar();
		if (actionbar != null) {
			actionbar.setTitle(Html.fromHtml(intent.getStringExtra("titolo")));
			ColorDrawable color = new ColorDrawable(verdino);
			actionbar.setBackgroundDrawable(color);
			// The title TextView is looked up by the platform's own "action_bar_title" id, so its
			// colour can be set directly.
			int titleId = getResources().getIdentifier("action_bar_title", "id", "android");
			TextView abTitle = (TextView) findViewById(titleId);
			abTitle.setTextColor(verdone);
		}
		findViewById(R.id.tools).setBackgroundColor(verdino);
		salva.setTextColor(verdone);
		Button undo = (Button) findViewById(R.id.undo);
		undo.setTextColor(verdone);

		salva.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Votes come back indexed like the intent's "criteri" list, so entry i of
				// votiString pairs with entry i of idString below.
				int[] voti = ((CriteriAdapter) list.getAdapter()).getVoti();
				String votiString = createListString(voti);

				ArrayList<String> idList = getIntent().getStringArrayListExtra("idCriteri");
				// Ids are parsed to int and joined again by createListString, so ["3","07"]
				// becomes "3,7"; a non-numeric id throws NumberFormatException here.
				int[] idInt = new int[idList.size()];
				for (int i = 0; i < idList.size(); i++) {
					idInt[i] = Integer.parseInt(idList.get(i));
				}
				String idString = createListString(idInt);

				String url = getResources().getString(R.string.indirizzo);
				url += "valutazioni.do?fun=upd&!nativeeditor_status=inserted&" + "_ID_EVENTO=" + idEvento + "&"
						+ "_ID_SESSIONE=" + getIntent().getStringExtra("idSessione") + "&" + "Valori=" + votiString
						+ "&" + "Criteri=" + idString + "&_ID_DEVICE="
						+ Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

				new HttpConnectionTask<String>(ValutationActivity.this) {

					@Override
					protected String processResponse(HttpResponse response) {
						String s;
						try {

							// The result starts as "error". A "message" node's text replaces it,
							// and the last one wins. An "action" node's type attribute is used
							// only while the default is still in place. Any exception during
							// parsing resets it to "error".
							s = "error";
							WauXMLDomParser parser = new WauXMLDomParser(response.getEntity().getContent());
							NodeList nodelist = parser.getItems();
							for (int i = 0; i < parser.getItemsLength(); i++) {
								if (nodelist.item(i).getNodeName().equals("message")) {
									s = nodelist.item(i).getTextContent();
								}
								if (nodelist.item(i).getNodeName().equals("action")) {
									if (s.equals("error")) {
										s = nodelist.item(i).getAttributes().getNamedItem("type").getTextContent();
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
							s = "error";
						}
						return s;
					}

					@Override
					protected void onPostExecute(String result) {
						// Outcome is matched by substring: "duplicata" means the votes were
						// already stored and "successo" means success. Anything else, "error"
						// included, is shown as a failure, and the activity finishes in every
						// case.
						if (result.contains("duplicata")) {
							Toast.makeText(ValutationActivity.this, "Valutazione già inserita", Toast.LENGTH_LONG)
									.show();
						} else {
							if (result.contains("successo")) {
								Toast.makeText(ValutationActivity.this, "Inserimento riuscito", Toast.LENGTH_LONG)
										.show();
							} else {
								Toast.makeText(ValutationActivity.this, "Errore nell'inserimento", Toast.LENGTH_LONG)
										.show();
							}
						}
						finish();
						super.onPostExecute(result);
					}

				}.execute(url);
			}

		});

		undo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}

		});

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Dismissing here keeps the dialog from staying on screen after the activity is left
		// before the download ends.
		if (pDial != null) {
			if (pDial.isShowing()) {
				pDial.dismiss();
			}
		}
	}

	/**
	 * Scarica dal server le valutazioni già inserite per la sessione, le legge
	 * tramite un WauXMLDomParser e colloca nella pagina i criteri da valutare
	 */
	private void scaricaCriteri(final Intent intent, final Button salva) {
		// A new dialog is created only when none is showing, so repeated calls do not stack
		// dialogs.
		if (pDial == null || !pDial.isShowing()) {
			pDial = new ProgressDialog(this);
			pDial.setIndeterminate(true);
			pDial.show();
		}
		new HttpConnectionTask<WauXMLDomParser>(this) {

			@Override
			protected WauXMLDomParser processResponse(HttpResponse response) {
				// Returns null when reading or parsing the body fails, after handing the exception
				// to ContainerActivity.handleException; onPostExecute then skips the vote loop.
				WauXMLDomParser parser = null;
				try {
					InputStream is = response.getEntity().getContent();
					parser = new WauXMLDomParser(is);

				} catch (IllegalStateException e) {
					ContainerActivity.handleException(e);
				} catch (IOException e) {
					ContainerActivity.handleException(e);
				} catch (ParserConfigurationException e) {
					ContainerActivity.handleException(e);
				} catch (SAXException e) {
					ContainerActivity.handleException(e);
				}
				return parser;
			}

			@Override
			protected void onPostExecute(WauXMLDomParser result) {
				super.onPostExecute(result);
				if (result != null) {
					Node node;
					Node valoreNode;
					Node idCriterioNode;
					// Each item with both _VALORE and _ID_CRITERIO children adds one entry. Items
					// lacking either are ignored, and for a repeated criterion id the later value
					// is kept.
					for (int i = 0; i < result.getItemsLength(); i++) {
						node = result.getItem(result.getItemIdByIndex(i));
						valoreNode = result.getChildWithName(node, "_VALORE");
						idCriterioNode = result.getChildWithName(node, "_ID_CRITERIO");
						if (valoreNode != null && idCriterioNode != null) {
							valutazioni.put(idCriterioNode.getTextContent(), valoreNode.getTextContent());
						}
					}
					if (pDial != null) {
						if (pDial.isShowing()) {
							pDial.dismiss();
						}
					}
				}
				// When earlier votes are present, the save button is left without a listener, so
				// the stored votes cannot be sent again from this screen.
				if (valutazioni.size() > 0) {
					salva.setOnClickListener(null);

				}
				list = (ListView) findViewById(R.id.elenco);
				ArrayList<String> criteri = intent.getStringArrayListExtra("criteri");

				ArrayAdapter<String> adapter;
				if (list.getAdapter() == null) {
				}
				// The adapter is built only after valutazioni is filled, so every star widget it
				// creates can read its saved vote; "criteri" and "idCriteri" are read as parallel
				// lists.
				adapter = new CriteriAdapter(context, R.layout.valutazioni_list_item, R.id.valutazione_domanda,
						criteri, getIntent().getStringArrayListExtra("idCriteri"));
				list.setAdapter(adapter);
			}

		}.execute(getResources().getString(R.string.indirizzo) + "valutazioni.do?fun=getAll&" + "_ID_EVENTO="
				+ idEvento + "&_ID_SESSIONE=" + getIntent().getStringExtra("idSessione") + "&_ID_DEVICE="
				+ Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));

	}

	/**
	 * Joins the numbers with commas and no spaces, for example {4, 2, 5} gives "4,2,5"; an empty
	 * array leaves the result null.
	 */
	private String createListString(int[] elenco) {
		String string = null;
		for (int i = 0; i < elenco.length; i++) {
			if (string == null) {
				string = Integer.toString(elenco[i]);
			} else {
				string += "," + Integer.toString(elenco[i]);
			}
		}
		return string;
	}

	/**
	 * Adapter per la lista delle domande cui l'utente deve dare una valutazione
	 * mediante stelline
	 */
	private class CriteriAdapter extends ArrayAdapter<String> {

		/**
		 * One star widget per criterion position, created on first use, so getVoti's index i is
		 * the widget of criterion i whatever view shows it; layoutList holds the layout of each
		 * widget, as a widget's stars can be laid out only once.
		 */
		private ArrayList<MoreStarWidget> starList;
		/**
		 * Filled with one null per criterion in the constructor, so set(position, ...) in getStar
		 * always finds its slot.
		 */
		private ArrayList<LinearLayout> layoutList;
		private ArrayList<String> criteri;
		/**
		 * Criterion ids parallel to criteri; getStar uses the id at a position to find that
		 * criterion's saved vote.
		 */
		private ArrayList<String> idCriteri;

		/**
		 * 
		 * @param context
		 *            il contesto in cui l'Adapter viene utilizzato
		 * @param resource
		 *            l'id del layout usato per un singolo item
		 * @param textViewResourceId
		 *            l'id della textView in cui stampare la domanda
		 * @param criteri
		 *            l'ArrayList di domande di cui fare un adattatore
		 */
		public CriteriAdapter(Context context, int resource, int textViewResourceId, ArrayList<String> criteri,
				ArrayList<String> idCriteri) {
			super(context, resource, textViewResourceId, criteri);
			starList = new ArrayList<MoreStarWidget>();
			layoutList = new ArrayList<LinearLayout>();
			for (int i = 0; i < criteri.size(); i++) {
				starList.add(null);
				layoutList.add(null);
			}
			this.criteri = criteri;
			this.idCriteri = idCriteri;

		}

		@Override
		public View getView(int position, View convertView, final ViewGroup parent) {

			View itemView;

			// create a new view if needed
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				itemView = inflater.inflate(R.layout.valutazioni_list_item, null);
			} else {
				itemView = convertView;
			}

			// The text is set on every call, since a recycled row still shows the question of its
			// previous position.
			final TextView tv = (TextView) itemView.findViewById(R.id.valutazione_domanda);
			tv.setText(Html.fromHtml(criteri.get(position)));

			// Each position keeps its own star widget; a recycled row drops the widget it showed
			// and gets the one of its current position.
			{
				getStar(position);
				LinearLayout img = layoutList.get(position);
				if (valutazioni.size() > 0) {
					itemView.setClickable(false);
					itemView.setFocusable(false);
				} else {
					itemView.setClickable(true);
					itemView.setFocusable(true);
				}
				LinearLayout row = (LinearLayout) itemView;
				// Child 0 is the question text. Anything after it is the star layout this recycled
				// row showed before, and it is removed so the row ends up with one star layout.
				if (row.getChildCount() > 1) {
					row.removeViews(1, row.getChildCount() - 1);
				}
				// A view can have only one parent, and addView throws if img is still attached to
				// the row that showed this position earlier.
				if (img.getParent() != null) {
					((ViewGroup) img.getParent()).removeView(img);
				}
				row.addView(img);

			}

			return itemView;
		}

		/**
		 * Reads the current vote of each star widget, indexed like criteri; widgets of rows never
		 * shown are created here.
		 */
		public int[] getVoti() {
			int[] voti = new int[criteri.size()];
			for (int i = 0; i < criteri.size(); i++) {
				voti[i] = getStar(i).getVoto();
			}
			return voti;
		}

		private MoreStarWidget getStar(int position) {
			MoreStarWidget star = starList.get(position);
			// The widget and its layout are made on first request and stored at their position.
			// When earlier votes exist, the widget starts with the saved value for that position's
			// criterion id, parsed from its text.
			if (star == null) {
				star = new MoreStarWidget(ValutationActivity.this);
				LinearLayout layout = star.getLayout();
				layout.setGravity(Gravity.RIGHT);
				layoutList.set(position, layout);
				if (valutazioni.size() > 0) {
					star.setVoto(Integer.parseInt(valutazioni.get(idCriteri.get(position))));
				}
				starList.set(position, star);
			}
			return star;
		}

	}
}
