package esempio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ThreadPoolExecutor;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;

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
 * Also the user's: picking an action bar item or a map marker by its title, tapping a photo, a
 * swipe on a pager; and the web engine's: a page that a WebView is told to load is reported loaded.
 */
public class Ospite {

	private final List<Activity> pila = new ArrayList<Activity>();
	private final List<Integer> richieste = new ArrayList<Integer>();
	/** The intents the app started for other apps, in turn. */
	public final List<Intent> esterni = new ArrayList<Intent>();
	// the page each WebView was last reported loaded
	private final Map<WebView, String> caricate = new WeakHashMap<WebView, String>();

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
			cambiato |= carica(attuale().getWindow().getDecorView());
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

	/** As the web engine does: tells the app that the page each shown WebView loads is loaded; true if any. */
	private boolean carica(View v) {
		boolean caricata = false;
		if (v instanceof WebView && v.getVisibility() == View.VISIBLE) {
			WebView pagina = (WebView) v;
			String url = shadowOf(pagina).getLastLoadedUrl();
			if (url != null && !url.equals(caricate.get(pagina))) {
				caricate.put(pagina, url);
				if (shadowOf(pagina).getWebViewClient() != null) {
					shadowOf(pagina).getWebViewClient().onPageFinished(pagina, url);
				}
				if (shadowOf(pagina).getWebChromeClient() != null) {
					shadowOf(pagina).getWebChromeClient().onProgressChanged(pagina, 100);
				}
				caricata = true;
			}
		} else if (v instanceof ViewGroup && v.getVisibility() == View.VISIBLE) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				caricata |= carica(((ViewGroup) v).getChildAt(i));
			}
		}
		return caricata;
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

	/** Types into the shown field with this hint, as a user would. */
	public Ospite scrivi(String suggerimento, String testo) {
		View v = trova(finestra(), suggerimento);
		if (!(v instanceof EditText)) {
			throw new IllegalStateException("Nessun campo \"" + suggerimento + "\" su " + attuale().getClass().getSimpleName());
		}
		((EditText) v).setText(testo);
		return this;
	}

	/** Taps the first shown view with this text, as a user would, and waits. */
	public Ospite tocca(String testo) {
		View v = trova(finestra(), testo);
		if (v == null && dialogo() != null) {
			v = scorriFinoA(finestra(), testo);
		}
		if (v == null && dialogo() == null && (scegliVoce(shadowOf(attuale()).getOptionsMenu(), testo) || toccaSegnaposto(testo))) {
			// an action bar item (a submenu's too) or a marker on the map, which shows its info window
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

	/** Picks the shown item with this title of the action bar's menu or of one of its submenus; true if found. */
	private static boolean scegliVoce(Menu menu, String titolo) {
		for (int i = 0; menu != null && i < menu.size(); i++) {
			MenuItem voce = menu.getItem(i);
			if (voce.isVisible() && titolo.equals(String.valueOf(voce.getTitle()))) {
				menu.performIdentifierAction(voce.getItemId(), 0);
				return true;
			}
			if (voce.isVisible() && voce.hasSubMenu() && scegliVoce(voce.getSubMenu(), titolo)) {
				return true;
			}
		}
		return false;
	}

	/** The map shown on the current screen (the Maps stand-in's), or null. */
	public GoogleMap mappa() {
		final GoogleMap[] mappa = new GoogleMap[1];
		for (Fragment f : attuale().getFragmentManager().getFragments()) {
			if (f instanceof MapFragment && f.isVisible()) {
				((MapFragment) f).getMapAsync(m -> mappa[0] = m);
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
		return mappa[0];
	}

	/** Taps the marker with this title on the shown map, which opens its info window; true if found. */
	private boolean toccaSegnaposto(String titolo) {
		GoogleMap mappa = mappa();
		for (Marker segnaposto : mappa != null ? mappa.getMarkers() : new ArrayList<Marker>()) {
			if (titolo.equals(segnaposto.getTitle())) {
				segnaposto.showInfoWindow();
				return true;
			}
		}
		return false;
	}

	/** Taps the n-th (from 1) shown photo that can be tapped on the current screen, and waits. */
	public Ospite toccaFoto(int n) {
		List<View> foto = new ArrayList<View>();
		raccogliFoto(attuale().getWindow().getDecorView(), foto);
		if (foto.size() < n) {
			throw new IllegalStateException("Nessuna foto " + n + " su " + attuale().getClass().getSimpleName() + ": " + foto.size());
		}
		foto.get(n - 1).performClick();
		return attendi();
	}

	private static void raccogliFoto(View v, List<View> foto) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof ImageView && v.hasOnClickListeners()) {
			foto.add(v);
		} else if (v instanceof ViewGroup && !(v instanceof AdapterView)) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				raccogliFoto(((ViewGroup) v).getChildAt(i), foto);
			}
		}
	}

	/** A swipe to the left on the shown pager: it turns to the next page; then waits. */
	public Ospite scorri() {
		ViewPager pagine = pager(finestra());
		if (pagine == null) {
			throw new IllegalStateException("Nessuna pagina da scorrere su " + attuale().getClass().getSimpleName());
		}
		pagine.setCurrentItem(pagine.getCurrentItem() + 1);
		return attendi();
	}

	private static ViewPager pager(View v) {
		if (v instanceof ViewPager && v.getVisibility() == View.VISIBLE) {
			return (ViewPager) v;
		}
		for (int i = 0; v instanceof ViewGroup && v.getVisibility() == View.VISIBLE && i < ((ViewGroup) v).getChildCount(); i++) {
			ViewPager trovato = pager(((ViewGroup) v).getChildAt(i));
			if (trovato != null) {
				return trovato;
			}
		}
		return null;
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
