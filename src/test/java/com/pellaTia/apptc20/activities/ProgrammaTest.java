/*
 * Walks the single-event app's side-menu programme as one user, against a local server started
 * with true before each test and closed after it; one test restarts the server with false to reach
 * today's event from the hub. Most steps tap rows by their text and check the texts that follow.
 * The rating and timetable tests reach views directly, through stelle and through screen points.
 * The proceedings test moves the main looper's clock to see the slides follow playback.
 */
package com.pellaTia.apptc20.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.dialogs.DialogActivity;
import com.pellaTia.apptc20.fragments.PlanFragment;

import esempio.AvvioApp;
import esempio.Ospite;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The programme (PROGRAMMA) from the side menu, as a user goes through it against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ProgrammaTest {

	private static final String MARIO = "mario.rossi@example.com";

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
	public void dayTabsAndSortsListTheSessions() {
		Ospite ospite = Percorsi.nelProgramma(MARIO);
		List<String> testi = ospite.testi();
		// The first day is shown at the start: its sessions present, the second day's Sepsi
		// session absent.
		assertTrue(testi.toString(), testi.containsAll(List.of("15/01/2024", "16/01/2024", "Apertura del congresso", "Diabete tipo 2: le novità")));
		assertFalse(testi.contains("Sepsi e antibioticoterapia"));

		testi = ospite.tocca("16/01/2024").testi();
		assertTrue(testi.contains("Sepsi e antibioticoterapia"));
		assertFalse(testi.contains("Apertura del congresso"));

		testi = ospite.tocca("Ordina per Sala").testi();
		// Sorted by room, each room's heading comes before its sessions: Sala Plenaria, then its
		// Chiusura dei lavori, then Sala Volta, then its Casi clinici commentati.
		assertTrue(testi.toString(), testi.indexOf("Sala Plenaria") < testi.indexOf("Chiusura dei lavori")
				&& testi.indexOf("Chiusura dei lavori") < testi.indexOf("Sala Volta")
				&& testi.indexOf("Sala Volta") < testi.indexOf("Casi clinici commentati"));

		testi = ospite.tocca("Ordina per Relatori").testi();
		assertTrue(testi.containsAll(List.of("Bianchi Luca", "Verdi Giulia")));
		// The speaker's list holds talks from both days, as the two speaker tests at the end show,
		// so it does not follow the day tab picked earlier.
		assertTrue(ospite.tocca("Bianchi Luca").testi().containsAll(
				List.of("Nuove linee guida sul diabete", "Ecografia addominale di base", "Antibiotici: durata della terapia")));
	}

	@Test
	public void aSessionShowsItsTalksDocumentsAndRoomPlan() {
		Ospite ospite = Percorsi.nelProgramma(MARIO).tocca("Diabete tipo 2: le novità");
		assertTrue(ospite.testi().containsAll(List.of("09:30-11:00", "Moderatori: Anna Neri", "Nuove linee guida sul diabete", "Il paziente anziano diabetico")));
		assertTrue(ospite.tocca("Documenti").testi().containsAll(List.of("Slide delle relazioni", "Foto e video della sessione")));

		ospite.tocca("Sala Volta");
		// The room row puts PlanFragment into the current screen's fragment_container, which is
		// found through the platform fragment manager.
		assertEquals(PlanFragment.class, ospite.attuale().getFragmentManager().findFragmentById(R.id.fragment_container).getClass());
	}

	@Test
	public void aQuestionSentAfterLoggingInReachesTheSpeakers() throws Exception {
		server.close();
		// Today's one-day event is reached from the hub, so the server is restarted with false.
		server = AvvioApp.avviaServer(false);
		Ospite ospite = Percorsi.nelProgrammaDiOggi().tocca("Forum con i relatori").tocca("Domande sulla fragilità").tocca("Fai una domanda");
		// Without a login, the question screen asks the user to log in instead of offering the
		// field.
		assertTrue(ospite.testi().contains("Effettua il login per porre una domanda"));

		ospite.tocca("Registrati").tocca("Accedi").scrivi("Email", MARIO).scrivi("Password", "prova").tocca("Salva");
		// After the login's Salva, the question is typed at once and sent with Invia.
		ospite.scrivi("", "Quali scale di fragilità usate?").tocca("Invia");
		assertEquals("Domanda inviata con successo", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theStarKeepsATalkAmongTheFavourites() {
		Ospite ospite = Percorsi.nelProgramma(MARIO).tocca("Diabete tipo 2: le novità").tocca("Farmaci innovativi: cosa cambia").tocca("Preferita");
		// Two backs return to the programme list, where Preferiti lists only the starred talks.
		List<String> testi = ospite.indietro().indietro().tocca("Preferiti").testi();
		assertTrue(testi.toString(), testi.contains("Farmaci innovativi: cosa cambia"));
		assertFalse(testi.contains("Nuove linee guida sul diabete"));
	}

	@Test
	public void aSessionIsRatedOnceFromThisDevice() {
		Ospite ospite = Percorsi.nelProgramma(MARIO).tocca("Diabete tipo 2: le novità").tocca("Valutazione");
		// getChildAt(3) is the fourth star of the first criterion; on the third criterion, the
		// second star is chosen.
		stelle(ospite, 0).getChildAt(3).performClick();
		stelle(ospite, 2).getChildAt(1).performClick();
		ospite.tocca("Salva");
		assertEquals("Inserimento riuscito", ShadowToast.getTextOfLatestToast());

		ospite.tocca("Valutazione");
		// When the screen is reopened, the first criterion's fourth star is on and its fifth off,
		// so the saved choice came back.
		assertEquals(android.R.drawable.btn_star_big_on, shadowOf(stelle(ospite, 0).getChildAt(3).getBackground()).getCreatedFromResId());
		assertEquals(android.R.drawable.btn_star_big_off, shadowOf(stelle(ospite, 0).getChildAt(4).getBackground()).getCreatedFromResId());
		// The toast count taken before the second save lets the test show that this save raised no
		// toast.
		int avvisi = ShadowToast.shownToastCount();
		ospite.tocca("Salva");
		// A second save from the same device stays on the rating screen and shows nothing.
		assertEquals(ValutationActivity.class, ospite.attuale().getClass());
		assertEquals(avvisi, ShadowToast.shownToastCount());
	}

	/** The stars of a criterion's row on the rating screen. */
	private static ViewGroup stelle(Ospite ospite, int riga) {
		// A ListView's children are only the rows currently laid out, so riga must be a row on
		// screen.
		ListView criteri = (ListView) ospite.attuale().findViewById(R.id.elenco);
		// Within a row, child 1 is the group holding the stars, one child per star.
		return (ViewGroup) ((ViewGroup) criteri.getChildAt(riga)).getChildAt(1);
	}

	@Test
	public void proceedingsRefusedAreGrantedByAnAccessCodeAndFollowTheTalk() {
		Ospite ospite = Percorsi.nelProgramma("luca.bianchi@example.com").tocca("Diabete tipo 2: le novità")
				.tocca("Nuove linee guida sul diabete").tocca("Atto online");
		// This user has no access, so the proceedings ask for an access code.
		assertTrue(ospite.testi().contains("Inserisci l'access code"));

		ospite.scrivi("", "CODICE1").tocca("OK");
		assertEquals(AttoActivity.class, ospite.attuale().getClass());
		// The proceedings open on the first slide at 00:00.
		assertTrue(ospite.testi().toString(), ospite.testi().containsAll(List.of("Lo scompenso cardiaco oggi", "s1", "00:00")));

		// Moving the main looper's clock 21 seconds ahead must bring slide s2.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
		assertTrue(ospite.attendi().testi().contains("s2"));

		// back after a moment away, play goes on and the slides follow it again
		ospite.pausa().attuale().findViewById(R.id.player_play_btn).performClick();
		// After pausa, a tap on play starts playback again, and another 21 seconds must bring s3.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
		assertTrue(ospite.attendi().testi().toString(), ospite.testi().contains("s3"));
	}

	@Test
	public void theTimetableOpensOnTheFirstDayBeforeADayIsPicked() {
		// the first day's rooms and hours, to 16:00 (the second day ends at 13:00 without Sala Manzoni)
		assertTrue(Percorsi.nelProgramma(MARIO).tocca("Sinottico").testi()
				.containsAll(List.of("Sala Manzoni", "Sala Plenaria", "Sala Volta", "16:00")));
	}

	@Test
	public void theTimetableOpensTheSessionTappedOnIt() {
		// the first day's third room, Sala Volta, at 9:30
		Ospite ospite = Percorsi.nelProgramma(MARIO).tocca("Sinottico").toccaPunto(127, 205);
		// 127,205 falls on that session in the first day's three-room grid.
		assertTrue(ospite.testi().contains("Diabete tipo 2: le novità"));

		// the second day's first session of the first room: 09:00-10:30 in Sala Plenaria, where the
		// timetable draws it over the first day's Sala Manzoni session
		ospite.indietro().tocca("16/01/2024").toccaPunto(55, 198);
		// The older timetable opens a session in DialogActivity; here the second day's session is
		// the one found at 55,198.
		assertEquals(DialogActivity.class, ospite.attuale().getClass());
		// The time and the first talk confirm that the dialog belongs to the second day. Further
		// right, at 175,200, nothing is drawn on that day, so the container screen stays.
		assertTrue(ospite.testi().containsAll(List.of("Sepsi e antibioticoterapia", "09:00-10:30", "Riconoscere la sepsi")));

		// right of the second day's two rooms, where the first day drew Sala Volta: nothing opens
		assertEquals(ContainerActivity.class, ospite.indietro().toccaPunto(175, 200).attuale().getClass());
	}

	@Test
	public void eachOfASpeakersTalksShowsItsOwnRoomAndDay() {
		Ospite ospite = Percorsi.nelProgramma(MARIO).tocca("Ordina per Relatori").tocca("Bianchi Luca");
		// Each of a speaker's talks shows its own date, time and room: this one is on the second
		// day in Sala Plenaria, the next on the first day in Sala Volta.
		assertTrue(ospite.tocca("Antibiotici: durata della terapia").testi().containsAll(List.of("16/01/2024 09:45", "Sala Plenaria")));

		List<String> testi = ospite.indietro().tocca("Nuove linee guida sul diabete").testi();
		assertTrue(testi.toString(), testi.containsAll(List.of("15/01/2024 09:30", "Sala Volta")));
	}
}
