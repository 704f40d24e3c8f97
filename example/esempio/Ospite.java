package esempio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * The host's part, as Android does it for the app: starts the launcher activity, runs the main
 * looper while the app's background work goes on, builds each activity the app starts, hands a
 * finished activity's result back to the one that started it for a result, and reads the screen.
 * The user's part: typing into a field, tapping a text, sliding the side menu open or scrolling a
 * list to find it, an item of the action bar's menu, sliding the bottom panel, waiting, the back
 * key, a long press, a pinch, a tap on a picture, an image chosen in the
 * system's picker. A shown dialog is read and tapped before the screen under it. The app's own
 * views that draw themselves are drawn as a frame shows them, so their texts are read and tapped
 * where they stand.
 * Intents that no activity of the app answers (browser, viewer, share) are kept in esterni.
 * The Enter key goes to the field that has the focus; a scan asked of the scanner app (the camera
 * is a device) waits in esterni until scansiona hands its result back.
 * Also: the services the app starts are run, a push message is delivered as Google's service
 * does, the home key, the notifications shown and a tap on one.
 */
public class Ospite {

	private final List<Activity> pila = new ArrayList<Activity>();
	private final List<Integer> richieste = new ArrayList<Integer>();
	/** The intents the app started for other apps, in turn. */
	public final List<Intent> esterni = new ArrayList<Intent>();
	/** The action of zxing's scan request (IntentIntegrator), answered by the scanner app. */
	private static final String SCANSIONE = "com.google.zxing.client.android.SCAN";
	/** What each shown web view has loaded and been told it finished loading. */
	private final Map<WebView, String> pagine = new WeakHashMap<WebView, String>();

