/*
 * Robolectric tests that drive the app's screens through Ospite (start an activity, type into a
 * field by its label, tap by its text) against a server started by AvvioApp. Each test gets a
 * server opened before it and closed after it; the tests for the app-level login replace it with
 * one started with false. Percorsi gives shortcuts into an already logged-in event or hub and raw
 * queries to the server. Checks look at the current activity class, the latest toast, the texts on
 * screen and what the server returns after a form is sent.
 */
package com.pellaTia.apptc20.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pellaTia.apptc20.commons.R;

import esempio.AvvioApp;
import esempio.Ospite;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Logging in, registering (access code, extra fields, privacy release) and the personal data, from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class AccessoTest {

	/**
	 * Replaced by the tests that restart the server, so fermaServer always closes the current one.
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

	/** The event's login form, from the launcher past the start-up ad. */
	private static Ospite alLogin() {
		// What follows "Entra" depends on what is saved: the login form, or straight away the
		// "Entra nel congresso" screen or AppActivity when a login is saved.
		return new Ospite().avvia(PreLoginActivity.class).tocca("Entra");
	}

	/** The groups shown in one list of the personal-data dialog (subscribed or not). */
	private static List<String> gruppi(Ospite ospite, int lista) {
		// Each row of the list is a ViewGroup whose second child is the TextView with the group's
		// name; a row laid out otherwise makes these casts throw.
		ViewGroup righe = (ViewGroup) ospite.dialogo().findViewById(lista);
		List<String> gruppi = new ArrayList<String>();
		for (int i = 0; i < righe.getChildCount(); i++) {
			gruppi.add(((TextView) ((ViewGroup) righe.getChildAt(i)).getChildAt(1)).getText().toString());
		}
		return gruppi;
	}

	@Test
	public void theRightPasswordOpensTheEventAndTheNextStartLogsInByItself() {
		// Percorsi.nellEvento logs in, so the next start from the launcher finds the saved login
		// and skips the form.
		assertEquals(ContainerActivity.class, Percorsi.nellEvento().attuale().getClass());

		Ospite ospite = alLogin();
		assertTrue(ospite.testi().toString(), ospite.testi().contains("Entra nel congresso"));
		assertEquals(ContainerActivity.class, ospite.tocca("Entra nel congresso").attuale().getClass());
	}

	@Test
	public void aWrongPasswordIsRefusedAndTheFormStays() {
		Ospite ospite = alLogin().scrivi("Email", "mario.rossi@example.com").scrivi("Password", "sbagliata").tocca("Accedi");
		assertEquals("Accesso non consentito", ShadowToast.getTextOfLatestToast());
		assertEquals(LoginActivity.class, ospite.attuale().getClass());

		// A refused login saves nothing, so a fresh start still shows the form.
		assertEquals(LoginActivity.class, alLogin().attuale().getClass());

		// a saved password that the server no longer takes brings the form back at the next start
		Percorsi.nellEvento();
		Context app = RuntimeEnvironment.getApplication();
		// Overwrites the password that nellEvento saved under the resource key followed by "1";
		// commit writes synchronously, so the next start reads "cambiata".
		app.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE).edit()
				.putString(app.getString(R.string.password_salvata) + "1", "cambiata").commit();
		ospite = alLogin();
		assertEquals(LoginActivity.class, ospite.attuale().getClass());
		assertTrue(ospite.testi().toString(), ospite.testi().contains("Accedi"));
	}

	@Test
	public void theFormAsksForWhatIsMissingAndRefusesAnotherEventsCode() {
		// An email alone is neither a full login nor an access code.
		Ospite ospite = alLogin().scrivi("Email", "mario.rossi@example.com").tocca("Accedi");
		assertEquals("Inserire e-mail e password o accesscode", ShadowToast.getTextOfLatestToast());

		// The email is cleared so that only the access code is tried; CODICE3 is refused and the
		// form stays, with registration still offered.
		ospite.scrivi("Email", "").scrivi("Accesscode", "CODICE3").tocca("Accedi");
		assertEquals("Accesscode non autorizzato", ShadowToast.getTextOfLatestToast());
		assertTrue(ospite.testi().contains("Registrati"));
	}

	@Test
	public void aValidAccessCodeRegistersTheUserWithItAndLogsIn() throws Exception {
		// CODICE2 is accepted and leads to a registration form sent with "Salva" instead of
		// "Registrati".
		Ospite ospite = alLogin().scrivi("Accesscode", "CODICE2").tocca("Accedi")
				.scrivi("Nome", "Anna").scrivi("Cognome", "Neri").scrivi("Email", "anna.neri@example.com")
				.scrivi("Password", "segreta").scrivi("Ripeti password", "segreta").tocca("Salva");

		assertTrue(ospite.testi().toString(), ospite.testi().contains("Entra nel congresso"));
		// The server returns the user's record as XML only when event, email and password match,
		// so its presence also proves the password was stored.
		String utente = Percorsi.alServer("partecipanti.do?_ID_EVENTO=1&_EMAIL=anna.neri@example.com&_PASSWORD=segreta");
		assertTrue(utente, utente.contains("<_ACCESSCODE>CODICE2</_ACCESSCODE>"));
	}

	@Test
	public void theFormsRefuseDifferentPasswordsAndAMissingRequiredField() throws Exception {
		Ospite ospite = alLogin().scrivi("Accesscode", "CODICE2").tocca("Accedi")
				.scrivi("Nome", "Anna").scrivi("Cognome", "Neri").scrivi("Email", "anna.neri@example.com")
				.scrivi("Password", "segreta").scrivi("Ripeti password", "segrata").tocca("Salva");
		// The access-code form gives only a generic error for the mismatched passwords.
		assertEquals("Dati non corretti", ShadowToast.getTextOfLatestToast());

		ospite = alLogin().tocca("Registrati").scrivi("Nome", "Anna").scrivi("Cognome", "Neri")
				.scrivi("Email", "anna.neri@example.com").scrivi("Password", "segreta").scrivi("Ripeti password", "segrata")
				.tocca("Registrati");
		// The full registration form names the problem, and after the passwords match it reports
		// the missing required field.
		assertEquals("Le password non coincidono", ShadowToast.getTextOfLatestToast());
		ospite.scrivi("Ripeti password", "segreta").tocca("Registrati");
		assertEquals("Campo obbligatorio: Ente di appartenenza", ShadowToast.getTextOfLatestToast());

		assertEquals(LoginActivity.class, ospite.attuale().getClass());
		// "<data/>" means no record exists for the email, so neither refused form reached the
		// server.
		assertEquals("<data/>", Percorsi.alServer("partecipanti.do?_EMAIL=anna.neri@example.com"));
	}

	/** Registration with the event's extra field, up to its privacy release. */
	private static Ospite allaLiberatoria() {
		// Fills the required field refused above, so the form moves on to LiberatoriaActivity.
		return alLogin().tocca("Registrati").scrivi("Nome", "Anna").scrivi("Cognome", "Neri")
				.scrivi("Email", "anna.neri@example.com").scrivi("Password", "segreta").scrivi("Ripeti password", "segreta")
				.scrivi("Ente di appartenenza", "ASL Roma").tocca("Registrati");
	}

	@Test
	public void registrationWithTheReleaseSendsTheAcceptedUsesAndLogsIn() throws Exception {
		Ospite ospite = allaLiberatoria();
		assertEquals(LiberatoriaActivity.class, ospite.attuale().getClass());
		assertTrue(ospite.testi().contains("Comunicazione dei dati agli sponsor del congresso. "));

		// The number picks one of the equally labelled buttons, one pair per use; only the use
		// answered "Acconsento" ends up in _USI_ACCETTATI below.
		ospite.tocca("Accetto").tocca("Acconsento", 1).tocca("Non acconsento", 2).tocca("Invia");

		assertTrue(ospite.testi().toString(), ospite.testi().contains("Entra nel congresso"));
		String utente = Percorsi.alServer("partecipanti.do?_ID_EVENTO=1&_EMAIL=anna.neri@example.com");
		// c_1 is where the server keeps the "Ente di appartenenza" value.
		assertTrue(utente, utente.contains("<_USI_ACCETTATI>11</_USI_ACCETTATI>") && utente.contains("<c_1>ASL Roma</c_1>"));
	}

	@Test
	public void theReleaseSendsOnlyWhenAcceptedWithEveryUseAnswered() throws Exception {
		// With one use left unanswered "Invia" does nothing; after answering it, "Non accetto"
		// also blocks sending.
		Ospite ospite = allaLiberatoria().tocca("Accetto").tocca("Acconsento", 1).tocca("Invia");
		assertEquals(LiberatoriaActivity.class, ospite.attuale().getClass());
		ospite.tocca("Acconsento", 2).tocca("Non accetto").tocca("Invia");
		assertEquals(LiberatoriaActivity.class, ospite.attuale().getClass());
		assertEquals("<data/>", Percorsi.alServer("partecipanti.do?_EMAIL=anna.neri@example.com"));

		// Accepting again with both uses answered sends both, joined by a comma.
		ospite.tocca("Accetto").tocca("Invia");
		assertTrue(Percorsi.alServer("partecipanti.do?_EMAIL=anna.neri@example.com").contains("<_USI_ACCETTATI>11,12</_USI_ACCETTATI>"));
	}

	@Test
	public void personalDataShowsTheUserAndGroupsAddsACodeAndLogsOut() {
		Ospite ospite = Percorsi.nellEvento().tocca("Dati personali");
		assertTrue(ospite.testi().containsAll(List.of("Mario", "Rossi", "mario.rossi@example.com")));
		assertEquals(List.of("Congressisti"), gruppi(ospite, R.id.dati_lista_si));
		assertEquals(List.of("Workshop di ecografia"), gruppi(ospite, R.id.dati_lista_no));

		// CODICE2 belongs to the workshop group, which moves from the unsubscribed list to the
		// subscribed one.
		ospite.tocca("Aggiungi").scrivi("Accesscode", "CODICE2").tocca("Conferma");
		assertEquals(List.of("Congressisti", "Workshop di ecografia"), gruppi(ospite, R.id.dati_lista_si));

		ospite.tocca("Esci").tocca("OK");
		// Logging out returns to the start-up ad, and the next login shows the form again, so the
		// saved login is gone.
		assertEquals(AdsActivity.class, ospite.attuale().getClass());
		assertEquals(LoginActivity.class, ospite.tocca("Entra").attuale().getClass());
		assertFalse(ospite.testi().contains("Entra nel congresso"));
	}

	/**
	 * The multi-event stand-in with the app's login switched on as the backend's owner would
	 * (a write to apps.do), and the app's login form past the start-up ad.
	 */
	private Ospite alLoginDellApp() throws Exception {
		server.close();
		server = AvvioApp.avviaServer(false);
		// Writes _F_LOGIN=1 to the app's record gr_id=1 through the same query path used for
		// reads, before the login form is opened.
		Percorsi.alServer("apps.do?fun=upd&!nativeeditor_status=updated&gr_id=1&_F_LOGIN=1");
		return alLogin();
	}

	@Test
	public void theAppsLoginOpensTheHubAndTheNextStartLogsInByItself() throws Exception {
		Ospite ospite = alLoginDellApp().scrivi("Email", "mario.rossi@example.com").scrivi("Password", "prova").tocca("Accedi");
		// The app's login shows a dialog whose "OK" leads to AppActivity; the next start goes
		// there with no form.
		assertEquals(AppActivity.class, ospite.tocca("OK").attuale().getClass());

		assertEquals(AppActivity.class, alLogin().attuale().getClass());
	}

	@Test
	public void theAppRefusesAWrongPassword() throws Exception {
		Ospite ospite = alLoginDellApp().scrivi("Email", "mario.rossi@example.com").scrivi("Password", "sbagliata").tocca("Accedi");
		assertEquals("Accesso non consentito", ShadowToast.getTextOfLatestToast());
		assertEquals(LoginActivity.class, ospite.attuale().getClass());
	}

	@Test
	public void theAppsRegistrationSendsItsExtraFieldAndAcceptedUseAndLogsIn() throws Exception {
		Ospite ospite = alLoginDellApp().tocca("Registrati").scrivi("Nome", "Anna").scrivi("Cognome", "Neri")
				.scrivi("Email", "anna.neri@example.com").scrivi("Password", "segreta").scrivi("Ripeti password", "segreta")
				.scrivi("Professione", "Infermiera").tocca("Registrati");
		assertTrue(ospite.testi().contains("Iscrizione alla newsletter della società scientifica. "));

		assertEquals(AppActivity.class, ospite.tocca("Accetto").tocca("Acconsento").tocca("Invia").tocca("OK").attuale().getClass());
		String utente = Percorsi.alServer("partecipanti_app.do?_EMAIL=anna.neri@example.com&_PASSWORD=segreta");
		assertTrue(utente, utente.contains("<c_10>Infermiera</c_10>") && utente.contains("<_USI_ACCETTATI>21</_USI_ACCETTATI>"));
	}

	@Test
	public void theAppsAccessCodeRegistersTheUserAndAnEventsCodeIsRefused() throws Exception {
		// The event's code CODICE1 is refused here, as CODICE3 was on the event's form.
		Ospite ospite = alLoginDellApp().scrivi("Accesscode", "CODICE1").tocca("Accedi");
		assertEquals("Accesscode non autorizzato", ShadowToast.getTextOfLatestToast());

		ospite.scrivi("Accesscode", "NEWS2").tocca("Accedi").scrivi("Nome", "Anna").scrivi("Cognome", "Neri")
				.scrivi("Email", "anna.neri@example.com").scrivi("Password", "segreta").scrivi("Ripeti password", "segreta").tocca("Salva");
		assertEquals(AppActivity.class, ospite.tocca("OK").attuale().getClass());
		String utente = Percorsi.alServer("partecipanti_app.do?_EMAIL=anna.neri@example.com&_PASSWORD=segreta");
		assertTrue(utente, utente.contains("<_ACCESSCODE>NEWS2</_ACCESSCODE>"));
	}

	@Test
	public void inTheHubAnAddedCodeReopensThePersonalDataAndAnEventsCodeIsRefused() throws Exception {
		server.close();
		// Started with false but without the apps.do write, since nelHubConMario reaches the hub
		// by its own path.
		server = AvvioApp.avviaServer(false);
		Ospite ospite = Percorsi.nelHubConMario().tocca("Dati personali");
		assertEquals(List.of("Soci"), gruppi(ospite, R.id.dati_lista_si));

		ospite.tocca("Aggiungi").scrivi("Accesscode", "NEWS2").tocca("Conferma");
		assertEquals(List.of("Soci", "Newsletter"), gruppi(ospite, R.id.dati_lista_si));

		ospite.tocca("Aggiungi").scrivi("Accesscode", "CODICE1").tocca("Conferma");
		// In the personal-data dialog an event's code gets "non disponibile" rather than the login
		// form's "non autorizzato".
		assertEquals("Accesscode non disponibile", ShadowToast.getTextOfLatestToast());
	}
}
