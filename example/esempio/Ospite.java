package esempio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsSpinner;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part, as Android does it for the app: starts the launcher activity, runs the main
 * looper while the app's background work goes on, builds each activity the app starts, hands a
 * finished activity's result back to the one that started it for a result, and reads the screen.
 * The user's part: typing into a field, tapping a text (or a control's description), sliding the
 * side menu open or scrolling a list or a spinner to find it, the back key, leaving the app a
 * moment (pausa), waiting on a screen (aspetta). A shown dialog is read and tapped before the screen under it.
 * Intents that no activity of the app answers (browser, viewer, share) are kept in esterni.
 * The Enter key goes to the field that has the focus; a scan asked of the scanner app (the camera
 * is a device) waits in esterni until scansiona hands its result back.
 */
public class Ospite {

	private final List<Activity> pila = new ArrayList<Activity>();
	private final List<Integer> richieste = new ArrayList<Integer>();
	/** The intents the app started for other apps, in turn. */
	public final List<Intent> esterni = new ArrayList<Intent>();
	/** The action of zxing's scan request (IntentIntegrator), answered by the scanner app. */
	private static final String SCANSIONE = "com.google.zxing.client.android.SCAN";

	/** Starts the activity that the launcher starts, and lets the app run until it is quiet. */
	public Ospite avvia(Class<? extends Activity> launcher) {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		pila.add(Robolectric.buildActivity(launcher, intent).setup().get());
		richieste.add(-1);
		return attendi();
	}

	public Activity attuale() {
		return pila.get(pila.size() - 1);
	}

