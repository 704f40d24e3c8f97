/*
 * The multi-event app's hub is exercised against a server started before each test in its
 * multi-event configuration. Every kind of menu item opens its screen: cards, videos, galleries,
 * PDFs, lists and web items. Ads can come before an item or at start-up, including one shown only
 * once. The event list has tabs and a search. External intents are read through ultimoEsterno as
 * the newest one recorded.
 */
package com.pellaTia.apptc20.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.VideoView;

import com.pellaTia.apptc20.commons.R;

import esempio.AvvioApp;
import esempio.Ospite;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The multi-event app: its start-up ads, the hub's menu items and the list of events. */
@RunWith(RobolectricTestRunner.class)
public class HubTest {

	/**
	 * Base web page on the server. Tests add the query string each item fills in to it.
	 */
	private static final String SITO = "http://localhost:8765/files/web/index.html";

	private AutoCloseable server;

	@Before
	public void avviaServer() throws Exception {
		server = AvvioApp.avviaServer(false);
	}

	@After
	public void fermaServer() throws Exception {
		server.close();
	}

	/**
	 * Returns the newest intent the app fired outside itself, and throws if none was recorded.
	 */
	private static Intent ultimoEsterno(Ospite ospite) {
		return ospite.esterni.get(ospite.esterni.size() - 1);
	}

	@Test
	public void eachKindOfMenuItemOpensItsScreen() {
		Ospite ospite = Percorsi.nelHub().tocca("Chi siamo");
		assertTrue(ospite.testi().toString(), ospite.testi().toString().contains("L'associazione organizza congressi medici in tutta Italia dal 1990."));
		// the card's photo strip: a photo opens the pager on the card's two photos
		List<String> testi = ospite.toccaFoto(2).testi();
		// The caption ends with " di 2" because the pager holds the card's two photos. Which photo
		// opens depends on the tap.
		assertTrue(testi.toString(), testi.get(0).endsWith(" di 2"));

		ospite.indietro().indietro().tocca("Video di benvenuto");
		VideoView video = (VideoView) ospite.attuale().findViewById(R.id.videoView);
		// The path is built from the app's own server address resource, so it follows whatever
		// address the build sets.
		assertEquals(ospite.attuale().getString(R.string.indirizzo) + "files/video/benvenuto.mp4", shadowOf(video).getVideoPath());
		assertTrue(ospite.indietro().tocca("Video dal canale dell'associazione").testi().contains("http://localhost:8765/files/web/video.html"));
		assertTrue(ospite.indietro().tocca("Galleria fotografica").testi().contains("1 di 3"));

		ospite.indietro().tocca("Guida all'app");
		assertEquals("application/pdf", ultimoEsterno(ospite).getType());
		// The PDF is compared by length only, the downloaded copy against the stub file.
		assertEquals(new File("stubs/data/files/pdf/guida_app.pdf").length(), new File(ultimoEsterno(ospite).getData().getPath()).length());

		assertTrue(ospite.tocca("Le nostre sedi").testi().contains("Sede nazionale dell'associazione"));
		testi = ospite.indietro().tocca("Approfondimenti").testi();
		assertTrue(testi.toString(), testi.containsAll(List.of("Consiglio direttivo", "Iscrizione all'associazione", "Linee guida")));
		// a web item with external links on goes to the browser, its placeholders filled
		ospite.tocca("Rivista dell'associazione");
		assertEquals(Intent.ACTION_VIEW, ultimoEsterno(ospite).getAction());
		// Placeholders in this item's address are filled with the item's values and the app name
		// before the browser opens.
		assertEquals(SITO + "?rivista=1&app=CONGRESSI", ultimoEsterno(ospite).getDataString());
	}

