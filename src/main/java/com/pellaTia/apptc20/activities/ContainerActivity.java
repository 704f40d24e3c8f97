/*
 * Hosts the event screens. It picks a drawer layout or a bottom-panel layout from stored
 * preferences, routes each requested fragment into one of three containers (fragment_container0,
 * fragment_container, fragment_container2) by fragment class and by the container the request came
 * from, and opens content named by push notifications. On start it downloads the advertising list,
 * which then leads to the event's HOME document. That document sets the colors, the per-event
 * preferences, the header banner and the sponsor bitmaps, which a 10-second handler rotates. The
 * push receiver and the data-change listener are registered in onResume and removed in onPause, so
 * pushes and section changes reach the activity only while it is in the foreground.
 */
package com.pellaTia.apptc20.activities;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.androidAppUtils.OnRowSelectedListener;
import com.pellaTia.androidAppUtils.OnlineFinder;
import com.pellaTia.apptc20.bottomPanel.BottomPanel;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.dialogs.AlertDialogBuilder;
import com.pellaTia.apptc20.dialogs.GestoreHelp;
import com.pellaTia.apptc20.drawerLeft.MenuDinamicoSceltaSelezionata;
import com.pellaTia.apptc20.drawerLeft.MenuDinamicoSinistra;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.fragments.BasicFragment;
import com.pellaTia.apptc20.fragments.EspositoriIntermedioFragment;
import com.pellaTia.apptc20.fragments.EspositoriListaFragment;
import com.pellaTia.apptc20.fragments.HomeFragment;
import com.pellaTia.apptc20.fragments.LuoghiIntermedioFragment;
import com.pellaTia.apptc20.fragments.MULTIListaFragment;
import com.pellaTia.apptc20.fragments.PhotoPager2;
import com.pellaTia.apptc20.fragments.PlayerFragment;
import com.pellaTia.apptc20.fragments.ProgrammaFragment;
import com.pellaTia.apptc20.fragments.SectionFragment;
import com.pellaTia.apptc20.fragments.SurveyDomandeContainerFragment;
import com.pellaTia.apptc20.fragments.TelevoterDomandeFragment;
import com.pellaTia.apptc20.fragments.TelevoterRisposteFragment;
import com.pellaTia.apptc20.fragments.TelevoterSessioneFragment;
import com.pellaTia.apptc20.fragments.WebPageFragment;
import com.pellaTia.apptc20.interfaces.BannerActivity;
import com.pellaTia.apptc20.notifiche_push.PrimaryBroadcastReceiver;
import com.pellaTia.apptc20.programmaNuovo.ListaTagFragment;
import com.pellaTia.apptc20.programmaNuovo.MenuProgrammaFragment;
import com.pellaTia.apptc20.programmaNuovo.SinotticoNuovoFragment;
import com.pellaTia.apptc20.programmaNuovo.TrovatiListFragment;
import com.pellaTia.apptc20.sinottico.SinotticoFragment;
import com.pellaTia.apptc20.social.ContattiFragment;
import com.pellaTia.apptc20.social.MessaggiFragment;
import com.pellaTia.apptc20.utils.slidinguppanel.SlidingUpPanel;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The callbacks it implements are onFragmentItemSelected, onDatiPressed, onSezioneCambiata and the
 * sponsor and drawer visibility methods. The UseValueOf suppression covers the new Integer(...)
 * comparisons in onFragmentItemSelected.
 */
