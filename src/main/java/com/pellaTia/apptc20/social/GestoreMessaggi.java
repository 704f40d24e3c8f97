/*
 * Holds the user's conversations per interlocutor email. It polls the server every 5 seconds for
 * new messages and keeps each conversation both in memory and in a serialized file under the
 * event's folder. A single instance lives in a static field reached through getNewInstance. Its
 * Handler runnable calls scaricaNovitaMessaggi, whose parsing callback merges downloaded messages,
 * saves changed conversations, records interlocutors as contacted and advances the stored
 * comparison date; its completion reposts the runnable and fires both listeners. addMsg and
 * notificaLettura change the in-memory map first and then tell the server through
 * HttpConnectionTask, while getMessaggi loads a conversation from file the first time it is asked
 * for.
 */
package com.pellaTia.apptc20.social;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.pellaTia.androidAppUtils.HttpConnectionTask;
import com.pellaTia.androidAppUtils.OnlineFinder;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.utils.XmlUrlCreator;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.w3c.dom.Node;

public class GestoreMessaggi {

	/**
	 * Milliseconds between the completion of one poll and the start of the next.
	 */
	private static final long INTERVALLO_REFRESH = 5000;
	
	/**
	 * Set by the first getNewInstance and cleared by pulisci, after which the next call builds a
	 * new instance that reads event id and email again.
	 */
	private static GestoreMessaggi myGm;
	
	public static final String RICEVI_MESSAGGI = "RICEVI_MESSAGGI";
	public static final String INVIA_MESSAGGIO = "INVIA_MESSAGGIO";
	public static final String LETTO_MESSAGGIO = "LETTO_MESSAGGIO";
	
	private Context context;
	/**
	 * Interlocutor email to a map of message id to the four-field list described above
	 * prendiMessaggiSalvati.
	 */
	private HashMap<String, HashMap<String, ArrayList<String>>> mappaMessaggiPerUtente;
	private String mail;
	private String idEvento;
	private SharedPreferences prefs;
	
	private Handler timerHandler;
	private Runnable timerRunnable;
	
	/**
	 * Both slots are fired after each poll; notificaLettura fires only cListener, and addMsg uses
	 * mListener or else the adapter it is given.
	 */
	private NovitaMessaggiListener mListener;
	private NovitaMessaggiListener cListener;
	
	/**
	 * Set by pause and cleared when the runnable runs; the poll's completion reposts only while it
	 * is false.
	 */
	private boolean handlerStopped = false;
	
	private Set<String> partecipantiContattati;
	
	public interface NovitaMessaggiListener {
		public void onNovitaMessaggi();
	}

	/**
	 * Builds the instance with the given context only when none exists; contexts passed on later
	 * calls are ignored until pulisci clears it.
	 */
	public static synchronized GestoreMessaggi getNewInstance(Context context){
        if(myGm == null){
            myGm = new GestoreMessaggi(context);
        }
        return myGm;
    }
	
	public GestoreMessaggi(final Context context) {
		this.context = context;
		this.prefs = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		this.idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
		this.mail = prefs.getString("com.pellaTia.apptc20.EMAIL" + idEvento, "");
		this.mappaMessaggiPerUtente = new HashMap<String, HashMap<String,ArrayList<String>>>();
		
		//HANDLER
		
		timerHandler = new Handler();
        timerRunnable = new Runnable() {

            @Override
            public void run() {
            	Log.i("SCARICA NOVITA MESSAGGI", "RUN");
            	handlerStopped = false;
            	scaricaNovitaMessaggi(context);
            }
        };
        // The first poll starts almost at once on the Looper of the constructing thread.
        timerHandler.postDelayed(timerRunnable, 1);
	}
	
