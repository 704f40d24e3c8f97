/*
 * Goes through the new programme's menu against a local server started with true before each test,
 * reaching it through Percorsi.nelProgrammaNuovo. The last test is the exception: it restarts the
 * server with false and enters from the hub. Lists are checked by their texts, both what must show
 * and what must not. The timetable grid has no text rows to tap, so it is tapped at screen points
 * with toccaPunto. Results that leave the screen are checked in toasts, in the intents collected
 * in esterni, or in the server's own lists read over HTTP.
 */
package com.pellaTia.apptc20.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.widget.AutoCompleteTextView;

import com.pellaTia.apptc20.programmaNuovo.AttoCartaceoActivity;
import com.pellaTia.apptc20.programmaNuovo.DialogActivityNuovo;
import com.pellaTia.apptc20.programmaNuovo.SuggestionAdapter;

import esempio.AvvioApp;
import esempio.Ospite;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The new programme (PROGRAMMA_CARTACEO) from the launcher: each button of its menu, a session, a
 * talk, the search. The timetable is a grid the view draws itself, so its sessions are tapped
 * where the grid puts them on the 320x470 screen at its starting zoom, below the 48 px action bar.
 */
@RunWith(RobolectricTestRunner.class)
public class ProgrammaNuovoTest {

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
	public void theMenuShowsTheSectionsButtonsAndItsHelp() {
		Ospite ospite = Percorsi.nelProgrammaNuovo();
		assertTrue(ospite.testi().containsAll(List.of("Per orario", "Per sala", "Sinottico", "Diabete e metabolismo",
				"Argomenti", "Faculty", "La mia agenda")));
		// The help is checked only as an open dialog, not by its text.
		assertNotNull(ospite.tocca("Aiuto").dialogo());
	}

	@Test
	public void perOrarioListsADaysSessionsAndTheSpinnerTurnsTheDay() {
		Ospite ospite = Percorsi.nelProgrammaNuovo().tocca("Per orario");
		List<String> testi = ospite.testi();
		assertTrue(testi.toString(), testi.containsAll(List.of("Apertura del congresso", "Obesità e rischio cardiometabolico")));
		// The second day's session must be absent, which shows that the list holds one day at a
		// time.
		assertFalse(testi.contains("Sepsi e antibioticoterapia"));

		// Picking the second date must both add that day's sessions and drop the first day's, so
		// the list is replaced and not appended to.
		testi = ospite.tocca("16/01/2024").testi();
		assertTrue(testi.contains("Sepsi e antibioticoterapia"));
		assertFalse(testi.contains("Apertura del congresso"));
	}

	@Test
	public void perSalaListsTheDaysRoomsAndARoomOnlyItsSessions() {
		Ospite ospite = Percorsi.nelProgrammaNuovo().tocca("Per sala");
		assertTrue(ospite.testi().containsAll(List.of("Sala Plenaria", "Sala Volta", "Sala Manzoni")));

		List<String> testi = ospite.tocca("Sala Volta").testi();
		assertTrue(testi.containsAll(List.of("Diabete tipo 2: le novità", "Ecografia al letto del paziente")));
		// A session held in another room stays out, so the tap filters the list rather than
		// scrolling it.
		assertFalse(testi.contains("Infezioni in medicina interna"));
	}

	@Test
	public void theTimetableOpensTheTappedSessionInADialog() {
		// three rooms, 8:00 to 16:00: Sala Volta's 9:30 session at x 61-105, y 146-212
		Ospite ospite = Percorsi.nelProgrammaNuovo().tocca("Sinottico").toccaPunto(83, 180);
		// The point 83,180 is the centre of that box: (61+105)/2 = 83 across and (146+212)/2 = 179
		// down, so small shifts in the grid still land on the session.
		assertEquals(DialogActivityNuovo.class, ospite.attuale().getClass());
		assertTrue(ospite.testi().contains("Diabete tipo 2: le novità"));
	}

