package com.pellaTia.apptc20.social;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.dialogs.GestoreHelp;
import com.pellaTia.apptc20.fragments.SectionFragment;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Partecipanti della chat dell'evento, tutti o solo i contattati, con i messaggi non letti di
 * ciascuno; un partecipante apre la conversazione in MessaggiFragment. Aperto con "mailMittente"
 * (da una notifica) va diretto alla conversazione con quel mittente.
 */
public class ContattiFragment extends SectionFragment implements
		GestoreContatti.RiscaricatiContattiListener,
		GestoreMessaggi.NovitaMessaggiListener, ActionBar.TabListener {

	private Boolean mostraHelp = false;
	private GestoreContatti gestoreContatti;
	private boolean contattati = false;
	private String mailMittente;
	private final ArrayList<HashMap<String, String>> righe = new ArrayList<HashMap<String, String>>();

	public void setMostraHelp(Boolean mostraHelp) {
		this.mostraHelp = mostraHelp;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			mailMittente = getArguments().getString("mailMittente");
		}
		gestoreContatti = new GestoreContatti(getActivity());
		gestoreContatti.setcListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		ActionBar ab = getActivity().getActionBar();
		ab.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		if (ab.getTabCount() == 0) {
			ab.addTab(ab.newTab().setText(getResources().getString(R.string.tutti)).setTabListener(this), !contattati);
			ab.addTab(ab.newTab().setText("Contattati").setTabListener(this), contattati);
		}
		GestoreMessaggi.getNewInstance(getActivity()).setCListener(this);
		gestoreContatti.resume();
		aggiornaLista();
	}

	@Override
	public void onPause() {
		super.onPause();
		getActivity().getActionBar().removeAllTabs();
		getActivity().getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		gestoreContatti.pause();
		GestoreMessaggi.getNewInstance(getActivity()).removeCListener();
	}

	private void aggiornaLista() {
		if (getActivity() == null) {
			return;
		}
		righe.clear();
		GestoreMessaggi gestoreMessaggi = GestoreMessaggi.getNewInstance(getActivity());
		for (String id : gestoreContatti.getIdOrdinati(contattati ? "_V_D_ULTIMO" : "_V_COGNOME", contattati)) {
			HashMap<String, String> partecipante = gestoreContatti.getPartecipante(id);
			if (partecipante == null) {
				continue;
			}
			HashMap<String, String> riga = new HashMap<String, String>(partecipante);
			riga.put("nome", partecipante.get("_V_COGNOME") + " " + partecipante.get("_V_NOME"));
			int nonLetti = gestoreMessaggi.contaMessaggiNonLetti(partecipante.get("mail"));
			String sede = getResources().getStringArray(R.array.sedi_chat)["0".equals(partecipante.get("_F_SEDE")) ? 1 : 0];
			riga.put("info", (disponibile(partecipante) ? "" : getResources().getString(R.string.dest_non_disp) + ", ")
					+ sede + (nonLetti > 0 ? " (" + nonLetti + ")" : ""));
			righe.add(riga);
		}
		setListAdapter(new SimpleAdapter(getActivity(), righe, android.R.layout.simple_list_item_2,
				new String[]{"nome", "info"}, new int[]{android.R.id.text1, android.R.id.text2}));
	}

	/** _F_ONLINE "0" is the available state, as StatoDialogBuilder sends it. */
	private static boolean disponibile(HashMap<String, String> partecipante) {
		return !"1".equals(partecipante.get("_F_ONLINE"));
	}

	private void apriMessaggi(HashMap<String, String> partecipante) {
		SharedPreferences prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		String idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
		Bundle args = new Bundle();
		args.putString("interlocutore", partecipante.get("mail"));
		args.putString("interNome", partecipante.get("_V_COGNOME") + " " + partecipante.get("_V_NOME"));
		args.putBoolean("interDisp", disponibile(partecipante));
		args.putBoolean("ioDisp", prefs.getBoolean("com.pellaTia.apptc20.STATO_DISP" + idEvento, true));
		MessaggiFragment frag = new MessaggiFragment();
		frag.setArguments(args);
		frag.setMostraHelp(mostraHelp);
		mCallback.onFragmentItemSelected(frag, getId());
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		apriMessaggi(righe.get(position));
	}

	@Override
	public void onScaricati() {
		aggiornaLista();
	}

	@Override
	public void onPartecipantiPieno() {
		if (mailMittente != null && isResumed()) {
			for (String id : gestoreContatti.getIdOrdinati(null, false)) {
				if (mailMittente.equals(gestoreContatti.getPartecipante(id).get("mail"))) {
					mailMittente = null;
					apriMessaggi(gestoreContatti.getPartecipante(id));
					return;
				}
			}
		}
	}

	@Override
	public void onNovitaMessaggi() {
		aggiornaLista();
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		contattati = tab.getPosition() == 1;
		aggiornaLista();
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.actionbar_menu, menu);
		final SharedPreferences prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		final String idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
		menu.findItem(R.id.btn_twitter).setVisible(false);
		// the action button sets the user's own chat status
		MenuItem stato = menu.findItem(R.id.btn_section);
		stato.setTitle("Stato");
		stato.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				new StatoDialogBuilder(getActivity()).create().show();
				return true;
			}
		});
		MenuItem help = menu.findItem(R.id.btn_help);
		if (mostraHelp && prefs.getBoolean("com.pellaTia.apptc20.HAHELP", false)) {
			help.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					GestoreHelp.creaDialogHelp(idEvento, getActivity(), "CHAT", "1");
					return false;
				}
			});
		} else {
			help.setVisible(false);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}
}