@SuppressLint("UseValueOf")
public class ContainerActivity extends Activity implements
        OnRowSelectedListener, HomeFragment.OnDatiPressedListener,
        SezioneCambiataListener, BannerActivity {

    /**
     * Assigned in initUI from the app-wide preferences file. Most keys written here are suffixed
     * with idEvento, so each event keeps its own values.
     */
    private SharedPreferences prefs;

    /**
     * Receives GOT_PUSH broadcasts only while the activity is resumed. It is registered in
     * onResume with priority 2 and unregistered in onPause, and it turns a push bundle into the
     * matching screen.
     */
    final PrimaryBroadcastReceiver mBroadcastReceiver = new PrimaryBroadcastReceiver() {
        // Checks the bundle keys in a fixed order: idInfo, then idSurvey, then mailMittente. Only
        // the first key present is acted on, and a bundle with none of them changes nothing. The
        // info case also reads the ids array, whose second element mostraInfo searches for.
        @Override
        public void lanciaFragment(Bundle bundle) {

            if (bundle.containsKey("idInfo")) {
                String[] idsExtra = bundle.getStringArray("ids");
                mostraInfo(idsExtra, getApplicationContext());
            } else if (bundle.containsKey("idSurvey")) {
                avviaDirettamenteSurvey(bundle);
            } else if (bundle.containsKey("mailMittente")) {
                avviaDirettamenteMessaggi(bundle);
            }

        }

        // Returns true only when neither main container holds a MessaggiFragment. The second
        // container is absent on phones; if the first is empty, the resulting
        // NullPointerException is swallowed and false is returned.
        @Override
        public boolean controllaNonEssereInChat() {
            boolean toReturn = false;
            try {
                if (!MessaggiFragment.class.equals(getFragmentManager()
                        .findFragmentById(R.id.fragment_container).getClass())
                        && !(getFragmentManager()
                        .findFragmentById(R.id.fragment_container2)
                        instanceof MessaggiFragment)) {
                    toReturn = true;
                }
            } catch (NullPointerException e) {

            }
            return toReturn;
        }
    };

    /**
     * Downloads the SURVEY document asynchronously. In onPostExecute, on the main thread, it opens
     * the survey whose _ID_SURVEY text equals the bundle's idSurvey in fragment_container and
     * clears the other two containers. A null download result leaves the screen unchanged, and
     * parse errors are only printed.
     */
    private void avviaDirettamenteSurvey(final Bundle bundle) {

        new OnlineFinder(ContainerActivity.this) {
            @Override
            protected void onPostExecute(File result) {
                super.onPostExecute(result);
                if (result != null) {

                    try {
                        FragmentTransaction ft = getFragmentManager()
                                .beginTransaction();

                        SurveyDomandeContainerFragment newFrag = new SurveyDomandeContainerFragment();
                        WauXMLDomParser parserSurvey = new WauXMLDomParser(
                                new FileInputStream(result));
                        // Linear scan: the first matching survey wins and the loop breaks, so any
                        // later item with the same _ID_SURVEY is ignored.
                        for (int i = 0; i < parserSurvey.getItemsLength(); i++) {
                            Node n = parserSurvey.getItems().item(i);
                            if (parserSurvey
                                    .getChildWithName(n, "_ID_SURVEY")
                                    .getTextContent()
                                    .equals(bundle.get("idSurvey"))) {
                                Node domandeNode = parserSurvey
                                        .getChildWithName(n, "Domande");
                                NodeList domandeList = domandeNode
                                        .getChildNodes();
                                // The questions get their own parser, ordered by the _N_ORDINE
                                // child. The fragment receives the same bundle as its arguments,
                                // so it also sees idSurvey.
                                String[] sorting = { "_N_ORDINE" };

                                WauXMLDomParser domandeParser = new WauXMLDomParser(
                                        domandeList, sorting, null, null);
                                newFrag.setDomParser(domandeParser);
                                newFrag.setArguments(bundle);
                                break;
                            }
                        }
                        // Nothing is committed unless the loop found a match and gave the fragment
                        // a parser.
                        if (newFrag.getDomParser() != null) {
                            ft.replace(R.id.fragment_container, newFrag);
                            if (getFragmentManager().findFragmentById(
                                    R.id.fragment_container2) != null) {
                                ft.remove(getFragmentManager()
                                        .findFragmentById(
                                                R.id.fragment_container2));
                            }
                            if (getFragmentManager().findFragmentById(
                                    R.id.fragment_container0) != null) {
                                ft.remove(getFragmentManager()
                                        .findFragmentById(
                                                R.id.fragment_container0));
                            }
                            // This check runs before commit, so it sees the containers as they are
                            // now. When fragment_container and fragment_container0 are both empty,
                            // no back-stack entry is recorded, since there is nothing to return
                            // to.
                            if (getFragmentManager().findFragmentById(
                                            R.id.fragment_container) != null
                                    || getFragmentManager()
                                    .findFragmentById(
                                            R.id.fragment_container0) != null) {
                                ft.addToBackStack(newFrag.getClass()
                                        .getName());
                            }
                            ft.commit();
                        }

                    } catch (FileNotFoundException e) {
                        ContainerActivity.handleException(e);
                    } catch (ParserConfigurationException e) {
                        ContainerActivity.handleException(e);
                    } catch (SAXException e) {
                        ContainerActivity.handleException(e);
                    } catch (IOException e) {
                        ContainerActivity.handleException(e);
                    }
                }
            }
        }.execute("SURVEY");
    }

    /**
     * Opens the contacts list in fragment_container for a message push, with the bundle (holding
     * mailMittente) as its arguments. It uses the same container clearing and back-stack rule as
     * avviaDirettamenteSurvey, but it runs synchronously with no download.
     */
    private void avviaDirettamenteMessaggi(final Bundle bundle) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ContattiFragment newFrag = new ContattiFragment();
        newFrag.setArguments(bundle);
        ft.replace(R.id.fragment_container, newFrag);
        if (getFragmentManager().findFragmentById(R.id.fragment_container2) != null) {
            ft.remove(getFragmentManager().findFragmentById(
                    R.id.fragment_container2));
        }
        if (getFragmentManager().findFragmentById(R.id.fragment_container0) != null) {
            ft.remove(getFragmentManager().findFragmentById(
                    R.id.fragment_container0));
        }
        if (getFragmentManager().findFragmentById(R.id.fragment_container) != null
                || getFragmentManager().findFragmentById(
                R.id.fragment_container0) != null) {
            ft.addToBackStack(newFrag.getClass().getName());
        }
        ft.commit();
    }

    /**
     * Returns the event id read by initUI. It is the empty string when no id is stored and null
     * before initUI has run.
     */
    public String getIdEvento() {
        return idEvento;
    }

    private String idEvento;

    /**
     * Assigned only in bottom-panel mode, so getIconaSezione returns null in drawer mode.
     */
    private ImageView iconaSezione;
    private WauXMLDomParser parser;
    private RelativeLayout mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    private ImageView banner;
    private ImageView sponsor;
    /**
     * Event background color, set by impostaDatiEvento from _COLORE_SFONDO. It is applied to the
     * action bar, the drawer, the banner and the bottom panel shapes.
     */
    private int verdino;
    /**
     * Event main color, from _COLORE_PRINCIPALE, used for the action bar title text. It holds 0
     * until impostaDatiEvento runs.
     */
    private int verdone;
    private MenuDinamicoSinistra menuDinamicoSinistra;
    private BottomPanel bottomPanel;
    /**
     * The sliding bottom panel, non-null only in bottom-panel mode. Several methods use this null
     * check to tell the two layouts apart.
     */
    private SlidingUpPanel mLayout;
    private Handler timerSponsorHandler;
    private Runnable timerSponsorRunnable;
    /**
     * Filled by the download callbacks in impostaImmaginiBanner and shown in turn by
     * timerSponsorRunnable.
     */
    private ArrayList<Bitmap> sponsorList = new ArrayList<Bitmap>();
    /**
     * Index of the next sponsor bitmap to show. onResume resets it to 0, and each tick wraps it
     * modulo the list size.
     */
    private int start = 0;

    /**
     * Set to true whenever a menu choice reaches onSceltoFrammento.
     */
    boolean cliccato = false;

    /**
     * Measures the display in dp before calling super, so the orientation can be requested during
     * creation. Example: density 2.0 with 1600x2560 pixels gives 800x1280 dp, the only size that
     * forces landscape and calls initUI(true).
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        Log.w("CICLO", "onCreate layout");

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        float scaleFactor = metrics.density;

        float heightDp = metrics.heightPixels / scaleFactor;
        float widthDp = metrics.widthPixels / scaleFactor;
        float smallestWidth = Math.min(widthDp, heightDp);

        super.onCreate(savedInstanceState);

        // On 800x1280 dp screens force landscape; the UI is rebuilt in onConfigurationChanged
        boolean dagirare = false;
        // The float comparison is exact, so only a portrait reading of exactly 800 by 1280 dp
        // matches. The landscape reading, 1280 by 800, does not.
        if (heightDp == 1280 && widthDp == 800) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            dagirare = true;
            Log.w("CICLO", "forzatura layout");
        }

        initUI(dagirare);
    }

    /**
     * Builds the whole UI and is called again from onConfigurationChanged. With dagirare true it
     * only sets the content view, the drawer toggle and the sponsor timer. It skips the views, the
     * menu fragments, notification handling and the ads download, because the screen is about to
     * rotate.
     */
    private void initUI(boolean dagirare) {
        boolean isMulti = getIntent().getBooleanExtra("eventoInMulti", false);
        prefs = getSharedPreferences("com.pellaTia.apptc20",
                Context.MODE_PRIVATE);
        idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");

        // The stored login email for this event, or NO_LOGIN when none is stored, is handed to the
        // shared data-change hub before onResume adds this activity as a listener.
        CentraleNotificheDatiCambiati.getInstance(ContainerActivity.this)
                .setEmail(prefs.getString(
                        "com.pellaTia.apptc20.EMAIL" + idEvento,
                        "NO_LOGIN"));
        boolean fMenuBottoni = prefs.getBoolean("com.pellaTia.apptc20.fMenuBottoni"
                + idEvento, false);
        Log.w("CONTAINER", "metto layout, da girare" + dagirare);

        // fMenuBottoni is stored per event and chooses between the bottom-panel layout and the
        // drawer layout. Most of what follows branches on it.
        if (fMenuBottoni) {
            setContentView(R.layout.activity_container_bottomnav);
        } else {
            setContentView(R.layout.activity_container);
        }

        // True when the launching intent carries any of the three push keys. The value is passed
        // to the drawer menu and, in bottom-panel mode, opens the notification directly.
        Boolean notifica = getIntent().hasExtra("idInfo")
                || getIntent().hasExtra("idSurvey")
                || getIntent().hasExtra("mailMittente");

        if (!dagirare) {
            banner = (ImageView) findViewById(R.id.header);
            sponsor = (ImageView) findViewById(R.id.sponsor);

            MenuDinamicoSceltaSelezionata onSceltaSelezionata = new MenuDinamicoSceltaSelezionata() {
                // Receives the fragment chosen in either menu. The four listed classes go to
                // fragment_container0 when the layout has it, and fragment_container is removed.
                // Any other class goes to fragment_container, and both other containers are
                // cleared.
                @Override
                public void onSceltoFrammento(Fragment fragment) {
                    cliccato = true;
                    String[] idsExtra = getIntent().getStringArrayExtra("ids");
                    // When the activity was started with notification ids, the menu choice is
                    // ignored until apriNotifica has opened the info or survey content and set
                    // apertaNotifica.
                    if (idsExtra == null || apertaNotifica) {
                        FragmentTransaction ft = getFragmentManager()
                                .beginTransaction();
                        // The check compares exact classes, so a subclass of these four fragments
                        // takes the else branch.
                        if ((fragment.getClass().equals(HomeFragment.class)
                                || fragment.getClass().equals(
                                WebPageFragment.class)
                                || fragment.getClass().equals(
                                TelevoterSessioneFragment.class) || fragment
                                .getClass().equals(MenuProgrammaFragment.class))
                                && findViewById(R.id.fragment_container0) != null) {
                            ft.replace(R.id.fragment_container0, fragment);
                            if (getFragmentManager().findFragmentById(
                                    R.id.fragment_container) != null) {
                                ft.remove(getFragmentManager()
                                        .findFragmentById(
                                                R.id.fragment_container));
                                // This path records a back-stack entry only when
                                // fragment_container held something. Replacing fragment_container0
                                // alone cannot be undone with Back.
                                ft.addToBackStack(fragment.getClass().getName());
                            }
                        } else {
                            ft.replace(R.id.fragment_container, fragment);
                            if (getFragmentManager().findFragmentById(
                                    R.id.fragment_container2) != null) {
                                ft.remove(getFragmentManager()
                                        .findFragmentById(
                                                R.id.fragment_container2));
                            }
                            if (getFragmentManager().findFragmentById(
                                    R.id.fragment_container0) != null) {
                                ft.remove(getFragmentManager()
                                        .findFragmentById(
                                                R.id.fragment_container0));
                            }
                            if (getFragmentManager().findFragmentById(
                                            R.id.fragment_container) != null
                                    || getFragmentManager()
                                    .findFragmentById(
                                            R.id.fragment_container0) != null) {
                                ft.addToBackStack(fragment.getClass().getName());
                            }
                        }
                        ft.commit();
                    }
                    // Close the menu once the chosen fragment is resumed
                    final Handler handler = new Handler();
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            // The fragment resumes only after the committed transaction has run,
                            // so the first check at delay 0 can fail. It is then reposted every
                            // 100 ms until it passes.
                            if (fragment.isResumed()) {
                                chiudiMenu(fMenuBottoni);
                            } else {
                                handler.postDelayed(this, 100);
                            }
                        }
                    };
                    handler.postDelayed(runnable, 0);
                }
            };
            // Drawer mode: the menu fragment is created here and attached to left_drawer further
            // down, after configuraMenuSinistra has set up the toggle.
            if (!fMenuBottoni) {
                menuDinamicoSinistra = new MenuSinistra(notifica,
                        isMulti, ContainerActivity.this);
                mDrawerList = (RelativeLayout) findViewById(R.id.left_drawer);
                menuDinamicoSinistra.setOnSceltaSelezionata(onSceltaSelezionata);
            } else {
                // Bottom-panel mode: the panel fragment is attached to container_frag further
                // down. canChangePosition(false) keeps the sliding panel fixed until chiudiMenu or
                // collassaMenu releases it.
                bottomPanel = new BottomPanel();
                bottomPanel.setOnSceltaSelezionata(onSceltaSelezionata);

                iconaSezione = (ImageView) findViewById(R.id.icona_sezione);

                mLayout = (SlidingUpPanel) findViewById(R.id.sliding_layout);
                mLayout.canChangePosition(false);
                final View bar = findViewById(R.id.bottom_bar);
                mLayout.addPanelSlideListener(new SlidingUpPanel.PanelSlideListener() {

                    @Override
                    public void onPanelSlide(View panel, float slideOffset) {
                        // Hides the bottom bar once the panel has slid past the fraction of the
                        // layout the bar takes. Example: a 120 px bar in a 1200 px layout gives a
                        // threshold of 1 - 0.1 = 0.9, so an offset of 0.95 hides the bar and 0.5
                        // shows it. Without the float cast, 120/1200 would be integer 0 and the
                        // threshold would be 1.
                        if (slideOffset > 1 - (float) bar.getHeight()
                                / mLayout.getHeight()) {
                            findViewById(R.id.bottom_bar).setVisibility(View.GONE);
                        } else {

                            findViewById(R.id.bottom_bar).setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onPanelStateChanged(View view,
                                                    SlidingUpPanel.PanelState previous,
                                                    SlidingUpPanel.PanelState newState) {
                        // On full expansion the bar is hidden, and the panel's buttons are rebuilt
                        // when button_container has no children yet.
                        if (newState.equals(SlidingUpPanel.PanelState.EXPANDED)) {
                            findViewById(R.id.bottom_bar).setVisibility(View.GONE);
                            if (((ScrollView) view
                                    .findViewById(R.id.button_container)).getChildCount() == 0) {
                                bottomPanel.ricaricaVista();
                            }
                        }
                        // When the panel goes down or hides, a PhotoPager2 shown in
                        // fragment_container0 is told to hide its banner.
                        if (newState.equals(SlidingUpPanel.PanelState.COLLAPSED)
                                || newState.equals(SlidingUpPanel.PanelState.HIDDEN)) {
                            Fragment f = getFragmentManager()
                                    .findFragmentById(R.id.fragment_container0);
                            if (f instanceof PhotoPager2) {
                                ((PhotoPager2) f).hideBanner();
                            }
                        }
                    }
                });
                // In bottom-panel mode there is no drawer click to wait for, so the notification
                // opens right away. In drawer mode MenuSinistra.dopoilClick opens it.
                if (notifica) {
                    apriNotifica(ContainerActivity.this);
                }
            }
            // Starts the loading chain: the ads list, then possibly AdsActivity, then the HOME
            // document through downloadFeatureEvento.
            downloadAds(idEvento);
        }

        // configuraMenuSinistra runs even when dagirare is true. The menu fragments are committed
        // only when dagirare is false, because menuDinamicoSinistra and bottomPanel are only
        // created in that case.
        if (!fMenuBottoni) {
            configuraMenuSinistra();
            if (!dagirare) {
                getFragmentManager().beginTransaction()
                        .replace(R.id.left_drawer, menuDinamicoSinistra)
                        .commit();
            }
        } else {
            if (!dagirare) {
                getFragmentManager().beginTransaction()
                        .replace(R.id.container_frag, bottomPanel).commit();
            }
        }

        // Rotates the sponsor images every 10 seconds
        timerSponsorHandler = new Handler();
        timerSponsorRunnable = new Runnable() {
            @Override
            public void run() {

                // With an empty list nothing is shown, but the runnable still reposts itself, so
                // sponsors that download later appear on a later tick. Example with 3 bitmaps:
                // start goes 0, 1, 2, 0, each bitmap shows for 10 seconds, and the sponsor view is
                // resized to the banner's current height each time.
                int num = sponsorList.size();
                if (num != 0) {
                    Bitmap bmp = sponsorList.get(start);
                    sponsor.setImageBitmap(bmp);
                    RelativeLayout.LayoutParams par = (RelativeLayout.LayoutParams) sponsor
                            .getLayoutParams();
                    par.height = banner.getHeight();
                    sponsor.setLayoutParams(par);
                    start = (start + 1) % num;

                }
                // Reposts itself. onPause removes the pending callback, and onResume posts it
                // again after start has been reset.
                timerSponsorHandler.postDelayed(this, 10000);

            }
        };
    }

    /**
     * False until apriNotifica has handled an info or survey notification. A message notification
     * leaves it false.
     */
    private boolean apertaNotifica = false;

    /**
     * Order matters: info and survey require the "ids" array to be present, while messages only
     * need mailMittente. apertaNotifica is set for info and survey, which is what unlocks normal
     * menu navigation in onSceltoFrammento.
     */
    private void apriNotifica(Activity ac) {
        String[] idsExtra = getIntent().getStringArrayExtra("ids");
        if (idsExtra != null && getIntent().hasExtra("idInfo")) {
            Log.w("NOTIFICA", "è una notifica info");
            mostraInfo(idsExtra, ac);
            apertaNotifica = true;
        } else if (idsExtra != null && getIntent().hasExtra("idSurvey")) {
            // Only idSurvey is copied into the new bundle, which becomes the survey fragment's
            // arguments.
            Bundle choosenSurvey = new Bundle();
            choosenSurvey.putString("idSurvey",
                    getIntent().getStringExtra("idSurvey"));
            avviaDirettamenteSurvey(choosenSurvey);
            apertaNotifica = true;
        } else if (getIntent().hasExtra("mailMittente")) {
            Bundle msgBundle = new Bundle();
            msgBundle.putString("mailMittente",
                    getIntent().getStringExtra("mailMittente"));
            avviaDirettamenteMessaggi(msgBundle);
        }
    }

    /**
     * Reports the banner's visibility as the sponsor area's visibility, since setSponsorVisibility
     * changes both views together.
     */
    @Override
    public int getSponsorVisibility() {
        return banner.getVisibility();
    }

    @Override
    public void setSponsorVisibility(int visibility) {
        sponsor.setVisibility(visibility);
        banner.setVisibility(visibility);
    }

    /**
     * Does nothing when the current layout has no left_drawer view.
     */
    @Override
    public void setDrawerVisibility(int visibility) {
        RelativeLayout drawer = (RelativeLayout) findViewById(R.id.left_drawer);
        if (drawer != null) {
            drawer.setVisibility(visibility);
        }
    }

    /**
     * Comes from the HOME document's _SERIALNUMBER element. It is empty until impostaDatiEvento
     * runs or when the element is missing, and it is also stored under the unsuffixed serialNumber
     * key.
     */
    private String serialNumber = "";

    /**
     * Returns false only when the bundle names an event different from the current one. A missing
     * key, or a null on either side, counts as a match. Example: with current event 12, a bundle
     * idEvento of 12 or none gives true, and 7 gives false.
     */
    private boolean isNotificaDiEvento(Bundle bundle) {
        boolean matches = true;
        if (bundle.containsKey("idEvento")) {
            String idEvento = bundle.getString("idEvento");
            if (idEvento != null && this.idEvento != null
                    && !idEvento.equals(this.idEvento)) {
                matches = false;
            }
        }
        return matches;
    }

    /**
     * Downloads the INFORMAZIONI document and finds the item whose Id equals idsExtra[1], along
     * with the chain of item ids leading to it. It shows the top-level list in fragment_container
     * with that chain as the ids to click, then closes the menu. Any exception, including one from
     * a null download result, is caught and printed before anything is committed.
     */
    private void mostraInfo(final String[] idsExtra, final Context context) {
        Log.w("NOTIFICA", "scarico le info");

        new FileFinder(context) {
            @Override
            protected void onPostExecute(File result) {
                super.onPostExecute(result);
                try {
                    WauXMLDomParser parser = new WauXMLDomParser(
                            new FileInputStream(result));
                    ArrayList<String> ids = new ArrayList<String>();
                    // idsExtra must have at least two elements; the one at index 1 is the info id
                    // searched for.
                    getIdsList(ids, parser, idsExtra[1]);

                    MULTIListaFragment fragment = new MULTIListaFragment();
                    fragment.setDomParser(parser);
                    fragment.setInfoEvento(true);
                    fragment.setIdsToClick(ids);
                    FragmentTransaction ft = getFragmentManager()
                            .beginTransaction();
                    Log.w("NOTIFICA", "carico i fragment");
                    if (fragment != null) {
                        ft.replace(R.id.fragment_container, fragment);
                    }

                    if (getFragmentManager().findFragmentById(
                            R.id.fragment_container0) != null) {
                        ft.remove(getFragmentManager().findFragmentById(
                                R.id.fragment_container0));
                    }

                    // Here the back-stack entry is added unconditionally, so Back returns from the
                    // info list.
                    ft.addToBackStack(fragment.getClass().getName());
                    ft.commit();
                    Log.w("NOTIFICA", "fatto il commit");
                    // Passing true closes the drawer if present and also collapses the bottom
                    // panel when one exists.
                    chiudiMenu(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
                .execute("INFORMAZIONI");
    }

    // Searches the item tree for idInfo, prepending to ids the item ids along the path to it
    private WauXMLDomParser getIdsList(ArrayList<String> ids,
                                       WauXMLDomParser parser, String idInfo) throws ParserConfigurationException, SAXException, IOException {

        // Depth-first search over items and their nested item children. It returns the parser for
        // the level where the id was found, or null. Each level prepends its own id on the way
        // back up, so ids ends up in root-to-target order.
        WauXMLDomParser toReturn = null;

        for (int i = 0; i < parser.getItemsLength(); i++) {
            Node item = parser.getItem(parser.getItemIdByIndex(i));
            String idItem = parser.getChildWithName(item, "Id").getTextContent();
            if (idInfo.equals(idItem)) {
                ids.add(0, idItem);
                toReturn = parser;
                break;
            }
            // Example: root item 1 has children 2 and 3, and the search is for 3. The loop checks
            // 1 and recurses into [2, 3]. Item 2's recursion over no children returns null, 3
            // matches and gives [3], and the top level then prepends 1, giving [1, 3].
            WauXMLDomParser childParser = (getIdsList(
                    ids,
                    new WauXMLDomParser(parser.getAllChildsWithName(item,
                            "item"), null, null, null), idInfo));
            if (childParser != null) {
                ids.add(0, idItem);
                toReturn = childParser;
                break;
            }
        }

        return toReturn;
    }

    /**
     * Registers the push receiver and the hub listener, and restarts sponsor rotation from the
     * first bitmap after 10 seconds. It also recolors the action bar title with the main color.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.w("CICLO", "onResume layout");
        // The action is the package name plus .GOT_PUSH. Priority 2 places this receiver among
        // other receivers of that ordered broadcast.
        final IntentFilter filter = new IntentFilter(getApplication().getPackageName()
                + ".GOT_PUSH");
        filter.setPriority(2);

        registerReceiver(mBroadcastReceiver, filter);

        start = 0;
        if (sponsorList.size() != 0) {

        }

        if (timerSponsorHandler != null) {
            timerSponsorHandler.postDelayed(timerSponsorRunnable, 10000);
        }
        // Looks up the title by the platform's internal action_bar_title id, since the ActionBar
        // API gives no direct access to its TextView.
        int titleId = this.getResources().getIdentifier("action_bar_title",
                "id", "android");

        TextView abTitle = (TextView) findViewById(titleId);

        abTitle.setTextColor(verdone);

        // Paired with pause and removeListener in onPause, so onSezioneCambiata is called only
        // while the activity is resumed.
        CentraleNotificheDatiCambiati.getInstance(ContainerActivity.this)
                .addListener(ContainerActivity.this);
        CentraleNotificheDatiCambiati.getInstance(ContainerActivity.this)
                .resume();
    }

    @Override
    public void onAttachedToWindow() {
        Log.w("CICLO", "onAttached");
        super.onAttachedToWindow();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    /**
     * Undoes every registration made in onResume. unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered, so the two calls must stay
     * paired.
     */
    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mBroadcastReceiver);
        CentraleNotificheDatiCambiati.getInstance(ContainerActivity.this)
                .pause();
        if (timerSponsorHandler != null) {
            timerSponsorHandler.removeCallbacks(timerSponsorRunnable);
        }
        CentraleNotificheDatiCambiati.getInstance(ContainerActivity.this)
                .removeListener(ContainerActivity.this);
    }

    /**
     * Syncs the drawer indicator with the drawer's restored open or closed state. mDrawerToggle is
     * null in bottom-panel mode or when no drawer_layout exists.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (mDrawerToggle != null) {
            mDrawerToggle.syncState();
        }

    }

    /**
     * Calls initUI(false), which sets a new content view, menus and sponsor timer before the
     * toggle is told of the change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        initUI(false);
        if (mDrawerToggle != null) {
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    /**
     * Lets the drawer toggle consume taps on the home icon; other items get the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super
                .onOptionsItemSelected(item);
    }

    /**
     * Routes a fragment requested by another screen. oldId is the id of the container the request
     * came from, or null. The fragment's exact class is checked first, then oldId, so a subclass
     * is routed only by oldId. Any oldId other than null and the three container ids commits
     * nothing.
     */
    @Override
    public void onFragmentItemSelected(Fragment fragment, Integer oldId) {

        // Only these three classes switch the action bar to tab navigation; every other fragment
        // resets it to standard mode.
        if (!(fragment.getClass().equals(ProgrammaFragment.class)
                || fragment.getClass().equals(EspositoriListaFragment.class) || fragment
                .getClass().equals(ContattiFragment.class))) {
            getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        } else {
            getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        }
        // When the layout has fragment_container0, these classes take that container whatever
        // oldId is.
        if (findViewById(R.id.fragment_container0) != null
                && (fragment.getClass().equals(HomeFragment.class)
                || fragment.getClass().equals(PhotoPager2.class)
                || fragment.getClass().equals(PlayerFragment.class)
                || fragment.getClass().equals(SinotticoFragment.class)
                || fragment.getClass().equals(SinotticoNuovoFragment.class)
                || fragment.getClass().equals(
                TelevoterSessioneFragment.class)
                || fragment.getClass().equals(
                TelevoterDomandeFragment.class)
                || fragment.getClass().equals(
                TelevoterRisposteFragment.class)
                || fragment.getClass().equals(
                MenuProgrammaFragment.class) || fragment.getClass()
                .equals(ListaTagFragment.class))) {
            // The two Sinottico screens also remove whatever is in fragment_container, in the same
            // transaction.
            if (fragment.getClass().equals(SinotticoFragment.class)
                    || fragment.getClass().equals(SinotticoNuovoFragment.class)) {
                if (getFragmentManager().findFragmentById(
                        R.id.fragment_container) != null) {
                    getFragmentManager()
                            .beginTransaction()
                            .remove(getFragmentManager().findFragmentById(
                                    R.id.fragment_container))
                            .replace(R.id.fragment_container0, fragment)
                            .addToBackStack(fragment.getClass().getName())
                            .commit();
                } else {
                    getFragmentManager()
                            .beginTransaction()
                            .replace(R.id.fragment_container0, fragment)
                            .addToBackStack(fragment.getClass().getName())
                            .commit();
                }
            } else {
                // The other classes get the current fragment_container fragment as their target
                // fragment, with request code 1.
                if (findViewById(R.id.fragment_container) != null) {
                    fragment.setTargetFragment(getFragmentManager()
                            .findFragmentById(R.id.fragment_container), 1);
                }
                getFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragment_container0, fragment)
                        .addToBackStack(fragment.getClass().getName())
                        .commit();
            }

        } else if (fragment.getClass().equals(TrovatiListFragment.class)) {
            // TrovatiListFragment always goes to fragment_container and clears
            // fragment_container0, whatever oldId is.
            FragmentTransaction ft = getFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, fragment);
            if (getFragmentManager().findFragmentById(R.id.fragment_container0) != null) {
                ft.remove(getFragmentManager().findFragmentById(
                        R.id.fragment_container0));
            }
            ft.addToBackStack(fragment.getClass().getName()).commit();
        } else if (new Integer(R.id.fragment_container).equals(oldId)) {
            // With fragment_container0 in the layout, a request from fragment_container opens the
            // new fragment beside it in fragment_container2. The two intermediate screens are the
            // exception and replace fragment_container itself. Without fragment_container0, every
            // request replaces fragment_container.
            if (findViewById(R.id.fragment_container0) != null) {
                if (EspositoriIntermedioFragment.class.equals(fragment
                        .getClass())
                        || LuoghiIntermedioFragment.class.equals(fragment
                        .getClass())) {
                    getFragmentManager()
                            .beginTransaction()
                            .replace(R.id.fragment_container, fragment)
                            .addToBackStack(fragment.getClass().getName())
                            .commit();
                } else {
                    getFragmentManager()
                            .beginTransaction()
                            .replace(R.id.fragment_container2, fragment)
                            .addToBackStack(fragment.getClass().getName())
                            .commit();
                }
            } else {
                getFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragment_container, fragment)
                        .addToBackStack(fragment.getClass().getName()).commit();
            }

        } else if (new Integer(R.id.fragment_container2).equals(oldId)) {
            // When fragment_container2 holds a MULTIListaFragment, the panes shift: a fresh copy
            // of it moves into fragment_container and the new fragment takes fragment_container2.
            // The copy is rebuilt from the old fragment's saved state and arguments, because a
            // fragment instance cannot be moved to a different container.
            Fragment oldFrag = getFragmentManager().findFragmentById(
                    R.id.fragment_container2);
            if (oldFrag != null
                    && oldFrag.getClass().equals(MULTIListaFragment.class)) {
                Fragment.SavedState savedState = getFragmentManager()
                        .saveFragmentInstanceState(oldFrag);

                Fragment oldCopy;
                try {
                    oldCopy = oldFrag.getClass().newInstance();
                    oldCopy.setInitialSavedState(savedState);
                    Bundle bundle = oldFrag.getArguments();
                    oldCopy.setArguments(bundle);
                    // getSuperclass() matches only direct subclasses of BasicFragment or
                    // SectionFragment, so only those copies receive the old parser.
                    if (oldFrag.getClass().getSuperclass() == BasicFragment.class) {
                        ((BasicFragment) oldCopy)
                                .setDomParser(((BasicFragment) oldFrag)
                                        .getDomParser());
                    } else if (oldFrag.getClass().getSuperclass() == SectionFragment.class) {
                        ((SectionFragment) oldCopy)
                                .setDomParser(((SectionFragment) oldFrag)
                                        .getDomParser());
                    }
                    FragmentManager fm = getFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    // setCustomAnimations applies to the operations added after it. The new
                    // fragment therefore uses the slide animations, and the copy uses the small
                    // ones.
                    ft.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
                    ft.replace(R.id.fragment_container2, fragment);

                    ft.setCustomAnimations(R.anim.silde_in_small,
                            R.anim.slide_out_small);
                    ft.replace(R.id.fragment_container, oldCopy);
                    ft.addToBackStack(fragment.getClass().getName());
                    ft.commit();
                } catch (Exception e) {
                    // Any failure, such as newInstance on a class with no public no-arg
                    // constructor, is printed, and nothing is committed.
                    handleException(e);
                }

            } else {
                getFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragment_container2, fragment)
                        .addToBackStack(fragment.getClass().getName()).commit();
            }

        } else if (new Integer(R.id.fragment_container0).equals(oldId)) {

            Fragment oldFrag = null;

            // The assignment inside the condition reads the fragment currently in
            // fragment_container0. If it is a MenuProgrammaFragment, the new fragment goes to
            // fragment_container and the menu is removed. A SinotticoNuovoFragment instead
            // replaces fragment_container0.
            if (MenuProgrammaFragment.class
                    .equals((oldFrag = getFragmentManager().findFragmentById(
                            R.id.fragment_container0)).getClass())
                    && !SinotticoNuovoFragment.class.equals(fragment.getClass())) {

                getFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragment_container, fragment)
                        .remove(getFragmentManager().findFragmentById(
                                R.id.fragment_container0))
                        .addToBackStack(fragment.getClass().getName()).commit();

            } else {
                getFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragment_container0, fragment)
                        .addToBackStack(fragment.getClass().getName()).commit();
            }

        } else if (oldId == null) {
            // A request with no origin container goes to fragment_container and clears
            // fragment_container0 if it holds something.
            if (getFragmentManager().findFragmentById(R.id.fragment_container0) != null) {
                getFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragment_container, fragment)
                        .remove(getFragmentManager().findFragmentById(
                                R.id.fragment_container0))
                        .addToBackStack(fragment.getClass().getName()).commit();
            } else {
                getFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragment_container, fragment)
                        .addToBackStack(fragment.getClass().getName()).commit();
            }
        }

    }

    /**
     * Shows the dialog built by AlertDialogBuilder with the soft keyboard forced visible. The
     * window flag is set before show.
     */
    @Override
    public void onDatiPressed(Boolean riapriContainer) {
        AlertDialog ad = new AlertDialogBuilder(ContainerActivity.this, false,
                null, true, null).create();
        ad.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        ad.show();
    }

    /**
     * Shared error handler: it only prints the stack trace, so callers carry on with whatever was
     * loaded before the failure.
     */
    public static void handleException(Exception e) {
        e.printStackTrace();
    }

    /**
     * Reads the event settings from the HOME document, persists them under keys suffixed with
     * idEvento and applies the colors to the visible views. Color.parseColor throws
     * IllegalArgumentException on malformed text, which stops the method before any preference is
     * written.
     */
    public void impostaDatiEvento(WauXMLDomParser wxdp)
            throws ParserConfigurationException, SAXException, IOException {

        Node sfondoNode = wxdp.getDirectChild("_COLORE_SFONDO");
        // The XML value wins when present. Otherwise the app-wide MULTI key is used, and white or
        // black when that key is absent too.
        int sfondo = prefs.getInt(
                "com.pellaTia.apptc20.SFONDOappMULTI",
                Color.parseColor("#FFFFFF"));
        if (sfondoNode != null) {
            sfondo = Color.parseColor(sfondoNode.getTextContent());
        }
        verdino = sfondo;

        Node principaleNode = wxdp.getDirectChild("_COLORE_PRINCIPALE");
        int principale = prefs.getInt(
                "com.pellaTia.apptc20.PRINCIPALEappMULTI",
                Color.parseColor("#000000"));
        if (principaleNode != null) {
            principale = Color.parseColor(principaleNode.getTextContent());
        }
        verdone = principale;

        serialNumber = wxdp.getDirectChild("_SERIALNUMBER") == null ? ""
                : wxdp.getDirectChild("_SERIALNUMBER").getTextContent();

        Node hashtagNode = wxdp.getDirectChild("_HASHTAG");

        int titleId = this.getResources().getIdentifier("action_bar_title",
                "id", "android");

        TextView abTitle = (TextView) findViewById(titleId);

        abTitle.setTextColor(verdone);

        String hashtag = "";
        if (hashtagNode != null) {
            hashtag = hashtagNode.getTextContent();
        }

        Node sSaleNode = wxdp.getDirectChild("_F_NASCONDI_SS");
        String f_nascondi_ss = "";
        if (sSaleNode != null) {
            f_nascondi_ss = sSaleNode.getTextContent();
        }
        // Only the exact text "1" sets this flag and the F_REG_DIS flag below. Any other text, or
        // a missing element, stores false.
        boolean fSitSale;
        if ("1".equals(f_nascondi_ss)) {
            fSitSale = true;
        } else {
            fSitSale = false;
        }
        Node fRegDisNode = wxdp.getDirectChild("_F_REG_DISC");
        String f_reg_dis = "";
        if (fRegDisNode != null) {
            f_reg_dis = fRegDisNode.getTextContent();
        }
        boolean fRegDis = false;
        if ("1".equals(f_reg_dis)) {
            fRegDis = true;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("serialNumber", serialNumber);
        editor.putInt("com.pellaTia.apptc20.SFONDO" + idEvento,
                verdino);
        editor.putInt("com.pellaTia.apptc20.PRINCIPALE" + idEvento,
                verdone);
        editor.putBoolean("com.pellaTia.apptc20.F_SITSALE" + idEvento,
                fSitSale);
        editor.putBoolean("com.pellaTia.apptc20.F_REG_DIS" + idEvento,
                fRegDis);
        String textContent = "";
        if (wxdp.getDirectChild("DocumentoProgrammaPath") != null) {
            textContent = wxdp.getDirectChild("DocumentoProgrammaPath")
                    .getTextContent();
        }
        // An empty or missing path leaves any previously stored program path in place instead of
        // overwriting it.
        if (!"".equals(textContent)) {
            editor.putString("com.pellaTia.apptc20.PROGRAMMA"
                    + idEvento, textContent);
        }
        editor.putString("com.pellaTia.apptc20.HASHTAG" + idEvento,
                hashtag);
        // commit writes synchronously before the views are recolored.
        editor.commit();

        ColorDrawable color = new ColorDrawable(verdino);
        getActionBar().setBackgroundDrawable(color);
        if (mDrawerList != null) {
            mDrawerList.setBackgroundColor(verdino);
        }

        banner.setBackgroundColor(verdino);
        // mLayout is set only in bottom-panel mode. SRC_ATOP tints only the drawable's existing
        // pixels, so the semicircle keeps its shape and only changes color.
        if (mLayout != null) {
            ImageView semicerchio = (ImageView) findViewById(R.id.semicircle_iv);
            ImageView barra = (ImageView) findViewById(R.id.bar_iv);
            Drawable bgShape = semicerchio.getBackground();
            bgShape.setColorFilter(verdino,
                    PorterDuff.Mode.SRC_ATOP);
            barra.setBackgroundColor(verdino);
        }
    }

    /**
     * Overload with no sliding panel, which skips the per-device SFONDO background images.
     */
    public static void impostaImmaginiBanner(WauXMLDomParser wxdp,
                                             final Context context, String idEvento, final ImageView banner,
                                             final ArrayList<Bitmap> sponsorList)
            throws ParserConfigurationException, SAXException, IOException {
        impostaImmaginiBanner(wxdp, context, idEvento, banner, sponsorList,
                null);
    }

    /**
     * Loads the event images for this device type: ids in RisorseEvento and RisorseSponsor match
     * when they contain the deviceName string. Each image is fetched with FileFinder and applied
     * in its onPostExecute, so this method usually returns before any downloaded image is set.
     */
    public static void impostaImmaginiBanner(WauXMLDomParser wxdp,
                                             final Context context, String idEvento, final ImageView banner,
                                             final ArrayList<Bitmap> sponsorList,
                                             final SlidingUpPanel mLayout) throws ParserConfigurationException,
            SAXException, IOException {
        NodeList risorseEvento = wxdp
                .getDirectChildChildNodes("RisorseEvento");
        WauXMLDomParser parserRisorseEvento = new WauXMLDomParser(
                risorseEvento, null, null, null);

        boolean trovatoHeader = false;

        for (int i = 0; i < parserRisorseEvento.getItemsLength(); i++) {
            String id = parserRisorseEvento.getItemIdByIndex(i);
            Log.i("SFONDO", id);
            // Only the first id containing both deviceName and HEADER is used for the banner;
            // later header ids are ignored.
            if (!trovatoHeader
                    && id.contains(context.getResources().getString(
                    R.string.deviceName)) && id.contains("HEADER")) {
                Log.i("SFONDO", "trovato header");
                trovatoHeader = true;
                Node srcNode = parserRisorseEvento.getChildWithName(
                        parserRisorseEvento.getItem(id), "Src");
                String url = "";
                if (srcNode != null) {
                    // Html.fromHtml decodes entities in the URL text, for example &amp; becomes &.
                    url = Html.fromHtml(srcNode.getTextContent()).toString();
                }

                new FileFinder(context) {
                    @Override
                    protected void onPostExecute(File result) {
                        super.onPostExecute(result);

                        if (result != null) {
                            final Bitmap myBitmap = BitmapFactory
                                    .decodeFile(result.getAbsolutePath());
                            // decodeFile returns null for an undecodable file, and setting null
                            // clears the banner image.
                            banner.setImageBitmap(myBitmap);
                        }
                    }
                }.execute(url);

            }
            // Every matching SFONDO id starts a download, not only the first, and each one sets
            // the same bottomPanelBackgroundImage view.
            if (mLayout != null
                    && id.contains(context.getResources().getString(
                    R.string.deviceName)) && id.contains("SFONDO")) {
                Log.i("SFONDO", "sono nell'if");
                Log.i("SFONDO", id);
                Node srcNode = parserRisorseEvento.getChildWithName(
                        parserRisorseEvento.getItem(id), "Src");
                String url = "";
                if (srcNode != null) {
                    url = Html.fromHtml(srcNode.getTextContent()).toString();
                }
                Log.i("SFONDO", url);

                new FileFinder(context) {
                    @Override
                    protected void onPostExecute(File result) {
                        super.onPostExecute(result);

                        if (result != null) {
                            Log.i("SFONDO", "metto il bitmap");
                            final Bitmap myBitmap = BitmapFactory
                                    .decodeFile(result.getAbsolutePath());

                            // The bottom panel image is set only on API level 16 and above.
                            if (Build.VERSION.SDK_INT >= 16) {
                                Log.i("SFONDO", "set background");
                                ImageView imageView = (ImageView) ((Activity) context)
                                        .findViewById(R.id.bottomPanelBackgroundImage);
                                float wSchermo = imageView.getWidth();
                                float wImg = myBitmap.getWidth();
                                float hImg = myBitmap.getHeight();

                                // Keep the image aspect ratio at the view's width
                                float propImg = hImg / wImg;
                                // Example: a 1080 px wide view and a 540x270 bitmap give a ratio
                                // of 0.5 and a height of 540 px.
                                float hSchermo = wSchermo * propImg;
                                imageView.getLayoutParams().height = Math
                                        .round(hSchermo);

                                imageView.setImageBitmap(myBitmap);

                            }
                        }

                    }
                }.execute(url);

            }
        }
        // The file at AppActivity.bannerLocation is decoded synchronously only when no HEADER id
        // was found. A header download that fails later leaves the banner as it is.
        if (!trovatoHeader) {
            final Bitmap myBitmap = BitmapFactory
                    .decodeFile(AppActivity.bannerLocation);
            banner.setImageBitmap(myBitmap);
        }
        NodeList risorseSponsor = wxdp
                .getDirectChildChildNodes("RisorseSponsor");
        WauXMLDomParser parserRisorseSponsor = new WauXMLDomParser(
                risorseSponsor, null, null, null);

        // Every sponsor id for this device type is downloaded. The bitmaps join sponsorList in the
        // order their downloads finish, and the rotation timer picks them up on its next tick.
        for (int i = 0; i < parserRisorseSponsor.getItemsLength(); i++) {
            String id = parserRisorseSponsor.getItemIdByIndex(i);

            if (id.contains(context.getResources()
                    .getString(R.string.deviceName))) {
                Node srcNode = parserRisorseSponsor.getChildWithName(
                        parserRisorseSponsor.getItem(id), "Src");
                String url = "";
                if (srcNode != null) {
                    url = Html.fromHtml(srcNode.getTextContent()).toString();
                }

                new FileFinder(context) {
                    @Override
                    protected void onPostExecute(File result) {
                        super.onPostExecute(result);

                        if (result != null) {
                            final Bitmap myBitmap = BitmapFactory
                                    .decodeFile(result.getAbsolutePath());
                            sponsorList.add(myBitmap);
                        }
                    }
                }.execute(url);
            }
        }
    }

    /**
     * Fetches the HOME document and keeps its parser for getParser. It shows the start help if the
     * event has help and the user has not seen it, then applies the event settings and images. It
     * runs after the ads step and again whenever the HOME section changes.
     */
    private void downloadFeatureEvento(String idEvento) throws Exception {

        new FileFinder(ContainerActivity.this) {
            @Override
            protected void onPostExecute(File result) {
                super.onPostExecute(result);
                if (result != null) {
                    try {
                        WauXMLDomParser wxdp = new WauXMLDomParser(
                                new FileInputStream(result));
                        parser = wxdp;

                        // Both flags use unsuffixed keys, so they are app-wide rather than per
                        // event.
                        if (prefs
                                .getBoolean(
                                        "com.pellaTia.apptc20.HAHELP",
                                        false)
                                && !prefs
                                .getBoolean(
                                        "com.pellaTia.apptc20.VISTOHELPAPP",
                                        false)) {
                            GestoreHelp.creaDialogHelp(idEvento, context,
                                    "START", "1");
                        }

                        // The settings are applied before the images, so the banner gets its
                        // background color first. An exception in impostaDatiEvento skips the
                        // image loading.
                        impostaDatiEvento(wxdp);
                        impostaImmaginiBanner(wxdp, ContainerActivity.this,
                                idEvento, banner, sponsorList, mLayout);

                    } catch (Exception e) {
                        handleException(e);
                    }
                }
            }
        }.execute("HOME");
    }

    /**
     * Reacts to changes reported by the data hub. A HOME change reloads the event document and
     * re-commits the current main fragment, and a MENU_EVENTO change rebuilds the bottom panel.
     * Other section types are ignored.
     */
    @Override
    public void onSezioneCambiata(Sezione.TipoSezione tipo) {

        if (tipo == Sezione.TipoSezione.HOME) {
            try {
                downloadFeatureEvento(idEvento);

                FragmentManager fm = getFragmentManager();
                if (fm != null) {
                    // Replacing fragment_container with its own current fragment keeps the same
                    // instance and records a back-stack entry named after its class.
                    Fragment currentFrag = getFragmentManager().findFragmentById(
                            R.id.fragment_container);
                    if (currentFrag != null) {
                        fm.beginTransaction()
                                .replace(R.id.fragment_container, currentFrag)
                                .addToBackStack(currentFrag.getClass().getName())
                                .commit();
                    }
                }
            } catch (Exception e) {
                handleException(e);
            }

        }
        if (tipo == Sezione.TipoSezione.MENU_EVENTO) {
            Log.i("AGGIORNATO", "MENU");
            if (bottomPanel != null) {
                bottomPanel.ricaricaVista();
            }
        }

    }

    public String getSerialNumber() {

        return serialNumber;
    }

    /**
     * Acts only in drawer mode, where menuDinamicoSinistra exists.
     */
    public void selezionaPrimoNonProgrammaDrawer() {

        if (menuDinamicoSinistra != null) {
            menuDinamicoSinistra.simulaClickSulPrimoElemento(false);
            Log.d("CLICK CONTAINER", "click primo elemento riga 823");
        }
    }

    /**
     * Closes whichever menu is open. The drawer is closed whenever drawer_layout exists. The
     * sliding panel is released and collapsed only when fMenuBottoni is true and the panel exists,
     * and a panel caught mid-drag is first set to HIDDEN internally before COLLAPSED is requested.
     */
    public void chiudiMenu(boolean fMenuBottoni) {

        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(mDrawerList);
        }

        if (fMenuBottoni) {
            if (mLayout != null) {
                mLayout.canChangePosition(true);
                if (mLayout.getPanelState() == SlidingUpPanel.PanelState.DRAGGING) {
                    mLayout.setPanelStateInternal(SlidingUpPanel.PanelState.HIDDEN);
                }
                mLayout.setPanelState(SlidingUpPanel.PanelState.COLLAPSED);
                Log.i("PANEL", "collapsed");
            }
        }
    }

    /**
     * Same panel handling as chiudiMenu, without touching the drawer. It does nothing in drawer
     * mode, where mLayout is null.
     */
    public void collassaMenu() {

        if (mLayout != null) {
            mLayout.canChangePosition(true);
            if (mLayout.getPanelState() == SlidingUpPanel.PanelState.DRAGGING) {
                mLayout.setPanelStateInternal(SlidingUpPanel.PanelState.HIDDEN);
            }
            mLayout.setPanelState(SlidingUpPanel.PanelState.COLLAPSED);
        }

    }

    public ImageView getIconaSezione() {

        return iconaSezione;
    }

    /**
     * Creates the toggle that links the home icon to the drawer and enables the home button. With
     * no drawer_layout in the current layout, nothing changes.
     */
    public void configuraMenuSinistra() {

        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawerLayout != null) {
            mDrawerToggle = new ActionBarDrawerToggle(ContainerActivity.this,
                    drawerLayout,
                    android.R.drawable.ic_menu_sort_by_size,
                    R.string.drawer_open, R.string.drawer_close);
            drawerLayout.setDrawerListener(mDrawerToggle);
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setHomeButtonEnabled(true);
        }
    }

    /**
     * LOCK_MODE_UNLOCKED lets the user open the drawer by swiping again. It does nothing without
     * drawer_layout.
     */
    public void sbloccaMenuSinistra() {
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawerLayout != null) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    /**
     * Keeps the drawer closed and blocks swipe opening. It does nothing without drawer_layout.
     */
    public void bloccaMenuSinistra() {
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawerLayout != null) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    /**
     * Downloads the event's advertising list. Each _ID_ITEM is added to a per-event string set in
     * preferences, then the list is narrowed with filterTwoDates on _D_INIZIO and _D_FINE. If
     * items remain, AdsActivity is started; otherwise the drawer menu gets
     * setAspettaUtente(false). Either way the HOME document loads next. A failed download shows an
     * error whose OK button finishes the activity.
     */
    private void downloadAds(String idEvento) {
        new OnlineFinder(ContainerActivity.this) {

            @Override
            protected void onPostExecute(File result) {
                super.onPostExecute(result);
                if (result != null) {
                    try {
                        WauXMLDomParser adsParser = new WauXMLDomParser(
                                new FileInputStream(result));

                        // Remember every advertising item id seen for this event
                        for (int i = 0; i < adsParser.getItemsLength(); i++) {
                            Node n = adsParser.getItem(adsParser.getItemIdByIndex(i));
                            Node idItemNode = adsParser.getChildWithName(n,
                                    "_ID_ITEM");
                            if (idItemNode != null) {
                                String idItem = idItemNode.getTextContent();
                                SharedPreferences prefs = getSharedPreferences(
                                        "com.pellaTia.apptc20",
                                        Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = prefs.edit();
                                // The set returned by getStringSet must not be modified, so a copy
                                // is edited and stored. A null result means no ids are stored yet
                                // for this event.
                                Set<String> storedSet = prefs.getStringSet(
                                        "com.pellaTia.apptc20.ELENCO_ADS"
                                                + idEvento, null);

                                HashSet<String> adsIds;
                                if (storedSet == null) {
                                    adsIds = new HashSet<String>();
                                } else {
                                    adsIds = new HashSet<String>(storedSet);
                                }
                                adsIds.add(idItem);

                                editor.putStringSet(
                                        "com.pellaTia.apptc20.ELENCO_ADS"
                                                + idEvento, adsIds);
                                editor.commit();
                            }
                        }

                        // Filtering happens after the ids are recorded, so the stored set also
                        // holds items the date filter removes.
                        adsParser.filterTwoDates("_D_INIZIO", "_D_FINE",
                                "_ID_ITEM", null);

                        if (adsParser.getItemsLength() > 0) {
                            Intent adsIntent = new Intent(
                                    ContainerActivity.this, AdsActivity.class);
                            adsIntent.putExtra("item", "");
                            adsIntent.putExtra("tipo", "ADVERTISING_EVENTO");
                            // Request code 0 sends the result of AdsActivity to the else branch of
                            // onActivityResult.
                            startActivityForResult(adsIntent, 0);

                            downloadFeatureEvento(idEvento);
                        } else {

                            if (menuDinamicoSinistra != null) {
                                menuDinamicoSinistra.setAspettaUtente(false);
                            }

                            downloadFeatureEvento(idEvento);

                        }
                    } catch (Exception e) {
                        // On any failure while parsing or loading, the downloaded file is deleted
                        // and the error printed. downloadFeatureEvento is not called when the
                        // failure comes before it.
                        result.delete();
                        handleException(e);
                    }

                } else {

                    AlertDialog popup = new AlertDialog.Builder(ContainerActivity.this)
                            .setNeutralButton(
                                    getString(R.string.dialog_ok),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            finish();
                                        }
                                    })
                            .setMessage(getString(R.string.errore_download))
                            .create();
                    popup.show();

                }

            }
        }.execute("ADVERTISING_EVENTO");
    }

    /**
     * Compares requestCode with RESULT_OK, which is -1 on Android. AdsActivity is started with
     * code 0, so its result takes the else branch: OK simulates a click on the first drawer entry,
     * and CANCELED finishes the activity. The first branch routes a TelevoterDomandeFragment with
     * the returned sessione through onFragmentItemSelected. Without fragment_container0 in the
     * layout, it is placed only if the returned id matches a container.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RESULT_OK) {
            if (resultCode == RESULT_OK) {
                Bundle bundle = new Bundle();
                int id = 0;
                if (data != null) {

                    bundle.putString("sessione", data.getStringExtra("sessione"));
                    id = data.getIntExtra("id", 0);
                }

                TelevoterDomandeFragment televoter = new TelevoterDomandeFragment();
                televoter.setArguments(bundle);
                onFragmentItemSelected(televoter, id);

            }

        } else {
            if (resultCode == RESULT_OK) {
                // The click is simulated only when the drawer menu exists and is attached to the
                // activity.
                if (menuDinamicoSinistra != null && menuDinamicoSinistra.isAdded()) {
                    menuDinamicoSinistra.simulaClickSulPrimoElemento(true);
                    menuDinamicoSinistra.setAppenaVistiAdd(true);
                    Log.d("CLICK CONTAINER", "click primo elemento riga 935");
                }
            } else {
                if (resultCode == RESULT_CANCELED) {
                    finish();
                }
            }
        }
    }

    /**
     * Returns the HOME document parser. It is null until a download in downloadFeatureEvento
     * completes and parses.
     */
    public WauXMLDomParser getParser() {

        return parser;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    /**
     * Redraws the drawer list so changes to its Sezione entries become visible. It does nothing in
     * bottom-panel mode.
     */
    public void refreshMenuView() {
        if (menuDinamicoSinistra != null) {
            @SuppressWarnings("unchecked")
            ArrayAdapter<Sezione> ad = (ArrayAdapter<Sezione>) menuDinamicoSinistra
                    .getListAdapter();
            if (ad != null) {
                ad.notifyDataSetChanged();
            }
        }
    }

    /**
     * The drawer menu, which opens the notification after its first click; public static, since
     * the framework refuses to add an anonymous fragment.
     */
    public static class MenuSinistra extends MenuDinamicoSinistra {

        /**
         * The no-argument constructor lets the framework re-create this fragment when the activity
         * is restored.
         */
        public MenuSinistra() {
            super();
        }

        public MenuSinistra(Boolean daNotifica, boolean isMulti, Activity activity) {
            super(daNotifica, isMulti, activity);
        }

        /**
         * Runs the menu's own click handling first, then opens any notification carried by the
         * activity's intent. getActivity() must be a ContainerActivity. apriNotifica does nothing
         * when none of the three push keys is present.
         */
        @Override
        public void dopoilClick() {
            super.dopoilClick();
            Log.w("NOTIFICA", "dopo il click");
            ((ContainerActivity) getActivity()).apriNotifica(getActivity());
        }
    }
}
