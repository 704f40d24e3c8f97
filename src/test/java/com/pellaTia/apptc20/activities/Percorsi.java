package com.pellaTia.apptc20.activities;

import esempio.Ospite;

/** The ways from the launcher to the screens that several tests start from. */
final class Percorsi {

	private Percorsi() {
	}

	/**
	 * The single-event app (stand-in started single), logged in as Mario Rossi, in its event,
	 * its first help closed.
	 */
	static Ospite nellEvento() {
		return new Ospite().avvia(PreLoginActivity.class).tocca("Entra")
				.scrivi("Email", "mario.rossi@example.com").scrivi("Password", "prova")
				.tocca("Accedi").tocca("Entra nel congresso").indietro();
	}

	/** The multi-event app (stand-in started multi), past its start-up ads, on the hub, its help closed. */
	static Ospite nelHub() {
		return new Ospite().avvia(PreLoginActivity.class).tocca("Entra").tocca("OK").indietro();
	}

	/** What the stand-in server answers to a read, e.g. "androidtoken.do?_ID_EVENTO=1": checks of what the app wrote. */
	static String alServer(String richiesta) throws java.io.IOException {
		try (java.io.InputStream in = new java.net.URL("http://127.0.0.1:8765/" + richiesta).openStream()) {
			return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
		}
	}
}