	public void scaricaNovitaMessaggi(final Context context) {
		// The stored comparison date for this event is sent with the request and is the starting
		// value from which the newest _V_D_CONFRONTO is tracked.
		final String dConfronto = prefs.getString("com.pellaTia.apptc20.D_CONFRONTO" + idEvento, "1958-12-30 00:00:00.000");
		Log.i("SCARICA NOVITA MESSAGGI", "SCARICO");
		new OnlineFinder(context) {
			@Override
			protected void doWhenFileExists(File fileLocale) {
				super.doWhenFileExists(fileLocale);
				try {
					
					WauXMLDomParser parser = new WauXMLDomParser(new FileInputStream(fileLocale));
					
					SimpleDateFormat formatter = 
							new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss.SSS");
					
					Date dUltimoCaricamento = formatter.parse(dConfronto);
					
					// modificati lists each interlocutor once, in order of first appearance, so
					// each is saved once after the loop.
					ArrayList<String> modificati = new ArrayList<String>();
					ArrayList<String> aggiunti = new ArrayList<String>();
					
					for (int i = 0; i < parser.getItemsLength(); i++) {
						Node messaggio = parser.getItems().item(i);
						Node aux;
						aux = parser.getChildWithName(messaggio, "_V_EMAIL_INTERLOCUTORE");
						String idEmailInterlocutore = aux != null ? aux.getTextContent() : "";
						
						// Messages without an interlocutor email are skipped entirely.
						if(!"".equals(idEmailInterlocutore)) {
							
							if(!modificati.contains(idEmailInterlocutore))
								modificati.add(idEmailInterlocutore);
							
							// Loads the conversation from file on first use, so downloaded
							// messages merge with those already saved.
							HashMap<String, ArrayList<String>> mappaInterlocutore = getMessaggi(idEmailInterlocutore);
							if(mappaInterlocutore == null) { //Se l'interlocutore non è mai stato registrato
								mappaInterlocutore = new HashMap<String, ArrayList<String>>();
							}
							
							//id messaggio
							aux = parser.getChildWithName(messaggio, "Id");
							String idMessaggio = aux != null ? aux.getTextContent() : "";
							
							// A message without an Id is skipped, but its interlocutor is already
							// in modificati and is still saved and marked contacted.
							if(!"".equals(idMessaggio)) {
								//d confronto
								aux = parser.getChildWithName(messaggio, "_V_D_CONFRONTO");
								String dConfronto = aux != null ? aux.getTextContent() : "";
								if(!"".equals(dConfronto)) {
									// Keeps the latest value seen, so after the loop
									// dUltimoCaricamento is the maximum of the stored date and
									// every message's date.
									Date dConfr = formatter.parse(dConfronto);
									if(dConfr.after(dUltimoCaricamento)) 
										dUltimoCaricamento = dConfr; // Update della ultima lettura
								}
								
								// When the server id is new and the message carries
								// _ID_TEMPORANEO, the local copy stored by addMsg under that
								// temporary id is dropped, so a confirmed message is not shown
								// twice.
								if(mappaInterlocutore.get(idMessaggio) == null) {
									/*
									 * Il messaggio non è ancora in mappa con l'id fornito dal server:
									 * se il server indica un id temporaneo, si elimina il messaggio
									 * temporaneo corrispondente.
									 */
									
									aux = parser.getChildWithName(messaggio, "_ID_TEMPORANEO");
									String idTempInVenire = aux != null ? aux.getTextContent() : "";//sarà un float
									
									if (!"".equals(idTempInVenire)) {
										mappaInterlocutore.remove(idTempInVenire);
									} 
								} 
								
								/*
								 *  Ora che il messaggio è stato ripreso dal server lo si scrive in mappa
								 */
								aggiungiMessaggioAllaMappa(parser, messaggio, mappaInterlocutore, idMessaggio, false);
								
								// The call above overwrites any entry with the same server id, so
								// later states such as a read date replace the old ones; putting
								// the map back makes a map just loaded from file the in-memory
								// copy.
								mappaMessaggiPerUtente.put(idEmailInterlocutore, mappaInterlocutore);
							}
						}
					}
					
					//Alla fine dell'xml scrive tutto a file
					for(String account : modificati) {
						// Files are written only after the whole loop, once per changed
						// interlocutor; an exception from any save skips the remaining saves and
						// the date update.
						salvaMessaggi(account);
						aggiungiAContattati(account);
					}
					
					SharedPreferences.Editor ed = prefs.edit();
					// Stored in the same pattern it is parsed with, and the next poll sends this
					// value.
					ed.putString("com.pellaTia.apptc20.D_CONFRONTO" + idEvento, formatter.format(dUltimoCaricamento));
					ed.commit();
					
				} catch (Exception e) {
					ContainerActivity.handleException(e);
				}
				
			}
			
			@Override
			protected void onPostExecute(File result) {
				super.onPostExecute(result);
				
				// Removing first keeps a runnable posted meanwhile, such as by resume, from being
				// doubled.
				if(!handlerStopped) {
					timerHandler.removeCallbacks(timerRunnable);
					timerHandler.postDelayed(timerRunnable, INTERVALLO_REFRESH);
				}
				Log.i("SCARICA NOVITA MESSAGGI", "RINVIATO");
				// Both listeners are told after each poll, whether or not anything changed.
				if(mListener != null) {
					mListener.onNovitaMessaggi();
				}
				if(cListener != null) {
					cListener.onNovitaMessaggi();
				}
			}
			
		}.execute(new String[]{RICEVI_MESSAGGI, dConfronto});
	}