	@Test
	public void anItemsOwnAdComesFirstThenTheItemOpens() {
		Ospite ospite = Percorsi.nelHub().tocca("Sito dell'associazione");
		// An item with its own ad shows the ad first, and the item's click is held until the ad is
		// left.
		assertEquals(AdsActivity.class, ospite.attuale().getClass());
		// the ad's other button is a link: the browser opens and the ad stays
		ospite.tocca("Scopri lo sponsor");
		assertEquals(SITO, ultimoEsterno(ospite).getDataString());
		assertEquals(AdsActivity.class, ospite.attuale().getClass());

		List<String> testi = ospite.tocca("Vai al sito").testi();
		assertEquals(AppActivity.class, ospite.attuale().getClass());
		// The page's address carries NO_LOGIN and empty name fields, because no user is logged in
		// on the hub.
		assertTrue(testi.toString(), testi.contains(SITO + "?app=CONGRESSI&utente=NO_LOGIN&nome=&cognome="));

		// the same in a list of the menu: the click held back for the ad is not lost
		testi = ospite.indietro().tocca("Approfondimenti").tocca("Iscrizione all'associazione").tocca("Continua").testi();
		assertTrue(testi.toString(), testi.contains(SITO + "?iscrizione=1&utente=NO_LOGIN"));
	}

	@Test
	public void theStartUpAdsShowTheirExitMessageAndAOnceOnlyAdIsNotShownAgain() {
		// Esci on the start-up ad shows its exit message. OK closes that message and returns to
		// the ad rather than leaving the app.
		Ospite ospite = new Ospite().avvia(PreLoginActivity.class).tocca("Esci");
		assertTrue(ospite.testi().contains("Grazie per aver provato l'app dei congressi."));
		ospite.tocca("OK");
		assertEquals(AdsActivity.class, ospite.attuale().getClass());

		// after the welcome ad, the news ad; the expired one is not shown
		List<String> testi = ospite.tocca("Entra").testi();
		assertTrue(testi.toString(), testi.get(0).startsWith("Novità"));
		ospite.tocca("OK");
		assertEquals(AppActivity.class, ospite.attuale().getClass());

		// started again: the repeating ad again, the news ad (shown once only) no more
		Ospite ancora = new Ospite().avvia(PreLoginActivity.class).tocca("Entra");
		assertEquals(AppActivity.class, ancora.attuale().getClass());
		assertTrue(ancora.testi().contains("Eventi"));
	}

	@Test
	public void theTabsAndTheSearchNarrowTheEventsAndBackReturnsToTheMenu() {
		String corso = "Congresso Nazionale di Medicina Interna", futuro = "Giornate Romane di Cardiologia";
		Ospite ospite = Percorsi.nelHub().tocca("Eventi");
		// The range under the ongoing event is part of the list texts.
		assertTrue(ospite.testi().containsAll(List.of(corso, futuro, "15/01/2024 - 31/12/2036")));
		List<String> testi = ospite.tocca("In corso").testi();
		assertTrue(testi.contains(corso) && !testi.contains(futuro));
		testi = ospite.tocca("Futuri").testi();
		assertTrue(!testi.contains(corso) && testi.contains(futuro));
		testi = ospite.tocca("Passati").testi();
		assertFalse(testi.contains(corso) || testi.contains(futuro));

		// The search stays applied when the tab changes. "roma" matches only the future event, so
		// "In corso" then shows neither event.
		testi = ospite.tocca("Tutti").cerca("roma").testi();
		assertTrue(testi.toString(), !testi.contains(corso) && testi.contains(futuro));
		testi = ospite.tocca("In corso").testi();
		assertFalse(testi.contains(corso) || testi.contains(futuro));

		// Back from the event list returns to the hub's menu, not to the ads.
		assertTrue(ospite.indietro().testi().contains("Sito dell'associazione"));
	}

	@Test
	public void anEventFromTheListIsEnteredThroughItsLogin() {
		// Choosing an event on the hub goes through that event's login, which also offers to go
		// back.
		Ospite ospite = Percorsi.nelHub().tocca("Eventi").tocca("Congresso Nazionale di Medicina Interna");
		assertEquals(LoginActivity.class, ospite.attuale().getClass());
		assertTrue(ospite.testi().containsAll(List.of("Accedi", "Indietro")));
	}
}
