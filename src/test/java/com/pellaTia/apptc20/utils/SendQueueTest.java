/*
 * Checks SendQueue against a local server started by AvvioApp.avviaServer. A survey-answer URL
 * queued while nothing answers must be delivered once the server is up, and two URLs queued back
 * to back must each be delivered once. The subclass made by coda records each seRiesce call.
 * lascia pumps the main looper and waits on AsyncTask's pool, so the background send and its
 * main-thread reply both finish before the asserts. The server's stored answers are then read back
 * over HTTP.
 */
package com.pellaTia.apptc20.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;

import esempio.AvvioApp;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The queue that carries a survey's answers to the server. */
@RunWith(RobolectricTestRunner.class)
public class SendQueueTest {

	@Test
	public void answersGivenWhileTheServerIsUnreachableAreSentOnceItAnswers() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		List<String> riusciti = new ArrayList<String>();
		SendQueue coda = coda(context, riusciti);
		// Queued before any server runs, so this first attempt cannot succeed and seRiesce stays
		// uncalled.
		coda.addUrl(UtentiUrlGetter.getInvioSurvey(context, "1", "luca.bianchi@example.com", "70111, 70121"));
		lascia();
		assertTrue(riusciti.isEmpty());

		try (AutoCloseable server = AvvioApp.avviaServer(true)) {
			// Moving the main looper's clock on by a minute lets anything the queue posted there
			// for later run now that the server answers.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
			lascia();
			assertEquals(List.of("701"), riusciti);
			String tenute = new String(new URL("http://127.0.0.1:8765/surveyrispostedate.do?fun=getAll&_EMAIL=luca.bianchi@example.com")
					.openStream().readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(tenute, tenute.contains("<_ID_RISPOSTA>70111</_ID_RISPOSTA>") && tenute.contains("<_ID_RISPOSTA>70121</_ID_RISPOSTA>"));
		}
	}

	@Test
	public void twoAnswersGivenInARowAreEachSentOnce() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		List<String> riusciti = new ArrayList<String>();
		SendQueue coda = coda(context, riusciti);
		try (AutoCloseable server = AvvioApp.avviaServer(true)) {
			coda.addUrl(UtentiUrlGetter.getInvioSurvey(context, "1", "luca.bianchi@example.com", "70111"));
			coda.addUrl(UtentiUrlGetter.getInvioSurvey(context, "1", "luca.bianchi@example.com", "70121"));
			lascia();
			// lascia's final idle can start a new send it does not wait for, so a second call lets
			// that send finish too.
			lascia();
			assertEquals(List.of("701", "701"), riusciti);
			String tenute = new String(new URL("http://127.0.0.1:8765/surveyrispostedate.do?fun=getAll&_EMAIL=luca.bianchi@example.com")
					.openStream().readAllBytes(), StandardCharsets.UTF_8);
			// Splitting on the 70111 opening tag gives one more piece than there are matches, so 1
			// means the answer is stored exactly once.
			assertEquals(tenute, 1, tenute.split("<_ID_RISPOSTA>70111<").length - 1);
			assertTrue(tenute, tenute.contains("<_ID_RISPOSTA>70121</_ID_RISPOSTA>"));
		}
	}

	/** Survey 701's queue, which notes each answer that the server took. */
	private static SendQueue coda(Context context, final List<String> riusciti) {
		// Only seRiesce is overridden, to record its argument; the rest of SendQueue runs as is.
		return new SendQueue(context, "701") {
			public void seRiesce(String param) {
				riusciti.add(param);
			}
		};
	}

	/** Lets the queue's send run in the background and its reply come back on the main thread. */
	private static void lascia() throws InterruptedException {
		// The cast gives access to getActiveCount and getQueue, which the loop below polls.
		ThreadPoolExecutor sfondo = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			// Robolectric's idle runs only the main looper, so the sleep gives the real pool
			// thread time to work.
			Thread.sleep(100);
		} while (sfondo.getActiveCount() > 0 || !sfondo.getQueue().isEmpty());
		// One last idle delivers the reply posted by the task that just ended.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
