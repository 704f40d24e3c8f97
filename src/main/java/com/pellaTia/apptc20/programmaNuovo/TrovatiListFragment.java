/*
 * Shows the search results passed in its arguments as a grouped list, and opens a detail or
 * filtered-list fragment for the row tapped. onCreate reads the parser and five id lists. onResume
 * builds a TrovatiAdapter and registers for data-change notices, which onPause removes again. A
 * click reads the row's "kind id" tag, assembles the arguments the target fragment expects and
 * hands that fragment to mCallback. A change to the PROGRAMMA_CARTACEO section pops the back stack
 * to the MenuProgrammaFragment entry.
 */
package com.pellaTia.apptc20.programmaNuovo;

import android.app.Fragment;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.fragments.SectionFragment;

import java.util.ArrayList;
import java.util.HashMap;

public class TrovatiListFragment extends SectionFragment implements
		SezioneCambiataListener {

	private ProgrammaParserHandler datiProgramma;
	private ArrayList<String> idsSessioni;
	private ArrayList<String> idsRelazioni;
	private ArrayList<String> idsPersone;
	private ArrayList<String> idsSale;
	private ArrayList<String> idsTags;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		// Any id list may be missing from the arguments; TrovatiAdapter replaces null lists with
		// empty ones.
		datiProgramma = (ProgrammaParserHandler) args.get("parser");
		idsSessioni = args.getStringArrayList("sessioni");
		idsRelazioni = args.getStringArrayList("relazioni");
		idsPersone = args.getStringArrayList("persone");
		idsSale = args.getStringArrayList("sale");
		idsTags = args.getStringArrayList("tags");

	}

	@Override
	public void onResume() {
		super.onResume();
		// The adapter is rebuilt on every resume from the same argument lists.
		TrovatiAdapter adapter = new TrovatiAdapter(getActivity(),
				datiProgramma, idsSessioni, idsRelazioni, idsPersone, idsTags,
				idsSale);
		setListAdapter(adapter);
		// On devices whose deviceName resource is not "PHONE", performItemClick at position 0 is
		// invoked, which calls onListItemClick.
		if (adapter.getCount() > 0
				&& !"PHONE".equals(getResources().getString(R.string.deviceName))) {

			ListView lista = getListView();
			lista.performItemClick(lista, 0,
					lista.getItemIdAtPosition(0));
		}

		// Paired with removeListener in onPause, so the listener is registered only while the
		// fragment is resumed.
		CentraleNotificheDatiCambiati.getInstance(getActivity())
				.addListener(this);

	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Header rows carry no tag and are skipped; other rows carry "kind id" from
		// TrovatiAdapter.
		final String tag = (String) v.getTag();
		Fragment newFrag = null;
		if (tag != null) {
			Bundle args = new Bundle();
			args.putSerializable("programma", datiProgramma);

			// The five prefixes do not overlap, so the order of these tests does not change which
			// branch runs.
			if (tag.startsWith("relazioni")) {
				final String idRel = tag.split(" ")[1];
				// The relazione's session supplies the title, room and date, so the relazione must
				// have a session in the parser.
				final String idSessione = (String) ((HashMap) datiProgramma.getRelazioni()
						.get(idRel)).get("_ID_SESSIONE");
				@SuppressWarnings("unchecked")
				final HashMap<String, Object> sessione = (HashMap<String, Object>) datiProgramma
						.getSessioni().get(idSessione);
				newFrag = new RelazioneDettaglioFragment();
				args.putString("idRelazione", idRel);
				args.putString("titolo_sessione", (String) sessione.get("_TITOLO"));
				args.putString("sala", (String) sessione.get("_V_NOME_SALA"));
				args.putString("data", (String) sessione.get("_D_SESSIONE"));
			} else if (tag.startsWith("sessioni")) {
				final String idSessione = tag.split(" ")[1];
				newFrag = new SessioneDettaglioFragment();
				// Here the same parser is stored under both "programma" and "parser".
				args.putSerializable("parser", datiProgramma);
				args.putString("sessione", idSessione);
			} else if (tag.startsWith("persone")) {
				final String idPersona = tag.split(" ")[1];
				newFrag = new DettaglioPersonaFragment();
				args.putSerializable("parser", datiProgramma);
				args.putString("tag1", getArguments().getString("tag1"));
				args.putString("idPersona", idPersona);
			} else if (tag.startsWith("tag")) {
				final String idTag = tag.split(" ")[1];
				newFrag = new ListaSessioniFragment();
				args.putSerializable("parser", datiProgramma);
				args.putString("tag1", getArguments().getString("tag1"));
				args.putString("tag2", idTag);
			} else if (tag.startsWith("sale")) {
				final String idSala = tag.split(" ")[1];
				newFrag = new ListaSessioniFragment();
				args.putSerializable("parser", datiProgramma);
				args.putString("tag1", getArguments().getString("tag1"));
				// The filter array carries the room id in its second slot, with null in the first.
				args.putStringArray("filtro",
						new String[] { null, idSala });
			}

			// Nothing is opened when the tag's kind matches none of the five prefixes.
			if (newFrag != null) {
				newFrag.setArguments(args);

				mCallback.onFragmentItemSelected(newFrag, getId());
			}
		}
	}

	@Override
	public void onSezioneCambiata(Sezione.TipoSezione tipo) {
		if (tipo == Sezione.TipoSezione.PROGRAMMA_CARTACEO) {
			try {
				MenuProgrammaFragment.aggiornaParser();
				// popBackStack with flag 0 removes the entries above the named
				// MenuProgrammaFragment entry and keeps that entry.
				getActivity().getFragmentManager().popBackStack(
						MenuProgrammaFragment.class.getName(), 0);
			} catch (Exception e) {
				// Any failure while refreshing or popping goes to
				// ContainerActivity.handleException instead of propagating.
				ContainerActivity.handleException(e);
			}
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		CentraleNotificheDatiCambiati.getInstance(getActivity())
				.removeListener(this);
	}
}
