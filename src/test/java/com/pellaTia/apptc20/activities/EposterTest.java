/*
 * E-posters reached from the event's launcher are exercised: browsing by topic or by author,
 * searching, opening a poster's PDF and sending a question to its authors. Each test runs against
 * a fresh server started before it and closed after it. What the user sent is read back from the
 * server through leggi, and toasts are checked through ShadowToast. Posters without a PDF show
 * neither the PDF action nor the question action.
 */
package com.pellaTia.apptc20.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.SearchView;

import com.pellaTia.apptc20.commons.R;

import esempio.AvvioApp;
import esempio.Ospite;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** E-posters (EPOSTER) from the launcher: topics or authors, a poster's PDF, a question to its authors. */
@RunWith(RobolectricTestRunner.class)
public class EposterTest {

	/**
	 * Set in avviaServer before each test and closed in fermaServer after it.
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
	public void aTopicsPosterShowsItsDetailsAndHandsItsPdfToTheViewer() throws Exception {
		Ospite ospite = Percorsi.alPoster("Medicina clinica", "Diabete e insufficienza renale");
		assertTrue(ospite.testi().toString(), ospite.testi().containsAll(List.of("Bianchi L.", "15/01/2024 15:00", "Area Poster A")));

		// The PDF is handed over as an ACTION_VIEW intent of type application/pdf. The intent
		// points to a local copy whose bytes must match the stub.
		Intent visore = ospite.tocca("PDF").esterni.get(ospite.esterni.size() - 1);
		assertEquals(Intent.ACTION_VIEW, visore.getAction());
		assertEquals("application/pdf", visore.getType());
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/data/files/pdf/poster_abstract.pdf")),
				Files.readAllBytes(new File(visore.getData().getPath()).toPath()));
	}

	@Test
	public void aQuestionGoesToThePostersAuthorsWithTheUsersNameAndItsReplyIsShown() throws Exception {
		Ospite ospite = Percorsi.alPoster("Medicina clinica", "Diabete e insufficienza renale").tocca("Domanda");
		// The question form is filled in ahead with the logged-in user's first name, surname and
		// email.
		assertTrue(ospite.testi().toString(), ospite.testi().containsAll(List.of("Mario", "Rossi", "mario.rossi@example.com")));

		ospite.scrivi("Domanda", "Quanti?").tocca("Invia");
		assertEquals("Domanda inviata con successo", ShadowToast.getTextOfLatestToast());
		// After a successful send the form closes and the poster's page, with its PDF action, is
		// shown again.
		assertTrue(ospite.testi().contains("PDF"));
		// The server's list of questions for poster 1 must hold the text and the sender's email.
		String tenute = leggi("domandeeposter.do?fun=getAll&_ID_POSTER=1");
		assertTrue(tenute, tenute.contains("<_TESTO>Quanti?</_TESTO>") && tenute.contains("<_EMAIL>mario.rossi@example.com</_EMAIL>"));
	}

	// ---------------------------------------------------------------- the rules they rest on

	@Test
	public void aTopicListsOnlyItsPostersAndAnAuthorTheirs() {
		Ospite ospite = Percorsi.nellEvento().tocca("E-poster");
		List<String> testi = ospite.tocca("Ricerca di base").testi();
		assertTrue(testi.toString(), testi.containsAll(List.of("Modelli cellulari di insulino-resistenza", "Biomarcatori di infezione")));
		assertFalse(testi.contains("Diabete e insufficienza renale"));

		testi = ospite.indietro().tocca("Ordina per Relatori").testi();
		// The author view groups names under an initial letter. Each author's row is followed by
		// the poster count, so the sequence letter, name, count must appear in this order.
		assertTrue(testi.toString(), Collections.indexOfSubList(testi, List.of("B", "Bianchi L.", "2 poster", "C", "Colombo S.", "1 poster")) >= 0);
		testi = ospite.tocca("Bianchi L.").testi();
		assertTrue(testi.containsAll(List.of("Diabete e insufficienza renale", "Registro regionale della sepsi")));
		// An author's page lists only the posters that author is on, so a poster by someone else
		// is absent.
		assertFalse(testi.contains("Polmoniti nell'anziano fragile"));
	}

	@Test
	public void aSearchKeepsTheTopicsWithAMatchingPoster() {
		Ospite ospite = Percorsi.nellEvento().tocca("E-poster");
		// The search field lives in the options menu's action view. Passing true to setQuery
		// submits the query, and attendi then lets the filtered list settle.
		SearchView cerca = (SearchView) shadowOf(ospite.attuale()).getOptionsMenu().findItem(R.id.action_search).getActionView();
		cerca.setQuery("insulina", true);
		List<String> testi = ospite.attendi().testi();
		assertTrue(testi.toString(), testi.contains("Ricerca di base"));
		// Topics with no poster matching the query drop out of the list.
		assertFalse(testi.contains("Medicina clinica"));
	}

	@Test
	public void aPosterWithoutPdfOffersNeitherPdfNorQuestion() {
		List<String> testi = Percorsi.alPoster("Medicina clinica", "Registro regionale della sepsi").testi();
		assertTrue(testi.toString(), testi.contains("Area Poster A"));
		assertFalse(testi.contains("PDF") || testi.contains("Domanda"));
	}

	@Test
	public void anEmptyQuestionIsRefusedAndTheFormStays() {
		// Sending with the question left empty shows the failure toast. The form stays open, so
		// its Invia button is still among the texts.
		Ospite ospite = Percorsi.alPoster("Medicina clinica", "Diabete e insufficienza renale").tocca("Domanda").tocca("Invia");
		assertEquals("Invio Fallito", ShadowToast.getTextOfLatestToast());
		assertTrue(ospite.testi().contains("Invia"));
	}

	/**
	 * The server is read directly, outside the app, and the whole body is decoded as UTF-8. The
	 * stream is closed by try-with-resources, and a failed connection throws so the test fails.
	 */
	private static String leggi(String percorso) throws Exception {
		try (InputStream in = new URL("http://localhost:8765/" + percorso).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