	/** Runs the main looper and the background tasks until nothing is left for 20 s at most. */
	public Ospite attendi() {
		long fine = System.currentTimeMillis() + 20000;
		int quieti = 0;
		while (quieti < 4 && System.currentTimeMillis() < fine) {
			// the app's clock goes on as the real one does, so frames are drawn and delays pass
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			boolean cambiato = segui();
			ThreadPoolExecutor sfondo = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
			if (cambiato || sfondo.getActiveCount() > 0 || !sfondo.getQueue().isEmpty()) {
				quieti = 0;
			} else {
				quieti++;
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		return this;
	}

	/** Builds the activities the app started and closes the finished ones; true if any. */
	private boolean segui() {
		boolean cambiato = false;
		ShadowActivity ombra = shadowOf(attuale());
		ShadowActivity.IntentForResult avviata = ombra.getNextStartedActivityForResult();
		if (avviata != null && SCANSIONE.equals(avviata.intent.getAction())) {
			esterni.add(avviata.intent);
			avviata = null;
		}
		if (avviata != null && avviata.intent.getComponent() != null) {
			pila.add(Robolectric.buildActivity(classe(avviata.intent), avviata.intent).setup().get());
			richieste.add(avviata.requestCode);
			cambiato = true;
		} else if (avviata != null) {
			esterni.add(avviata.intent);
		}
		Activity cima = attuale();
		if (pila.size() > 1 && (cima.isFinishing() || cima.isDestroyed())) {
			ShadowActivity finita = shadowOf(cima);
			int richiesta = richieste.remove(pila.size() - 1);
			pila.remove(pila.size() - 1);
			if (richiesta >= 0) {
				shadowOf(attuale()).receiveResult(cima.getIntent(), finita.getResultCode(), finita.getResultIntent());
			}
			cambiato = true;
		} else if (pila.size() > 1 && pila.get(pila.size() - 2).isFinishing()) {
			pila.remove(pila.size() - 2);
			richieste.remove(richieste.size() - 2);
			cambiato = true;
		}
		return cambiato;
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> classe(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The dialog shown over the current screen, or null. */
	public Dialog dialogo() {
		Dialog d = ShadowDialog.getLatestDialog();
		if (d == null || !d.isShowing()) {
			return null;
		}
		Context c = d.getContext();
		while (c instanceof ContextWrapper && !(c instanceof Activity)) {
			c = ((ContextWrapper) c).getBaseContext();
		}
		return c == attuale() ? d : null;
	}

	/** What the user sees: the shown dialog, else the current screen. */
	private View finestra() {
		return dialogo() != null ? dialogo().getWindow().getDecorView() : attuale().getWindow().getDecorView();
	}

	/** The texts that the current screen shows, in the order of its views (a shown dialog's first). */
	public List<String> testi() {
		List<String> testi = new ArrayList<String>();
		if (dialogo() != null) {
			raccogli(dialogo().getWindow().getDecorView(), testi);
		}
		raccogli(attuale().getWindow().getDecorView(), testi);
		return testi;
	}

	/** The back key: closes the shown dialog, else goes back on the current screen; then waits. */
	public Ospite indietro() {
		if (dialogo() != null) {
			dialogo().onBackPressed();
		} else {
			attuale().onBackPressed();
		}
		return attendi();
	}

	/** The user leaves the app a moment and comes back: the current activity is paused and resumed; then waits. */
	public Ospite pausa() {
		ReflectionHelpers.callInstanceMethod(Activity.class, attuale(), "performPause");
		ReflectionHelpers.callInstanceMethod(Activity.class, attuale(), "performResume",
				ReflectionHelpers.ClassParameter.from(boolean.class, false), ReflectionHelpers.ClassParameter.from(String.class, "ospite"));
		return attendi();
	}

	/** The user waits these seconds on the screen, while the app's timers run; then waits. */
	public Ospite aspetta(int secondi) {
		for (int i = 0; i < secondi * 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		return attendi();
	}

	private static void raccogli(View v, List<String> testi) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			testi.add(((TextView) v).getText().toString());
		}
		if (v instanceof AdapterView && !(v instanceof AbsSpinner) && ((AdapterView<?>) v).getAdapter() != null) {
			// every row of a list, also those below the screen (a spinner shows its choice)
			Adapter righe = ((AdapterView<?>) v).getAdapter();
			for (int i = 0; i < righe.getCount(); i++) {
				raccogli(righe.getView(i, null, (ViewGroup) v), testi);
			}
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				raccogli(((ViewGroup) v).getChildAt(i), testi);
			}
		}
	}

	/** Types into the shown field with this hint, as a user would. */
	public Ospite scrivi(String suggerimento, String testo) {
		View v = trova(finestra(), suggerimento);
		if (!(v instanceof EditText)) {
			throw new IllegalStateException("Nessun campo \"" + suggerimento + "\" su " + attuale().getClass().getSimpleName());
		}
		v.requestFocus();
		((EditText) v).setText(testo);
		return this;
	}

	/** The Enter key of the keyboard, on the field that has the focus; then waits. */
	public Ospite invio() {
		View campo = finestra().findFocus();
		if (campo == null) {
			throw new IllegalStateException("Nessun campo attivo su " + attuale().getClass().getSimpleName());
		}
		campo.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		campo.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		return attendi();
	}

	/** The scanner app reads this code and hands it back, as zxing's IntentIntegrator returns it; then waits. */
	public Ospite scansiona(String contenuto) {
		for (int i = esterni.size() - 1; i >= 0; i--) {
			if (SCANSIONE.equals(esterni.get(i).getAction())) {
				Intent letto = new Intent(SCANSIONE).putExtra("SCAN_RESULT", contenuto).putExtra("SCAN_RESULT_FORMAT", "QR_CODE");
				shadowOf(attuale()).receiveResult(esterni.get(i), Activity.RESULT_OK, letto);
				return attendi();
			}
		}
		throw new IllegalStateException("Nessuna scansione chiesta su " + attuale().getClass().getSimpleName());
	}

	/** Taps the first shown view with this text, as a user would, and waits. */
	public Ospite tocca(String testo) {
		View v = trova(finestra(), testo);
		if (v == null && dialogo() != null) {
			v = scorriFinoA(finestra(), testo);
		}
		DrawerLayout cassetto = (DrawerLayout) attuale().findViewById(com.pellaTia.apptc20.commons.R.id.drawer_layout);
		if (v == null && cassetto != null && dialogo() == null) {
			// not on the screen: the user slides the side menu open and looks there
			cassetto.openDrawer(Gravity.LEFT);
			for (int fotogramma = 0; fotogramma < 30 && !cassetto.isDrawerOpen(Gravity.LEFT); fotogramma++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
				cassetto.computeScroll();
			}
			cassetto.requestLayout();
			shadowOf(Looper.getMainLooper()).idle();
			v = trova(attuale().getWindow().getDecorView(), testo);
		}
		if (v == null && dialogo() == null) {
			// a row further down a list: the user scrolls to it
			v = scorriFinoA(attuale().getWindow().getDecorView(), testo);
		}
		if (v == null) {
			throw new IllegalStateException("Nessun \"" + testo + "\" su " + attuale().getClass().getSimpleName() + ": " + testi());
		}
		while (!v.isClickable() && v.getParent() instanceof View && !(v.getParent() instanceof android.widget.AdapterView)) {
			v = (View) v.getParent();
		}
		if (v.getParent() instanceof android.widget.AdapterView && !v.isClickable()) {
			android.widget.AdapterView<?> lista = (android.widget.AdapterView<?>) v.getParent();
			int pos = lista.getPositionForView(v);
			lista.performItemClick(v, pos, lista.getItemIdAtPosition(pos));
		} else if (v.isEnabled()) {
			// a row that takes its own clicks gets the tap, as does a control; a disabled one ignores it
			v.performClick();
		}
		return attendi();
	}

	private View scorriFinoA(View v, String testo) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null) {
			AdapterView<?> lista = (AdapterView<?>) v;
			for (int i = 0; i < lista.getAdapter().getCount(); i++) {
				if (trova(lista.getAdapter().getView(i, null, lista), testo) != null) {
					lista.setSelection(i);
					shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
					return trova(lista, testo);
				}
			}
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View trovata = scorriFinoA(((ViewGroup) v).getChildAt(i), testo);
				if (trovata != null) {
					return trovata;
				}
			}
		}
		return null;
	}

	private static View trova(View v, String testo) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (v.getContentDescription() != null && testo.contentEquals(v.getContentDescription())) {
			return v;
		}
		if (v instanceof TextView && (testo.equals(((TextView) v).getText().toString())
				|| v instanceof EditText && testo.equals(String.valueOf(((TextView) v).getHint())))) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View trovata = trova(((ViewGroup) v).getChildAt(i), testo);
				if (trovata != null) {
					return trovata;
				}
			}
		}
		return null;
	}
}
