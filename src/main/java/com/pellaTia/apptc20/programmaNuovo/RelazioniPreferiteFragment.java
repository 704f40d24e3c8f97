/*
 * Lists the saved favourite talks that belong to the programme passed in the fragment arguments,
 * and opens a talk's detail when a row is clicked. The favourites manager is made in onAttach and
 * the programme is read in onCreate, so both are set before onResume rebuilds the list on every
 * resume. Between onResume and onPause the fragment listens for changed-section notifications. A
 * change to the printed programme reloads the parser and pops back to the menu.
 */
package com.pellaTia.apptc20.programmaNuovo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.fragments.SectionFragment;
import com.pellaTia.apptc20.preferiti.GestoreRelazioniPreferite;
import com.pellaTia.apptc20.preferiti.IGestoreRelazioniPreferite;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public class RelazioniPreferiteFragment extends SectionFragment implements SezioneCambiataListener {

    private ProgrammaParserHandler datiProgramma;
    private IGestoreRelazioniPreferite gestoreRelazioniPreferite;

    @Override
    public void onAttach(Activity activity) {
	super.onAttach(activity);
	// Built from the attaching activity; onResume needs it before it runs.
	gestoreRelazioniPreferite = new GestoreRelazioniPreferite(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// The arguments must hold the programme under "programma"; without arguments this line throws.
	datiProgramma = (ProgrammaParserHandler) getArguments().get("programma");
    }

    @Override
    public void onResume() {
	super.onResume();

	try {
	    Set<String> listaRelazioniPreferite = gestoreRelazioniPreferite.getListaRelazioniPreferite();
	    // favourites of another event's programme stay stored, but this one does not list them
	    listaRelazioniPreferite.retainAll(datiProgramma.getRelazioni().keySet());
	    SessioneDettaglioAdapter adapter =
		    new SessioneDettaglioAdapter(this.getActivity(), datiProgramma, new ArrayList<String>(listaRelazioniPreferite), this);
	    this.setListAdapter(adapter);
	    // On any device whose deviceName resource is not "PHONE", the first row is clicked in code
	    // so the detail shows at once; an empty list skips this, as there is no row 0.
	    if (adapter.getCount() > 0 && !"PHONE".equals(getResources().getString(R.string.deviceName))) {
		ListView lista = getListView();
		lista.performItemClick(lista, 0, lista.getItemIdAtPosition(0));
	    }

	} catch (Exception e) {
	    // Any failure above leaves an empty list.
	    this.setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>()));

	    // Clears the entries set to true in the "relatori" preferences file; entries set to false
	    // stay.
	    SharedPreferences pref = getActivity().getSharedPreferences("com.pellaTia.apptc20.relatori", Context.MODE_PRIVATE);
	    if (pref != null) {
		SharedPreferences.Editor ed = pref.edit();
		if (ed != null) {
		    Map<String, ?> map = pref.getAll();
		    if (map != null) {
			for (String idRel : map.keySet()) {
			    // Every stored value must be a Boolean, as the cast assumes.
			    if (((Boolean) map.get(idRel)).booleanValue()) {
				ed.remove(idRel);
			    }
			}
			ed.commit();
		    }
		}
	    }
	}

	// Added on every resume and removed in onPause, so notifications arrive only while the
	// fragment is resumed.
	CentraleNotificheDatiCambiati.getInstance(getActivity()).addListener(this);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
	super.onListItemClick(l, v, position, id);
	// Rows whose tag is null are ignored.
	String idRel = (String) v.getTag();
	if (idRel != null) {
	    // The talk and its session must both exist in the programme, or the chained lookups throw.
	    String idSessione = (String) datiProgramma.getRelazioni().get(idRel).get("_ID_SESSIONE");
	    RelazioneDettaglioFragment frag = new RelazioneDettaglioFragment();
	    Bundle args = new Bundle();
	    args.putSerializable("programma", datiProgramma);
	    args.putString("idRelazione", idRel);
	    args.putString("titolo_sessione", (String) datiProgramma.getSessioni().get(idSessione).get("_TITOLO"));
	    args.putString("sala", (String) datiProgramma.getSessioni().get(idSessione).get("_V_NOME_SALA"));
	    args.putString("data", (String) datiProgramma.getSessioni().get(idSessione).get("_D_SESSIONE"));
	    frag.setArguments(args);
	    // Hands the detail fragment to the host together with this fragment's container id.
	    mCallback.onFragmentItemSelected(frag, this.getId());
	}
    }

    @Override
    public void onPause() {
	super.onPause();

	CentraleNotificheDatiCambiati.getInstance(getActivity()).removeListener(this);
    }

    @Override
    public void onSezioneCambiata(Sezione.TipoSezione tipo) {
	if (tipo == Sezione.TipoSezione.PROGRAMMA_CARTACEO) {
	    try {
		MenuProgrammaFragment.aggiornaParser();
		// With flags 0 the stack is popped down to the menu entry, which itself stays on the
		// stack.
		getActivity().getFragmentManager().popBackStack(MenuProgrammaFragment.class.getName(), 0);
	    } catch (Exception e) {
		ContainerActivity.handleException(e);
	    }
	}
    }
}