	/** Starts the activity that the launcher starts, and lets the app run until it is quiet. */
	public Ospite avvia(Class<? extends Activity> launcher) {
		nuovoProcesso();
		// the device's audio player: an audio stream that the app opens is ready at once and lasts a minute
		ShadowMediaPlayer.setMediaInfoProvider(fonte -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		pila.add(Robolectric.buildActivity(launcher, intent).setup().get());
		richieste.add(-1);
		return attendi();
	}

	/**
	 * Android starts the app in a new process, while Robolectric keeps the app's static fields of an
	 * earlier start in this JVM: the singleton behind the background refresh, which holds that
	 * start's context and screens, is stopped and dropped; so are the results that an earlier
	 * start's background work still has to hand to its screens.
	 */
	private static void nuovoProcesso() {
		ThreadPoolExecutor sfondo = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		for (int attese = 0; attese < 100 && (sfondo.getActiveCount() > 0 || !sfondo.getQueue().isEmpty()); attese++) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		try {
			Method principale = AsyncTask.class.getDeclaredMethod("getMainHandler");
			principale.setAccessible(true);
			((android.os.Handler) principale.invoke(null)).removeCallbacksAndMessages(null);
			Field centrale = CentraleNotificheDatiCambiati.class.getDeclaredField("my");
			centrale.setAccessible(true);
			if (centrale.get(null) != null) {
				((CentraleNotificheDatiCambiati) centrale.get(null)).pause();
			}
			centrale.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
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
			DrawerLayout cassetto = (DrawerLayout) attuale().findViewById(com.pellaTia.apptc20.commons.R.id.drawer_layout);
			if (cassetto != null) {
				// a frame drawn: the side menu slides on, closed once the app closes it
				cassetto.computeScroll();
			}
			boolean cambiato = segui();
			caricaPagine(attuale().getWindow().getDecorView());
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

	/** The user waits: the app's clock moves on by this much, its timers fire, then the app runs until it is quiet. */
	public Ospite aspetta(Duration tempo) {
		shadowOf(Looper.getMainLooper()).idleFor(tempo);
		return attendi();
	}

	/** Builds the activities the app started and closes the finished ones; true if any. */
	private boolean segui() {
		boolean cambiato = false;
		Intent servizio = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		if (servizio != null) {
			avviaServizio(servizio);
			cambiato = true;
		}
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

	/** The web engine's part: a page given to a shown web view finishes loading, as the app is told. */
	private void caricaPagine(View v) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof WebView) {
			ShadowWebView ombra = shadowOf((WebView) v);
			String pagina = pagina((WebView) v);
			if (pagina != null && !pagina.equals(pagine.get(v))) {
				pagine.put((WebView) v, pagina);
				if (ombra.getWebChromeClient() != null) {
					ombra.getWebChromeClient().onProgressChanged((WebView) v, 100);
				}
				if (ombra.getWebViewClient() != null) {
					ombra.getWebViewClient().onPageFinished((WebView) v, ombra.getLastLoadedUrl());
				}
			}
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				caricaPagine(((ViewGroup) v).getChildAt(i));
			}
		}
	}

	/** What a web view shows: the text of the page it was given, else the address it loads. */
	private static String pagina(WebView v) {
		ShadowWebView ombra = shadowOf(v);
		String html = ombra.getLastLoadDataWithBaseURL() != null ? ombra.getLastLoadDataWithBaseURL().data
				: ombra.getLastLoadData() != null ? ombra.getLastLoadData().data : null;
		// an image in the page is no text
		return html != null ? android.text.Html.fromHtml(html).toString().replace("\uFFFC", "").trim() : ombra.getLastLoadedUrl();
	}

	/** Android runs a service the app started: built, created and handed the intent. */
	@SuppressWarnings("unchecked")
	private static void avviaServizio(Intent intent) {
		try {
			Robolectric.buildService((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()), intent)
					.create().startCommand(0, 1);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The home key: the app goes to the background, its screen paused and stopped. */
	public Ospite casa() {
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(attuale());
		ShadowInstrumentation.getInstrumentation().callActivityOnStop(attuale());
		return attendi();
	}

	/**
	 * A push message reaching the device, as Google's service delivers it: the GCM broadcast with
	 * the message's data, to the receivers that the manifest declares for it; then waits.
	 */
	public Ospite push(Bundle messaggio) {
		Context app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
				.setPackage(app.getPackageName()).putExtras(messaggio));
		return attendi();
	}

	/** The texts of the notifications that the app shows in the status bar, in turn. */
	public List<String> notifiche() {
		List<String> testi = new ArrayList<String>();
		for (StatusBarNotification n : shadowOf(gestoreNotifiche()).getActiveNotifications()) {
			testi.add(n.getNotification().extras.getCharSequence("android.text") + "");
		}
		return testi;
	}

	/** The user taps the app's newest notification: its intent is sent and an auto-cancel one goes. */
	public Ospite toccaNotifica() throws PendingIntent.CanceledException {
		StatusBarNotification[] tutte = shadowOf(gestoreNotifiche()).getActiveNotifications();
		StatusBarNotification n = tutte[tutte.length - 1];
		n.getNotification().contentIntent.send();
		if ((n.getNotification().flags & Notification.FLAG_AUTO_CANCEL) != 0) {
			gestoreNotifiche().cancel(n.getTag(), n.getId());
		}
		return attendi();
	}

	private static NotificationManager gestoreNotifiche() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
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
		// a context menu's dialog belongs to the window, not to an activity
		// a receiver's dialog: Robolectric hands a registered receiver the sender's context, not its activity
		return c == attuale() || !(c instanceof Activity) ? d : null;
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

	/** The user leaves the app a moment and comes back: the current activity is paused and resumed; then waits. */
	public Ospite pausa() {
		ReflectionHelpers.callInstanceMethod(Activity.class, attuale(), "performPause");
		ReflectionHelpers.callInstanceMethod(Activity.class, attuale(), "performResume",
				ReflectionHelpers.ClassParameter.from(boolean.class, false), ReflectionHelpers.ClassParameter.from(String.class, "ospite"));
		return attendi();
	}

	/**
	 * The device is turned: Android saves the current activity's state, destroys it and builds it
	 * anew from that state, with the fragments it held; then waits.
	 */
	public Ospite ruota() {
		Activity vecchia = attuale();
		Bundle stato = new Bundle();
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(vecchia);
		ShadowInstrumentation.getInstrumentation().callActivityOnSaveInstanceState(vecchia, stato);
		ShadowInstrumentation.getInstrumentation().callActivityOnStop(vecchia);
		ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(vecchia);
		pila.set(pila.size() - 1, Robolectric.buildActivity(vecchia.getClass(), vecchia.getIntent()).setup(stato).get());
		return attendi();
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
		if (v instanceof WebView && pagina((WebView) v) != null && !pagina((WebView) v).isEmpty()) {
			testi.add(pagina((WebView) v));
		}
		if (disegnaDaSe(v)) {
			ShadowCanvas tela = disegna(v);
			for (int i = 0; i < tela.getTextHistoryCount(); i++) {
				testi.add(tela.getDrawnTextEvent(i).text);
			}
		}
		if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null) {
			// every row of a list: as the list shows it, or as the adapter makes it below the screen
			AdapterView<?> lista = (AdapterView<?>) v;
			Adapter righe = lista.getAdapter();
			for (int i = 0; i < righe.getCount(); i++) {
				int figlio = i - lista.getFirstVisiblePosition();
				raccogli(figlio >= 0 && figlio < lista.getChildCount() ? lista.getChildAt(figlio) : righe.getView(i, null, lista), testi);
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
		if (!(v instanceof EditText) && v != null && dialogo() != null) {
			// a dialog's field without a hint: the dialog's title says what goes in it
			v = campo(finestra());
		}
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

	/** The search in the action bar: the user opens it, types the text and sends it; then waits. */
	public Ospite cerca(String testo) {
		Menu menu = shadowOf(attuale()).getOptionsMenu();
		for (int i = 0; menu != null && i < menu.size(); i++) {
			if (menu.getItem(i).isVisible() && menu.getItem(i).getActionView() instanceof SearchView) {
				menu.getItem(i).expandActionView();
				((SearchView) menu.getItem(i).getActionView()).setQuery(testo, true);
				return attendi();
			}
		}
		throw new IllegalStateException("Nessuna ricerca su " + attuale().getClass().getSimpleName());
	}

	/** Pull-to-refresh: the user pulls the shown list down from its top; then waits. */
	public Ospite aggiorna() {
		List<View> tirabili = new ArrayList<View>();
		cercaTipo(attuale().getWindow().getDecorView(), SwipeRefreshLayout.class, tirabili);
		if (tirabili.isEmpty()) {
			throw new IllegalStateException("Nessuna lista da aggiornare su " + attuale().getClass().getSimpleName());
		}
		long t = SystemClock.uptimeMillis();
		tirabili.get(0).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		tirabili.get(0).dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 10, 2000, 0));
		tirabili.get(0).dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 10, 2000, 0));
		return attendi();
	}

