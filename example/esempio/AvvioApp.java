package esempio;

import com.pellaTia.apptc20.activities.PreLoginActivity;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app from its launcher under Robolectric and prints each screen it reaches and the
 * texts it shows. System properties: "tocca" lists what the user does in turn, comma-separated: a
 * text to tap, "hint=text" to type, or a bracketed key (the README lists them: "[indietro]" is the
 * back key, "[invio]" the Enter key, "[XxY]" a touch at that point, "[tieni]text" a long press,
 * "[spunta]text", "[foto]n", "[pizzico]", "[scorri]", "[su]", "[giu]", "[cerca]text", "[aggiorna]",
 * "[attesa N]", "[pausa]", "[ruota]", "[casa]", "[qr:code]", "[scelgo]file", "[push k=v;k=v]", "[notifica]";
 * "text[n]" taps the n-th view showing text); "singolo" starts the stand-in server as a
 * single-event backend. The stand-in server is started here unless one already answers on port
 * 8765 (the string resource indirizzo).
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
				} else if (testo.startsWith("[qr:")) {
					System.out.println("-- scansione " + testo);
					stampa(ospite.scansiona(testo.substring(4, testo.length() - 1)));
				} else if (testo.equals("[aggiorna]")) {
					System.out.println("-- aggiorno");
					stampa(ospite.aggiorna());
				} else if (testo.startsWith("[cerca]")) {
					System.out.println("-- cerco " + testo.substring(7));
					stampa(ospite.cerca(testo.substring(7)));
				} else if (testo.equals("[su]") || testo.equals("[giu]")) {
					ospite.trascinaPannello(testo.equals("[su]"));
					System.out.println("-- pannello " + testo + ": " + ((com.pellaTia.apptc20.utils.slidinguppanel.SlidingUpPanel)
							ospite.attuale().findViewById(com.pellaTia.apptc20.commons.R.id.sliding_layout)).getPanelState());
					stampa(ospite);
				} else if (testo.startsWith("[attesa ")) {
					System.out.println("-- " + testo);
					stampa(ospite.aspetta(java.time.Duration.ofSeconds(Long.parseLong(testo.replaceAll("\\D", "")))));
				} else if (testo.matches("\\[\\d+x\\d+\\]")) {
					System.out.println("-- tocco il punto " + testo);
					String[] xy = testo.substring(1, testo.length() - 1).split("x");
					stampa(ospite.toccaPunto(Float.parseFloat(xy[0]), Float.parseFloat(xy[1])));
				} else if (testo.startsWith("[spunta]")) {
					System.out.println("-- spunto \"" + testo.substring(8) + "\"");
					stampa(ospite.spunta(testo.substring(8)));
				} else if (testo.equals("[pausa]")) {
					System.out.println("-- pausa");
					stampa(ospite.pausa());
				} else if (testo.equals("[ruota]")) {
					System.out.println("-- ruoto");
					stampa(ospite.ruota());
				} else if (testo.equals("[scorri]")) {
					System.out.println("-- scorro");
					stampa(ospite.scorri());
				} else if (testo.startsWith("[tieni]")) {
					System.out.println("-- tengo premuto \"" + testo.substring(7) + "\"");
					stampa(ospite.tieni(testo.substring(7)));
				} else if (testo.equals("[pizzico]")) {
					System.out.println("-- pizzico");
					stampa(ospite.pizzica());
				} else if (testo.startsWith("[foto]")) {
					System.out.println("-- tocco la foto " + testo.substring(6));
					stampa(ospite.toccaFoto(Integer.parseInt(testo.substring(6))));
				} else if (testo.startsWith("[scelgo]")) {
					System.out.println("-- scelgo l'immagine " + testo.substring(8));
					stampa(ospite.scegli(new java.io.File(testo.substring(8))));
				} else if (testo.equals("[casa]")) {
					System.out.println("-- casa");
					stampa(ospite.casa());
				} else if (testo.equals("[notifica]")) {
					System.out.println("-- tocco la notifica");
					stampa(ospite.toccaNotifica());
				} else if (testo.startsWith("[push ")) {
					System.out.println("-- push " + testo);
					android.os.Bundle messaggio = new android.os.Bundle();
					for (String campo : testo.substring(6, testo.length() - 1).split(";")) {
						messaggio.putString(campo.substring(0, campo.indexOf('=')), campo.substring(campo.indexOf('=') + 1));
					}
					stampa(ospite.push(messaggio));
				} else if (testo.matches(".+\\[\\d+\\]")) {
					System.out.println("-- tocco \"" + testo + "\"");
					stampa(ospite.tocca(testo.substring(0, testo.lastIndexOf('[')),
							Integer.parseInt(testo.substring(testo.lastIndexOf('[') + 1, testo.length() - 1))));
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
	private static List<String> notificheStampate = new ArrayList<String>();

	private static void stampa(Ospite ospite) {
		for (; esterniStampati < ospite.esterni.size(); esterniStampati++) {
			System.out.println("-> " + ospite.esterni.get(esterniStampati));
		}
		if (toastStampati < ShadowToast.shownToastCount()) {
			toastStampati = ShadowToast.shownToastCount();
			System.out.println("!! " + ShadowToast.getTextOfLatestToast());
		}
		for (String notifica : ospite.notifiche()) {
			if (!notificheStampate.remove(notifica)) {
				System.out.println("** " + notifica);
			}
		}
		notificheStampate = ospite.notifiche();
		System.out.println("== " + ospite.attuale().getClass().getSimpleName()
				+ " \"" + ospite.attuale().getTitle() + "\"" + (ospite.dialogo() != null ? " + dialogo" : ""));
		for (String testo : ospite.testi()) {
			System.out.println("   " + testo.replace('\n', ' '));
		}
	}

	/**
	 * Starts stubs/server/StandInServer on port 8765 unless a server answers there; closing stops it
	 * once the app's background work is done.
	 */
	public static AutoCloseable avviaServer(boolean singolo) throws Exception {
		if (risponde()) {
			return () -> { };
		}
		for (long fine = System.currentTimeMillis() + 10000; ; Thread.sleep(200)) {
			try {
				HttpServer server = (HttpServer) Class.forName("StandInServer")
						.getMethod("start", int.class, java.nio.file.Path.class, boolean.class)
						.invoke(null, 8765, Paths.get("stubs/data"), singolo);
				return () -> ferma(server);
			} catch (java.lang.reflect.InvocationTargetException e) {
				// the port of the server just stopped may take a moment to be free
				if (!(e.getCause() instanceof java.net.BindException) || System.currentTimeMillis() > fine) {
					throw e;
				}
			}
		}
	}

	/** True if a server on port 8765 answers an HTTP request within a few seconds. */
	private static boolean risponde() {
		try {
			java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:8765/").openConnection();
			c.setConnectTimeout(2000);
			c.setReadTimeout(3000);
			c.getResponseCode();
			c.disconnect();
			return true;
		} catch (java.io.IOException e) {
			return false;
		}
	}

	private static void ferma(HttpServer server) throws InterruptedException {
		java.util.concurrent.ThreadPoolExecutor sfondo = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
		for (int attese = 0; attese < 100 && sfondo.getActiveCount() > 0; attese++) {
			Thread.sleep(100);
		}
		server.stop(0);
	}
}
