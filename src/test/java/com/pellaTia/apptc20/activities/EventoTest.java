/*
 * Robolectric tests of the event screens, each chaining Ospite steps from a route built by
 * Percorsi. A local server is started by AvvioApp.avviaServer before each test and closed after
 * it. Tests needing avviaServer(false) close the default server and assign the new one to the same
 * field. Assertions look at the fragment in R.id.fragment_container, view states, dialogs, the
 * main looper's timed tasks and intents sent outside the app.
 */
package com.pellaTia.apptc20.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.fragments.EspositoriListaFragment;
import com.pellaTia.apptc20.fragments.HomeFragment;
import com.pellaTia.apptc20.fragments.LuoghiListaFragment;
import com.pellaTia.apptc20.fragments.LuoghiMappaFragment;
import com.pellaTia.apptc20.fragments.ProgrammaFragment;
import com.pellaTia.apptc20.utils.slidinguppanel.SlidingUpPanel;
import com.pellaTia.apptc20.utils.slidinguppanel.SlidingUpPanel.PanelState;

import esempio.AvvioApp;
import esempio.Ospite;

import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

/** The event's shell from the launcher: its two menus, its home, its ads, help and background refresh. */
@RunWith(RobolectricTestRunner.class)
public class EventoTest {

	/**
	 * Holds the server opened for the current test; fermaServer closes whatever this field refers
	 * to, so a test that restarts the server must reassign it.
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

	private static Object contenuto(Ospite ospite) {
		// Returns the fragment currently held in R.id.fragment_container of the current activity,
		// so a test can tell which section is showing by its class.
		return ospite.attuale().getFragmentManager().findFragmentById(R.id.fragment_container);
	}

	@Test
	public void theDrawerOpensTheScreenOfASectionsCode() {
		Ospite ospite = Percorsi.nellEvento().tocca("Luoghi");
		assertTrue(contenuto(ospite) instanceof LuoghiListaFragment);
		assertTrue(ospite.testi().containsAll(List.of("Sede congressuale", "Alberghi")));

		// the information row, further down, counts the event's information not read yet
		ListView menu = (ListView) ospite.attuale().findViewById(R.id.left_drawer).findViewById(android.R.id.list);
		// Row 8 may lie below the visible part of the drawer; selecting it and letting the app
		// settle makes the list lay out a view for it.
		menu.setSelection(8);
		ospite.attendi();
		// getChildAt indexes only the laid-out rows, so position 8 is offset by the first visible
		// position; e.g. with position 3 first visible, row 8 is child 5.
		View informazioni = menu.getChildAt(8 - menu.getFirstVisiblePosition());
		assertEquals("Informazioni", ((TextView) informazioni.findViewById(R.id.text_menu_sections)).getText().toString());
		assertEquals("7", ((TextView) informazioni.findViewById(R.id.number_menu_section)).getText().toString());
	}

	@Test
	public void theBottomPanelOpensASectionThenSlidesOverTheBottomBar() throws Exception {
		// This test needs the server started with false, so the default one is closed and the
		// field reassigned for fermaServer.
		server.close();
		server = AvvioApp.avviaServer(false);
		Ospite ospite = Percorsi.nellEventoColPannello().tocca("Luoghi");
		assertTrue(contenuto(ospite) instanceof LuoghiListaFragment);
		assertTrue(ospite.testi().contains("Palazzo dei Congressi"));
		SlidingUpPanel pannello = (SlidingUpPanel) ospite.attuale().findViewById(R.id.sliding_layout);
		View barra = ospite.attuale().findViewById(R.id.bottom_bar);
		assertEquals(PanelState.COLLAPSED, pannello.getPanelState());

		// Dragging up must expand the panel and hide the bottom bar as GONE; dragging down must
		// collapse it and bring the bar back as VISIBLE.
		ospite.trascinaPannello(true);
		assertEquals(PanelState.EXPANDED, pannello.getPanelState());
		assertEquals(View.GONE, barra.getVisibility());
		ospite.trascinaPannello(false);
		assertEquals(PanelState.COLLAPSED, pannello.getPanelState());
		assertEquals(View.VISIBLE, barra.getVisibility());

		// With the panel expanded again, the Indietro step must leave AppActivity as the current
		// activity.
		assertEquals(AppActivity.class, ospite.trascinaPannello(true).tocca("Indietro").attuale().getClass());
	}

	@Test
	public void theHomeShowsTheEventItsPosterAndHashtagAndItsVenueOpensTheMap() {
		Ospite ospite = Percorsi.nellEvento();
		assertTrue(contenuto(ospite) instanceof HomeFragment);
		assertTrue(ospite.testi().containsAll(List.of("Congresso Nazionale di Medicina Interna", "Dal 15/01/2024 al 31/12/2036",
				"Centro Congressi Stella", "http://127.0.0.1:8765/files/web/index.html")));
		assertNotNull(((ImageView) ospite.attuale().findViewById(R.id.locandina)).getDrawable());

		ospite.tocca("Twitter");
		// The last element of esterni must carry the hashtag URL as its data.
		assertEquals("https://twitter.com/hashtag/MedInterna", ospite.esterni.get(ospite.esterni.size() - 1).getDataString());
		assertTrue(contenuto(ospite.tocca("Centro Congressi Stella")) instanceof LuoghiMappaFragment);
	}

	@Test
	public void backFromASectionTheHomeIsFilledThoughItsDataComeBeforeTheFrameThatRebuildsItsMenu() throws Exception {
		Ospite ospite = Percorsi.nelProgramma("mario.rossi@example.com");
		// frames come as time passes, as a device's do, not at once when asked for
		ShadowChoreographer.setPaused(true);
		try {
			ospite.attuale().onBackPressed();
			// the home's data, read in the background, are handed on before the next frame
			do {
				// Polls every 100 ms until the AsyncTask pool has no active task; the cast holds
				// because AsyncTask.THREAD_POOL_EXECUTOR is a ThreadPoolExecutor.
				Thread.sleep(100);
			} while (((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0);
			ospite.attendi();
		} finally {
			ShadowChoreographer.setPaused(false);
		}
		// Checked after frames resume, so the rebuilt home must still show the data that arrived
		// before its frame.
		assertTrue(contenuto(ospite) instanceof HomeFragment);
		assertTrue(ospite.testi().containsAll(List.of("Dal 15/01/2024 al 31/12/2036", "Centro Congressi Stella", "Dati personali")));
	}

	@Test
	public void theEventAdComesBeforeTheFirstSectionAndASectionsOwnAdBeforeIt() {
		// Logging in from PreLoginActivity must lead first to AdsActivity with tipo
		// ADVERTISING_EVENTO, before any section opens.
		Ospite ospite = new Ospite().avvia(PreLoginActivity.class).tocca("Entra")
				.scrivi("Email", "mario.rossi@example.com").scrivi("Password", "prova").tocca("Accedi");
		assertEquals(AdsActivity.class, ospite.attuale().getClass());
		assertEquals("ADVERTISING_EVENTO", ospite.attuale().getIntent().getStringExtra("tipo"));
		ospite.tocca("Entra nel congresso");
		// Entering past the ad shows a dialog, and going back from it must leave the home fragment
		// in place.
		assertNotNull(ospite.dialogo());
		assertTrue(contenuto(ospite.indietro()) instanceof HomeFragment);

		// Programma has an ad of its own, so AdsActivity must come again before ProgrammaFragment.
		ospite.tocca("Programma");
		assertEquals(AdsActivity.class, ospite.attuale().getClass());
		assertTrue(contenuto(ospite.tocca("Vai al programma")) instanceof ProgrammaFragment);
		// the exhibitors' ad is past its dates: the section opens straight
		assertTrue(contenuto(ospite.tocca("Espositori")) instanceof EspositoriListaFragment);
	}

	@Test
	public void aChangeOnTheServerReachesTheOpenHome() throws Exception {
		Ospite ospite = Percorsi.nellEvento();
		// The request to the local server changes event 1's title; the stream is closed at once
		// because only the request matters.
		new URL("http://localhost:8765/eventi.do?fun=upd&!nativeeditor_status=updated&gr_id=1"
				+ "&_TITOLO_EVENTO=Congresso%20Nazionale%20di%20Medicina%20Interna%202037").openStream().close();
		// Three minutes pass for Ospite before the open home is checked for the new title.
		ospite.aspetta(Duration.ofMinutes(3));
		assertTrue(ospite.testi().contains("Congresso Nazionale di Medicina Interna 2037"));
		// the start help, already seen, does not come back with the new data
		assertNull(ospite.dialogo());
	}

	@Test
	public void turnedTheEventIsBuiltAgainWithItsMenu() {
		// After ruota, the Entra nel congresso step and the menu's Espositori section must still
		// work and show their content.
		Ospite ospite = Percorsi.nellEvento().ruota().tocca("Entra nel congresso");
		assertTrue(ospite.testi().toString(), ospite.tocca("Espositori").testi().contains("Dispositivi medici"));
	}

	@Test
	public void helpShowsTheStandInsImageOfItsSectionOrTheAppsOwnWhenThereIsNone() {
		Ospite ospite = Percorsi.nellEvento().tocca("Aiuto");
		ImageView immagine = (ImageView) ospite.dialogo().findViewById(R.id.help_iv);
		// The first section's help image must be a 64-pixel-wide bitmap, while the Chat section's
		// must come from R.drawable.informazioni.
		assertEquals(64, ((BitmapDrawable) immagine.getDrawable()).getBitmap().getWidth());

		immagine = (ImageView) ospite.indietro().tocca("Chat").tocca("Aiuto").dialogo().findViewById(R.id.help_iv);
		assertEquals(R.drawable.informazioni, shadowOf(immagine.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void theShellTakesColoursBannerAndRotatingSponsorsFromHome() {
		Activity evento = Percorsi.nellEvento().attuale();
		// Colours are compared as ARGB ints; the action-bar title is looked up by the platform id
		// action_bar_title.
		assertEquals(0xFFE0F2F1, ((ColorDrawable) evento.findViewById(R.id.header).getBackground()).getColor());
		TextView titolo = (TextView) evento.findViewById(evento.getResources().getIdentifier("action_bar_title", "id", "android"));
		assertEquals(0xFF00695C, titolo.getCurrentTextColor());
		assertNotNull(((ImageView) evento.findViewById(R.id.header)).getDrawable());

		// the sponsors take turns every 10 s
		ImageView sponsor = (ImageView) evento.findViewById(R.id.sponsor);
		// idleFor runs the main looper's tasks due within 10 s of virtual time; change, change
		// back, then match means the rotation returns to the first bitmap after two turns.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		Object primo = ((BitmapDrawable) sponsor.getDrawable()).getBitmap();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertNotEquals(primo, ((BitmapDrawable) sponsor.getDrawable()).getBitmap());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertSame(primo, ((BitmapDrawable) sponsor.getDrawable()).getBitmap());
	}
}
