package com.pellaTia.apptc20.programmaNuovo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.fragments.SectionFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * Lists the tags for a program: all tags when no first tag is given, otherwise the tags paired
 * with tag1. A click opens the synoptic view for the chosen pair.
 */
public class ListaTagFragment extends SectionFragment implements
		SezioneCambiataListener {
	ProgrammaParserHandler datiProgramma;
	String tag1, tag2;
	private int coloreSfondo, coloreTesti;
	private String idEvento;
	private SharedPreferences prefs;
	private final String ID_SEPARATOR = "#";
	private final String NULL_TAG = "null";

	ArrayList<String> tags;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		Bundle args = getArguments();

		datiProgramma = (ProgrammaParserHandler) args.get("programma");

		tag1 = (String) args.get("tag1");

		tag2 = (String) args.get("tag2");

		// carico i colori dalle preferenze
		prefs = getActivity().getSharedPreferences(
				"com.pellaTia.apptc20", Context.MODE_PRIVATE);

		idEvento = prefs.getString("com.pellaTia.apptc20"
				+ ".ID_EVENTO", "");
		coloreSfondo = prefs.getInt(
				"com.pellaTia.apptc20" + ".SFONDO" + idEvento,
				prefs.getInt("com.pellaTia.apptc20" + ".SFONDO"
						+ "appMULTI",
						getResources().getColor(
								android.R.color.background_light)));
		coloreTesti = prefs.getInt(
				"com.pellaTia.apptc20" + ".PRINCIPALE" + idEvento,
				prefs.getInt("com.pellaTia.apptc20" + ".PRINCIPALE"
						+ "appMULTI",
						getResources().getColor(
								android.R.color.background_light)));
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);
		caricaDati();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.programma_actionbar_menu, menu);

		MenuProgrammaFragment.creaRicerca(menu, getActivity(), coloreTesti,
				coloreSfondo, datiProgramma, this, mCallback);

		super.onCreateOptionsMenu(menu, inflater);
	}

	private void caricaDati() {

		// Builds the adapter only once. A second call only rebuilds if the current adapter is
		// missing or empty; a refresh drops the adapter first.
		if (getListAdapter() == null || getListAdapter().getCount() == 0) {
			// The string "null" and the empty string count the same as a missing first tag.
			if (tag1 == null || tag1.equals(NULL_TAG) || tag1.equals("")) {
				// nessun primo tag: tutti i tag tranne quello vuoto
				Set<String> tagSet = datiProgramma.getTag().keySet();
				// tag1 is null, "null" or empty here, so this drops that placeholder key if the
				// tag map contains it.
				tagSet.remove(tag1);
				tags = new ArrayList<String>(tagSet);
			} else {
				prendiListaTag();
			}
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(
					getActivity(), R.layout.tag_item_list_item, tags) {
				@Override
				public View getView(int position, View convertView,
						ViewGroup parent) {
					View v = super.getView(position, convertView, parent);
					//impostare testo

					HashMap<String,String> tag = datiProgramma.getTag().get(tags.get(position));

					String nome = tag.get("_DESCRIZIONE");
					((TextView)v).setText(Html.fromHtml(nome).toString());

					//colorare lo sfondo
					int colore = android.graphics.Color.WHITE;
					int coloreTesto = android.graphics.Color.WHITE;
					// Tags without _COLORE stay white. A white background is bright, so the text
					// becomes black.
					if (tag.get("_COLORE") != null) {
						colore = Color.parseColor(tag
								.get("_COLORE"));
					}
					v.setBackgroundColor(colore);
					//colorare il testo
					coloreTesto = SessioneDettaglioAdapter.isBright(colore) ? Color.BLACK
							: Color.WHITE;
					((TextView)v).setTextColor(coloreTesto);
					return v;
				}
			};
			//si setta l'adapter alla listView
			setListAdapter(adapter);
		}
	}

	private void prendiListaTag() {
		ArrayList<String> coppieTag = new ArrayList<String>(datiProgramma
				.getStruttura().keySet());
		// If no pair matches, the list stays empty.
		tags = new ArrayList<String>();
		for (String coppia : coppieTag) {
			// The keys of getStruttura are tag pairs joined by ID_SEPARATOR. A pair holding tag1
			// as one of its halves gives the other half.
			String[] meta = coppia.split(ID_SEPARATOR);
			if (meta.length == 2 && (meta[0].equals(tag1) || meta[1].equals(tag1))) {
				String altroTag = meta[0].equals(tag1) ? meta[1] : meta[0];
				// Pairs whose other half is empty, tag1 itself or the "null" placeholder are left
				// out, so they never become rows.
				if (!"".equals(altroTag) && !tag1.equals(altroTag) && !NULL_TAG.equals(altroTag)) {
					tags.add(altroTag);
				}
			}
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		String idTag = tags.get(position);
		SinotticoNuovoFragment newFrag = new SinotticoNuovoFragment();
		// Creo un bundle che mi serve per passare dei valori ad un altro
		// fragment
		Bundle args = new Bundle();

		args.putSerializable("programma", datiProgramma);
		// Takes the first tag from the original arguments rather than the field, so the raw value,
		// including "null" or empty, is passed on unchanged.
		args.putString("tag1", getArguments().getString("tag1"));
		args.putString("tag2", idTag);

		newFrag.setArguments(args);

		// Chiamo il metodo di callback definito e implementato nell'activity
		// questo mi permette di fare l'inserimento nel backStack
		mCallback.onFragmentItemSelected(newFrag, this.getId());
	}

	@Override
	public void onSezioneCambiata(Sezione.TipoSezione nuovaSezione) {

		if (nuovaSezione == Sezione.TipoSezione.PROGRAMMA_CARTACEO)
			try {
				MenuProgrammaFragment.aggiornaParser();
				// dopo l'aggiornamento torno al menu del programma
				getActivity().getFragmentManager().popBackStack(
						MenuProgrammaFragment.class.getName(), 0);
			} catch (Exception e) {
				ContainerActivity.handleException(e);
			}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered only while resumed and removed again in onPause, so section-change
		// notifications never reach a paused fragment.
		CentraleNotificheDatiCambiati.getInstance(getActivity()).addListener(
				this);
	}

	@Override
	public void onPause() {
		super.onPause();
		CentraleNotificheDatiCambiati.getInstance(getActivity())
				.removeListener(this);
	}
	@Override
	protected boolean getRefreshingEnabled() {
		return true;
	}

	@Override
	protected void refreshContent() {
		final Activity activity = getActivity();
		Thread t = new Thread(new Runnable() {
			@Override
			protected void finalize() throws Throwable {
				super.finalize();
			}

			@Override
			public void run() {
				// Runs off the UI thread. If the download returns null, the previous program data
				// is kept.
				ProgrammaParserHandler pp = MenuProgrammaFragment.scaricaProgramma(activity);
				if(pp != null) {
					datiProgramma = pp; //scaricato ok
				}
				// The list is rebuilt and the spinner stopped on the UI thread, because views can
				// only be touched there, unless the user has left the screen meanwhile.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (getView() == null)
							return;
						// caricaDati builds the list only when there is none, so the old one goes.
						setListAdapter(null);
						caricaDati();
						mSwipeRefreshLayout.setRefreshing(false);
					}
				});
			}
		});
		t.start();
	}
}
