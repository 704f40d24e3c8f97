/*
 * Shows the detail screen of one talk, filled entirely from the fragment arguments: speaker, date
 * and time, room, title, speaker photo, and optional links to an online act, an abstract PDF and a
 * question form. The question link is driven by a Handler-posted Runnable that compares the
 * current time with a window from 30 minutes before the start to 30 minutes after the end,
 * rechecking every five minutes; onResume reposts it and onPause removes it. Opening the act or
 * abstract first asks the server for a permission count, and a zero count leads to a login notice
 * or an access-code prompt that retries the check. The event id, login email and accent colour
 * come from shared preferences read in onCreate, and the hosting activity must implement
 * OnRowSelectedListener so the floor-plan fragment can be handed to it.
 */
package com.pellaTia.apptc20.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.androidAppUtils.HttpConnectionTask;
import com.pellaTia.androidAppUtils.HttpToFileTask;
import com.pellaTia.androidAppUtils.OnRowSelectedListener;
import com.pellaTia.apptc20.activities.AttoActivity;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.activities.GoogleAnalyticsApp;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.dialogs.AlertDialogBuilder;
import com.pellaTia.apptc20.dialogs.GestoreHelp;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.interfaces.DopoLoginInterface;
import com.pellaTia.apptc20.preferiti.GestoreRelazioniPreferite;
import com.pellaTia.apptc20.utils.UtentiUrlGetter;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.FileInputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.w3c.dom.NodeList;

/**
 * Registers with CentraleNotificheDatiCambiati only between onResume and onPause, and as
 * DopoLoginInterface it reopens the question dialog when the login dialog it started reports
 * success through risucito.
 */
