/*
 * Checks rules of the older programme screens. Each test starts its own server because the mode
 * differs: false for events reached from the hub, true for the single-event app reached through
 * Percorsi.nelProgramma. The shared field lets @After close whichever server the test opened. Two
 * tests log in as different users to compare what each one is allowed.
 */
package com.pellaTia.apptc20.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import esempio.AvvioApp;
import esempio.Ospite;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The rules the programme rests on: the days it runs, its orders, its search, its access. */
@RunWith(RobolectricTestRunner.class)
public class ProgrammaRegoleTest {

	private AutoCloseable server;

	@After
	public void fermaServer() throws Exception {
		server.close();
	}

	@Test
	public void aOneDayEventRunningTodayListsItsSessionsAndItsRoomStatus() throws Exception {
		server = AvvioApp.avviaServer(false);
		Ospite ospite = Percorsi.nelProgrammaDiOggi();
		// No dialog may be up when today's programme opens.
		assertNull(ospite.dialogo());
		assertTrue(ospite.testi().toString(), ospite.testi().containsAll(List.of("Forum con i relatori", "Cadute e fratture", "Sale")));

		assertTrue(ospite.tocca("Sale").testi().containsAll(List.of("Sala Rossa", "Domande sulla fragilità")));
	}

	@Test
	public void pastDaysShowNoRoomStatusAndTheirTalksTakeNoQuestion() throws Exception {
		server = AvvioApp.avviaServer(true);
		Ospite ospite = Percorsi.nelProgramma("mario.rossi@example.com");
		// On this event's days no Sale row is offered, and the question button opens no dialog.
		assertFalse(ospite.testi().contains("Sale"));

		ospite.tocca("Diabete tipo 2: le novità").tocca("Nuove linee guida sul diabete").tocca("Fai una domanda");
		assertNull(ospite.dialogo());
	}

	@Test
	public void backToTimeOrderShowsTheDayLeftAndNoWaitingSpinner() throws Exception {
		server = AvvioApp.avviaServer(true);
		Ospite ospite = Percorsi.nelProgramma("mario.rossi@example.com").tocca("Ordina per Relatori").tocca("Bianchi Luca").indietro();
		// After coming back from a speaker's page, no waiting dialog may be left on screen.
		assertNull(ospite.dialogo());

		List<String> testi = ospite.tocca("Ordina per Orario").testi();
		assertTrue(testi.toString(), testi.contains("Apertura del congresso"));
		// Time order must show the first day again: its opening session present, the second day's
		// session absent.
		assertFalse(testi.contains("Sepsi e antibioticoterapia"));
	}

	@Test
	public void searchNarrowsTheDayToSessionsWithAMatchingSpeaker() throws Exception {
		server = AvvioApp.avviaServer(true);
		// The query matches a speaker's surname, not a title, so sessions without that speaker
		// drop out of the day.
		List<String> testi = Percorsi.nelProgramma("mario.rossi@example.com").tocca("Cerca").scrivi("", "rossi").invio().testi();
		assertTrue(testi.contains("Apertura del congresso"));
		assertFalse(testi.contains("Diabete tipo 2: le novità"));
	}

	@Test
	public void withoutSessionsTheProgrammeIsItsPdfInTheViewer() throws Exception {
		server = AvvioApp.avviaServer(false);
		Ospite ospite = Percorsi.nelHub().tocca("Eventi").tocca("Corso di ecografia clinica").tocca("Programma del corso");
		Intent visore = ospite.esterni.get(ospite.esterni.size() - 1);
		assertEquals("application/pdf", visore.getType());
		// Only the file name at the end of the path is checked.
		assertTrue(visore.getData().getPath().endsWith("programmapdf_4.pdf"));
	}

	@Test
	public void anUnknownAccessCodeGrantsNoProceedings() throws Exception {
		server = AvvioApp.avviaServer(true);
		Ospite ospite = Percorsi.nelProgramma("luca.bianchi@example.com").tocca("Diabete tipo 2: le novità")
				.tocca("Nuove linee guida sul diabete").tocca("Atto online");
		ospite.scrivi("", "CODICE9").tocca("OK");
		// A code the server does not know leaves the user on the container screen with a toast. In
		// ProgrammaTest, CODICE1 opens the proceedings instead.
		assertEquals("Accesscode non disponibile", ShadowToast.getTextOfLatestToast());
		assertEquals(ContainerActivity.class, ospite.attuale().getClass());
	}
}
