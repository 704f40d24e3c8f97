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