	@Test
	public void aTagButtonDrawsOnlyThatTagsSessions() {
		// two rooms, 9:00 to 16:00: the first room's 9:30 session at x 19-67, y 108-181
		Ospite ospite = Percorsi.nelProgrammaNuovo().tocca("Diabete e metabolismo").toccaPunto(43, 140);
		// The tag timetable lays out only two rooms from 9:00, so the same session sits elsewhere
		// than in the full grid: 43 is the middle of 19-67, and 140 lies inside 108-181.
		assertTrue(ospite.testi().contains("Diabete tipo 2: le novità"));
	}

	@Test
	public void theTagListOpensTheTimetableOfTheChosenTag() {
		Ospite ospite = Percorsi.nelProgrammaNuovo().tocca("Argomenti");
		assertTrue(ospite.testi().containsAll(List.of("Diabete e metabolismo", "Malattie infettive", "Ecografia clinica")));

		// one room, 9:00 to 11:00: its 9:30 session at x 40-139, y 172-320
		ospite.tocca("Malattie infettive").toccaPunto(90, 240);
		// With one room and two hours, each cell is larger: 90 lies inside 40-139 across, and 240
		// inside 172-320 down.
		assertTrue(ospite.testi().contains("Infezioni in medicina interna"));
	}

	@Test
	public void facultyListsThePeopleAndAPersonsSessionsAndTalks() {
		Ospite ospite = Percorsi.nelProgrammaNuovo().tocca("Faculty");
		assertTrue(ospite.testi().containsAll(List.of("Luca Bianchi", "Anna Neri", "Giulia Verdi")));

		List<String> testi = ospite.tocca("Anna Neri").testi();
		assertTrue(testi.toString(), testi.containsAll(List.of("Moderatore", "Diabete tipo 2: le novità", "Casi clinici commentati",
				"Relatore", "Infezioni da germi resistenti", "Un caso di chetoacidosi")));
	}

