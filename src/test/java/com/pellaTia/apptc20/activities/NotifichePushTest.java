/*
 * Tests push handling. It covers the token the app registers on the local server for each event,
 * and with which e-mail. It also covers what a message does when an event or the hub is in front,
 * or when the app is in the background. Messages are Bundles built from key, value pairs, and the
 * server's token list is read through Percorsi.alServer and matched against the id from
 * GestoreSottoscrizioni. The server is started before each test; after it, the server is closed
 * and the chat manager's state is cleared.
 */
package com.pellaTia.apptc20.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.webkit.WebView;

import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.notifiche_push.GestoreSottoscrizioni;
import com.pellaTia.apptc20.social.GestoreMessaggi;

import esempio.AvvioApp;
import esempio.Ospite;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push notifications: the token sent to the backend, a message with the app in front and in the background. */
@RunWith(RobolectricTestRunner.class)
public class NotifichePushTest {

	private AutoCloseable server;

	@Before
	public void avviaServer() throws Exception {
		server = AvvioApp.avviaServer(true);
	}

	@After
	public void fermaServer() throws Exception {
		server.close();
		// the app's process ends: the chat's static manager (read marks) goes, as the logout drops it
		GestoreMessaggi.getNewInstance(RuntimeEnvironment.getApplication()).pulisci();
	}

	/** A push message's data, as key, value pairs. */
	private static Bundle messaggio(String... dati) {
		Bundle messaggio = new Bundle();
		// Arguments are taken two at a time, so an odd count throws ArrayIndexOutOfBoundsException
		// at the last key.
		for (int i = 0; i < dati.length; i += 2) {
			messaggio.putString(dati[i], dati[i + 1]);
		}
		return messaggio;
	}

	/** The token that the stand-in keeps for an event (0 is the app), with its e-mail, as the server lists it. */
	private static String token(String evento) throws Exception {
		// The reply is XML, and tests look for a <_TOKEN> element followed directly by its
		// <_EMAIL>.
		return Percorsi.alServer("androidtoken.do?_ID_EVENTO=" + evento);
	}

	private static String mioToken() {
		// The app's own push id, to be found in the server's list.
		return new GestoreSottoscrizioni(RuntimeEnvironment.getApplication()).getIdPush();
	}

	@Test
	public void theTokenIsSentAtStartAndAfterLoginAndKeptWithTheUsersMail() throws Exception {
		new Ospite().avvia(PreLoginActivity.class).tocca("Entra");
		// Before login the token must be stored with an empty <_EMAIL/>.
		assertTrue(token("1"), token("1").contains("<_TOKEN>" + mioToken() + "</_TOKEN><_EMAIL/>"));

		Percorsi.nellEvento();
		// After entering the event logged in, the same token must carry the user's e-mail, and a
		// later start must keep it.
		assertTrue(token("1"), token("1").contains("<_TOKEN>" + mioToken() + "</_TOKEN><_EMAIL>mario.rossi@example.com</_EMAIL>"));
		new Ospite().avvia(PreLoginActivity.class).tocca("Entra");
		assertTrue(token("1"), token("1").contains("<_EMAIL>mario.rossi@example.com</_EMAIL>"));
	}

	@Test
	public void theAppsTokenKeepsTheLoggedInMailAtTheNextStartAndEachEventGetsOne() throws Exception {
		server.close();
		server = AvvioApp.avviaServer(false);
		Percorsi.nelHubConMario();
		new Ospite().avvia(PreLoginActivity.class).tocca("Entra");

		// Event 0 must keep the logged-in mail, while event 2, never logged into, must get
		// NO_LOGIN with the same token.
		assertTrue(token("0"), token("0").contains("<_TOKEN>" + mioToken() + "</_TOKEN><_EMAIL>mario.rossi@example.com</_EMAIL>"));
		assertTrue(token("2"), token("2").contains("<_TOKEN>" + mioToken() + "</_TOKEN><_EMAIL>NO_LOGIN</_EMAIL>"));
	}

