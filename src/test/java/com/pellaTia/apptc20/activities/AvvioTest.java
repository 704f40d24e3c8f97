/*
 * Two start-up paths from the pre-login screen are walked through, each against its own local
 * server opened in try-with-resources so that it closes even when an assertion fails. With the
 * multi-event configuration the user passes the start-up ad and lands on the hub. With the
 * single-event configuration the user logs in and enters the event.
 */
package com.pellaTia.apptc20.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import esempio.AvvioApp;
import esempio.Ospite;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start from the launcher against the stand-in server, as a user goes through it. */
@RunWith(RobolectricTestRunner.class)
public class AvvioTest {

	@Test
	public void multiEventAppReachesTheHubWithTheAppMenu() throws Exception {
		// The flag passed to avviaServer picks the configuration. Here false leads to the hub,
		// while true in the next test leads to the login and the event home.
		try (AutoCloseable server = AvvioApp.avviaServer(false)) {
			Ospite ospite = new Ospite().avvia(PreLoginActivity.class);
			// The first screen after the launcher is an ad, not the hub. Entra dismisses it and OK
			// closes the ad that follows it.
			assertEquals(AdsActivity.class, ospite.attuale().getClass());
			ospite.tocca("Entra").tocca("OK");

			assertEquals(AppActivity.class, ospite.attuale().getClass());
			List<String> testi = ospite.testi();
			assertTrue(testi.toString(), testi.containsAll(List.of("Eventi", "Informazioni", "Sito dell'associazione", "Le nostre sedi")));
		}
	}

	@Test
	public void singleEventAppOpensTheEventHomeAfterLogin() throws Exception {
		try (AutoCloseable server = AvvioApp.avviaServer(true)) {
			// In this configuration Entra on the pre-login screen opens the login form, not an ad.
			Ospite ospite = new Ospite().avvia(PreLoginActivity.class).tocca("Entra");
			assertEquals(LoginActivity.class, ospite.attuale().getClass());
			ospite.scrivi("Email", "mario.rossi@example.com").scrivi("Password", "prova").tocca("Accedi");
			ospite.tocca("Entra nel congresso");

			assertEquals(ContainerActivity.class, ospite.attuale().getClass());
			assertTrue(ospite.testi().contains("Congresso Nazionale di Medicina Interna"));
		}
	}
}
