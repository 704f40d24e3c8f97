/*
 * Checks that DataFetchTimer, given event 1 in the preferences and an e-mail, fetches again and
 * reports only the sections whose date has moved on the server. primoGiro lets the first full pass
 * finish and then clears what it reported, so each test sees only later refreshes. A test changes
 * data with a plain server request, lets simulated time advance by three minutes, and compares the
 * sections the listener received. passano ties the main looper's clock to the AsyncTask pool,
 * waiting until the background work has settled.
 */
package com.pellaTia.apptc20.datafetch;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;

import com.pellaTia.apptc20.drawerLeft.Sezione.TipoSezione;

import esempio.AvvioApp;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The background refresh of event 1 against the stand-in: what modifiche.do dates anew is fetched again and told. */
@RunWith(RobolectricTestRunner.class)
public class DataFetchTimerTest {

	private AutoCloseable server;
	/**
	 * Sections in the order the listener reports them; the tests compare them as sets, so
	 * duplicates and order do not count.
	 */
	private final List<TipoSezione> dette = new ArrayList<TipoSezione>();

	@Before
	public void primoGiro() throws Exception {
		server = AvvioApp.avviaServer(true);
		Context context = RuntimeEnvironment.getApplication();
		// commit writes synchronously, so the event id is stored before the timer is built.
		context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE).edit()
				.putString("com.pellaTia.apptc20.ID_EVENTO", "1").commit();
		DataFetchTimer timer = new DataFetchTimer(context);
		timer.setSezioneCambiataListener(dette::add);
		// with an e-mail the timer runs: the first time it fetches every section and keeps their dates
		timer.setEmail("mario.rossi@example.com");
		// A zero advance still drains pending main-thread work and the background pool, which
		// completes the first full fetch.
		passano(Duration.ZERO);
		// Drops what the first fetch reported, so the assertions see only refreshes.
		dette.clear();
	}

	@After
	public void fermaServer() throws Exception {
		server.close();
	}

	@Test
	public void onlyASectionDatedAnewIsFetchedAgainAndTold() throws Exception {
		// With nothing changed on the server, three minutes pass and no section is reported.
		passano(Duration.ofMinutes(3));
		assertEquals(List.of(), dette);

		// Updating a place's title on the server dates the places section anew.
		scrivi("luoghi.do?fun=upd&!nativeeditor_status=updated&gr_id=201&_TITOLO=Centro%20Stella%20Nord");
		passano(Duration.ofMinutes(3));
		assertEquals(Set.of(TipoSezione.LUOGHI), new HashSet<TipoSezione>(dette));
		File luoghi = new File(RuntimeEnvironment.getApplication().getFilesDir(), "1/luoghi_1.xml");
		// The refetched file in the event's folder holds the new title, so the data was written
		// and not only announced.
		assertTrue(Files.readString(luoghi.toPath()).contains("Centro Stella Nord"));
	}

	@Test
	public void aChangeOfTheNewProgrammeIsToldUnderItsSection() throws Exception {
		// A change to the PROGRAMMA model is expected under PROGRAMMA_CARTACEO.
		scrivi("model.do?model=PROGRAMMA&fun=upd&!nativeeditor_status=updated&gr_id=1&_ID_EVENTO=1");
		passano(Duration.ofMinutes(3));
		assertEquals(Set.of(TipoSezione.PROGRAMMA_CARTACEO), new HashSet<TipoSezione>(dette));
	}

	private static void scrivi(String richiesta) throws Exception {
		new URL("http://localhost:8765/" + richiesta).openStream().close();
	}

	/** The app's clock moves on by this much, then its background work runs to its end. */
	private static void passano(Duration tempo) throws InterruptedException {
		// Moving the looper's clock makes callbacks posted with delays up to this duration run.
		shadowOf(getMainLooper()).idleFor(tempo);
		ThreadPoolExecutor sfondo = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long fine = System.currentTimeMillis() + 30000;
		// Ends after four checks in a row that find no active and no queued task, or after thirty
		// seconds of real time. Any busy check resets the count to zero. Each round sleeps 100 ms
		// and idles the main looper, so results that background tasks post back are delivered.
		for (int quieti = 0; quieti < 4 && System.currentTimeMillis() < fine; quieti = sfondo.getActiveCount() > 0 || !sfondo.getQueue().isEmpty() ? 0 : quieti + 1) {
			Thread.sleep(100);
			shadowOf(getMainLooper()).idle();
		}
	}
}
