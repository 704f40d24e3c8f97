/*
 * Keeps an in-memory map of event participants, keyed by item id, and refreshes it from the
 * "CONTATTI" download every 30 seconds. A Handler runnable starts each download through
 * OnlineFinder. The parsing callback fills the map. The completion callback then reloads the
 * contacted set from preferences, asks the GestoreMessaggi instance to load those conversations,
 * notifies the listener and reposts the runnable unless paused. The inCorso and inPausa flags let
 * pause and resume stop or restart this single chain, and getIdOrdinati filters and sorts the ids
 * for display.
 */
package com.pellaTia.apptc20.social;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.pellaTia.androidAppUtils.OnlineFinder;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Node;

public class GestoreContatti {

	/**
	 * Delay in milliseconds between the end of one download and the start of the next.
	 */
	private static final long INTERVALLO_REFRESH = 30000;
	
	/**
	 * Participant id to a map of field name to text; entries are added or replaced by id on each
	 * download and never removed here.
	 */
	HashMap<String, HashMap<String, String>> partecipanti;
	private Handler timerHandler;
	private Runnable timerRunnable;
	/**
	 * Set by pause and cleared by resume; the completion callback reposts only while it is false.
	 */
	private boolean inPausa;
	/**
	 * True from the moment the runnable runs until the download's completion callback.
	 */
	private boolean inCorso;
	SharedPreferences prefs;
	
	/**
	 * Entries of the form mail#event#own mail, read from preferences; null until a download
	 * completes or getIdOrdinati loads it.
	 */
	Set<String> partecipantiContattati;
	
	private RiscaricatiContattiListener cListener;
	
	public static final String CAMBIO_STATO = "CAMBIO_STATO";
	public static final String STATO_UTENTE = "STATO_UTENTE";
	
	/**
	 * onScaricati fires after every download; onPartecipantiPieno fires right after it, but only
	 * when the map holds at least one participant.
	 */
	public interface RiscaricatiContattiListener {
		public void onScaricati();
		public void onPartecipantiPieno();
	}
	
	public GestoreContatti(final Context context) {
		partecipanti = new HashMap<String, HashMap<String, String>>();
		
		prefs = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		String idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
		
		//HANDLER
		
		timerHandler = new Handler();
        timerRunnable = new Runnable() {

            @Override
            public void run() {
            	inCorso = true;
            	scaricaPartecipanti(context);
            }
        };
        // The first download is scheduled almost at once, on the Looper of the thread that built
        // the object.
        timerHandler.postDelayed(timerRunnable, 1);
	}
	
	private void scaricaPartecipanti(final Context context) {
		new OnlineFinder(context) {
			
			@Override
			protected void doWhenFileExists(File file) {
				super.doWhenFileExists(file);
				// Each item becomes a map of seven fields, and a missing child tag stores an empty
				// string; the _EMAIL tag is kept under the key "mail", which getIdOrdinati matches
				// against the contacted set.
				try {
					WauXMLDomParser domParser = new WauXMLDomParser(new FileInputStream(file));
					for (int i = 0; i < domParser.getItemsLength(); i++) {
						String id = domParser.getItemIdByIndex(i);
						Node item = domParser.getItem(id);
						HashMap<String, String> mappaPartecipante = new HashMap<String, String>();
						Node temp;
						temp = domParser.getChildWithName(item, "_V_COGNOME");
						mappaPartecipante.put("_V_COGNOME", temp != null ? temp.getTextContent() : "");
						temp = domParser.getChildWithName(item, "_V_NOME");
						mappaPartecipante.put("_V_NOME", temp != null ? temp.getTextContent() : "");
						temp = domParser.getChildWithName(item, "_F_ONLINE");
						mappaPartecipante.put("_F_ONLINE", temp != null ? temp.getTextContent() : "");
						temp = domParser.getChildWithName(item, "_F_SEDE");
						mappaPartecipante.put("_F_SEDE", temp != null ? temp.getTextContent() : "");
						temp = domParser.getChildWithName(item, "_EMAIL");
						mappaPartecipante.put("mail", temp != null ? temp.getTextContent() : "");
						temp = domParser.getChildWithName(item, "_V_D_ULTIMO");
						mappaPartecipante.put("_V_D_ULTIMO", temp != null ? temp.getTextContent() : "");
						temp = domParser.getChildWithName(item, "_N_NON_LETTI");
						mappaPartecipante.put("_N_NON_LETTI", temp != null ? temp.getTextContent() : "");
						// A participant already present with the same id is replaced, so a refresh
						// updates fields in place.
						partecipanti.put(id, mappaPartecipante);
					}
				} catch (Exception e) {
					ContainerActivity.handleException(e);
				}
				
			}
			
			@Override
			protected void onPostExecute(File result) {
				super.onPostExecute(result);
				
				// Reloaded on each completion, so entries written to preferences by
				// GestoreMessaggi since the last download are picked up.
				partecipantiContattati = prefs.getStringSet("com.pellaTia.apptc20.CONTATTATI", null);
				
				if(partecipantiContattati != null) {
					GestoreMessaggi.getNewInstance(context).scaricaMessaggi(partecipantiContattati);
				}
				
				if(cListener != null) {
					cListener.onScaricati();
					
					if(partecipanti.size() > 0) {
						cListener.onPartecipantiPieno();
					}
				}
				
				// Cleared before reposting; a resume made during the download skipped its own
				// post, so this repost keeps the chain going.
				inCorso = false;
				if(!inPausa) {
					timerHandler.postDelayed(timerRunnable, INTERVALLO_REFRESH);
				}
			};
			
		}.execute(new String[]{"CONTATTI"});
	}
	
