/*
 * Lists the people of the programme data that belong to a pair of tags, with a letter header
 * wherever the surname's initial changes. Each row shows the person's photo and a summary of their
 * roles and talks. While resumed the fragment listens for data-change notifications and returns to
 * the programme menu when the paper programme changes. Pull-to-refresh downloads the programme
 * again and rebuilds the list. Tapping a row opens that person's detail. On non-phone builds the
 * first row is selected automatically.
 */
package com.pellaTia.apptc20.programmaNuovo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.fragments.SectionFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class ListaPersoneFragment extends SectionFragment implements
		SezioneCambiataListener {
	/**
	 * Replaced by refreshContent when a new download succeeds.
	 */
	ProgrammaParserHandler datiProgramma;
	HashMap<String, Object> elencoPersone;
	ArrayList<String> persone;
	String tag1;
	String tag2;
	/**
	 * Structure keys have the form "<tag1>#<tag2>".
	 */
	private final String ID_SEPARATOR = "#";
	/**
	 * Stands in for a missing or empty tag inside structure keys.
	 */
	private final String NULL_TAG = "null";
	private SharedPreferences prefs;
	private int coloreTesti;
	private int coloreSfondo;
	private String idEvento;

	/**
	 * The listener is registered only between onResume and onPause.
	 */
	public void onResume() {
		super.onResume();
		CentraleNotificheDatiCambiati.getInstance(getActivity())
				.addListener(this);

	}

	public void onPause() {
		super.onPause();
		CentraleNotificheDatiCambiati.getInstance(getActivity())
				.removeListener(this);
	}

	@Override
	public void onSezioneCambiata(Sezione.TipoSezione tipo) {
		// Only paper-programme changes react. The shared parser is reloaded, and the back stack is
		// popped to the MenuProgrammaFragment entry; flag 0 keeps that entry itself.
		if (tipo == Sezione.TipoSezione.PROGRAMMA_CARTACEO)
			try {
				MenuProgrammaFragment.aggiornaParser();
				getActivity().getFragmentManager().popBackStack(
						MenuProgrammaFragment.class.getName(), 0);
			} catch (Exception e) {
				ContainerActivity.handleException(e);
			}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		Bundle args = getArguments();
		datiProgramma = (ProgrammaParserHandler) args.get("programma");
		tag1 = (String) args.get("tag1");
		tag2 = (String) args.get("tag2");
		prefs = getActivity().getSharedPreferences(
				"com.pellaTia.apptc20", Context.MODE_PRIVATE);
		idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
		coloreSfondo = prefs.getInt("com.pellaTia.apptc20.SFONDO"
				+ idEvento, prefs.getInt(
				"com.pellaTia.apptc20.SFONDOappMULTI",
				getResources().getColor(android.R.color.background_light)));
		coloreTesti = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE"
				+ idEvento, prefs.getInt(
				"com.pellaTia.apptc20.PRINCIPALEappMULTI",
				getResources().getColor(android.R.color.background_light)));

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Loading waits for the view, because setListAdapter and getListView need it.
		caricaDati();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu1, MenuInflater inflater) {
		inflater.inflate(R.menu.programma_actionbar_menu, menu1);
		// Adds the search action built by MenuProgrammaFragment, using the current colours and
		// data.
		MenuProgrammaFragment.creaRicerca(menu1, getActivity(), coloreTesti,
				coloreSfondo, datiProgramma, this, mCallback);
		super.onCreateOptionsMenu(menu1, inflater);
	}

	/**
	 * Builds the adapter over the person ids of the current structure. The order of that list sets
	 * both the row order and where the letter headers appear.
	 */
	private void caricaDati() {
		// The structure is looked up in the current data, so a refresh also brings its new list of
		// person ids.
		elencoPersone = getStruttura(tag1, tag2);
		final Context cont = getActivity();
		persone = (ArrayList<String>) elencoPersone.get("persone");
		BaseAdapter adapter = new BaseAdapter() {

			@Override
			public int getCount() {
				return persone.size();
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public long getItemId(int position) {
				// Person ids must be numeric strings; any other id throws NumberFormatException
				// here.
				return Integer.parseInt(persone.get(position));

			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				LayoutInflater li = (LayoutInflater) cont
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View view;
				// A recycled row is reused as is, so every field below is set again for each
				// position.
				if (convertView != null)
					view = convertView;
				else
					view = li.inflate(R.layout.relatore_nuovo_list_item,
							parent, false);
				String idPersona = persone.get(position);
				final HashMap<String, Object> persona = datiProgramma
						.getPersone().get(idPersona);
				View v = view.findViewById(R.id.relatore_header);
				// The header shows only when the surname's first letter differs from the previous
				// row's. For example, "Bianchi" after "Rossi" shows "B", while "Russo" after
				// "Rossi" hides it. A missing surname on either row also hides it.
				if (position != 0) {
					String idVecchio = persone.get(position - 1);
					HashMap<String, Object> elementoVecchio = datiProgramma
							.getPersone().get(idVecchio);
					if (elementoVecchio.get("_COGNOME") == null
							|| persona.get("_COGNOME") == null
							|| ((String) persona.get("_COGNOME")).substring(0,
									1).equals(
									((String) elementoVecchio.get("_COGNOME"))
											.substring(0, 1))) {
						if (v != null)
							v.setVisibility(View.GONE);
					} else {
						if (v != null) {
							v.setVisibility(View.VISIBLE);
							String iniziale = Html.fromHtml(
									((String) persona.get("_COGNOME"))
											.substring(0, 1)).toString();
							((TextView) v).setText(iniziale);
						}
					}
				} else {
					// The first row always shows the header, but its letter is set only when the
					// surname exists.
					if (v != null) {
						v.setVisibility(View.VISIBLE);
						if (persona.get("_COGNOME") != null) {
							String iniziale = Html.fromHtml(
									((String) persona.get("_COGNOME"))
											.substring(0, 1)).toString();
							((TextView) v).setText(iniziale);
						}
					}
				}
				String nome = Html.fromHtml(
						(String) datiProgramma.getPersone()
								.get(persone.get(position))
								.get("Description"))
						.toString();
				((TextView) view.findViewById(R.id.relatore_nome))
						.setText(nome);
				String url = (String) persona.get("_URL_FOTO");
				String filename = "img_" + persona.get("Id");
				// For event "42" and Id 15 this gives "<files>/42/PROGRAMMAimg_15".
				final String path = getActivity().getFilesDir()
						.getAbsolutePath()
						+ File.separator
						+ idEvento
						+ File.separator
						+ "PROGRAMMA" + filename;
				final ImageView img = ((ImageView) view
						.findViewById(R.id.relatore_img));
				// Views are recycled, so the row keeps the path it waits for, and a late result for
				// another person is dropped.
				img.setTag(path);
				new FileFinder(cont) {

					@Override
					protected void onPostExecute(File result) {
						super.onPostExecute(result);
						if (!path.equals(img.getTag()))
							return;
						// A found file is shown; otherwise the image is hidden so the row closes
						// up.
						if (result != null) {
							Bitmap myBitmap = BitmapFactory.decodeFile(result
									.getAbsolutePath());
							img.setVisibility(View.VISIBLE);
							img.setImageBitmap(myBitmap);
						} else
							img.setVisibility(View.GONE);
					}

				}.execute(path, url);
				TextView coseTv = (TextView) view
						.findViewById(R.id.relatore_cosa_fa);
				// Maps each role to its list of sessions. Every role with at least one session
				// adds "role in N" plus the singular or plural session word.
				HashMap<String, ArrayList<String>> listaTipi = (HashMap<String, ArrayList<String>>) persona
						.get("tipipersone");
				coseTv.setText("");
				for (String tipo : listaTipi.keySet()) {
					int nTipo = listaTipi.get(tipo).size();
					// The text built so far is read back each time, so each role adds to the
					// earlier lines instead of replacing them.
					String testoVecchio = coseTv.getText().toString();
					if (nTipo > 0)
						coseTv.setText(Html.fromHtml(testoVecchio
								+ tipo
								+ " in "
								+ Integer.toString(nTipo)
								+ (((nTipo == 1) ? " "
										+ getActivity().getResources()
												.getString(R.string.sessionesing)
										+ "\n"
										: " "
												+ getActivity()
														.getResources()
														.getString(
																R.string.nsessione)
												+ "\n"))).toString());
				}

				// The talk count is appended after the roles, with the singular word when there is
				// exactly one.
				int nRelazioni = ((ArrayList<String>) persona.get("relazioni"))
						.size();
				if (nRelazioni > 0) {
					String testoVecchio = coseTv.getText().toString();
					coseTv.setText(Html.fromHtml(testoVecchio
							+ " "
							+ getActivity().getResources().getString(
									R.string.relatorein)
							+ " "
							+ Integer.toString(nRelazioni)
							+ " "
							+ ((nRelazioni == 1) ? getActivity().getResources()
									.getString(R.string.relazionesing) + "\n"
									: getActivity().getResources().getString(
											R.string.nrelazione)
											+ "\n")).toString());
				}

				return view;
			}
		};
		this.setListAdapter(adapter);

		if (adapter.getCount() > 0) {
			
			// Every build whose device name is not exactly "PHONE" opens the first person straight
			// away.
			if(!"PHONE".equals(getResources().getString(R.string.deviceName)))
			{
			// simula click
			ListView lista = getListView();
			lista.performItemClick(lista, 0, lista.getItemIdAtPosition(0));
			}
		}
	}

	/**
	 * Tries "tag1#tag2", then "tag2#tag1", then "null#null". For example, tag1 "X" with no tag2
	 * tries "X#null", then "null#X", then "null#null". Null is returned when none of them exists.
	 */
	private HashMap<String, Object> getStruttura(String tag1, String tag2) {
		if (tag1 == null || "".equals(tag1))
			tag1 = NULL_TAG;
		if (tag2 == null || "".equals(tag2))
			tag2 = NULL_TAG;
		HashMap<String, Object> struttura = datiProgramma.getStruttura().get(
				tag1 + ID_SEPARATOR + tag2);
		if (struttura == null)
			struttura = datiProgramma.getStruttura().get(
					tag2 + ID_SEPARATOR + tag1);
		if (struttura == null)
			struttura = datiProgramma.getStruttura().get(
					NULL_TAG + ID_SEPARATOR + NULL_TAG);

		return struttura;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The position indexes the same id list that the adapter shows.
		String idPersona = persone.get(position);
		DettaglioPersonaFragment newFrag = new DettaglioPersonaFragment();
		Bundle args = new Bundle();
		args.putSerializable("parser", datiProgramma);
		args.putString("tag1", getArguments().getString("tag1"));
		args.putString("idPersona", idPersona);
		newFrag.setArguments(args);
		mCallback.onFragmentItemSelected(newFrag, this.getId());
	}

	@Override
	protected boolean getRefreshingEnabled() {
		return true;
	}

	@Override
	protected void refreshContent() {
		final Activity activity = getActivity();
		// The download runs off the UI thread. If it returns null, the old data is kept and the
		// list is rebuilt from it.
		new Thread(new Runnable() {

			@Override
			public void run() {
				ProgrammaParserHandler parser = MenuProgrammaFragment
						.scaricaProgramma(activity);
				if (parser != null)
					datiProgramma = parser;
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// The user may have left the screen while the download ran.
						if (getView() == null)
							return;
						caricaDati();
						// The spinner is stopped only after the list has been rebuilt.
						mSwipeRefreshLayout.setRefreshing(false);
					}
				});

			}

			protected void finalize() throws Throwable {
				super.finalize();
			};
		}).start();
	}
}