	@Test
	public void aMessageWithTheEventOpenShowsItsDialogAndOpensTheInfo() {
		Ospite ospite = Percorsi.nellEvento().push(messaggio("messaggio", "Nuovi orari della segreteria",
				"idCategoria", "401", "idInfo", "411", "idEvento", "1"));
		// With the event in front, the message must appear as a dialog and post no notification.
		assertTrue(ospite.testi().toString(), ospite.testi().containsAll(List.of("Nuova Informazione Ricevuta", "Nuovi orari della segreteria")));
		assertEquals(List.of(), ospite.notifiche());

		assertEquals("Segreteria organizzativa", ospite.tocca("Visualizzza").testi().get(0));
	}

	@Test
	public void aMessageInTheBackgroundIsANotificationWhoseTapOpensTheSurvey() throws Exception {
		// casa() puts the app in the background first, so the message must become a notification
		// and not a dialog.
		Ospite ospite = Percorsi.nellEvento().casa().push(messaggio("messaggio", "Nuovo questionario",
				"idCategoria", "0", "idSurvey", "701", "idEvento", "1"));
		assertEquals(List.of("Nuovo questionario"), ospite.notifiche());
		assertNull(ospite.dialogo());

		// Tapping the notification goes through the event's entry step to the survey, and the
		// notification must be gone afterwards.
		ospite.toccaNotifica().tocca("Entra nel congresso");
		assertTrue(ospite.testi().toString(), ospite.testi().contains("Come valuti l'organizzazione del congresso?"));
		assertEquals(List.of(), ospite.notifiche());
		// the event's menu still opens its sections afterwards
		assertTrue(ospite.testi().toString(), ospite.tocca("Espositori").testi().contains("Dispositivi medici"));
	}

	@Test
	public void aChatMessageOpensTheChatWithItsSenderUnlessTheChatIsOpen() throws Exception {
		// Here idCategoria holds the sender's e-mail instead of a number.
		Bundle chat = messaggio("messaggio", "Nuovo messaggio da Luca", "idCategoria", "luca.bianchi@example.com",
				"idMsg", "3", "idEvento", "1");
		// Ignora must close the dialog without opening the chat.
		Ospite ospite = Percorsi.nellEvento().push(chat).tocca("Ignora");
		assertNull(ospite.dialogo());

		ospite.push(chat).tocca("Visualizzza");
		assertTrue(ospite.testi().toString(), ospite.testi().contains("Ciao Mario, ci vediamo al coffee break allo stand A1?"));
		// With that sender's chat already open, another message must bring neither a dialog nor a
		// notification.
		ospite.push(chat);
		assertNull(ospite.dialogo());
		assertEquals(List.of(), ospite.notifiche());

		// From the background, the notification must lead, after entering the event, to the same
		// conversation.
		ospite.casa().push(chat).toccaNotifica().tocca("Entra nel congresso");
		assertTrue(ospite.testi().toString(), ospite.testi().contains("Ciao Mario, ci vediamo al coffee break allo stand A1?"));
	}

	@Test
	public void inTheHubAnAppMessageOpensItsInfoAndAnEventsMessageEntersTheEvent() throws Exception {
		server.close();
		server = AvvioApp.avviaServer(false);
		// A message without idEvento must open its information straight from the hub.
		Ospite ospite = Percorsi.nelHub().push(messaggio("messaggio", "Rinnovo quote", "idCategoria", "1", "idInfo", "301"))
				.tocca("Visualizzza");
		WebView testo = (WebView) ospite.attuale().findViewById(R.id.info3_text);
		// The information's text is loaded into a WebView, so its content is read from the last
		// loadDataWithBaseURL call.
		assertTrue(shadowOf(testo).getLastLoadDataWithBaseURL().data.contains("Le quote per il nuovo anno"));
		// opened once: back is the hub
		assertTrue(ospite.indietro().testi().contains("Eventi"));

		// An event's message seen from the hub must go through login and the event's entry step
		// before the information shows.
		ospite.push(messaggio("messaggio", "Nuovi orari", "idCategoria", "401", "idInfo", "411", "idEvento", "1"))
				.tocca("Visualizzza").scrivi("Email", "mario.rossi@example.com").scrivi("Password", "prova").tocca("Accedi")
				.tocca("Entra nel congresso");
		assertEquals("Segreteria organizzativa", ospite.testi().get(0));
	}
}
