/*
 * Runs GestoreMessaggi against the chat server started before each test, with event 1 and the
 * user's e-mail stored in the app's preferences. Tests write messages and read marks through
 * server requests. prossimaLettura then advances the main looper until the manager's change
 * listener fires, which shows a read has finished. After that the tests check the stored
 * comparison date, the conversations and the unread counts. The manager is paused before the
 * server is closed.
 */
package com.pellaTia.apptc20.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import esempio.AvvioApp;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The message manager's rules: the comparison date of each read, and the unread counts. */
@RunWith(RobolectricTestRunner.class)
public class GestoreMessaggiTest {

	/**
	 * Three example addresses: the first is the app's user, stored as EMAIL1; the third never
	 * takes part, so its count stays zero.
	 */
	private static final String MARIO = "mario.rossi@example.com", LUCA = "luca.bianchi@example.com", GIULIA = "giulia.verdi@example.com";

	private AutoCloseable server;
	private SharedPreferences prefs;
	private GestoreMessaggi gestore;

	@Before
	public void avvia() throws Exception {
		server = AvvioApp.avviaServer(true);
		Context app = RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		// Event 1 and the user's e-mail are stored before the manager is built.
		prefs.edit().putString("com.pellaTia.apptc20.ID_EVENTO", "1").putString("com.pellaTia.apptc20.EMAIL1", MARIO).commit();
		gestore = new GestoreMessaggi(app);
	}

	@After
	public void ferma() throws Exception {
		// Stops the manager's reads before the server goes away.
		gestore.pause();
		server.close();
	}

	private static String alServer(String richiesta) throws Exception {
		try (InputStream in = new URL("http://127.0.0.1:8765/" + richiesta).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static void scrive(String da, String a, String testo) throws Exception {
		// Spaces become + for the query string and the rest is sent as written, so the tests use
		// plain words only.
		alServer("messaggichat.do?fun=upd&_ID_EVENTO=1&_EMAIL_MITTENTE=" + da + "&_EMAIL_DESTINATARIO=" + a + "&_TESTO=" + testo.replace(' ', '+'));
	}

	/** Lets the app run until the manager has read the server's messages once more. */
	private void prossimaLettura() throws InterruptedException {
		final int[] letture = {0};
		// The listener counts reads. The loop gives up after 300 rounds of 100 ms looper time plus
		// 20 ms of real sleep, which is 30 simulated seconds.
		gestore.setCListener(() -> letture[0]++);
		for (int i = 0; i < 300 && letture[0] == 0; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		// Removed so that later reads do not count into this call's array.
		gestore.removeCListener();
	}

	private ArrayList<String> messaggio(String interlocutore, String testo) {
		for (ArrayList<String> m : gestore.getMessaggi(interlocutore).values()) {
			// Element 0 of a message is its text; if no message matches, the test fails with an
			// error that names the text.
			if (m.get(0).equals(testo)) {
				return m;
			}
		}
		throw new AssertionError("Nessun messaggio \"" + testo + "\" con " + interlocutore);
	}

	@Test
	public void eachReadKeepsTheLatestComparisonDateSeenAndAddsToTheConversation() throws Exception {
		prossimaLettura();
		// The first read already stores the latest comparison date among the server's existing
		// messages under D_CONFRONTO1.
		assertEquals("2024-01-15 10:58:41.000", prefs.getString("com.pellaTia.apptc20.D_CONFRONTO1", ""));

		scrive(MARIO, LUCA, "Porto le slide");
		scrive(LUCA, MARIO, "Grazie");
		// Luca reads Mario's message: it comes back later dated, though listed first
		alServer("partecipantichat.do?fun=upd&_ID_EVENTO=1&_EMAIL_MITTENTE=" + LUCA + "&_N_NON_LETTI=0&_EMAIL=" + MARIO);
		prossimaLettura();
		List<String> date = new ArrayList<String>();
		// Collects every comparison date the server sends for the user; in this year-first format
		// the largest string is also the latest time.
		Matcher m = Pattern.compile("<_V_D_CONFRONTO>([^<]*)<").matcher(alServer("messaggichat.do?_ID_EVENTO=1&_EMAIL_PROPRIETARIO=" + MARIO));
		while (m.find()) {
			date.add(m.group(1));
		}
		// The stored value must be the maximum over all messages, not the date of the last message
		// listed.
		assertEquals(Collections.max(date), prefs.getString("com.pellaTia.apptc20.D_CONFRONTO1", ""));
		// After this read the conversation holds three messages, showing that reads add to it.
		assertEquals(3, gestore.getMessaggi(LUCA).size());
		// Element 2 of the user's own message becomes "L" once the other participant has marked it
		// read.
		assertEquals("L", messaggio(LUCA, "Porto le slide").get(2));
	}

	@Test
	public void unreadCountsOnlyIncomingMessagesNotYetReadAndReadingClearsThemAtTheServerToo() throws Exception {
		scrive(MARIO, LUCA, "Porto le slide");
		prossimaLettura();
		// A message from the user to that participant gives a count of 1 for it.
		assertEquals(1, gestore.contaMessaggiNonLetti(LUCA));
		// The same count is found under the key made of that address, event 1 and the user's
		// address, joined by #.
		assertEquals(1, gestore.contaMessaggiNonLetti(LUCA + "#1#" + MARIO));
		// An address with no messages counts 0.
		assertEquals(0, gestore.contaMessaggiNonLetti(GIULIA));

		gestore.notificaLettura(LUCA);
		// notificaLettura clears the count at once, before any new read.
		assertEquals(0, gestore.contaMessaggiNonLetti(LUCA));
		prossimaLettura();
		// The next read from the server does not bring the count back.
		assertEquals(0, gestore.contaMessaggiNonLetti(LUCA));
		String contatti = alServer("partecipantichat.do?_ID_EVENTO=1&_EMAIL_MITTENTE=" + MARIO);
		// The server's contact entry for that participant now shows zero unread; (?s) lets .*
		// cross line breaks.
		assertTrue(contatti, contatti.matches("(?s).*<_EMAIL>" + LUCA + "</_EMAIL>.*?<_N_NON_LETTI>0</_N_NON_LETTI>.*"));
	}
}
