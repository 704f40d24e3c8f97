/*
 * Shows a live list that mixes the sessions currently open for questions, new sessions from the
 * printed programme and surveys, and keeps it up to date. Opening the view starts a chain of
 * lookups: PROGRAMMA, then PROGRAMMA_CARTACEO, then SURVEY online, then ISTRUZIONI_SURVEY. Each
 * lookup starts from the previous one's onPostExecute, and their results feed one LiveAdapter.
 * startSettingAdapter then drives a Handler Runnable that shows the adapter once and afterwards
 * re-downloads SURVEY every 30 seconds. onPause stops that cycle, onResume restarts it and
 * onSezioneCambiata rebuilds everything. A tap is routed by list position to a session,
 * new-session or survey fragment.
 */
package com.pellaTia.apptc20.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.androidAppUtils.OnlineFinder;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.adapter.LiveAdapter;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.dialogs.GestoreHelp;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.programmaNuovo.MenuProgrammaFragment;
import com.pellaTia.apptc20.programmaNuovo.ProgrammaParserHandler;
import com.pellaTia.apptc20.programmaNuovo.SessioneDettaglioFragment;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Implements SezioneCambiataListener so that a switch to the printed-programme section can restart
 * the whole loading chain.
 */
public class LiveFragment extends SectionFragment implements
        SezioneCambiataListener {

    /**
     * Parser of the whole PROGRAMMA document, kept after loading so that each tapped active
     * session can receive it in onListItemClick.
     */
    private WauXMLDomParser progParser;
    /**
     * Printed-programme parser built from PROGRAMMA_CARTACEO; it is null when that parse throws,
     * and it is passed as it stands to the adapter and to SessioneDettaglioFragment.
     */
    private ProgrammaParserHandler parserCartaceo;

    /**
     * Both this and the Runnable stay null until the chain reaches startSettingAdapter; onResume,
     * onPause and onSezioneCambiata test both before using them.
     */
    private Handler listaAttiveHandler;
    private Runnable listaAttiveRunnable;

    private String idEvento;
    private SharedPreferences prefs;
    /**
     * Main colour of the current event, read once in onCreate and forwarded to the session
     * fragment under the key "verdone".
     */
    private int verdone;
    /**
     * Created anew by each getFiles call; onPause calls isShowing on it, which works because
     * onCreateView always calls getFiles first.
     */
    private ProgressDialog dialog;
    /**
     * Set once the Runnable has shown an adapter and never cleared, so after getFiles runs again
     * the new adapter appears only when the next SURVEY download returns a file.
     */
    boolean adapterSetted = false;

    /**
     * Title captured from the action bar when the fragment is created and put back on every
     * resume.
     */
    private CharSequence actionbarTitle;

    /**
     * Boxed flag set from outside; it must not be null by the time the menu is built, because
     * onCreateOptionsMenu unboxes it.
     */
    private Boolean mostraHelp = false;

    /**
     * Html.fromHtml followed by toString drops any markup in the current action bar title and
     * keeps only its text.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Title della sezione
        actionbarTitle = Html.fromHtml(getActivity().getActionBar().getTitle()
                .toString()).toString();

        super.onCreate(savedInstanceState);
        // Prefs
        prefs = getActivity().getSharedPreferences(
                "com.pellaTia.apptc20", Context.MODE_PRIVATE);
        // Colori
        idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
        // The colour lookup falls back twice: first the event-specific PRINCIPALE key, then the
        // shared PRINCIPALEappMULTI key, then the platform light background colour.
        verdone = prefs.getInt(
                "com.pellaTia.apptc20.PRINCIPALE" + idEvento,
                prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI",
                        getResources().getColor(android.R.color.background_light)));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Scrivo ilt itle della sezione
        getActivity().getActionBar().setTitle(actionbarTitle);
        // Rilancio il task di ricarica ogni 30 se e' gia' inizializzato
        if (listaAttiveHandler != null && listaAttiveRunnable != null) {
            // The delay is 1000 * 30 ms, that is 30 seconds, so after a pause the first refresh
            // comes half a minute after resuming; from then on the Runnable keeps rescheduling
            // itself.
            listaAttiveHandler.postDelayed(listaAttiveRunnable, 1000 * 30);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // The dialog can still be up here, because getFiles leaves it showing when the chain stops
        // before the SURVEY lookup answers.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        if (listaAttiveHandler != null && listaAttiveRunnable != null) {
            // Stops the 30-second refresh while the fragment is not visible; onResume posts it
            // again.
            listaAttiveHandler.removeCallbacks(listaAttiveRunnable);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // getFiles only starts the lookups and returns at once; the list is filled later from
        // their callbacks.
        getFiles();
        return view;
    }

    // Qui avviamo la generazione della lista live
    private void getFiles() {
        // Evito che venga usato il 'null'
        dialog = new ProgressDialog(getActivity());
        // No progress value is known while the lookups run, so the dialog is indeterminate; it is
        // dismissed after the SURVEY lookup, on an error in that step, or in onPause.
        dialog.setIndeterminate(true);
        dialog.show();
        // First lookup, PROGRAMMA; a null File ends the chain silently, with no adapter built.
        new FileFinder(getActivity()) {
            protected void onPostExecute(File result) {
                super.onPostExecute(result);
                if (result != null) {
                    try {
                        // Parses the PROGRAMMA file; the children of its Sessioni element become
                        // the source of the active-session rows.
                        progParser = new WauXMLDomParser(new FileInputStream(
                                result), "data");
                        String tagname = "Sessioni";
                        Node originNode = progParser.getTagWithName(tagname);
                        NodeList originList = originNode
                                .getChildNodes();

                        // Builds the active-session parser from the Sessioni children, with no
                        // sorting array and the pair F_DISCUSSIONE, "1"; it is final because the
                        // nested callbacks capture it.
                        final WauXMLDomParser sessioniParser = new WauXMLDomParser(
                                originList, null, "F_DISCUSSIONE", "1");
                        // Maps each list item view id to the field shown in it: the session title
                        // and, for active sessions, the room name.
                        HashMap<Integer, String> sessioniAttiveMapViewLive = new HashMap<Integer, String>();
                        sessioniAttiveMapViewLive.put(R.id.titolo_sessione,
                                "_TITOLO");
                        sessioniAttiveMapViewLive.put(R.id.info_sessione,
                                "_V_NOME_SALA");

                        // Solo se il fragment e' ancora attaccato
                        if (getActivity() != null) {

                            // Second lookup, PROGRAMMA_CARTACEO; it starts only when getActivity()
                            // is non-null, because the finder is given that Activity.
                            new FileFinder(getActivity()) {

                                protected void onPostExecute(File result) {
                                    super.onPostExecute(result);

                                    InputStream input;
                                    // A null file returns here, so no later lookup starts and the
                                    // progress dialog stays up until onPause.
                                    if (result == null) {
                                        return;
                                    }
                                    try {
                                        // A null result or a missing file stops the chain here,
                                        // before SURVEY is fetched.
                                        input = new FileInputStream(result);
                                        // A parse failure sets the parser to null but does not
                                        // stop the chain; the list is still built, with a null
                                        // printed-programme parser.
                                        try {
                                            parserCartaceo = MenuProgrammaFragment
                                                    .parsaProgramma(input);
                                        } catch (ParserConfigurationException e) {
                                            e.printStackTrace();
                                            parserCartaceo = null;
                                        } catch (SAXException e) {
                                            e.printStackTrace();
                                            parserCartaceo = null;
                                        } catch (IOException e) {
                                            parserCartaceo = null;
                                            e.printStackTrace();
                                        }

                                        // Qui ottengo il parser del
                                        // survey
                                        new OnlineFinder(getActivity()) {
                                            // Third lookup, SURVEY, done through OnlineFinder
                                            // rather than FileFinder; without a result no adapter
                                            // is built, but the dialog below still closes.
                                            protected void onPostExecute(
                                                    File result) {
                                                super.onPostExecute(result);

                                                if (result != null) {
                                                    try {
                                                        // Parser of the whole survey document; it is final
                                                        // so the instructions callback can hand it to the
                                                        // adapter.
                                                        final WauXMLDomParser parserSurvey = new WauXMLDomParser(
                                                                new FileInputStream(
                                                                        result));

                                                        // L' id
                                                        // del
                                                        // layout
                                                        // relativo
                                                        // all'
                                                        // item
                                                        // che
                                                        // mi
                                                        // serve
                                                        // per
                                                        // l'
                                                        // adapter
                                                        HashMap<Integer, String> surveyMapViewLive = new HashMap<Integer, String>();
                                                        // Survey rows show only their title.
                                                        surveyMapViewLive.put(
                                                                R.id.titolo_sessione,
                                                                "_TITOLO");

                                                        // Creo uno standard
                                                        // adapter. Al
                                                        // momento del
                                                        // click valuto il
                                                        // tipo di
                                                        // PagerFragment da
                                                        // avviare
                                                        new FileFinder(
                                                                context) {
                                                            // Fourth lookup, ISTRUZIONI_SURVEY, supplies four
                                                            // explanation texts for the adapter; when there is
                                                            // no file, or any read fails, the bundled string
                                                            // resources are used instead.
                                                            protected void onPostExecute(
                                                                    File result) {
                                                                super.onPostExecute(result);

                                                                // Active-session rows and survey rows both use the
                                                                // programma_list_item layout, each with its own
                                                                // field map and parser.
                                                                final LiveAdapter adapter = new LiveAdapter(
                                                                        getActivity(),
                                                                        R.layout.programma_list_item,
                                                                        // Mappatura
                                                                        // layout-valori
                                                                        // per
                                                                        // le
                                                                        // sessioni
                                                                        // attive
                                                                        sessioniAttiveMapViewLive,
                                                                        sessioniParser,
                                                                        // Layout
                                                                        // da
                                                                        // utilizzare
                                                                        // per
                                                                        // le
                                                                        // sessioni
                                                                        // del
                                                                        // cartaceo
                                                                        R.layout.programma_list_item,
                                                                        surveyMapViewLive,
                                                                        parserSurvey,
                                                                        // Parser
                                                                        // da
                                                                        // utilizzare
                                                                        // per
                                                                        // le
                                                                        // sessioni
                                                                        // del
                                                                        // cartaceo
                                                                        parserCartaceo,
                                                                        null,
                                                                        R.id.programma_header,
                                                                        true, null,
                                                                        null);

                                                                if (result != null) {
                                                                    try {
                                                                        // Each text comes from a child of the node that
                                                                        // getDirectChild("item") returns. Newlines become
                                                                        // <br> before Html.fromHtml, because fromHtml
                                                                        // collapses raw newlines into spaces but turns <br>
                                                                        // into a line break; so "a\nb" ends up as "a" and
                                                                        // "b" on two lines.
                                                                        WauXMLDomParser parser = new WauXMLDomParser(
                                                                                new FileInputStream(
                                                                                        result));

                                                                        // LEGGO
                                                                        // L'
                                                                        // ITEM

                                                                        adapter.setSpiegazioneNulla(Html
                                                                                .fromHtml(
                                                                                        parser.getChildWithName(
                                                                                                        parser.getDirectChild("item"),
                                                                                                        "_T_NULLA")
                                                                                                .getTextContent()
                                                                                                .replace(
                                                                                                        "\n",
                                                                                                        "<br>"))
                                                                                .toString());
                                                                        adapter.setSpiegazioneTutto(Html
                                                                                .fromHtml(
                                                                                        parser.getChildWithName(
                                                                                                        parser.getDirectChild("item"),
                                                                                                        "_T_TUTTO")
                                                                                                .getTextContent()
                                                                                                .replace(
                                                                                                        "\n",
                                                                                                        "<br>"))
                                                                                .toString());
                                                                        adapter.setSpiegazioneSurv(Html
                                                                                .fromHtml(
                                                                                        parser.getChildWithName(
                                                                                                        parser.getDirectChild("item"),
                                                                                                        "_T_SURVEY")
                                                                                                .getTextContent()
                                                                                                .replace(
                                                                                                        "\n",
                                                                                                        "<br>"))
                                                                                .toString());
                                                                        // The discussion explanation is taken from the
                                                                        // _T_QUESTION field.
                                                                        adapter.setSpiegazioneDisc(Html
                                                                                .fromHtml(
                                                                                        parser.getChildWithName(
                                                                                                        parser.getDirectChild("item"),
                                                                                                        "_T_QUESTION")
                                                                                                .getTextContent()
                                                                                                .replace(
                                                                                                        "\n",
                                                                                                        "<br>"))
                                                                                .toString());
                                                                    } catch (Exception e) {
                                                                        // A single catch covers all four reads, so if any
                                                                        // one field is missing, every text is replaced with
                                                                        // the defaults, including those already set from the
                                                                        // file.
                                                                        adapter.setSpiegazioneNulla(context
                                                                                .getResources()
                                                                                .getString(
                                                                                        R.string.spieg_nulla));
                                                                        adapter.setSpiegazioneTutto(context
                                                                                .getResources()
                                                                                .getString(
                                                                                        R.string.spieg_tutto));
                                                                        adapter.setSpiegazioneSurv(context
                                                                                .getResources()
                                                                                .getString(
                                                                                        R.string.spieg_surv));
                                                                        adapter.setSpiegazioneDisc(context
                                                                                .getResources()
                                                                                .getString(
                                                                                        R.string.spieg_disc));
                                                                        e.printStackTrace();
                                                                    }
                                                                } else {
                                                                    // With no instructions file, the same four defaults
                                                                    // as in the catch above are used.
                                                                    adapter.setSpiegazioneNulla(context
                                                                            .getResources()
                                                                            .getString(
                                                                                    R.string.spieg_nulla));
                                                                    adapter.setSpiegazioneTutto(context
                                                                            .getResources()
                                                                            .getString(
                                                                                    R.string.spieg_tutto));
                                                                    adapter.setSpiegazioneSurv(context
                                                                            .getResources()
                                                                            .getString(
                                                                                    R.string.spieg_surv));
                                                                    adapter.setSpiegazioneDisc(context
                                                                            .getResources()
                                                                            .getString(
                                                                                    R.string.spieg_disc));
                                                                }

                                                                // Reached after either branch, with texts from the
                                                                // file or the defaults, and starts the display and
                                                                // refresh cycle.
                                                                startSettingAdapter(adapter);

                                                            }
                                                        }.execute("ISTRUZIONI_SURVEY");

                                                    } catch (Exception e) {
                                                        // Any failure reading SURVEY or starting the
                                                        // instructions lookup is reported through
                                                        // ContainerActivity and ends the chain without a
                                                        // list.
                                                        ContainerActivity
                                                                .handleException(e);
                                                        if (dialog != null) {
                                                            dialog.dismiss();
                                                        }
                                                    }
                                                }
                                                // Runs whether SURVEY was found or not; the
                                                // instructions lookup may still be pending, so the
                                                // dialog can close a moment before the list appears.
                                                if (dialog != null) {
                                                    dialog.dismiss();
                                                }

                                            }
                                        }.execute("SURVEY");

                                    } catch (FileNotFoundException e) {
                                        // Only logged here; the user sees no message.
                                        e.printStackTrace();
                                    }

                                }
                            }.execute("PROGRAMMA_CARTACEO");

                        }
                    } catch (FileNotFoundException e) {
                        // Failures opening or parsing PROGRAMMA are only logged; the dialog stays
                        // shown and no later lookup starts.
                        e.printStackTrace();
                    } catch (ParserConfigurationException e) {
                        e.printStackTrace();
                    } catch (SAXException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }

            }
        }.execute("PROGRAMMA");
    }

    /**
     * Starts the refresh cycle for a freshly built adapter. A new Handler replaces any earlier
     * one, and the Runnable is first posted after 1 ms, so its first run comes almost at once.
     * Each run then posts itself again 30 seconds later.
     */
    protected void startSettingAdapter(final LiveAdapter adapter) {
        // Se c'e' qualcosa lo setto.
        listaAttiveHandler = new Handler();

        // Il runnable si ripianifica da solo ogni 30 secondi
        listaAttiveRunnable = new Runnable() {
            public void run() {

                // Per la prima istanza, setto
                if (!adapterSetted) {
                    // The first run only attaches the adapter, using the survey data from the
                    // initial load.
                    setListAdapter(adapter);
                    adapterSetted = true;
                } else {
                    // Per le istanze programmare, operazioni di aggiornamento
                    Activity ac = getActivity();
                    // Skipped while the fragment is detached, but the next run is still scheduled
                    // below.
                    if (ac != null) {
                        // Later runs download SURVEY again. When a file comes back, they swap in
                        // its parser, let the adapter filter its sessions again and set the
                        // adapter on the list again. A null file keeps the current list.
                        new OnlineFinder(getActivity()) {
                            protected void onPostExecute(File result) {
                                super.onPostExecute(result);

                                if (result != null) {
                                    try {
                                        WauXMLDomParser parserSurvey = new WauXMLDomParser(
                                                new FileInputStream(result));
                                        adapter.setParserSurvey(parserSurvey);
                                        adapter.filtraSessioni();
                                        setListAdapter(adapter);

                                    } catch (FileNotFoundException e) {
                                        ContainerActivity.handleException(e);
                                    } catch (ParserConfigurationException e) {
                                        e.printStackTrace();
                                    } catch (SAXException e) {
                                        e.printStackTrace();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }.execute("SURVEY");
                    }
                }
                // Reschedules every time, so only removeCallbacks in onPause or onSezioneCambiata
                // stops the cycle.
                listaAttiveHandler.postDelayed(listaAttiveRunnable, 1000 * 30);
            }
        };
        listaAttiveHandler.postDelayed(listaAttiveRunnable, 1);
    }

    @Override
    public void onListItemClick(ListView l, View v, final int position, long id) {

        // Positions follow the adapter's three blocks in order: active sessions first, then new
        // printed-programme sessions, then surveys.
        final LiveAdapter adapter = (LiveAdapter) getListAdapter();
        // Example with 3 active sessions and 2 new ones: positions 0 to 2 open a session,
        // positions 3 and 4 open the new sessions at indexes 0 and 1, and positions from 5 onwards
        // open surveys.
        final WauXMLDomParser parserSessioni = adapter.getParserSessioni();
        // Se sono nelle sessioni attive
        if (position < parserSessioni.getItemsLength()) {

            // For an active session, its id, times, room, moderators and discussion flag travel as
            // String extras to ProgrammaRelazioneContainerFragment.
            ProgrammaRelazioneContainerFragment newFrag = new ProgrammaRelazioneContainerFragment();
            newFrag.setMostraHelp(mostraHelp);
            String idSessione = parserSessioni.getChildWithName(
                    (Node) adapter.getItem(position), "_ID_SESSIONE")
                    .getTextContent();
            Bundle extras = new Bundle();

            extras.putString("idSessione", idSessione);
            extras.putInt("item_position", position);
            // The title comes from the Description attribute, not from _TITOLO.
            extras.putString("titolo",
                    adapter.getItemAttributeValue(position, "Description"));
            extras.putString("data",
                    adapter.getItemAttributeValue(position, "_V_D_GIORNO"));
            extras.putString("inizio",
                    adapter.getItemAttributeValue(position, "_ORA_INIZIO"));
            extras.putString("fine",
                    adapter.getItemAttributeValue(position, "_ORA_FINE"));
            extras.putString("sala",
                    adapter.getItemAttributeValue(position, "_V_NOME_SALA"));
            extras.putString("moderatori",
                    adapter.getItemAttributeValue(position, "_MODERATORI"));
            extras.putString("haDomande",
                    adapter.getItemAttributeValue(position, "_F_DISCUSSIONE"));
            // The end and start times are stored twice, under fine/oraFine and inizio/oraInizio.
            extras.putString("oraFine",
                    adapter.getItemAttributeValue(position, "_ORA_FINE"));
            extras.putString("oraInizio",
                    adapter.getItemAttributeValue(position, "_ORA_INIZIO"));

            extras.putInt("verdone", verdone);
            // This fragment's own arguments must be set here, since getArguments() is read for
            // serialNumber.
            extras.putString("serialNumber",
                    this.getArguments().getString("serialNumber"));

            newFrag.setArguments(extras);

            // The class test holds for the fragment created just above, so the full PROGRAMMA
            // parser is always handed on.
            if (newFrag.getClass().equals(
                    ProgrammaRelazioneContainerFragment.class)) {
                newFrag.setDomParser(progParser);
            }

            mCallback.onFragmentItemSelected(newFrag, getId());

        } else if (position < parserSessioni.getItemsLength()
                + adapter.getSessioniNuoveAttive().size()) {
            /*
             * Cliccato su un item delle sessioni nuove: mostro il dettaglio
			 * della sessione.
			 */
            String idSessione = adapter.getSessioniNuoveAttive().get(position - parserSessioni.getItemsLength());
            // New-session ids are indexed from zero after the active block, hence position minus
            // the active count.
            SessioneDettaglioFragment newFrag = new SessioneDettaglioFragment();

            Bundle args = new Bundle();
            // Hands over the printed-programme parser, which is null if PROGRAMMA_CARTACEO failed
            // to parse.
            args.putSerializable("parser", parserCartaceo);
            args.putString("sessione", idSessione);

            newFrag.setArguments(args);

            mCallback.onFragmentItemSelected(newFrag, getId());
        } else {

            // Any position past the first two blocks is treated as a survey.
            SurveyDomandeContainerFragment newFrag = new SurveyDomandeContainerFragment();
            newFrag.setMostraHelp(mostraHelp);

            Bundle extras = new Bundle();

            extras.putString("idSurvey",
                    adapter.getItemAttributeValue(position, "_ID_SURVEY"));

            // ottengo le domande del survey

            Node survey = adapter.getParserSurvey().getChildWithName(
                    (Node) adapter.getItem(position), "Domande");
            // Without a Domande child nothing opens and the tap is ignored; the extras are
            // attached only when the fragment is actually shown.
            if (survey != null) {
                try {

                    NodeList originList = survey.getChildNodes();
                    // Questions are ordered by their _N_ORDINE field.
                    String[] sorting = new String[]{"_N_ORDINE"};
                    WauXMLDomParser domandeParser = new WauXMLDomParser(
                            originList, sorting, null, null);
                    newFrag.setDomParser(domandeParser);

                    newFrag.setArguments(extras);
                    mCallback.onFragmentItemSelected(newFrag, getId());
                } catch (FileNotFoundException e) {
                    ContainerActivity.handleException(e);
                } catch (ParserConfigurationException e) {
                    e.printStackTrace();
                } catch (SAXException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Preferences and colours are read again here instead of using the fields set in onCreate.
        inflater.inflate(R.menu.actionbar_menu, menu);

        SharedPreferences prefs = getActivity().getSharedPreferences(
                "com.pellaTia.apptc20", Context.MODE_PRIVATE);
        String idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");

        // Impsto i colori!
        prefs.getInt(
                "com.pellaTia.apptc20.SFONDO" + idEvento,
                prefs.getInt("com.pellaTia.apptc20.SFONDOappMULTI",
                        getResources().getColor(android.R.color.background_light)));
        // Same fallback chain as the field in onCreate; this local value is what tints the help
        // icon.
        int verdone = prefs.getInt(
                "com.pellaTia.apptc20.PRINCIPALE" + idEvento,
                prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI",
                        getResources().getColor(android.R.color.background_light)));

        // Hashtag per il link a Twitter
        String hashtag = prefs.getString("com.pellaTia.apptc20.HASHTAG" + idEvento,
                "");

        MenuItem twitter = (MenuItem) menu.findItem(R.id.btn_twitter);
        // The Twitter item appears only when the event has a non-empty hashtag; its tap opens the
        // hashtag's web page through whatever app handles ACTION_VIEW.
        if (!"".equals(hashtag) && hashtag != null) {

            twitter.setVisible(true);
            twitter.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    Intent intent;
                    intent = new Intent(Intent.ACTION_VIEW, Uri
                            .parse("https://twitter.com/hashtag/" + hashtag));

                    startActivity(intent);

                    // Returning false leaves the click unconsumed, so normal menu handling still
                    // runs after the page is opened.
                    return false;
                }

            });
        } else {
            twitter.setVisible(false);
        }

        MenuItem help = menu.findItem(R.id.btn_help);
        Drawable dr = getResources().getDrawable(R.drawable.help);
        // mutate gives this drawable its own state, so the colour filter does not tint other uses
        // of the same help icon.
        dr = dr.mutate();
        // SRC_IN keeps the icon's shape and fills it with the event colour.
        dr.setColorFilter(verdone, PorterDuff.Mode.SRC_IN);
        help.setIcon(dr);
        // Add a listener
        // Solo se esiste un help
        if (mostraHelp
                && prefs.getBoolean("com.pellaTia.apptc20.HAHELP", false)) {
            // Both conditions are needed: the flag set through setMostraHelp and the stored HAHELP
            // preference, which defaults to false.
            help.setVisible(true);
            help.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Uses the idEvento read in this method, not the field.
                    GestoreHelp.creaDialogHelp(idEvento, getActivity(), "LIVE", "1");
                    return false;
                }

            });
        } else {
            help.setVisible(false);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    public Boolean getMostraHelp() {
        return mostraHelp;
    }

    /**
     * The same value is passed to every session and survey fragment opened from the list.
     */
    public void setMostraHelp(Boolean mostraHelp) {
        this.mostraHelp = mostraHelp;
    }

    /**
     * Only a switch to PROGRAMMA_CARTACEO reloads. The running refresh cycle is stopped first,
     * then getFiles shows a new dialog and rebuilds the adapter from scratch.
     */
    @Override
    public void onSezioneCambiata(Sezione.TipoSezione tipo) {

        // Se' stato appena cliccato il cartaceo
        if (tipo == Sezione.TipoSezione.PROGRAMMA_CARTACEO) {

            // Se' esiste ed e' in running viene arrestato
            if (listaAttiveHandler != null && listaAttiveRunnable != null) {
                listaAttiveHandler.removeCallbacks(listaAttiveRunnable);
            }
            // Si setta il frag
            getFiles();

        }
    }

}
