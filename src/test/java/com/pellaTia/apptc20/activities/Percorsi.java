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

	/** The single-event app's exhibitors (ESPOSITORI), opened on their categories. */
	static Ospite negliEspositori() {
		return nellEvento().tocca("Espositori");
	}

	/** The single-event app's photo manager (FOTO_MANAGER): its rolls and the exhibitors' galleries. */
	static Ospite nelFotoManager() {
		return nellEvento().tocca("Le mie foto");
	}

	/** The multi-event app (stand-in started multi), past its start-up ads, on the hub, its help closed. */
	static Ospite nelHub() {
		return new Ospite().avvia(PreLoginActivity.class).tocca("Entra").tocca("OK").indietro();
	}

	/** The multi-event app, from the hub in the event whose menu is the bottom panel (no login), the panel open. */
	static Ospite nellEventoColPannello() {
		return nelHub().tocca("Eventi").tocca("Giornate Romane di Cardiologia");
	}
}
