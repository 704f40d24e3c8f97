package esempio;

import com.pellaTia.apptc20.activities.PreLoginActivity;

import com.sun.net.httpserver.HttpServer;

import java.net.Socket;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app from its launcher under Robolectric and prints each screen it reaches and the
 * texts it shows. System properties: "tocca" lists texts to tap in turn (comma-separated; a
 * "hint=text" types text into the field with that hint, "[indietro]" is the back key,
 * "[invio]" the Enter key, "[qr:code]" the scanner app's reading of a QR code, "[pausa]" leaving
 * the app and coming back, "[aspetta:N]" waiting N seconds),
 * "singolo" starts the stand-in server as a single-event backend. The stand-in server is started
 * here unless one already listens on port 8765 (the string resource indirizzo).
 */
@RunWith(RobolectricTestRunner.class)
public class AvvioApp {

	@Test
	public void avvia() throws Exception {
		AutoCloseable server = avviaServer(Boolean.getBoolean("singolo"));
		try {
			Ospite ospite = new Ospite().avvia(PreLoginActivity.class);
			stampa(ospite);
			String tocca = System.getProperty("tocca", "");
			for (String testo : tocca.isEmpty() ? new String[0] : tocca.split(",")) {
				if (testo.equals("[indietro]")) {
					System.out.println("-- indietro");
					stampa(ospite.indietro());
				} else if (testo.equals("[invio]")) {
					System.out.println("-- invio");
					stampa(ospite.invio());
				} else if (testo.equals("[pausa]")) {
					System.out.println("-- pausa");
					stampa(ospite.pausa());
				} else if (testo.startsWith("[aspetta:")) {
					System.out.println("-- aspetto " + testo);
					stampa(ospite.aspetta(Integer.parseInt(testo.substring(9, testo.length() - 1))));
				} else if (testo.startsWith("[qr:")) {
					System.out.println("-- scansione " + testo);
					stampa(ospite.scansiona(testo.substring(4, testo.length() - 1)));
				} else if (testo.contains("=")) {
					System.out.println("-- scrivo " + testo);
					ospite.scrivi(testo.substring(0, testo.indexOf('=')), testo.substring(testo.indexOf('=') + 1));
				} else {
					System.out.println("-- tocco \"" + testo + "\"");
					stampa(ospite.tocca(testo));
				}
			}
		} finally {
			server.close();
		}
	}

	private static int esterniStampati, toastStampati;

	private static void stampa(Ospite ospite) {
		for (; esterniStampati < ospite.esterni.size(); esterniStampati++) {
			System.out.println("-> " + ospite.esterni.get(esterniStampati));
		}
		if (toastStampati < ShadowToast.shownToastCount()) {
			toastStampati = ShadowToast.shownToastCount();
			System.out.println("!! " + ShadowToast.getTextOfLatestToast());
		}
		System.out.println("== " + ospite.attuale().getClass().getSimpleName()
				+ " \"" + ospite.attuale().getTitle() + "\"" + (ospite.dialogo() != null ? " + dialogo" : ""));
		for (String testo : ospite.testi()) {
			System.out.println("   " + testo.replace('\n', ' '));
		}
	}

	/** Starts stubs/server/StandInServer on port 8765 if it is free; closing stops it. */
	public static AutoCloseable avviaServer(boolean singolo) throws Exception {
		try (Socket s = new Socket("127.0.0.1", 8765)) {
			return () -> { };
		} catch (java.io.IOException libera) {
			HttpServer server = (HttpServer) Class.forName("StandInServer")
					.getMethod("start", int.class, java.nio.file.Path.class, boolean.class)
					.invoke(null, 8765, Paths.get("stubs/data"), singolo);
			return () -> server.stop(0);
		}
	}
}
