/*
 * Chat is exercised between participants of event 1 from the logged-in user's side: the
 * participant list with status and unread counts, setting one's own status, and sending and
 * receiving messages. The other participant's actions are reproduced by calling the server
 * directly through Percorsi.alServer, and each result is checked both on screen and in the
 * server's XML replies. A fresh server is started before each test and closed after it. The
 * message manager's static state is then cleared so that the next test starts with no chat state.
 */
package com.pellaTia.apptc20.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pellaTia.apptc20.social.GestoreMessaggi;

import esempio.AvvioApp;
import esempio.Ospite;

import java.util.Collections;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The chat between the event's participants: the list, one's own status, messages both ways. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

	/**
	 * A message already on the server when it starts. Two tests expect it in the chat without
	 * anyone sending it.
	 */
	private static final String DA_LUCA = "Ciao Mario, ci vediamo al coffee break allo stand A1?";

	/**
	 * Opened in avviaServer and closed in fermaServer, so each test gets its own server state.
	 */
	private AutoCloseable server;

	@Before
	public void avviaServer() throws Exception {
		server = AvvioApp.avviaServer(true);
	}

	@After
	public void fermaServer() throws Exception {
		// The server is closed first. Then pulisci on the manager's shared instance drops what it
		// holds, so messages and statuses cannot leak into the next test run in the same process.
		server.close();
		// the app's process ends: the chat's static manager goes, as the logout drops it
		GestoreMessaggi.getNewInstance(RuntimeEnvironment.getApplication()).pulisci();
	}

	/** Luca Bianchi writes to Mario Rossi through the stand-in, as his own app does. */
	private static void lucaScrive(String testo) throws Exception {
		// Only spaces are turned into '+', so the text must not contain '&', '#' or other
		// characters that would break the query. For example, "Sono allo stand A1" goes out as
		// _TESTO=Sono+allo+stand+A1.
		Percorsi.alServer("messaggichat.do?fun=upd&!nativeeditor_status=inserted&_ID_EVENTO=1&_EMAIL_MITTENTE=luca.bianchi@example.com"
				+ "&_EMAIL_DESTINATARIO=mario.rossi@example.com&_TESTO=" + testo.replace(' ', '+'));
	}

	@Test
	public void participantsShowAvailabilityPlaceAndUnreadCountsAndReadingAChatClearsItsCount() throws Exception {
		Ospite ospite = Percorsi.nellEvento().tocca("Chat");
		List<String> testi = ospite.testi();
		// Each participant takes two rows, the name and then a status line. "In sede (1)" carries
		// the single unread message that the other participant sent.
		assertEquals(List.of("Bianchi Luca", "In sede (1)", "Verdi Giulia", "Il destinatario non è disponibile, Non in sede"),
				testi.subList(0, 4));

		assertTrue(ospite.tocca("Bianchi Luca").testi().contains(DA_LUCA));
		// Going back after reading the chat drops the "(1)", so the status row reads just "In
		// sede".
		assertEquals("In sede", ospite.indietro().testi().get(1));
		// the read receipt reached the server: Mario has nothing unread from Luca
		String contatti = Percorsi.alServer("partecipantichat.do?_ID_EVENTO=1&_EMAIL_MITTENTE=mario.rossi@example.com");
		assertTrue(contatti, contatti.contains("<_EMAIL>luca.bianchi@example.com</_EMAIL><_V_NOME>Luca</_V_NOME><_V_COGNOME>Bianchi</_V_COGNOME>"
				+ "<_F_ONLINE>0</_F_ONLINE><_F_SEDE>1</_F_SEDE><_N_NON_LETTI>0</_N_NON_LETTI>"));
	}

	@Test
	public void theOwnStatusIsSentAndReadBackAndAnUnavailableUserCannotSend() throws Exception {
		// The status screen starts from the values on the server. Those are available and on site
		// for this user.
		Ospite ospite = Percorsi.nellEvento().tocca("Chat").tocca("Stato");
		assertTrue(ospite.testi().containsAll(List.of("Disponibile", "In sede")));
		ospite.tocca("Non disponibile").tocca("Non in sede").tocca("OK");
		String stato = Percorsi.alServer("partecipantichat.do?fun=getOne&_ID_EVENTO=1&_EMAIL=mario.rossi@example.com");
		// On the server the status comes back as _F_ONLINE 1 and _F_SEDE 0 after choosing not
		// available and not on site. The flag values are the ones this reply uses.
		assertTrue(stato, stato.contains("<_F_ONLINE>1</_F_ONLINE><_F_SEDE>0</_F_SEDE>"));
		assertTrue(ospite.tocca("Stato").testi().containsAll(List.of("Non disponibile", "Non in sede")));

		// An unavailable user sees a warning in the open chat instead of a usable send. The
		// server's message list then confirms that tapping Invia sent nothing.
		assertTrue(ospite.indietro().tocca("Bianchi Luca").testi().contains("Sei impostato come non disponibile"));
		ospite.tocca("Invia");
		assertFalse(Percorsi.alServer("messaggichat.do?_ID_EVENTO=1").contains("Sei impostato"));
	}

	@Test
	public void sentMessagesShowAtOnceEachAndComeBackOnceFromTheServer() throws Exception {
		Ospite ospite = Percorsi.nellEvento().tocca("Chat").tocca("Bianchi Luca")
				.scrivi("Messaggio", "Ci vediamo alle 11").tocca("Invia")
				.scrivi("Messaggio", "Porto le slide").tocca("Invia");
		// Both messages are checked right after sending, before any refresh from the server.
		assertTrue(ospite.testi().containsAll(List.of("Ci vediamo alle 11", "Porto le slide")));

		// The six-second wait lets the chat read the messages back from the server. A frequency of
		// 1 means the copy from the server replaced the one shown at once, rather than being added
		// beside it.
		List<String> testi = ospite.aspetta(Duration.ofSeconds(6)).testi();
		assertEquals(1, Collections.frequency(testi, "Ci vediamo alle 11"));
		assertEquals(1, Collections.frequency(testi, "Porto le slide"));
		String perLuca = Percorsi.alServer("messaggichat.do?_ID_EVENTO=1&_EMAIL_PROPRIETARIO=luca.bianchi@example.com");
		assertTrue(perLuca, perLuca.contains("<_TESTO>Ci vediamo alle 11</_TESTO>") && perLuca.contains("<_TESTO>Porto le slide</_TESTO>"));
	}

	@Test
	public void whatOneUserSendsTheOtherReceivesAndTheContactedChoiceListsTheSender() {
		// The test logs out through the personal-data screen and logs in as the other participant
		// on the same device. It then opens the Contattati tab, which lists only those who have
		// written to this user.
		Ospite ospite = Percorsi.nellEvento().tocca("Chat").tocca("Bianchi Luca")
				.scrivi("Messaggio", "Ci vediamo alle 11").tocca("Invia")
				.tocca("Home").tocca("Dati personali").tocca("Esci").tocca("OK")
				.tocca("Entra").scrivi("Email", "luca.bianchi@example.com").scrivi("Password", "prova").tocca("Accedi")
				.tocca("Entra nel congresso").indietro().tocca("Chat").tocca("Contattati");
		List<String> testi = ospite.testi();
		// A single unread message from the first user shows as "(1)". The participant who never
		// wrote is missing from this tab.
		assertEquals(List.of("Rossi Mario", "In sede (1)"), testi.subList(0, 2));
		assertFalse(testi.contains("Verdi Giulia"));

		assertTrue(ospite.tocca("Rossi Mario").testi().containsAll(List.of(DA_LUCA, "Ci vediamo alle 11")));
	}

	@Test
	public void aMessageArrivingAfterAPauseShowsInTheOpenChat() throws Exception {
		// pausa puts the chat in the background before the message is written on the server. The
		// wait then gives the resumed chat time to fetch it.
		Ospite ospite = Percorsi.nellEvento().tocca("Chat").tocca("Bianchi Luca").pausa();
		lucaScrive("Sono allo stand A1");
		assertTrue(ospite.aspetta(Duration.ofSeconds(6)).testi().contains("Sono allo stand A1"));
	}
}