	/*
	 * Scrive su file locale
	 */
	private void salvaMessaggi(String interlocutore) throws FileNotFoundException, IOException {
		// Overwrites the interlocutor's file with the whole in-memory map through Java
		// serialization, the format prendiMessaggiSalvati reads back; if the event folder does not
		// exist, the FileNotFoundException reaches the caller.
		FileOutputStream fileOSTemp = new FileOutputStream(fileMessaggi(interlocutore));
    	ObjectOutputStream objOStemp = new ObjectOutputStream(fileOSTemp);
    	objOStemp.writeObject(mappaMessaggiPerUtente.get(interlocutore));
    	objOStemp.close();
	}
	
	/*
	 * File locale della conversazione, sempre dentro la cartella dell'evento
	 */
	private File fileMessaggi(String interlocutore) throws IOException {
		// Interlocutor strings come from server data and user input, so the file is built under
		// filesDir/idEvento and its canonical path must stay inside that folder; e.g. an
		// interlocutor "/../../x" resolves outside and is refused with an IOException.
		File cartella = new File(context.getFilesDir().getAbsolutePath() + File.separator + idEvento);
		File file = new File(cartella, "messaggi_" + interlocutore + ".ext");
		if (!file.getCanonicalPath().startsWith(cartella.getCanonicalPath() + File.separator)) {
			throw new IOException("Percorso non valido per l'interlocutore: " + interlocutore);
		}
		return file;
	}
	
	/*
	 * Struttura dei messaggi
	 *	ID (TEMPORANEO SE SOLO LOCALE)
	 *	0. Testo
	 *	1. Inviato ("1") / Ricevuto ("0")
	 *	2. Stato
	 *	3. Data Invio
	 */
	
	@SuppressWarnings("unchecked")
	private HashMap<String, ArrayList<String>> prendiMessaggiSalvati(String interlocutore) {
		HashMap<String, ArrayList<String>> mappaMessaggiSalvati = null;
		try {
			// Any failure, such as no file on first contact or an unreadable stream, leaves the
			// result null, which getMessaggi turns into an empty map.
			FileInputStream fileInTemp = new FileInputStream(fileMessaggi(interlocutore));
            ObjectInputStream inTemp = new ObjectInputStream(fileInTemp);
            mappaMessaggiSalvati = (HashMap<String, ArrayList<String>>) inTemp.readObject();
            inTemp.close();
		} catch (Exception e) {
			//Aspetto qui nulla 
		}
		return mappaMessaggiSalvati;
	}
	
