/*
 * Shows one person's details as a list whose rows come from PersonaDettaglioAdapter, fed with the
 * programme data and person id passed in the arguments. Tapping a row tagged with a talk or a
 * session builds the matching detail fragment with its arguments. That fragment is handed to the
 * host through mCallback.
 */
package com.pellaTia.apptc20.programmaNuovo;

import android.app.Fragment;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.pellaTia.apptc20.fragments.SectionFragment;

import java.util.HashMap;

public class DettaglioPersonaFragment extends SectionFragment {
	private ProgrammaParserHandler datiProgramma;
	private String idPersona;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		datiProgramma = (ProgrammaParserHandler) args.get("parser");
		idPersona = (String) args.get("idPersona");

	}

	@Override
	public void onResume() {
		super.onResume();
		// The adapter is rebuilt on every resume, so the rows follow the current programme data.
		PersonaDettaglioAdapter adapter = new PersonaDettaglioAdapter(
				getActivity(), datiProgramma, idPersona);
		setListAdapter(adapter);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The first row never navigates.
		if (position != 0) {
			String tag = (String) v.getTag();
			if (tag != null) {
				Fragment newFrag = null;
				Bundle args = new Bundle();
				args.putSerializable("programma", datiProgramma);
				// Row tags have the form "relazioni <id>" or "sessioni <id>", and the id is the
				// second space-separated token.
				if (tag.startsWith("relazioni")) {
					String idRel = tag.split(" ")[1];
					String idSessione = (String) datiProgramma.getRelazioni()
							.get(idRel).get("_ID_SESSIONE");
					// A session id without "#" takes the suffix of the talk id. For example, talk
					// "12#3" with session "7" gives the lookup key "7#3".
					if (idSessione != null && !idSessione.contains("#"))
						idSessione = idSessione + "#" + idRel.split("#")[1];
					HashMap<String, Object> sessione = datiProgramma
							.getSessioni().get(idSessione);
					newFrag = new RelazioneDettaglioFragment();
					args.putString("idRelazione", idRel);
					if (sessione != null) {
						args.putString("titolo_sessione",
								(String) sessione.get("_TITOLO"));
						args.putString("sala",
								(String) sessione.get("_V_NOME_SALA"));
						args.putString("data",
								(String) sessione.get("_D_SESSIONE"));
					}
				} else if (tag.startsWith("sessioni")) {
					String idSessione = tag.split(" ")[1];
					newFrag = new SessioneDettaglioFragment();
					// The session fragment reads the data under "parser", so it is stored under
					// that key as well as under "programma".
					args.putSerializable("parser", datiProgramma);
					args.putString("sessione", idSessione);
				}
				if (newFrag != null) {
					newFrag.setArguments(args);
					mCallback.onFragmentItemSelected(newFrag, getId());
				}
			}
		}
	}
}