	@Test
	public void theAgendaListsTheStarredTalksAndKeepsAnotherEventsFavourites() {
		// a talk starred in the other event, which this programme lacks
		RuntimeEnvironment.getApplication().getSharedPreferences("com.pellaTia.apptc20.relatori", Context.MODE_PRIVATE)
				.edit().putBoolean("21#2", true).commit();
		// commit writes the preference synchronously before the app starts, so the agenda opened
		// below finds it already stored. The star is then set on one talk from the session screen,
		// and two backs return to the menu.
		Ospite ospite = Percorsi.nelProgrammaNuovo().tocca("Per orario").tocca("Diabete tipo 2: le novità")
				.spunta("Nuove linee guida sul diabete").indietro().indietro().tocca("La mia agenda");

		List<String> testi = ospite.testi();
		assertTrue(testi.toString(), testi.contains("Nuove linee guida sul diabete"));
		// A talk of the same session that was left unstarred must not appear.
		assertFalse(testi.contains("Farmaci innovativi: cosa cambia"));
		// The other event's key must still be set after this visit, so building this agenda leaves
		// alone the favourites it cannot show.
		assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("com.pellaTia.apptc20.relatori", Context.MODE_PRIVATE)
				.getBoolean("21#2", false));
	}

	@Test
	public void aSessionListsItsTalksAndIsRated() {
		Ospite ospite = Percorsi.nelProgrammaNuovo().tocca("Per orario").tocca("Diabete tipo 2: le novità");
		assertTrue(ospite.testi().containsAll(List.of("Nuove linee guida sul diabete", "Farmaci innovativi: cosa cambia",
				"Il paziente anziano diabetico")));

		// Saving at once, with nothing changed on the rating screen, is enough to get the success
		// toast.
		ospite.tocca("Valuta").tocca("Salva");
		assertEquals("Inserimento riuscito", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aTalkSendsAQuestionToTheSpeakerAndOpensItsProceedings() throws Exception {
		Ospite ospite = Percorsi.nelProgrammaNuovo().tocca("Per orario").tocca("16/01/2024")
				.tocca("Sepsi e antibioticoterapia").tocca("Riconoscere la sepsi");
		// The question contains an ampersand, a character that has to be escaped in a query
		// string.
		ospite.tocca("Domanda").scrivi("", "Dose & durata degli antibiotici?").tocca("Invia");
		assertEquals("Domanda inviata con successo", ShadowToast.getTextOfLatestToast());
		String domande = new String(new URL("http://127.0.0.1:8765/domandediscussione.do?fun=getAll&_ID_EVENTO=1")
				.openStream().readAllBytes(), "UTF-8");
		// Only the text after the ampersand is looked for, so the check holds however the server
		// stored the part before it.
		assertTrue(domande, domande.contains(" durata degli antibiotici?"));

		// The same talk's Atto button opens the proceedings screen, which is checked by its class
		// alone.
		assertEquals(AttoCartaceoActivity.class, ospite.tocca("Atto").attuale().getClass());
	}

	@Test
	public void aTalksAbstractIsHandedToThePdfViewer() throws Exception {
		Ospite ospite = Percorsi.nelProgrammaNuovo().tocca("Per orario").tocca("Diabete tipo 2: le novità")
				.tocca("Nuove linee guida sul diabete").tocca("Abstract");
		// The last entry in esterni is the intent raised by the Abstract tap.
		Intent visore = ospite.esterni.get(ospite.esterni.size() - 1);
		assertEquals(Intent.ACTION_VIEW, visore.getAction());
		assertEquals("application/pdf", visore.getType());
		// The file at the intent's path must match the PDF under stubs byte for byte.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/data/files/pdf/poster_abstract.pdf")),
				Files.readAllBytes(new File(visore.getData().getPath()).toPath()));
	}

	@Test
	public void theSearchSuggestsWhileTypingAndOpensAFoundTalk() {
		Ospite ospite = Percorsi.nelProgrammaNuovo().tocca("Cerca").scrivi("", "sepsi");
		// The search field is the AutoCompleteTextView inside the platform's SearchView, looked up
		// by its id in the android package.
		AutoCompleteTextView campo = (AutoCompleteTextView) ospite.attuale()
				.findViewById(Resources.getSystem().getIdentifier("search_src_text", "id", "android"));
		SuggestionAdapter suggerimenti = (SuggestionAdapter) campo.getAdapter();
		// Typing sepsi gives two suggestions: the session first, then its talk.
		assertEquals(2, suggerimenti.getCount());
		assertEquals(List.of("Sepsi e antibioticoterapia", "Riconoscere la sepsi"),
				List.of(suggerimenti.getTextItem(0), suggerimenti.getTextItem(1)));

		// invio submits the query, and the result page groups the matches under the Sessioni and
		// Relazioni headings.
		assertTrue(ospite.invio().testi().containsAll(List.of("Sessioni", "Sepsi e antibioticoterapia", "Relazioni")));
		assertTrue(ospite.tocca("Riconoscere la sepsi").testi().contains("Domanda"));
	}

	@Test
	public void theBottomPanelOpensTheProgrammeOfItsEvent() throws Exception {
		// The server from @Before is closed first and then replaced, so @After closes this second
		// one.
		server.close();
		server = AvvioApp.avviaServer(false);
		Ospite ospite = Percorsi.nelHub().tocca("Eventi").tocca("Giornate Romane di Cardiologia").tocca("Programma scientifico");
		List<String> testi = ospite.testi();
		assertTrue(testi.containsAll(List.of("Per orario", "Faculty", "La mia agenda")));
		// This event's programme menu has no Per sala button, unlike the single-event one.
		assertFalse(testi.contains("Per sala"));

		assertTrue(ospite.tocca("Per orario").testi().contains("Sessione inaugurale"));
	}
}
