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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host's part, as Android does it for the app: starts the launcher activity, runs the main
 * looper while the app's background work goes on, builds each activity the app starts, hands a
 * finished activity's result back to the one that started it for a result, and reads the screen.
 * The user's part: typing into a field, tapping a text, sliding the side menu open or scrolling a
 * list to find it, the back key. A shown dialog is read and tapped before the screen under it.
 * Intents that no activity of the app answers (browser, viewer, share) are kept in esterni.
 */
public class Ospite {

	private final List<Activity> pila = new ArrayList<Activity>();
	private final List<Integer> richieste = new ArrayList<Integer>();
	/** The intents the app started for other apps, in turn. */
	public final List<Intent> esterni = new ArrayList<Intent>();
	private EditText ultimoCampo;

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
			boolean cambiato = segui() | scorreCassetto();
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

	/** The side menu slides on (closing after a choice) as the display's frames make it; true while it moves. */
	private boolean scorreCassetto() {
		DrawerLayout cassetto = (DrawerLayout) attuale().findViewById(com.pellaTia.apptc20.commons.R.id.drawer_layout);
		if (cassetto == null) {
			return false;
		}
		int prima = bordi(cassetto);
		cassetto.computeScroll();
		return bordi(cassetto) != prima;
	}

	private static int bordi(ViewGroup gruppo) {
		int somma = 0;
		for (int i = 0; i < gruppo.getChildCount(); i++) {
			somma += gruppo.getChildAt(i).getLeft();
		}
		return somma;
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
	 * The back key: closes the shown dialog, else goes back on the current screen (to the screen's
	 * previous part first, as Android's Activity does: Robolectric's only finishes); then waits.
	 */
	public Ospite indietro() {
		if (dialogo() != null) {
			dialogo().onBackPressed();
		} else if (!attuale().getFragmentManager().popBackStackImmediate()) {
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

	/** Types into the shown field with this hint (an empty one: the field that has none), as a user would. */
	public Ospite scrivi(String suggerimento, String testo) {
		View v = trova(finestra(), suggerimento.isEmpty() ? null : suggerimento);
		if (!(v instanceof EditText)) {
			throw new IllegalStateException("Nessun campo \"" + suggerimento + "\" su " + attuale().getClass().getSimpleName());
		}
		((EditText) v).setText(testo);
		ultimoCampo = (EditText) v;
		return this;
	}

	/** The keyboard's action key (send, search) on the field last typed into, and waits. */
	public Ospite invio() {
		ultimoCampo.onEditorAction(ultimoCampo.getImeOptions() & EditorInfo.IME_MASK_ACTION);
		return attendi();
	}

	/** Ticks the check box (such as a star) in the row that shows this text, as a user would, and waits. */
	public Ospite spunta(String testo) {
		View v = trova(finestra(), testo);
		if (v == null) {
			v = scorriFinoA(finestra(), testo);
		}
		View casella = null;
		for (; v != null && casella == null && v.getParent() instanceof View && !(v.getParent() instanceof AdapterView); v = (View) v.getParent()) {
			casella = casella((View) v.getParent());
		}
		if (casella == null) {
			throw new IllegalStateException("Nessuna casella accanto a \"" + testo + "\": " + testi());
		}
		casella.performClick();
		return attendi();
	}

	private static View casella(View v) {
		if (v instanceof CompoundButton && v.getVisibility() == View.VISIBLE) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View trovata = casella(((ViewGroup) v).getChildAt(i));
			if (trovata != null) {
				return trovata;
			}
		}
		return null;
	}

	/**
	 * Taps the screen at this point (pixels of the window), where a view draws what it shows
	 * itself (a grid), as a user would: the frame is drawn first, as the display does, then the
	 * finger goes down and up there; waits.
	 */
	public Ospite toccaPunto(float x, float y) {
		View schermo = finestra();
		schermo.draw(new Canvas(Bitmap.createBitmap(schermo.getWidth(), schermo.getHeight(), Bitmap.Config.ARGB_8888)));
		long ora = SystemClock.uptimeMillis();
		for (int azione : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			MotionEvent evento = MotionEvent.obtain(ora, ora, azione, x, y, 0);
			schermo.dispatchTouchEvent(evento);
			evento.recycle();
		}
		return attendi();
	}

	/** Taps the first shown view with this text, as a user would, and waits. */
	public Ospite tocca(String testo) {
		View v = trova(finestra(), testo);
		if (v == null && dialogo() != null) {
			v = scorriFinoA(finestra(), testo);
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

	/** Picks the row with this text in a shown drop-down list (a spinner), as a user would; true if one has it. */
	private static boolean scegli(View v, String testo) {
		if (v.getVisibility() != View.VISIBLE) {
			return false;
		}
		if (v instanceof Spinner && ((Spinner) v).getAdapter() != null) {
			Spinner tendina = (Spinner) v;
			for (int i = 0; i < tendina.getAdapter().getCount(); i++) {
				if (trova(tendina.getAdapter().getView(i, null, tendina), testo) != null) {
					tendina.setSelection(i);
					return true;
				}
			}
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (scegli(((ViewGroup) v).getChildAt(i), testo)) {
					return true;
				}
			}
		}
		return false;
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
		boolean cercata;
		if (testo == null) {
			// the field without a hint (a blank one only frames an icon)
			cercata = v instanceof EditText && (((EditText) v).getHint() == null || ((EditText) v).getHint().toString().trim().isEmpty());
		} else {
			// a text, a field's hint, or an icon's description, as a screen reader reads it
			cercata = v instanceof TextView && testo.equals(((TextView) v).getText().toString())
					|| v instanceof EditText && testo.equals(String.valueOf(((TextView) v).getHint()))
					|| testo.equals(String.valueOf(v.getContentDescription()));
		}
		if (cercata) {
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
