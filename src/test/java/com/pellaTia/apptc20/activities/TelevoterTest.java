/*
 * Drives the televoter through the Ospite helper against a server started before each test and
 * closed after it. A session code, typed or scanned, lists that session's questions. A tap on a
 * question opens the answer form, and sending an answer number is checked three ways: by the
 * toast, by the question's row becoming disabled, and by which fragment a later tap leaves on
 * screen.
 */
package com.pellaTia.apptc20.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.pellaTia.apptc20.fragments.TelevoterDomandeFragment;
import com.pellaTia.apptc20.fragments.TelevoterSessioneFragment;

import esempio.AvvioApp;
import esempio.Ospite;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The televoter: a session's questions by typed or scanned code, and a vote on one of them. */
@RunWith(RobolectricTestRunner.class)
public class TelevoterTest {

	/**
	 * These texts are both what the list must contain and what tocca taps, so they must match the
	 * server's question texts exactly.
	 */
	private static final String DOMANDA_101 = "Quale farmaco useresti come prima scelta? 1) metformina 2) sulfonilurea 3) insulina 4) glinide";
	private static final String DOMANDA_102 = "Lo scompenso cardiaco con frazione di eiezione preservata va trattato con SGLT2-inibitori? 1) sì 2) no";

	/**
	 * Kept in a field so that fermaServer can close it after each test, whether the test passes or
	 * fails.
	 */
	private AutoCloseable server;

	@Before
	public void avviaServer() throws Exception {
		server = AvvioApp.avviaServer(true);
	}

	@After
	public void fermaServer() throws Exception {
		server.close();
	}

	@Test
	public void aVoteOnATypedSessionCodeIsKeptAndItsQuestionThenShowsAnswered() {
		// Goes from the event to the televoter, types 101 as the session code and sends it, giving
		// the Ospite that the following steps use.
		Ospite ospite = Percorsi.nellEvento().tocca("Televoter").scrivi("Codice della sessione", "101").invio();
		assertTrue(ospite.testi().contains(DOMANDA_101));

		ospite.tocca(DOMANDA_101).scrivi("Numero della risposta", "1").invio();
		assertEquals("Risposta inviata", ShadowToast.getTextOfLatestToast());
		// One vote must lock exactly one row: row 1 is off while row 0 stays on.
		assertFalse(riga(ospite, 1).isEnabled());
		assertTrue(riga(ospite, 0).isEnabled());
	}

	@Test
	public void aVoteOnAScannedSessionCodeIsSent() {
		// Here the code arrives through the QR scanner rather than the text field, and the action
		// bar title then names the session as "Sessione - " followed by the code.
		Ospite ospite = Percorsi.nellEvento().tocca("Televoter").tocca("QR").scansiona("102");
		assertEquals("Sessione - 102", ospite.attuale().getActionBar().getTitle().toString());

		ospite.tocca(DOMANDA_102).scrivi("Numero della risposta", "2").invio();
		assertEquals("Risposta inviata", ShadowToast.getTextOfLatestToast());
		// Session 102 shows its question at row 0, which the vote disables.
		assertFalse(riga(ospite, 0).isEnabled());
	}

	@Test
	public void anEmptySessionGoesBackAWrongAnswerStaysAndAnAnsweredQuestionDoesNotOpen() {
		Ospite ospite = Percorsi.nellEvento().tocca("Televoter").scrivi("Codice della sessione", "999").invio();
		// Code 999 gives the empty-session message, and OK must lead back to the session-code
		// fragment, not on to a question list.
		assertTrue(ospite.testi().contains("Nessuna domanda per questa sessione"));
		assertTrue(schermo(ospite.tocca("OK")) instanceof TelevoterSessioneFragment);

		// Answer 5, beyond the four options the question lists, is expected to be refused with an
		// error dialog instead of the toast.
		ospite.scrivi("Codice della sessione", "101").invio().tocca(DOMANDA_101).scrivi("Numero della risposta", "5").invio();
		assertTrue(ospite.testi().contains("Errore nell'invio della risposta"));
		// After the error is dismissed the answer form is still open, so a valid number can be
		// sent straight away.
		ospite.tocca("OK").scrivi("Numero della risposta", "4").invio();

		// Once the question is answered, tapping it again leaves the question list on screen
		// instead of opening the form.
		assertTrue(schermo(ospite.tocca(DOMANDA_101)) instanceof TelevoterDomandeFragment);
	}

	/** The question list's row, as the list shows it. */
	private static android.view.View riga(Ospite ospite, int posizione) {
		// Builds the row afresh from the adapter with no recycled view, so isEnabled shows what
		// getView sets for that position right now.
		ListView lista = (ListView) ospite.attuale().findViewById(android.R.id.list);
		return lista.getAdapter().getView(posizione, null, lista);
	}

	/** The fragment on the screen of the event. */
	private static android.app.Fragment schermo(Ospite ospite) {
		// Reads whichever fragment fills the container, which tells which televoter screen is
		// showing.
		return ospite.attuale().getFragmentManager().findFragmentById(com.pellaTia.apptc20.commons.R.id.fragment_container);
	}
}
