package esempio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part, as Android does it for the app: starts the launcher activity, runs the main
 * looper while the app's background work goes on, builds each activity the app starts, hands a
 * finished activity's result back to the one that started it for a result, and reads the screen.
 * The user's part: typing into a field, tapping a text, sliding the side menu open or scrolling a
 * list to find it, tapping an entry of the action bar's menu or of a drop-down list, touching a
 * point of the screen, the keyboard's action key, the back key. A shown dialog is read and tapped
 * before the screen under it.
 * Intents that no activity of the app answers (browser, viewer, share) are kept in esterni.
 */
public class Ospite {

	private final List<Activity> pila = new ArrayList<Activity>();
	private final List<Integer> richieste = new ArrayList<Integer>();
	private EditText campo;
	/** The intents the app started for other apps, in turn. */
	public final List<Intent> esterni = new ArrayList<Intent>();

	/** Starts the activity that the launcher starts, and lets the app run until it is quiet. */
	public Ospite avvia(Class<? extends Activity> launcher) {
		// the device's audio player: an audio stream that the app opens is ready at once and lasts a minute
		ShadowMediaPlayer.setMediaInfoProvider(fonte -> new ShadowMediaPlayer.MediaInfo(60000, 0));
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

	/**
	 * The back key: closes the shown dialog, else goes back on the current screen, to the screen
	 * part it stacked before if any (as Android does; Robolectric's Activity only finishes); then waits.
	 */
	public Ospite indietro() {
		if (dialogo() != null) {
			dialogo().onBackPressed();
		} else if (attuale().getFragmentManager().getBackStackEntryCount() == 0
				|| !attuale().getFragmentManager().popBackStackImmediate()) {
			attuale().onBackPressed();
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
		if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null) {
			// every row of a list, also those below the screen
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

	/**
	 * Types into the shown field with this hint (an empty hint: the first empty field that has
	 * none), as a user would.
	 */
	public Ospite scrivi(String suggerimento, String testo) {
		View v = trova(finestra(), suggerimento);
		if (!(v instanceof EditText)) {
			throw new IllegalStateException("Nessun campo \"" + suggerimento + "\" su " + attuale().getClass().getSimpleName());
		}
		((EditText) v).setText(testo);
		campo = (EditText) v;
		return this;
	}

	/** The keyboard's action key (send, search) on the field typed into last; then waits. */
	public Ospite invio() {
		campo.onEditorAction(EditorInfo.IME_ACTION_DONE);
		return attendi();
	}

	/** Taps the first shown view with this text, as a user would, and waits. */
	public Ospite tocca(String testo) {
		View v = trova(finestra(), testo);
		if (v == null && dialogo() != null) {
			v = scorriFinoA(finestra(), testo);
		}
		MenuItem voce = v == null && dialogo() == null ? voce(shadowOf(attuale()).getOptionsMenu(), testo) : null;
		if (voce != null) {
			// an entry of the action bar's menu or of one of its submenus: the user opens it and taps it
			((MenuBuilder) shadowOf(attuale()).getOptionsMenu()).performItemAction(voce, 0);
			return attendi();
		}
		if (v == null && dialogo() == null && scegli(attuale().getWindow().getDecorView(), testo)) {
			return attendi();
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
		if (v.getParent() instanceof android.widget.AdapterView) {
			android.widget.AdapterView<?> lista = (android.widget.AdapterView<?>) v.getParent();
			int pos = lista.getPositionForView(v);
			lista.performItemClick(v, pos, lista.getItemIdAtPosition(pos));
		} else {
			v.performClick();
		}
		return attendi();
	}

	/** The shown entry with this title in the menu or its submenus, or null. */
	private static MenuItem voce(Menu menu, String testo) {
		for (int i = 0; menu != null && i < menu.size(); i++) {
			MenuItem m = menu.getItem(i);
			MenuItem trovata = !m.isVisible() ? null : testo.equals(String.valueOf(m.getTitle())) ? m : voce(m.getSubMenu(), testo);
			if (trovata != null) {
				return trovata;
			}
		}
		return null;
	}

	/** An entry of a shown drop-down list: the user opens the list and picks the entry; false if none. */
	private static boolean scegli(View v, String testo) {
		if (v instanceof Spinner && v.getVisibility() == View.VISIBLE) {
			Spinner tendina = (Spinner) v;
			for (int i = 0; i < tendina.getCount(); i++) {
				if (trova(tendina.getAdapter().getView(i, null, tendina), testo) != null) {
					tendina.setSelection(i);
					return true;
				}
			}
		}
		for (int i = 0; v instanceof ViewGroup && v.getVisibility() == View.VISIBLE && i < ((ViewGroup) v).getChildCount(); i++) {
			if (scegli(((ViewGroup) v).getChildAt(i), testo)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Touches the current screen at this point (pixels from its top left corner), as a user
	 * touches what a view draws itself; the screen is drawn first, as the user sees it once it
	 * is still (a side menu that closes slides away).
	 */
	public Ospite toccaPunto(float x, float y) {
		View schermo = attuale().getWindow().getDecorView();
		Canvas tela = new Canvas(Bitmap.createBitmap(schermo.getWidth(), schermo.getHeight(), Bitmap.Config.ARGB_8888));
		for (int fotogramma = 0; fotogramma < 30; fotogramma++) {
			schermo.draw(tela);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		long t = SystemClock.uptimeMillis();
		schermo.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		schermo.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		return attendi();
	}

	private View scorriFinoA(View v, String testo) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (v instanceof ListView && ((ListView) v).getAdapter() != null) {
			ListView lista = (ListView) v;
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
		if (v instanceof TextView && !testo.isEmpty() && testo.equals(((TextView) v).getText().toString())
				|| v instanceof EditText && testo.equals(Objects.toString(((TextView) v).getHint(), "").trim())
						&& (!testo.isEmpty() || ((TextView) v).length() == 0)) {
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