	public HashMap<String, String> getPartecipante(String id) {
		return partecipanti.get(id);
	}
	
	public ArrayList<String> getIdOrdinati(final String campo, boolean contattati) { 
		// Falls back to preferences when no download has completed yet or the set is empty; the
		// empty default set keeps the loop below from meeting null.
		if(partecipantiContattati == null || partecipantiContattati.size() == 0) {
			partecipantiContattati = prefs.getStringSet("com.pellaTia.apptc20.CONTATTATI", new HashSet<String>());
		}
		// contacted entries are "mail#event#own mail"; the participants they name are listed by id
		String idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
		String mail = prefs.getString("com.pellaTia.apptc20.EMAIL" + idEvento, "");
		ArrayList<String> ordinati = new ArrayList<String>();
		for (String id : partecipanti.keySet()) {
			// With contattati false every id is kept; with true only ids whose key matches a
			// stored entry, e.g. a participant with mail a@b in event 7, seen by x@y, needs the
			// entry a@b#7#x@y.
			if (!contattati || partecipantiContattati.contains(partecipanti.get(id).get("mail") + "#" + idEvento + "#" + mail)) {
				ordinati.add(id);
			}
		}
		// With a null campo the ids stay in HashMap iteration order.
		if(campo != null) {
			Collections.sort(ordinati, new Comparator<String>() {

				@Override
				public int compare(String idPartecipante1, String idPartecipante2) {
					
					// An id missing from the map sorts as the text "a".
					String valore1 = partecipanti.get(idPartecipante1) != null ? partecipanti.get(idPartecipante1).get(campo) : "a";
					String valore2 = partecipanti.get(idPartecipante2) != null ? partecipanti.get(idPartecipante2).get(campo) : "a";
					
					// _V_D_ULTIMO sorts descending and every other field ascending, both ignoring
					// case.
					int segno = campo.equals("_V_D_ULTIMO") ? -1 : 1;
					
					return segno * valore1.compareToIgnoreCase(valore2);
				}
				
			});
		}
		return ordinati;
	}

	public RiscaricatiContattiListener getcListener() {
		return cListener;
	}

	public void setcListener(RiscaricatiContattiListener cListener) {
		this.cListener = cListener;
	}
	
	/**
	 * Cancels a queued refresh; a download already running finishes but, seeing inPausa, does not
	 * repost.
	 */
	public void pause() {
		inPausa = true;
		timerHandler.removeCallbacks(timerRunnable);
	}
	
	public void resume() {
		// Drops a refresh still queued (such as the constructor's first one) and posts one unless a
		// download is running, whose completion reposts; so there is only ever one chain.
		inPausa = false;
		timerHandler.removeCallbacks(timerRunnable);
		if(!inCorso) {
			timerHandler.postDelayed(timerRunnable, 1);
		}
	}
	
}