	private static void cercaTipo(View v, Class<?> tipo, List<View> trovate) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (tipo.isInstance(v)) {
			trovate.add(v);
		}
		if (v instanceof ViewGroup && !(v instanceof AdapterView)) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				cercaTipo(((ViewGroup) v).getChildAt(i), tipo, trovate);
			}
		}
	}

	/** Taps the first shown view with this text, as a user would, and waits. */
	public Ospite tocca(String testo) {
		View v = trova(finestra(), testo);
		if (v == null && dialogo() != null) {
			v = scorriFinoA(finestra(), testo);
		}
		MenuItem voce = v == null && dialogo() == null ? voce(shadowOf(attuale()).getOptionsMenu(), testo) : null;
		if (voce != null) {
			// an entry of the action bar's menu (an icon, the overflow) or of one of its submenus: the user opens it and taps it
			((MenuBuilder) shadowOf(attuale()).getOptionsMenu()).performItemAction(voce, 0);
			return attendi();
		}
		if (v == null && (scegli(finestra(), testo) || dialogo() == null && toccaSegnaposto(testo))) {
			// a drop-down list's entry, or a marker on the map, which shows its info window
			return attendi();
		}
		DrawerLayout cassetto = (DrawerLayout) attuale().findViewById(com.pellaTia.apptc20.commons.R.id.drawer_layout);
		if (v == null && cassetto != null && dialogo() == null) {
			// not on the screen: the user slides the side menu open and looks there
			apriMenu(cassetto);
			v = trova(attuale().getWindow().getDecorView(), testo);
		}
		if (v == null && dialogo() == null) {
			// a row further down a list: the user scrolls to it
			v = scorriFinoA(attuale().getWindow().getDecorView(), testo);
		}
		if (v == null && toccaDisegno(finestra(), testo)) {
			return attendi();
		}
		if (v == null) {
			throw new IllegalStateException("Nessun \"" + testo + "\" su " + attuale().getClass().getSimpleName() + ": " + testi());
		}
		toccaVista(v);
		return attendi();
	}

	/** Taps a shown view: the clickable view around it, or the row of the list it stands in. */
	private static void toccaVista(View v) {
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

	private static void apriMenu(DrawerLayout cassetto) {
		cassetto.openDrawer(Gravity.LEFT);
		for (int fotogramma = 0; fotogramma < 30 && !cassetto.isDrawerOpen(Gravity.LEFT); fotogramma++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			cassetto.computeScroll();
		}
		cassetto.requestLayout();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The texts of the side menu, as the user sees them sliding it open; then it is closed again. */
	public List<String> testiDelMenu() {
		DrawerLayout cassetto = (DrawerLayout) attuale().findViewById(com.pellaTia.apptc20.commons.R.id.drawer_layout);
		apriMenu(cassetto);
		List<String> testi = new ArrayList<String>();
		raccogli(cassetto.getChildAt(1), testi);
		cassetto.closeDrawer(Gravity.LEFT);
		attendi();
		return testi;
	}

	/** The user slides the bottom panel (R.id.sliding_layout) with a finger from its top edge, up or down, and waits. */
	public Ospite trascinaPannello(boolean su) {
		ViewGroup scorrevole = (ViewGroup) attuale().findViewById(com.pellaTia.apptc20.commons.R.id.sliding_layout);
		float x = scorrevole.getWidth() / 2f, da = scorrevole.getChildAt(1).getTop() + 10;
		float a = su ? 10 : scorrevole.getHeight() - 10;
		long t = SystemClock.uptimeMillis();
		scorrevole.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, da, 0));
		for (int passo = 1; passo <= 10; passo++) {
			scorrevole.dispatchTouchEvent(MotionEvent.obtain(t, t + 16 * passo, MotionEvent.ACTION_MOVE, x, da + (a - da) * passo / 10, 0));
		}
		scorrevole.dispatchTouchEvent(MotionEvent.obtain(t, t + 176, MotionEvent.ACTION_UP, x, a, 0));
		return attendi();
	}

	/** A long press on the first shown row or view with this text, as a user would, and waits. */
	public Ospite tieni(String testo) {
		View v = trova(finestra(), testo);
		if (v == null) {
			v = scorriFinoA(finestra(), testo);
		}
		if (v == null) {
			throw new IllegalStateException("Nessun \"" + testo + "\" su " + attuale().getClass().getSimpleName() + ": " + testi());
		}
		while (!v.isLongClickable() && v.getParent() instanceof View && !(v.getParent() instanceof AdapterView)) {
			v = (View) v.getParent();
		}
		if (v.getParent() instanceof AdapterView) {
			// the list answers a long press on a row: its long-click listener, else the row's context menu
			((AdapterView<?>) v.getParent()).showContextMenuForChild(v);
		} else {
			v.performLongClick();
		}
		return attendi();
	}

	/** Taps the n-th shown picture that answers a tap (from 1, in the order of the views), and waits. */
	public Ospite toccaFoto(int n) {
		List<View> foto = new ArrayList<View>();
		immagini(finestra(), foto);
		if (foto.size() < n) {
			throw new IllegalStateException("Nessuna foto " + n + " su " + attuale().getClass().getSimpleName() + ": " + foto.size());
		}
		foto.get(n - 1).performClick();
		return attendi();
	}

	private static void immagini(View v, List<View> foto) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof ImageView && v.isClickable()) {
			foto.add(v);
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			immagini(((ViewGroup) v).getChildAt(i), foto);
		}
	}

	/** Two fingers spread apart in the middle of the screen, as a user zooms in, and waits. */
	public Ospite pizzica() {
		View schermo = attuale().getWindow().getDecorView();
		float x = schermo.getWidth() / 2f, y = schermo.getHeight() / 2f;
		schermo.dispatchTouchEvent(dita(MotionEvent.ACTION_DOWN, x, y, 0));
		schermo.dispatchTouchEvent(dita(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, 20));
		for (int passo = 2; passo <= 6; passo++) {
			schermo.dispatchTouchEvent(dita(MotionEvent.ACTION_MOVE, x, y, 10 * passo + 10));
		}
		schermo.dispatchTouchEvent(dita(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, 70));
		schermo.dispatchTouchEvent(dita(MotionEvent.ACTION_UP, x, y, 0));
		return attendi();
	}

	/** An event with one finger at (x, y), or with two fingers that far either side of it. */
	private static MotionEvent dita(int azione, float x, float y, float scosto) {
		int n = azione == MotionEvent.ACTION_DOWN || azione == MotionEvent.ACTION_UP ? 1 : 2;
		MotionEvent.PointerProperties[] dito = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] dove = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			dito[i] = new MotionEvent.PointerProperties();
			dito[i].id = i;
			dove[i] = new MotionEvent.PointerCoords();
			dove[i].x = n == 1 ? x : i == 0 ? x - scosto : x + scosto;
			dove[i].y = y;
		}
		long ora = android.os.SystemClock.uptimeMillis();
		return MotionEvent.obtain(ora, ora, azione, n, dito, dove, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/** The image that the user picks in the system's picker the app opened last, handed back to the app. */
	public Ospite scegli(File immagine) {
		Intent scelta = new Intent().setData(Uri.fromFile(immagine.getAbsoluteFile()));
		shadowOf(attuale()).receiveResult(esterni.get(esterni.size() - 1), Activity.RESULT_OK, scelta);
		return attendi();
	}

	/** A view of the app's own that draws itself (no text view, no layout). */
	private static boolean disegnaDaSe(View v) {
		return !(v instanceof TextView) && !(v instanceof ViewGroup) && v.getWidth() > 0 && v.getHeight() > 0
				&& v.getClass().getName().startsWith("com.pellaTia");
	}

	/** One frame of the view, drawn as the screen would; what it drew, texts with their places. */
	private static ShadowCanvas disegna(View v) {
		Canvas tela = new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888));
		v.draw(tela);
		return shadowOf(tela);
	}

	/** Taps the first text drawn by a view of the app's own where it stands; false if none shows it. */
	private static boolean toccaDisegno(View v, String testo) {
		if (v.getVisibility() != View.VISIBLE) {
			return false;
		}
		if (disegnaDaSe(v)) {
			ShadowCanvas tela = disegna(v);
			for (int i = 0; i < tela.getTextHistoryCount(); i++) {
				if (testo.equals(tela.getDrawnTextEvent(i).text)) {
					float x = tela.getDrawnTextEvent(i).x, y = tela.getDrawnTextEvent(i).y;
					v.dispatchTouchEvent(dita(MotionEvent.ACTION_DOWN, x, y, 0));
					v.dispatchTouchEvent(dita(MotionEvent.ACTION_UP, x, y, 0));
					return true;
				}
			}
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (toccaDisegno(((ViewGroup) v).getChildAt(i), testo)) {
					return true;
				}
			}
		}
		return false;
	}

	/** The first shown field in this view. */
	private static EditText campo(View v) {
		if (v instanceof EditText && v.getVisibility() == View.VISIBLE) {
			return (EditText) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			EditText trovato = campo(((ViewGroup) v).getChildAt(i));
			if (trovato != null) {
				return trovato;
			}
		}
		return null;
	}

	/** Taps the n-th (from 1) shown view with this text, where several show the same one, and waits. */
	public Ospite tocca(String testo, int volta) {
		List<View> viste = new ArrayList<View>();
		tutte(finestra(), testo, viste);
		if (viste.size() < volta) {
			throw new IllegalStateException("Nessun \"" + testo + "\" n. " + volta + " su " + attuale().getClass().getSimpleName() + ": " + testi());
		}
		toccaVista(viste.get(volta - 1));
		return attendi();
	}

	private static void tutte(View v, String testo, List<View> viste) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && testo.equals(((TextView) v).getText().toString())) {
			viste.add(v);
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			tutte(((ViewGroup) v).getChildAt(i), testo, viste);
		}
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
		if (!testo.isEmpty() && testo.equals(String.valueOf(v.getContentDescription()))
				|| v instanceof TextView && !testo.isEmpty() && testo.equals(((TextView) v).getText().toString())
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
