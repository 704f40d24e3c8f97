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

	/** The single-event app in its event (see nellEvento), on the new programme's menu (the drawer's "Programma scientifico"). */
	static Ospite nelProgrammaNuovo() {
		return nellEvento().tocca("Programma scientifico");
	}

	/** The multi-event app (stand-in started multi), past its start-up ads, on the hub, its help closed. */
	static Ospite nelHub() {
		return new Ospite().avvia(PreLoginActivity.class).tocca("Entra").tocca("OK").indietro();
	}
}
