/*
 * Drives the live section through the app's screens with Robolectric, while a local server started
 * by AvvioApp.avviaServer(true) answers the app's calls. Each test reaches the event through
 * Percorsi.nellEvento, taps rows by their text and checks the texts that appear. Two tests also
 * read the server's own lists over HTTP or write to them, to check what the app sent or to open a
 * survey from outside. A server is opened before every test and closed after it.
 */
package com.pellaTia.apptc20.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pellaTia.apptc20.commons.R;

import esempio.AvvioApp;
import esempio.Ospite;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The live section: what is under discussion now, the open surveys, a survey answered. */
@RunWith(RobolectricTestRunner.class)
public class LiveTest {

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
	public void liveRowsOpenTheTalkUnderDiscussionTheNewSessionAndTheSurvey() {
		Ospite ospite = Percorsi.nellEvento().tocca("Live");
		List<String> testi = ospite.testi();
		assertTrue(testi.toString(), testi.containsAll(List.of("Filo diretto con i relatori", "Forum: i casi del pubblico",
				"Gradimento del congresso", "Sondaggio: terapia del diabete",
				"Tocca una sessione in discussione per inviare una domanda ai relatori, o un sondaggio per rispondere.")));

		// Each row is opened and then left with indietro before the next one is tapped, so all
		// three start from the same list.
		assertTrue(ospite.tocca("Filo diretto con i relatori").testi().contains("Moderatori: Anna Neri"));
		assertTrue(ospite.indietro().tocca("Forum: i casi del pubblico").testi().contains("Sala Volta"));
		assertTrue(ospite.indietro().tocca("Sondaggio: terapia del diabete").testi()
				.contains("Quale farmaco usi più spesso come seconda linea?"));
	}

	@Test
	public void aSurveyAnsweredOneQuestionAtATimeIsSentAndThenShowsAsAnswered() throws Exception {
		Ospite ospite = Percorsi.nellEvento().tocca("Live").tocca("Sondaggio: terapia del diabete");
		// One answer and then Prossima move to the second of the two questions; the page counter
		// shows that the move happened.
		assertTrue(ospite.tocca("Agonisti GLP-1").tocca("Prossima").testi().contains("Domanda 2 di 2"));
		assertTrue(ospite.tocca("Sì").tocca("Salva").testi().contains("Survey completata, grazie!"));

		// Reading the server's stored answers for this login shows that the survey reached the
		// server, not just that the screen reports it; both ids must be in that one reply.
		String tenute = new String(new URL("http://127.0.0.1:8765/surveyrispostedate.do?fun=getAll&_EMAIL=mario.rossi@example.com")
				.openStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(tenute, tenute.contains("<_ID_RISPOSTA>70212</_ID_RISPOSTA>") && tenute.contains("<_ID_RISPOSTA>70221</_ID_RISPOSTA>"));
		// When the survey is reopened from the list, it must show the completion text instead of
		// its first question.
		assertTrue(ospite.indietro().tocca("Sondaggio: terapia del diabete").testi().contains("Survey completata, grazie!"));
	}

	@Test
	public void aQuestionTakesFromItsMinimumToItsMaximumOfAnswersAndALeftSurveyResumes() {
		Ospite ospite = Percorsi.nellEvento().tocca("Live").tocca("Gradimento del congresso");
		// The four asserts expect this: no answer chosen, button off; one chosen, on; a second
		// answer added, off; a second tap on that answer, on again.
		assertFalse(avanti(ospite));
		assertTrue(avanti(ospite.tocca("Buona")));
		assertFalse(avanti(ospite.tocca("Ottima")));
		assertTrue(avanti(ospite.tocca("Ottima")));
		// The return value is not kept. The test goes on with the same ospite, then leaves and
		// reopens the survey and expects it at question 2 of 3.
		ospite.tocca("Prossima");

		assertTrue(ospite.indietro().tocca("Gradimento del congresso").testi().contains("Domanda 2 di 3"));
	}

	@Test
	public void aSurveyOpenedLaterJoinsTheListWithinHalfAMinute() throws Exception {
		Ospite ospite = Percorsi.nellEvento().tocca("Live");
		new URL("http://127.0.0.1:8765/survey.do?fun=upd&!nativeeditor_status=inserted&_ID_EVENTO=1&_TITOLO=Sondaggio%20della%20sera")
				.openStream().close();
		// Right after the insert the list is unchanged, because the screen has not refreshed on
		// its own yet.
		assertFalse(ospite.testi().contains("Sondaggio della sera"));

		// idleFor moves the main looper's clock 30 seconds ahead and runs any delayed work due in
		// that span; the texts are then read through attendi.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertTrue(ospite.attendi().testi().contains("Sondaggio della sera"));
	}

	/** Whether the survey's button takes a tap now. */
	private static boolean avanti(Ospite ospite) {
		// The button's enabled state is read directly, because a tap on a disabled button would
		// leave no trace in the shown texts.
		return ospite.attuale().findViewById(R.id.domande_button).isEnabled();
	}
}
