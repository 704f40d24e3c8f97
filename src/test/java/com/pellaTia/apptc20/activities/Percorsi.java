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
		return nellEvento("mario.rossi@example.com");
	}

	/** The same, logged in as this user of the stand-in's data. */
	static Ospite nellEvento(String email) {
		// "Entra nel congresso" shows the event's first help, and the back closes it.
		return new Ospite().avvia(PreLoginActivity.class).tocca("Entra")
				.scrivi("Email", email).scrivi("Password", "prova")
				.tocca("Accedi").tocca("Entra nel congresso").indietro();
	}

	/** The single-event app's exhibitors (ESPOSITORI), opened on their categories. */
	static Ospite negliEspositori() {
		return nellEvento().tocca("Espositori");
	}

	/** The single-event app's photo manager (FOTO_MANAGER): its rolls and the exhibitors' galleries. */
	static Ospite nelFotoManager() {
		return nellEvento().tocca("Le mie foto");
	}

	/** The single-event app's programme, from the side menu and past its ad, logged in as this user. */
	static Ospite nelProgramma(String email) {
		// The programme's ad comes first; "Vai al programma" passes it.
		return nellEvento(email).tocca("Programma").tocca("Vai al programma");
	}

	/** The multi-event app, in the stand-in's one-day event that runs today, on its programme. */
	static Ospite nelProgrammaDiOggi() {
		return nelHub().tocca("Eventi").tocca("Giornata di Geriatria").tocca("Programma della giornata");
	}

	/** The single-event app in its event (see nellEvento), on the new programme's menu (the drawer's "Programma scientifico"). */
	static Ospite nelProgrammaNuovo() {
		return nellEvento().tocca("Programma scientifico");
	}

	/** The multi-event app (stand-in started multi), past its start-up ads, on the hub, its help closed. */
	static Ospite nelHub() {
		// OK closes the last start-up ad, and the back closes the hub's help.
		return new Ospite().avvia(PreLoginActivity.class).tocca("Entra").tocca("OK").indietro();
	}

	/** The multi-event app, from the hub in the event whose menu is the bottom panel (no login), the panel open. */
	static Ospite nellEventoColPannello() {
		return nelHub().tocca("Eventi").tocca("Giornate Romane di Cardiologia");
	}

	/** The hub, logged in to the app as Mario Rossi through its personal-data dialog. */
	static Ospite nelHubConMario() {
		// Saving the dialog logs in to the app itself, not to an event.
		return nelHub().tocca("Dati personali").scrivi("Email", "mario.rossi@example.com")
				.scrivi("Password", "prova").tocca("Salva");
	}

	/** What the stand-in server answers to a read, e.g. "androidtoken.do?_ID_EVENTO=1": checks of what the app wrote. */
	static String alServer(String richiesta) throws java.io.IOException {
		// This is the same server the tests start. The answer is read whole as UTF-8, and the
		// stream is closed even when reading fails.
		try (java.io.InputStream in = new java.net.URL("http://127.0.0.1:8765/" + richiesta).openStream()) {
			return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
		}
	}

	/** In the event (nellEvento), the map opened from a place of a category of the places section. */
	static Ospite sullaMappa(String categoria, String luogo) {
		return nellEvento().tocca("Luoghi").tocca(categoria).tocca(luogo);
	}

	/** In the event (nellEvento), an e-poster's page reached through its topic. */
	static Ospite alPoster(String topic, String poster) {
		return nellEvento().tocca("E-poster").tocca(topic).tocca(poster);
	}

	/** In the event (nellEvento), the documents section's row of one kind (e.g. "Video (2)"). */
	static Ospite neiDocumenti(String riga) {
		return nellEvento().tocca("Documenti").tocca(riga);
	}
}