	public void addMsg(final String interlocutore, String testo, final MessaggiAdapter mAdapter) {
		
		/*
		 * Prendo data e genero idtemporaneo + scrivo in mappa con status "invio" -> I
		 */
		Calendar ora =  Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// Seconds since the epoch to the millisecond in float form, e.g. "1.700000000123E9", so
		// that each message sent keeps its own temporary id.
		final String idTemporaneo = Double.toString(ora.getTimeInMillis() / 1000.0); //id temporaneo per ora
		SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss.SSS");
		String dInvio = formatter.format(ora.getTime());
		
		ArrayList<String> arrayMessaggio = new ArrayList<String>();
		arrayMessaggio.add(testo);
		arrayMessaggio.add("1");
		// Status "I" marks a message the server has not confirmed; it is removed when a poll
		// returns it with its server id and this temporary id.
		arrayMessaggio.add("I");
		arrayMessaggio.add(dInvio);
		
		// The pending message is stored only in memory here; it reaches the file when a later poll
		// saves this interlocutor.
		HashMap<String, ArrayList<String>> mappaInterlocutore = getMessaggi(interlocutore);
		mappaInterlocutore.put(idTemporaneo, arrayMessaggio);
		mappaMessaggiPerUtente.put(interlocutore, mappaInterlocutore);
		
		// With no mListener the caller's adapter is refreshed directly, so the pending message
		// shows at once.
		if(mListener != null) {
			mListener.onNovitaMessaggi();
			Log.i("MESSAGGIO INVIATO", "novità messaggi");
		} else {
			mAdapter.notifyDataSetChanged();
			Log.i("MESSAGGIO INVIATO", "notifica all'adapter");
		}
		
		String url = "";
		try {
			// The temporary id goes to the server as _ID_TEMPORANEO, which the poll reads back to
			// drop this local copy.
			url = new XmlUrlCreator(context).getRemoteUrl(INVIA_MESSAGGIO) + "&_EMAIL_DESTINATARIO=" + URLEncoder.encode(interlocutore, "UTF-8") + "&_TESTO=" + URLEncoder.encode(testo, "UTF-8") + "&_ID_TEMPORANEO=" + idTemporaneo;
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		
		/*
		 * Invia
		 */
		
		new HttpConnectionTask<String>(context) {
			@Override
			protected String processResponse(HttpResponse httpResponse) {
				String result;
				
				try {
					WauXMLDomParser parser = new WauXMLDomParser(httpResponse.getEntity().getContent());

					Node action = parser.getDirectChild("action");
					Node item = parser.getChildWithName(action, "item");
					Node attribute = parser.getDirectChildAttribute("action", "type");
					// The result is the action element's type attribute; any failure while parsing
					// gives "error".
					result = attribute.getTextContent();
					
				} catch (Exception e) {
					e.printStackTrace();
					result = "error";
				}
				return result;
			}
			
			@Override
			protected void onPostExecute(String result) {
				  
				/*
				 *  Aggiunge l'interlocutore ai contattati
				 */
				aggiungiAContattati(interlocutore);
				
				// Runs for any result, including "error", so the interlocutor is recorded as
				// contacted and the adapter redrawn either way.
				mAdapter.notifyDataSetChanged();
				
		        super.onPostExecute(result);
		    }
			
		}.execute(new String[]{url
				});
	}
	
	
	public void notificaLettura(String interlocutore) {
		Log.i("NOTIFICA LETTURA", "segno in locale");
		//Segno local event
		HashMap<String, ArrayList<String>> messaggi = getMessaggi(interlocutore);
		if(messaggi != null) {
			Collection<ArrayList<String>> valori = messaggi.values();
			for (ArrayList<String> mes : valori) {
				// Only incoming messages, with field 1 "0", are marked read, and only in memory;
				// the file changes when a later poll saves this interlocutor.
				if(mes.get(1).equals("0")) { //E' in arrivo
					mes.set(2, "L");
				}
			}
			mappaMessaggiPerUtente.put(interlocutore, messaggi);
		}
		
		if(cListener != null) {
			cListener.onNovitaMessaggi();
		}
		
		String emailCodificata = interlocutore;
		try {
			emailCodificata = URLEncoder.encode(interlocutore, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		// The server is told after the local change and the listener call; its reply is only
		// logged.
		String url = new XmlUrlCreator(context).getRemoteUrl(LETTO_MESSAGGIO) + "&_EMAIL=" + emailCodificata;
		Log.i("NOTIFICA LETTURA", "segno in remoto");
		new HttpConnectionTask<String>(context) {
			@Override
			protected String processResponse(HttpResponse httpResponse) {
				String result;
				
				try {
					WauXMLDomParser parser = new WauXMLDomParser(httpResponse.getEntity().getContent());
					Node attribute = parser.getDirectChildAttribute("action", "type");
					result = attribute.getTextContent();
				} catch (Exception e) {
					e.printStackTrace();
					result = "error";
				}
				return result;
			}
			@Override
			protected void onPostExecute(String result) {
				Log.i("NOTIFICA LETTURA", "segnato in remoto");
		        super.onPostExecute(result);
		    }
		}.execute(new String[]{url
				});
	}
	
	/*
	 * Se non ha la mappa della conversazione con interlocutore:
	 * 	- Cerca la conversazione in locale, e se la trova prende la mappa
	 * 	- Altrimenti usa una mappa vuota
	 */
	public HashMap<String, ArrayList<String>> getMessaggi(String idInterlocutore) {
		// containsKey decides loading, so each conversation is read from file at most once per
		// instance, and an empty map is cached when no file exists.
		if(!mappaMessaggiPerUtente.containsKey(idInterlocutore)) {
			HashMap<String, ArrayList<String>> messaggiInterlocutore = prendiMessaggiSalvati(idInterlocutore);
			if(messaggiInterlocutore == null) {
				messaggiInterlocutore = new HashMap<String, ArrayList<String>>();
			}
			mappaMessaggiPerUtente.put(idInterlocutore, messaggiInterlocutore);
		}
		return mappaMessaggiPerUtente.get(idInterlocutore);
	}
	
	private void aggiungiMessaggioAllaMappa(	WauXMLDomParser parser, Node messaggio, 
												HashMap<String, ArrayList<String>> mappaInterlocutore, 
												String idMessaggio, boolean fInvio) {
		ArrayList<String> arrayMessaggio = new ArrayList<String>();
		Node aux;
		
		aux = parser.getChildWithName(messaggio, "_TESTO");
		String testo = aux != null ? aux.getTextContent() : "";
		arrayMessaggio.add(testo);
		aux = parser.getChildWithName(messaggio, "_V_EMAIL_PROPRIETARIO");
		String proprietario = aux != null ? aux.getTextContent() : "";
		aux = parser.getChildWithName(messaggio, "_EMAIL_MITTENTE");
		String mittente = aux != null ? aux.getTextContent() : "";
		String fInviato;
		// Field 1 is "1" when sender and owner emails match ignoring case, else "0"; fInvio forces
		// "1".
		if (mittente.compareToIgnoreCase(proprietario) == 0)
			//SE il mittente coincide con proprietario, inviato
			fInviato = "1";
		else {
			fInviato = "0";
		}
		
		//Barebone solution con flag esterno per scrittura invio
		if(fInvio) {
			fInviato = "1";
		}
		
		arrayMessaggio.add(fInviato);
		
		aux = parser.getChildWithName(messaggio, "_D_INVIO");
		String dInvio = aux != null ? aux.getTextContent() : ""; 
		aux = parser.getChildWithName(messaggio, "_D_LETTURA");
		String dLetto = aux != null ? aux.getTextContent() : ""; 
		// Status is "L" when _D_LETTURA is set, else "R" when _D_RICEZIONE or _D_INVIO is set,
		// else empty; e.g. a message with only _D_INVIO gets "R". fInvio forces "I" with the
		// current time as date.
		String stato = "";
		if("".equals(dLetto)) {
			aux = parser.getChildWithName(messaggio, "_D_RICEZIONE");
			String dRicezione = aux != null ? aux.getTextContent() : "";
			if("".equals(dRicezione)) {
				if(!"".equals(dInvio)) {
					stato = "R"; //richiesta: tornato dal server o salvato in locale
				}
			} else {
				stato = "R"; //ricevuto 
			}
		} else {
			stato = "L"; //letto
		}
		if(fInvio) { //barebone temp
			stato = "I";
			Calendar ora =  Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss.SSS");
			dInvio = formatter.format(ora.getTime());
		}
		arrayMessaggio.add(stato);
		arrayMessaggio.add(dInvio);
		mappaInterlocutore.put(idMessaggio, arrayMessaggio);
	}
	
	public int contaMessaggiNonLetti(String interlocutore) {
		int nNonLetti = 0;
		// Takes either a plain email or a contacted entry "mail#event#own mail"; only the part
		// before the first # is looked up, and a conversation not in memory counts 0.
		String inter[] = interlocutore.split("#");
		if(mappaMessaggiPerUtente != null && mappaMessaggiPerUtente.containsKey(inter[0]) && mappaMessaggiPerUtente.get(inter[0]) != null) {
			Collection<ArrayList<String>> messaggi = mappaMessaggiPerUtente.get(inter[0]).values();
			for(ArrayList<String> messaggio : messaggi) {
				if("0".equals(messaggio.get(1))) { //Se è in arrivo
					if(!"L".equals(messaggio.get(2))) { //Se non ancora letto
						nNonLetti++;
					}
				}
			}
		}
		return nNonLetti;
	}
	
	public ArrayList<String> getIdOrdinati(final String interlocutore) { 
		// Sorts by field 3, the send date text; when dates follow the yyyy-MM-dd HH:mm:ss.SSS
		// pattern, text order matches time order, oldest first.
		ArrayList<String> ids =new ArrayList<String>(getMessaggi(interlocutore).keySet());
		Collections.sort(ids, new Comparator<String>() {

			@Override
			public int compare(String idMessaggio1, String idMessaggio2) {
				String valore1 = getMessaggio(interlocutore, idMessaggio1).get(3);
				String valore2 = getMessaggio(interlocutore, idMessaggio2).get(3);
				
				return valore1.compareTo(valore2);
			}
			
		});
		return ids;
	}
	
	public ArrayList<String> getMessaggio(String idInterlocutore, String idMessaggio) {
		return getMessaggi(idInterlocutore).get(idMessaggio);
	}
	
	public void setMListener(NovitaMessaggiListener mListener) {
		this.mListener = null;
		this.mListener = mListener;
	}
	
	public void removeMListener() {
		this.mListener = null;
	}
	
	public void setCListener(NovitaMessaggiListener cListener) {
		this.cListener = null;
		this.cListener = cListener;
	}
	
	public void removeCListener() {
		this.cListener = null;
	}
	
	/**
	 * Cancels a queued poll and keeps a poll already running from reposting.
	 */
	public void pause() {
		Log.i("RUNNABLE", "REMOVE CALLBACKS");
		timerHandler.removeCallbacks(timerRunnable);
		handlerStopped = true;
	}
	
	/**
	 * Reposts only after pause; the chain restarts after 5 seconds, and removeCallbacks in the
	 * next completion keeps it single.
	 */
	public void resume() {
		if(handlerStopped) {
			Log.i("RUNNABLE", "RESUME");
			timerHandler.postDelayed(timerRunnable, INTERVALLO_REFRESH);
		} else {
			Log.i("RUNNABLE", "NOT RESUMING, already going");
		}
	}
	
	public void aggiungiAContattati(String interlocutore) {
		// Reads the own email again when it was empty at construction, e.g. when it was saved
		// after this instance was built.
		if(mail == null || "".equals(mail)) {
			mail = prefs.getString("com.pellaTia.apptc20.EMAIL" + idEvento, "");
		}
		/*
		 * Aggiungo l'id interlocutore ai contattati
		 */
		String idPartecipante = interlocutore + "#" + idEvento + "#" + mail;
		
		if(partecipantiContattati == null) {
			// Loaded from preferences only the first time; afterwards the in-memory set is
			// extended and written back whole.
			partecipantiContattati = new HashSet<String>(prefs.getStringSet("com.pellaTia.apptc20.CONTATTATI", new HashSet<String>()));
		}
		
		if(!partecipantiContattati.contains(idPartecipante)) {
			partecipantiContattati.add(idPartecipante);
		}
		
		SharedPreferences.Editor editor = prefs.edit();
		// A copy of the set returned by getStringSet is changed and written back.
		editor.putStringSet("com.pellaTia.apptc20.CONTATTATI", partecipantiContattati);
		editor.commit();
	}
	
	/**
	 * The next getNewInstance builds a new instance; this one stops polling but keeps its
	 * listeners and map.
	 */
	public void pulisci() {
		Log.i("PULISCI", "PULISCI");
		pause();
		myGm = null;
	}
	
	public void scaricaMessaggi(Set<String> contattati) {
		// Uses only the part of each entry before the first #, loading every contacted
		// conversation from file into memory before the listeners read it.
		for (String account : contattati) {
			String parteId[] = account.split("#");
			String partecipante = parteId[0];
			mappaMessaggiPerUtente.put(partecipante, getMessaggi(partecipante));
		}
	}
}