public class RelazioneSpecificaFragment extends BasicFragment implements SezioneCambiataListener,
        DopoLoginInterface {
    /**
     * Set in onAttach and used only by apriPlanimetria to pass the PlanFragment to the activity.
     */
    private OnRowSelectedListener mCallback;
    /**
     * Defaults to false, so the help menu item stays hidden unless setMostraHelp(true) is called
     * before the menu is created and the HAHELP preference is also true.
     */
    private Boolean mostraHelp = false;
    /**
     * Action bar title captured in onCreate and put back in onResume.
     */
    private CharSequence actionbarTitle;
    /**
     * Set by apriDomanda and read by the neutral button of the question dialog.
     */
    private AlertDialog dialog;
    /**
     * Login email for the current event, or the sentinel "NO_LOGIN" when none is stored; it goes
     * into the permission, access-code and question URLs.
     */
    private String mail;
    /**
     * Accent colour of the event, applied to the title, divider, links, checked star and help
     * icon.
     */
    private int verdone;
    /**
     * Current event id, "" if none is stored; it suffixes per-event preference keys and names the
     * per-event folders for downloaded files.
     */
    private String idEvento;
    private SharedPreferences prefs;
    /**
     * Both stay null unless the arguments enable questions, which is why onResume and onPause test
     * them before posting or removing.
     */
    private Handler sessioneAttivaHandler;
    private Runnable sessioneAttivaRunnable;
    private GestoreRelazioniPreferite gestoreRelazioniPreferite;
    /**
     * Bounds of the question window, already widened by 30 minutes each side; a bound stays null
     * if its argument fails to parse.
     */
    private Date oraInizio;
    private Date oraFine;
    /**
     * Floor-plan data passed through unchanged to the PlanFragment opened from the room label; it
     * must be set from outside before the room is tapped.
     */
    private NodeList schedeList;

    /**
     * The favourites manager is created here, before onCreateView needs it; a host that is not an
     * OnRowSelectedListener fails at once with a message naming the activity.
     */
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        gestoreRelazioniPreferite = new GestoreRelazioniPreferite(activity);

        try {
            mCallback = (OnRowSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnRowSelectedListener");
        }
    }

    /**
     * Re-registers for section-change notices, restarts the question poll 300000 ms (five minutes)
     * later and recolours the platform action bar title with the event colour.
     */
    public void onResume() {
        super.onResume();

        // The title is left alone when the bar currently shows the Live string, so that label is
        // not overwritten.
        if (getActivity().getActionBar() != null
                && !getActivity().getResources().getString(R.string.Live)
                .equals(getActivity().getActionBar().getTitle()))
            getActivity().getActionBar().setTitle(actionbarTitle);

        CentraleNotificheDatiCambiati.getInstance(getActivity()).addListener(this);

        if (sessioneAttivaHandler != null && sessioneAttivaRunnable != null)
            sessioneAttivaHandler.postDelayed(sessioneAttivaRunnable, 300000);

        // Looks up the platform's internal title view by resource name; if the lookup or the cast
        // fails, the exception goes to handleException and the title keeps its colour.
        int titleId = getResources().getIdentifier("action_bar_title", "id", "android");
        try {
            TextView abTitle = (TextView) getActivity().findViewById(titleId);
            abTitle.setTextColor(verdone);
        } catch (Exception e) {
            ContainerActivity.handleException(e);
        }
    }

    /**
     * Unregisters and stops the poll so the Runnable does not touch the views while the fragment
     * is not in the foreground.
     */
    public void onPause() {
        super.onPause();
        CentraleNotificheDatiCambiati.getInstance(getActivity()).removeListener(this);

        if (sessioneAttivaHandler != null && sessioneAttivaRunnable != null)
            sessioneAttivaHandler.removeCallbacks(sessioneAttivaRunnable);
    }

    /**
     * The title is read before super.onCreate; if the bar is missing or its title is not a String,
     * the exception is reported and actionbarTitle stays null.
     */
    public void onCreate(Bundle savedInstanceState) {

        try {
            actionbarTitle = (String) getActivity().getActionBar().getTitle();
        } catch (Exception e) {
            ContainerActivity.handleException(e);
        }

        super.onCreate(savedInstanceState);

        prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20",
                Context.MODE_PRIVATE);
        idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
        // Colour lookup chain: the per-event key first, then the app-wide PRINCIPALEappMULTI key,
        // then the platform light background colour.
        verdone = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + idEvento, prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", getResources().getColor(android.R.color.background_light)));
        // Without a stored email for this event, mail becomes "NO_LOGIN", which later selects the
        // login notice instead of the access-code prompt.
        mail = prefs.getString("com.pellaTia.apptc20.EMAIL" + idEvento, "NO_LOGIN");

        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
    }

    /**
     * Expects string arguments such as relatore, data, orario, sala and titolo, plus optional url,
     * path, haAtto, abstractPath, haDomande and plan_* keys.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.relazione_specifica_layout, container, false);
        final Bundle arguments = getArguments();

        // Times arrive with a dot, for example "12/03/2015 09.30", which replace turns into
        // "12/03/2015 09:30" to match this pattern.
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        try {
            // A missing oraInizio becomes "", which throws ParseException, so the field stays null
            // and only a stack trace is printed.
            this.oraInizio = df.parse(arguments.getString("oraInizio", "").replace(".", ":"));
            // 1000 * 60 * 30 = 1,800,000 ms, so a 09:30 start opens the question window at 09:00.
            this.oraInizio = new Date(this.oraInizio.getTime() - (1000 * 60 * 30));//cerco di mettere la data di apertura di 30 minuti prima

        } catch (ParseException e1) {
            e1.printStackTrace();
        }
        try {
            this.oraFine = df.parse(arguments.getString("oraFine", "").replace(".", ":"));
            // Likewise, an 11:00 end keeps questions open until 11:30.
            this.oraFine = new Date(this.oraFine.getTime() + (1000 * 60 * 30));//cerco di mettere la data di chiusura di 30 minuti dopo
        } catch (ParseException e1) {
            e1.printStackTrace();
        }

        // Key under which the favourite state of this talk is stored and read.
        final String idRelazione = arguments.getString("id_relazione");

        TextView relatore = (TextView) view.findViewById(R.id.nome_relatore);
        // Html.fromHtml turns markup and entities in the argument into plain text, for example
        // "&amp;" into "&".
        relatore.setText(Html.fromHtml(arguments.getString("relatore")).toString());

        TextView orario = (TextView) view.findViewById(R.id.orario_relazione);
        String orarioString = arguments.getString("data") + " " + arguments.getString("orario");
        orario.setText(Html.fromHtml(orarioString).toString());

        TextView sala = (TextView) view.findViewById(R.id.sala_relazione);
        sala.setText(Html.fromHtml(arguments.getString("sala")).toString());
        // Tapping the room opens the floor plan, but only when a planimetria argument is present.
        sala.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                apriPlanimetria();
            }
        });

        final ImageView relatoreImg = (ImageView) view.findViewById(R.id.relazione_specifica_foto);
        final String url = arguments.getString("url");
        final String path = arguments.getString("path");
        // The photo is looked up only when a url argument exists; FileFinder receives the path and
        // the url, and the ImageView keeps its layout image otherwise.
        if (url != null) {
            new FileFinder(getActivity()) {

                @Override
                protected void onPostExecute(File result) {
                    super.onPostExecute(result);
                    Log.w("RELAZIONE", "Provo a riempire l'immagine del relatore: " + url);
                    // A null result means no file was found, so the layout image stays.
                    if (result != null) {
                        Bitmap myBitmap = BitmapFactory.decodeFile(result.getAbsolutePath());
                        relatoreImg.setImageBitmap(myBitmap);
                    }
                }
            }.execute(new String[]{path, url});
        }

        TextView titoloRelazione = (TextView) view.findViewById(R.id.titolo_relazione);
        titoloRelazione.setText(Html.fromHtml(arguments.getString("titolo")).toString());

        RelativeLayout relativeLayout = (RelativeLayout) view.findViewById(R.id.relazione_specifica_divider);
        relativeLayout.setBackgroundColor(verdone);

        final TextView atto = (TextView) view.findViewById(R.id.atto);
        TextView abstr = (TextView) view.findViewById(R.id.abstr);
        final TextView domanda = (TextView) view.findViewById(R.id.domanda);

        // The colour is set even when the link stays hidden, so it is ready if the view is shown.
        atto.setTextColor(verdone);
        // A missing haAtto reads as false and leaves the act link in its layout state.
        if (arguments.getBoolean("haAtto")) {
            atto.setText(R.string.attoonline);
            atto.setVisibility(View.VISIBLE);
            atto.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    Log.w("RELAZIONE", "click su attoonline");
                    contenutiClick("AttoOnline");
                }
            });
        }
        abstr.setTextColor(verdone);
        String abstractPath = arguments.getString("abstractPath", "");
        // An empty or missing abstractPath means there is no abstract, so the link keeps its
        // layout state.
        if (!"".equals(abstractPath)) {// c'è l'abstract
            abstr.setText(R.string.haabstract);
            abstr.setVisibility(View.VISIBLE);
            abstr.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    Log.w("RELAZIONE", "click su abstract");
                    contenutiClick("Abstract");
                }
            });
        }
        // This flag is a string, and only the exact value "1" enables the question link and its
        // poll.
        if (arguments.getString("haDomande", "0").equals("1")) {
            domanda.setText(R.string.hadomanda);
            domanda.setVisibility(View.VISIBLE);

            // Created on the thread running onCreateView, the UI thread, so the Runnable may
            // change views directly.
            sessioneAttivaHandler = new Handler();
            // Each run picks one of three states from the current time: after the window, inside
            // it, or before it.
            sessioneAttivaRunnable = new Runnable() {
                @Override
                public void run() {
                    // codice ripetuto ogni tot millisecondi

                    Date currentDate = Calendar.getInstance().getTime();
                    // Past the end bound, for example at 11:31 with an 11:30 bound, the link turns
                    // grey, loses its listener and the poll is not posted again.
                    if (oraFine.before(currentDate)) {
                        domanda.setTextColor(getActivity().getResources().getColor(R.color.grigione));
                        domanda.setOnClickListener(null);
                        sessioneAttivaHandler.removeCallbacks(sessioneAttivaRunnable);

                    } else if (oraInizio.before(currentDate)) {
                        // Inside the window the link gets the event colour and a click listener,
                        // and the poll keeps running so it can notice the end.
                        domanda.setTextColor(verdone);
                        domanda.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View arg0) {
                                // Login is demanded only when no email is stored and the event's
                                // F_REG_DIS flag is true; in every other case the question dialog
                                // opens directly.
                                if ("NO_LOGIN".equals(mail) && prefs.getBoolean("com.pellaTia.apptc20.F_REG_DIS" + idEvento, false)) {
                                    AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
                                    b.setTitle(R.string.log_poni_domanda);
                                    b.setPositiveButton(getActivity().getResources().getString(R.string.registrati), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            if (dialog != null) {
                                                dialog.cancel();
                                            }

                                            Boolean riapriContainer = false;
                                            // This fragment is passed as the DopoLoginInterface,
                                            // so a successful login calls risucito, which opens
                                            // the question dialog.
                                            AlertDialogBuilder loginDialog = new AlertDialogBuilder(getActivity(), false, null, riapriContainer, RelazioneSpecificaFragment.this);
                                            // The window is configured before show so the keyboard
                                            // appears together with the login fields.
                                            AlertDialog dialog1 = loginDialog.create();
                                            // Show the Alert Dialog box
                                            dialog1.getWindow().setSoftInputMode(
                                                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                                            dialog1.show();
                                        }
                                    });
                                    b.setNegativeButton(getActivity().getResources().getString(R.string.annulla), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            if (dialog != null) {
                                                dialog.cancel();
                                            }
                                        }
                                    });
                                    b.create().show();
                                } else {
                                    apriDomanda();
                                }

                            }
                        });
                        // Rechecks every five minutes while the window is open.
                        sessioneAttivaHandler.postDelayed(sessioneAttivaRunnable, 300000);
                    } else {
                        // Before the window opens the link is grey with no listener, and the poll
                        // continues until the start bound passes.
                        domanda.setTextColor(getActivity().getResources().getColor(R.color.grigione));
                        sessioneAttivaHandler.postDelayed(sessioneAttivaRunnable, 300000);
                    }
                }
            };
            // The first check runs after 1 ms, so the link gets its state right after the view is
            // built.
            sessioneAttivaHandler.postDelayed(sessioneAttivaRunnable, 1l);
        }

        final CheckBox stella = (CheckBox) view.findViewById(R.id.titolo_relazione_stella);
        final Drawable star = getResources().getDrawable(R.drawable.star);
        // The star starts tinted grey; the same Drawable object is later retinted by the listener.
        star.setColorFilter(getResources().getColor(R.color.grigione), PorterDuff.Mode.MULTIPLY);

        stella.setButtonDrawable(star);
        stella.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // Checking tints the star with the event colour and stores the talk as a
                // favourite; unchecking tints it dark grey and removes it.
                if (isChecked) {
                    star.setColorFilter(verdone, PorterDuff.Mode.MULTIPLY);
                    gestoreRelazioniPreferite.impostaComePreferita(idRelazione);
                } else {
                    star.setColorFilter(getActivity().getResources().getColor(android.R.color.darker_gray), PorterDuff.Mode.MULTIPLY);
                    gestoreRelazioniPreferite.impostaComeNonPreferita(idRelazione);
                }
            }
        });

        // The listener is attached first, so setChecked(true) on the initially unchecked box fires
        // it, applying the coloured tint and storing the favourite again; setChecked(false)
        // changes nothing, fires nothing, and the star keeps its grey tint.
        if (gestoreRelazioniPreferite.isRelazionePreferita(idRelazione))
            stella.setChecked(true);
        else
            stella.setChecked(false);

        return view;
    }


    /**
     * Builds a dialog with a free-text field; Send posts the text as a GET request and reports the
     * server's message in a toast.
     */
    private void apriDomanda() {
        // Read again here: the user may have logged in since onCreate, e.g. from the login dialog
        // that leads to this question.
        mail = prefs.getString("com.pellaTia.apptc20.EMAIL" + idEvento, "NO_LOGIN");
        final Bundle arguments = getArguments();
        final String idRelazione = arguments.getString("id_relazione");
        // An EditText at least 200 px high, with its text starting at the leading edge.
        final EditText tv = new EditText(getActivity());
        tv.setMinHeight(200);
        tv.setGravity(Gravity.START);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.hadomanda).setView(tv).setPositiveButton(
                getActivity().getResources().getString(R.string.send_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The idRelazioneOld argument is preferred; id_relazione is used only when
                        // that argument is missing or empty.
                        String relazione = arguments.getString("idRelazioneOld", "");
                        if (relazione.equals("")) relazione = idRelazione;
                        // Only the question text goes through Uri.encode, so spaces and symbols in
                        // it survive as one query value.
                        String url = getActivity().getResources().getString(R.string.indirizzo) + "domandediscussione.do?fun=upd&!nativeeditor_status=inserted&_ID_EVENTO=" + idEvento + "&_ID_RELAZIONE_OLD=" + relazione + "&_EMAIL=" + mail + "&_TESTO=" + Uri.encode(tv.getText().toString());
                        new HttpConnectionTask<String>(getActivity()) {
                            // Returns the text of the reply's "message" child; any failure,
                            // including a missing node, yields "0".
                            protected String processResponse(HttpResponse response) {
                                String textContent;
                                try {
                                    WauXMLDomParser parser;
                                    parser = new WauXMLDomParser(response.getEntity().getContent());
                                    textContent = parser.getDirectChild("message").getTextContent();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    textContent = "0";
                                }
                                return textContent;
                            }

                            protected void onPostExecute(String result) {
                                // A null result or "0" shows "Invio Fallito", and any other value
                                // is shown as the server's message.
                                if (result != null && !result.equals("0"))
                                    Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
                                else
                                    Toast.makeText(context, "Invio Fallito", Toast.LENGTH_SHORT).show();
                                super.onPostExecute(result);
                            }
                        }.execute(url);
                        // The dialog closes right away while the request continues in the
                        // background.
                        if (dialog != null) {
                            dialog.cancel();
                        }
                    }
                });
        builder.setNeutralButton(getActivity().getResources().getString(R.string.annulla), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                dialog.dismiss();

            }
        });
        dialog = builder.create();
        builder.show();
    }

    /**
     * When the PROGRAMMA section is chosen, the back stack is popped to the ProgrammaFragment
     * entry; flag 0 keeps that entry on screen.
     */
    public void onSezioneCambiata(Sezione.TipoSezione tipo) {
        if (tipo == Sezione.TipoSezione.PROGRAMMA) {
            try {
                getActivity().getFragmentManager().popBackStack(ProgrammaFragment.class.getName(), 0);
            } catch (Exception e) {
                ContainerActivity.handleException(e);
            }
        }
    }

    /**
     * Asks the server whether this login may see contents; the number of items in the reply is the
     * permission, and zero means no access.
     */
    private void contenutiClick(final String tipoContenuto) {
        new HttpConnectionTask<Integer>(getActivity()) {
            protected Integer processResponse(HttpResponse response) {
                WauXMLDomParser parser;
                // Stays 0 if parsing fails, so a broken reply is treated as no access.
                int numeroElementi = 0;
                try {
                    parser = new WauXMLDomParser(response.getEntity().getContent());
                    numeroElementi = parser.getItemsLength();

                } catch (Exception e) {
                    ContainerActivity.handleException(e);
                }
                return numeroElementi;
            }

            protected void onPostExecute(final Integer numeroElementi) {
                super.onPostExecute(numeroElementi);
                // With no access, a user without login is told to log in, and a logged-in user is
                // asked for an access code.
                if (numeroElementi != null && numeroElementi == 0) {
                    if (mail.equals("NO_LOGIN"))
                        mostraDialogNoLogin();
                    else
                        mostraDialogInsertAccesscode(tipoContenuto);
                } else {
                    // Sends one analytics event with the event id as category, ATTO or ABSTRACT as
                    // action, the idRelazioneOld argument as label and value 1.
                    final String cat = idEvento;
                    final String action;
                    if ("AttoOnline".equals(tipoContenuto))
                        action = "ATTO";
                    else
                        action = "ABSTRACT";

                    final String idRelazione = getArguments().getString("idRelazioneOld");

                    // Analytics failures are only reported, so the content still opens.
                    try {
                        Tracker t = ((GoogleAnalyticsApp) getActivity().getApplication()).getTracker(
                                GoogleAnalyticsApp.TrackerName.APP_TRACKER);
                        t.send(new HitBuilders.EventBuilder().setCategory(cat)
                                .setAction(action).setLabel(idRelazione).setValue(1L).build());
                    } catch (Exception e) {
                        ContainerActivity.handleException(e);
                    }
                    Log.w("RELAZIONE", "posso accedere");
                    // Only the two known types open something; any other tipoContenuto just logs.
                    if ("AttoOnline".equals(tipoContenuto))
                        mostraAtto(getArguments());
                    else if ("Abstract".equals(tipoContenuto))
                        mostraAbstract(getArguments());
                }
            }
        }.execute(UtentiUrlGetter.getPermessoAtti(getActivity(), idEvento, mail));
    }

    /**
     * Plain notice with one OK button that explains that login is needed.
     */
    private void mostraDialogNoLogin() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.dialog_nologin_accesso_atti)
                .setNeutralButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Prompts for an access code and submits it; on success the permission check is run again for
     * the same content type.
     */
    private void mostraDialogInsertAccesscode(final String tipoContenuto) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.insert_accesscode);
        final EditText input = new EditText(getActivity());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        input.setLayoutParams(lp);
        builder.setView(input);
        builder.setNeutralButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                final String accesscode = input.getText().toString();
                // The server reply is saved as accesscode_aggiunto.xml in the app files folder
                // under the event id before it is parsed.
                new HttpToFileTask(getActivity().getFilesDir().getAbsolutePath() + File.separator + idEvento, "accesscode_aggiunto.xml", getActivity(), false) {
                    protected void doWithFile(File f) throws Exception {
                        if (f != null) {
                            WauXMLDomParser parser;
                            parser = new WauXMLDomParser(new FileInputStream(f));
                            // Any value other than "error" reruns contenutiClick, which asks the
                            // server again and, if access is still zero, shows the prompt again.
                            String result = parser.getDirectChildAttribute("action", "type").getTextContent();
                            if (!result.equals("error"))
                                contenutiClick(tipoContenuto);
                            else
                                Toast.makeText(context, "Accesscode non disponibile", Toast.LENGTH_SHORT).show();
                        }
                    }
                }.execute(UtentiUrlGetter.getAggiungiAccesscodeUrl(getActivity(), false, mail, accesscode, idEvento));
                // The prompt closes at once; the submission result arrives later as a retry or a
                // toast.
                dialog.cancel();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Downloads the abstract PDF into the external cache under the event id as abstract_<id>.pdf
     * and hands it to a PDF viewer.
     */
    private void mostraAbstract(final Bundle arguments) {
        final String idRelazione = arguments.getString("id_relazione");
        // The stored path is passed through Html.fromHtml before the download, so encoded entities
        // such as "&amp;" become "&".
        String abstractPath = arguments.getString("abstractPath", "");
        Log.w("RELAZIONE", "Indirizzo abstract: " + abstractPath);
        new HttpToFileTask(getActivity().getExternalCacheDir().getAbsolutePath() + File.separator + idEvento, "abstract_" + idRelazione + ".pdf", getActivity(), false) {
            protected void doWithFile(File f) throws Exception {
                if (f != null) {        // Get URI and MIME type of file
                    Uri path = Uri.fromFile(f);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(path, "application/pdf");

                    // FLAG_ACTIVITY_CLEAR_TOP is set with setFlags, which replaces any other flags
                    // on the intent.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // Without an app that handles application/pdf a toast is shown instead of a
                    // crash.
                    try {//  apro il pdf
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getActivity(),
                                "No Application Available to View PDF", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getActivity(),
                            "Error in downloading PDF", Toast.LENGTH_SHORT).show();
                }

            }

            // Download errors are passed to the base handler and then reported with the same toast
            // as a null file.
            @Override
            protected void processException(Exception e) {
                super.processException(e);
                Toast.makeText(getActivity(),
                        "Error in downloading PDF", Toast.LENGTH_SHORT).show();
            }
        }.execute(Html.fromHtml(abstractPath).toString());
    }

    /**
     * Opens AttoActivity with idRelazioneOld, the speaker photo url and path, and the deviceName
     * string as extras.
     */
    private void mostraAtto(final Bundle arguments) {
        Intent intent = new Intent(getActivity(), AttoActivity.class);
        intent.putExtra("idRelazioneOld", arguments.getString("idRelazioneOld"));
        String url = arguments.getString("url");
        String path = arguments.getString("path");
        intent.putExtra("url", url);
        intent.putExtra("path", path);
        intent.putExtra("device", getActivity().getResources().getString(R.string.deviceName));
        // This address is only written to the log; the intent does not use it.
        Log.w("RELAZIONE ATTO", "Provo a vedere l'attoonline: http://app-host.example/ios/v4/tc_dr.asp?id=" + arguments
                .getString("idRelazioneOld"));
        startActivity(intent);
    }

    /**
     * Inflates the shared action bar menu and tints the help icon with the event colour.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.actionbar_menu, menu);

        final MenuItem help = menu.findItem(R.id.btn_help);
        Drawable dr = getResources().getDrawable(R.drawable.help);
        // mutate gives this icon its own state, so the tint does not reach other users of the same
        // drawable.
        dr = dr.mutate();
        dr.setColorFilter(verdone, PorterDuff.Mode.SRC_IN);
        help.setIcon(dr);

        // Both the mostraHelp field and the HAHELP preference must be true for the help item to be
        // visible.
        if (mostraHelp && prefs.getBoolean("com.pellaTia.apptc20.HAHELP", false)) {
            help.setVisible(true);
            help.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Opens the help dialog for the PROGRAMMA section with code "4"; returning
                    // false does not mark the click as consumed.
                    GestoreHelp.creaDialogHelp(idEvento, getActivity(), "PROGRAMMA", "4");
                    return false;
                }
            });
        } else
            help.setVisible(false);
    }

    public Boolean getMostraHelp() {
        return this.mostraHelp;
    }

    /**
     * Must be called before the options menu is created to have any effect on it.
     */
    public void setMostraHelp(Boolean mostraHelp) {
        this.mostraHelp = mostraHelp;
    }

    @Override
    public void fallito() {
    }

    /**
     * Called after a successful login from the question flow; apriDomanda reads the email again,
     * so the new login is used.
     */
    @Override
    public void risucito() {
        apriDomanda();
    }

    /**
     * Without a planimetria argument nothing happens; otherwise the plan_* arguments are copied
     * under the keys that PlanFragment reads.
     */
    protected void apriPlanimetria() {
        final Bundle arguments = getArguments();
        if (arguments.getString("planimetria") != null) {
            PlanFragment frag = new PlanFragment();
            Bundle extras = new Bundle();
            extras.putString("URL", arguments.getString("plan_URL"));
            extras.putString("planimetria", arguments.getString("planimetria"));
            extras.putString("centerX", arguments.getString("plan_centerX"));
            extras.putString("centerY", arguments.getString("plan_centerY"));
            extras.putString("titolo", arguments.getString("plan_titolo"));

            // plan_campi is a String stored through putSerializable, so the plan fragment has to
            // read it as a Serializable under "campi".
            extras.putSerializable("campi", arguments.getString("plan_campi"));
            extras.putString("idEspositore", arguments.getString("idEspositore"));

            frag.setArguments(extras);
            frag.setSchedeList(schedeList);

            // The activity receives the new fragment together with this fragment's id and handles
            // the switch.
            mCallback.onFragmentItemSelected(frag, getId());
        }
    }

    public NodeList getSchedeList() {
        return schedeList;
    }

    /**
     * Should be set before the room label is tapped, since apriPlanimetria passes whatever is
     * stored, null included.
     */
    public void setSchedeList(NodeList schedeList) {
        this.schedeList = schedeList;
    }
}
