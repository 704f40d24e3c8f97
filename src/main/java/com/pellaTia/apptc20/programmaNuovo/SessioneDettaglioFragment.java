package com.pellaTia.apptc20.programmaNuovo;

import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.fragments.SectionFragment;

import java.util.HashMap;

/**
 * Questo fragment rappresenta il dettaglio di una sessione del programma. E'
 * costituito da una lista il cui primo elemento e' l'intestazione della sessione
 * e i successivi sono le relazioni della sessione. Cliccando su una relazione se
 * ne apre il dettaglio, cliccando su una persona se ne apre la scheda. E' possibile
 * aggiungere una relazione ai preferiti e nell'eventualita' ci siano tag associati
 * essi sono evidenziati.
 *
 */
public class SessioneDettaglioFragment extends SectionFragment implements SezioneCambiataListener{

	private ProgrammaParserHandler datiProgramma;
	private SharedPreferences prefs;
	private String idSessione;
	private String idEvento;
	/*
	 * (non-Javadoc)
	 * @see android.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The arguments must carry the programme under "parser" and the session id under
		// "sessione".
		Bundle b=getArguments();
		datiProgramma=(ProgrammaParserHandler) b.get("parser");
		idSessione=(String) b.get("sessione");
        prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20",Context.MODE_PRIVATE);
  		idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
		
	}
	
	
	/*
	 * (non-Javadoc)
	 * @see com.pellaTia.apptc20.fragments.SectionFragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
		
	}
		
	/*
	 * (non-Javadoc)
	 * @see com.pellaTia.apptc20.fragments.SectionFragment#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		SessioneDettaglioAdapter adapter;
		// A new adapter on every resume picks up programme or favourite changes made while this
		// fragment was paused.
		adapter = new SessioneDettaglioAdapter(getActivity(), datiProgramma, idSessione, this);
		setListAdapter(adapter);
		
		// Registered only while resumed, and unregistered in onPause, so no change notifications
		// arrive for a fragment that isn't on screen.
		CentraleNotificheDatiCambiati.getInstance(getActivity()).addListener(this);
	}
	
	
	/*
	 * (non-Javadoc)
	 * @see com.pellaTia.apptc20.fragments.SectionFragment#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();
		CentraleNotificheDatiCambiati.getInstance(getActivity()).removeListener(this);
	}
	
	
	/*
	 * (non-Javadoc)
	 * @see com.pellaTia.apptc20.fragments.SectionFragment#onListItemClick(android.widget.ListView, android.view.View, int, long)
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// With the header occupying row 0, every talk sits at position 1 or above.
		if(position!=0){ //la posizione 0 e' l'header, in quel caso non faccio nulla
			// The tag is set by the adapter's riempiElemento. A null tag means the row isn't a
			// talk.
			String idRel=(String) v.getTag();
			if(idRel!=null){
				RelazioneDettaglioFragment frag=new RelazioneDettaglioFragment();
				Bundle b=new Bundle();
				b.putSerializable("programma", datiProgramma);
				b.putString("idRelazione",idRel);
				b.putString("titolo_sessione",(String) datiProgramma.getSessioni().get(idSessione).get("_TITOLO"));
				b.putString("sala", (String) datiProgramma.getSessioni().get(idSessione).get("_V_NOME_SALA"));
				b.putString("data", (String) datiProgramma.getSessioni().get(idSessione).get("_D_SESSIONE"));
				frag.setArguments(b);

				mCallback.onFragmentItemSelected(frag, getId());
			}
		}
	}


	public void apriPersona(View v) {
		String idPersona = (String) v.getTag();
		DettaglioPersonaFragment newFrag;
		newFrag= new DettaglioPersonaFragment();
		Bundle b=new Bundle();
		b.putSerializable("parser",datiProgramma);
		// Passes "tag1" through unchanged from this fragment's own arguments.
		b.putString("tag1",getArguments().getString("tag1"));
		b.putString("idPersona", idPersona);
		newFrag.setArguments(b);
		mCallback.onFragmentItemSelected(newFrag, getId());
	}


	@Override
	public void onSezioneCambiata(Sezione.TipoSezione tipo) {
		// Only printed-programme changes matter here. The parser is refreshed and the back stack
		// is popped up to, but not including, the menu fragment, so no stale detail screen stays
		// on top.
		if (tipo == Sezione.TipoSezione.PROGRAMMA_CARTACEO)  {
			try{
				MenuProgrammaFragment.aggiornaParser();
				//faccio il pop del backstack poiche' il fragment sara' stato distrutto quindi i dettagli della mia agenda sarebbero vuoti.
				FragmentManager fragMan =  getActivity().getFragmentManager();
				fragMan.popBackStack(MenuProgrammaFragment.class.getName(), 0 );
			}catch(Exception e){
				ContainerActivity.handleException(e);
			}
		}
			
		
	}

	
}
