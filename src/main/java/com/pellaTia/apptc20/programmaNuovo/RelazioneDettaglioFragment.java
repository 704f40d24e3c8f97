/*
 * Shows the detail of one relation from a parsed conference program, taking the program handler
 * and relation id from the fragment arguments. onCreateView builds a header with session title,
 * date, time, room, tags, speaker photo and people, and adds optional proceedings, abstract and
 * question controls. Proceedings and abstract go through contenutiClick, which checks access over
 * HTTP and then opens the content or asks for login or an access code, retrying after a code is
 * accepted. The question control is driven by a Handler-posted runnable that rechecks the session
 * time window every five minutes; onResume and onPause post and remove it.
 */
package com.pellaTia.apptc20.programmaNuovo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.androidAppUtils.HttpConnectionTask;
import com.pellaTia.androidAppUtils.HttpToFileTask;
import com.pellaTia.androidAppUtils.OnRowSelectedListener;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.activities.GoogleAnalyticsApp;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.dialogs.AlertDialogBuilder;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.fragments.BasicFragment;
import com.pellaTia.apptc20.interfaces.DopoLoginInterface;
import com.pellaTia.apptc20.utils.UtentiUrlGetter;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.FileInputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

import org.apache.http.HttpResponse;

/**
 * 
 * Il fragment dei dettagli di una relazione/poster
 * 
 */
public class RelazioneDettaglioFragment extends BasicFragment implements DopoLoginInterface, SezioneCambiataListener {

	/**
	 * Set in onAttach; used to push the session and person detail fragments, passing this
	 * fragment's container id.
	 */
	protected OnRowSelectedListener mCallback;
	/**
	 * Parsed program, read from the "programma" argument by onCreate or by getRelazione, whichever
	 * runs first; it is passed on to other fragments under the key "parser".
	 */
	private ProgrammaParserHandler datiProgramma;
	/**
	 * Cached relation fields, null until getRelazione runs; mostraAbstract and mostraAtto read
	 * this field directly, so they depend on onCreateView having loaded it.
	 */
	private HashMap<String, Object> relazione;
	private String idRelazione;
	private SharedPreferences prefs;
	private String idEvento;
	private DateFormat timeFormat;
	private DateFormat dateFormat;
	private Handler sessioneAttivaHandler;
	private Runnable sessioneAttivaRunnable;
	/**
	 * "NO_LOGIN" is the sentinel for a user without a stored email, checked before questions and
	 * protected content.
	 */
	private String mail;
	private int coloreTesti;
	/**
	 * Shared progress dialog: contenutiClick shows it, and mostraAbstract, mostraAtto and onPause
	 * dismiss it.
	 */
	private ProgressDialog pDial;
	/**
	 * Holds the question dialog so its Cancel button can dismiss it.
	 */
	private AlertDialog dialog;
	/**
	 * Reads server timestamps such as "25/03/2015 14:30:00"; timeFormat and dateFormat only format
	 * them for display in the device locale.
	 */
	private java.text.SimpleDateFormat parseFormat;

	/**
	 * Widens the question window on both sides: a session from 10:00 to 11:00 accepts questions
	 * from 09:30 until 11:30.
	 */
	static final long HALF_HOUR_IN_MILLIS = 1800000; // 1000 * 60 * 30;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			// The cast fails at attach time rather than later at the first click.
			mCallback = (OnRowSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnRowSelectedListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		// Null checks keep values that getRelazione may already have filled.
		if (datiProgramma == null) {
			datiProgramma = (ProgrammaParserHandler) args.get("programma");
		}
		if (idRelazione == null) {
			idRelazione = (String) args.get("idRelazione");
		}

		prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
		// Login email and main colour are stored per event, so the keys carry the event id as a
		// suffix.
		mail = prefs.getString("com.pellaTia.apptc20.EMAIL" + idEvento, "NO_LOGIN");
		// The colour falls back to the multi-event key, then to 0.
		coloreTesti = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + idEvento, prefs
				.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", 0));

		timeFormat = android.text.format.DateFormat.getTimeFormat(getActivity());
		dateFormat = android.text.format.DateFormat.getDateFormat(getActivity());
		parseFormat = new java.text.SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.relazione_nuova_dettaglio, container, false);
		LinearLayout intestazioneContainer = (LinearLayout) view.findViewById(R.id.intestazione_container);
		LinearLayout intestazione = (LinearLayout) inflater.inflate(R.layout.relazione_intestazione, null, false);
		TextView tvSessione = (TextView) intestazione.findViewById(R.id.titolo_sessione_prec);
		// This first getRelazione call loads and caches the relation map.
		final String idSessione = (String) getRelazione().get("_ID_SESSIONE");
		String titolo = getArguments().getString("titolo_sessione");
		// The session title comes from the "titolo_sessione" argument, otherwise from the
		// program's session map; any lookup failure leaves it empty.
		if (titolo == null || "".equals(titolo)) {
			titolo = "";

			try {
				titolo = (String) datiProgramma.getSessioni().get(idSessione).get("_TITOLO");
			} catch (Exception e) {

			}
		}
		// Strips HTML markup so only plain text reaches the TextView.
		titolo = Html.fromHtml(titolo).toString();
		tvSessione.setText(titolo);
		// TODO controllare titolo sessione su cartaceo

		tvSessione.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the session title opens that session's detail fragment with the same
				// program data.
				SessioneDettaglioFragment newFrag = new SessioneDettaglioFragment();
				Bundle args = new Bundle();
				args.putSerializable("parser", datiProgramma);
				args.putString("sessione", idSessione);
				newFrag.setArguments(args);
				mCallback.onFragmentItemSelected(newFrag, getId());
			}
		});

		HashMap<String, Object> relazione = getRelazione();
		((TextView) intestazione.findViewById(R.id.sessione_titolo)).setText(ProgrammaNuovoSessioniAdapter
				.formatString((String) relazione.get("_TITOLO")));
		try {
			// Sets the date from the relation's own start time; the next block overwrites it with
			// the "data" argument.
			String data = dateFormat.format(parseFormat.parse((String) relazione.get("_D_ORA_RELAZIONE")));
			((TextView) intestazione.findViewById(R.id.relazione_data)).setText(ProgrammaNuovoSessioniAdapter
					.formatString(data));
		} catch (ParseException e) {
			ContainerActivity.handleException(e);
		}
		try {
			// The date text is replaced only if all three parses succeed, because any
			// ParseException skips the remaining setText calls.
			String dRel = dateFormat.format(parseFormat.parse(getArguments().getString("data")));
			String dInizio = timeFormat
					.format(parseFormat.parse((String) relazione.get("_D_ORA_RELAZIONE")));
			String dFine = timeFormat.format(parseFormat.parse((String) relazione.get("_D_ORA_FINE_REL")));
			((TextView) intestazione.findViewById(R.id.relazione_data)).setText(ProgrammaNuovoSessioniAdapter
					.formatString(dRel));
			// For a start of 14:30 and an end of 14:50 this yields "14:30-14:50".
			String s = (dInizio != null ? dInizio + (dFine != null ? "-" + dFine : "") : dFine);
			((TextView) intestazione.findViewById(R.id.relazione_orario)).setText(ProgrammaNuovoSessioniAdapter
					.formatString(s));

		} catch (ParseException e) {
			ContainerActivity.handleException(e);
		}
		((TextView) intestazione.findViewById(R.id.relazione_sala)).setText(ProgrammaNuovoSessioniAdapter
				.formatString(getArguments().getString("sala", " ")));

		LinearLayout tagLayout = (LinearLayout) intestazione.findViewById(R.id.tag_container);
		// Each tag id is resolved in the program's tag table to get its description and optional
		// colour.
		for (String tag : (ArrayList<String>) relazione.get("tags")) {

			HashMap<String, String> tagDetail = (HashMap) datiProgramma.getTag().get(tag);
			TextView tv = new TextView(getActivity());
			tv.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getActivity().getResources().getDimension(R.dimen.testo_piccolo));
			tv.setText(ProgrammaNuovoSessioniAdapter.formatString(tagDetail
					.get("Description")));
			int bColor;
			if (tagDetail.get("_COLORE") != null) {
				bColor = Color.parseColor(tagDetail.get("_COLORE"));
			} else {
				// Tags without _COLORE get a white background.
				bColor = 0xffffffff;
			}
			// Text is black on bright backgrounds and white on dark ones, chosen by isBright.
			int tColor = SessioneDettaglioAdapter.isBright(bColor) ? 0xff000000 : 0xffffffff;
			tv.setBackgroundColor(bColor);
			tv.setTextColor(tColor);

			tagLayout.addView(tv);
		}

		HashMap<String, HashMap<String, Object>> persone = datiProgramma.getPersone();
		LinearLayout persLayout = (LinearLayout) intestazione.findViewById(R.id.persone_sessione);
		final ImageView img = (ImageView) intestazione.findViewById(R.id.rel_foto);
		String idRelatore = (String) relazione.get("_V_MAIN_SPEAKER");
		// The main speaker's photo is shown only if the person exists and has a non-empty
		// _URL_FOTO.
		HashMap<String, Object> persDetail = persone.get(idRelatore);
		if (persDetail != null) {
			String s = persDetail.get("_URL_FOTO") == null ? ""
					: (String) persDetail.get("_URL_FOTO");
			if (!"".equals(s)) {
				String nome = "img_" + persDetail.get("Id");

				// Local image path: files dir, then event id, then PROGRAMMA, then "img_" plus the
				// person Id.
				String path = getActivity().getFilesDir().getAbsolutePath() + File.separator + idEvento + File.separator
						+ "PROGRAMMA" + File.separator + nome;
				// FileFinder gets the local path and the remote URL; a non-null result file is
				// decoded and shown, a null result hides the image view.
				new FileFinder(getActivity()) {
					@Override
					protected void onPostExecute(File result) {
						super.onPostExecute(result);
						if (result != null) {
							Bitmap myBitmap = BitmapFactory.decodeFile(result.getAbsolutePath());
							img.setVisibility(View.VISIBLE);
							img.setImageBitmap(myBitmap);
						} else {
							img.setVisibility(View.GONE);
						}

					}
				}.execute(path, s);

			}
		}
		for (String idPers : ((HashMap<String, String>) relazione.get("persone")).keySet()) {

			// Keys may carry a "#" suffix; only the part before it is the person id, so "123#2"
			// resolves person "123".
			persDetail = persone.get(idPers.split("#")[0]);
			String testo = (String) persDetail.get("DescriptionExtended");

			TextView tvPers = new TextView(getActivity());
			tvPers.setText(ProgrammaNuovoSessioniAdapter.formatString(testo));
            // apriPersona reads this Id back from the view tag.
            tvPers.setTag(persDetail.get("Id"));
			tvPers.setTextSize(TypedValue.COMPLEX_UNIT_PX, getActivity().getResources().getDimension(R.dimen.testo_piccolo));
            tvPers.setTextColor(getResources().getColor(R.color.neretto));
			// A value of "1" for the person marks them in bold; any other value or null gives
			// normal weight.
			if (((HashMap) relazione.get("persone")).get(idPers) != null && "1".equals(((HashMap) relazione.get("persone")).get(idPers))) {
				tvPers.setTypeface(null, Typeface.BOLD);
			} else {
				tvPers.setTypeface(null, Typeface.NORMAL);
			}

            tvPers.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    apriPersona(v);
                }
            });

			persLayout.addView(tvPers);
		}
		LinearLayout riga = (LinearLayout) intestazione.findViewById(R.id.relazione_details);
		int bColor = coloreTesti;
		// The details row uses the event colour as background.
		riga.setBackgroundColor(bColor);
		for (int i = 0; i < riga.getChildCount(); i++) {
			View v = riga.getChildAt(i);
			// Only views whose class is exactly TextView get the contrasting colour; subclasses
			// keep theirs.
			if (v.getClass().equals(TextView.class)) {
				int tColor = SessioneDettaglioAdapter.isBright(bColor) ? 0xff000000 : 0xffffffff;
				((TextView) v).setTextColor(tColor);
			}
		}
		intestazioneContainer.addView(intestazione);

		// The proceedings and abstract links are shown only for a non-empty URL.
		if (relazione.get("_URL_ATTIONLINE") != null && !"".equals(relazione.get("_URL_ATTIONLINE"))) {
			view.findViewById(R.id.atto).setVisibility(View.VISIBLE);
			((TextView) view.findViewById(R.id.atto)).setTextColor(coloreTesti);
			((TextView) view.findViewById(R.id.atto)).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Log.w("RELAZIONE", "click su attoonline");
					// "AttoOnline" is what contenutiClick maps to the ATTO analytics action and to
					// mostraAtto.
					contenutiClick("AttoOnline");
				}
			});
		} else {
			view.findViewById(R.id.atto).setVisibility(View.GONE);
		}
		if (relazione.get("_URL_ABSTRACT") != null && !"".equals(relazione.get("_URL_ABSTRACT"))) {
			view.findViewById(R.id.abstr).setVisibility(View.VISIBLE);
			((TextView) view.findViewById(R.id.abstr)).setTextColor(coloreTesti);
			((TextView) view.findViewById(R.id.abstr)).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					contenutiClick("Abstract");
				}
			});
		} else {
			view.findViewById(R.id.abstr).setVisibility(View.GONE);
		}

		// The relation's session supplies the start and end times for the question window.
		HashMap<String, Object> sessione = (HashMap) datiProgramma.getSessioni().get(relazione.get("_ID_SESSIONE"));
		// The question control appears only when _F_DISCUSSIONE is "1"; otherwise it is hidden and
		// no handler is created.
		if (relazione.get("_F_DISCUSSIONE") != null
				&& "1".equals(relazione.get("_F_DISCUSSIONE"))) {
			final TextView domanda = (TextView) view.findViewById(R.id.domanda);
			domanda.setVisibility(View.VISIBLE);

			Date ora = null;
			try {
				ora = parseFormat.parse((String) sessione.get("_D_ORA_FINE"));
			} catch (ParseException e1) {
				e1.printStackTrace();
			}
			long t = ora.getTime();
			// End of the window is session end plus thirty minutes.
			final Date oraFine = new Date(t + HALF_HOUR_IN_MILLIS);
			ora = null;
			try {
				ora = parseFormat.parse((String) sessione.get("_D_ORA_INIZIO"));
			} catch (ParseException e1) {
				e1.printStackTrace();
			}
			t = ora.getTime();
			// Start of the window is session start minus thirty minutes.
			final Date oraInizio = new Date(t - HALF_HOUR_IN_MILLIS);

			sessioneAttivaHandler = new Handler();
			sessioneAttivaRunnable = new Runnable() {
				// Three states per run: after the window the control turns grey, loses its
				// listener and stops rescheduling; inside it the control takes the event colour,
				// gets a click listener and is checked again in five minutes; before it the
				// control is grey and checked again in five minutes.
				public void run() {
					Date currentDate = Calendar.getInstance().getTime();
					if (oraFine != null && oraFine.before(currentDate)) {
						domanda.setTextColor(getActivity().getResources().getColor(R.color.grigione));
						domanda.setOnClickListener(null);
						sessioneAttivaHandler.removeCallbacks(sessioneAttivaRunnable);
					} else if (oraInizio != null && oraInizio.before(currentDate)) {
						domanda.setTextColor(coloreTesti);
						domanda.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View arg0) {

								// Users with no email, at events whose F_REG_DIS flag is set, are
								// offered registration instead of the question dialog.
								if ("NO_LOGIN".equals(mail)
										&& prefs.getBoolean("com.pellaTia.apptc20.F_REG_DIS" + idEvento, false)) {

									AlertDialog.Builder b = new AlertDialog.Builder(getActivity());

									b.setTitle(R.string.log_poni_domanda);
									b.setPositiveButton(getActivity().getResources().getString(R.string.registrati),
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(DialogInterface dialog, int which) {
													if (dialog != null) {
														dialog.cancel();
													}
                                                    Boolean riapriContainer = false;
													// This fragment is passed as the DopoLoginInterface;
													// its risucito reloads the email and opens the
													// question dialog.
													AlertDialog dialog1 = new AlertDialogBuilder(getActivity(), false, null, riapriContainer, RelazioneDettaglioFragment.this).create();
													dialog1.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

													dialog1.show();
												}
											});
									b.setNegativeButton(getActivity().getResources().getString(R.string.annulla),
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(DialogInterface dialog, int which) {
													if (dialog != null) {
														dialog.cancel();
													}

												}
											}

									);
									b.create().show();
								} else {

									apriDomanda();
								}
							}
						});
						sessioneAttivaHandler.postDelayed(sessioneAttivaRunnable, 5 * 60 * 1000);
					} else {
						domanda.setTextColor(getActivity().getResources().getColor(R.color.grigione));
						sessioneAttivaHandler.postDelayed(sessioneAttivaRunnable, 5 * 60 * 1000);
					}

				}
			};
			// START NOW
			sessioneAttivaHandler.postDelayed(sessioneAttivaRunnable, 1);
			((TextView) view.findViewById(R.id.domanda)).setTextColor(coloreTesti);

		} else {
			view.findViewById(R.id.domanda).setVisibility(View.GONE);
		}
		return view;

	}

    /**
     * Apre il fragment col dettaglio della persona selezionata
     * @param v
     */
    private void apriPersona(View v) {
        // The tag was set to the person Id when the people list was built.
        String idPersona = (String) v.getTag();
        DettaglioPersonaFragment newFrag = new DettaglioPersonaFragment();
        Bundle args = new Bundle();
        args.putSerializable("parser", datiProgramma);
        // Only "tag1" is forwarded from this fragment's arguments, along with the program and the
        // person id.
        args.putString("tag1", getArguments().getString("tag1"));
        args.putString("idPersona", idPersona);
        newFrag.setArguments(args);
        mCallback.onFragmentItemSelected(newFrag, getId());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Handler and runnable exist only when the discussion feature is on.
        if (sessioneAttivaHandler != null && sessioneAttivaRunnable != null) {
            sessioneAttivaHandler.postDelayed(sessioneAttivaRunnable, 5 * 60 * 1000);
        }
        // Registers for data-change notifications while visible; onPause unregisters.
        CentraleNotificheDatiCambiati.getInstance(getActivity()).addListener(this);

    }

    @Override
    public void onPause() {
        super.onPause();

        if (sessioneAttivaHandler != null && sessioneAttivaRunnable != null) {
            // Removes every pending post of the runnable so no checks run while paused.
            sessioneAttivaHandler.removeCallbacks(sessioneAttivaRunnable);
        }
        CentraleNotificheDatiCambiati.getInstance(getActivity()).removeListener(this);

        // Closes the progress dialog so it does not stay on screen after the fragment leaves the
        // foreground.
        if (pDial != null && pDial.isShowing()) {
            pDial.dismiss();
        }

    }

    /**
     * Estrae il dettaglio della relazione associato alla chiave passata come argomento
     * @return
     */
    private HashMap<String, Object> getRelazione() {
		// Lazy load: the map is looked up once by relation id and then reused from the field.
		if (relazione == null) {
			Bundle args = getArguments();
			if (datiProgramma == null) {
				datiProgramma = (ProgrammaParserHandler) args.get("programma");
			}
			if (idRelazione == null) {
				idRelazione = (String) args.getString("idRelazione");
			}
			relazione = (HashMap) datiProgramma.getRelazioni().get(idRelazione);
		}
        return relazione;
    }

    private void apriDomanda() {
        // Uses the argument value rather than the field, shadowing it in this method.
        final String idRelazione = getArguments().getString("idRelazione");
        final EditText tv = new EditText(getActivity());
        tv.setMinHeight(200);
        tv.setGravity(Gravity.START);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.hadomanda)

                .setView(tv)
                .setPositiveButton(getActivity().getResources().getString(R.string.send_button), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String id = idRelazione;
                        // Any "#" suffix is stripped before sending, so "45#1" is sent as "45".
                        if (id.contains("#")) {
                            id = id.split("#")[0];
                        }
                        // The question text is URL-encoded into the query string.
                        String url = getActivity().getResources().getString(R.string.indirizzo)
                                + "domandediscussione.do?fun=upd&!nativeeditor_status=inserted&sprq=CARTACEO&" + "_ID_EVENTO="
                                + idEvento + "&_ID_RELAZIONE_OLD=" + id + "&_EMAIL=" + mail + "&_TESTO=" + Uri.encode(tv.getText().toString());

                        new HttpConnectionTask<String>(getActivity()) {

                            @Override
                            protected String processResponse(HttpResponse response) {
                                String textContent;
                                try {
                                    // The server's XML reply carries a "message" element whose
                                    // text is shown to the user; any read or parse error becomes
                                    // "0".
                                    WauXMLDomParser parser = new WauXMLDomParser(response.getEntity().getContent());
                                    textContent = parser.getDirectChild("message").getTextContent();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    textContent = "0";
                                }
                                return textContent;
                            }

                            @Override
                            protected void onPostExecute(String result) {

                                // "0" or null means failure and shows the fixed failure toast
                                // instead of a server message.
                                if (result != null && !result.equals("0")) {
                                    Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(context, "Invio Fallito", Toast.LENGTH_SHORT).show();
                                }
                                super.onPostExecute(result);
                            }

                        }.execute(url);
                        // The input dialog closes right after the request starts, without waiting
                        // for the reply.
                        if (dialog != null) {
                            dialog.cancel();
                        }
                    }

                });
        builder.setNeutralButton(getActivity().getResources().getString(R.string.annulla), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface arg0, int arg1) {

                // Dismisses through the field, which is assigned just below.
                dialog.dismiss();
            }

        });

        dialog = builder.create();
        builder.show();
    }

    private void contenutiClick(final String tipoContenuto) {

        // A new progress dialog is made only when none is showing, so a retry after an access code
        // reuses the current one.
        if (pDial == null || !pDial.isShowing()) {
            pDial = new ProgressDialog(getActivity());
            pDial.setIndeterminate(true);

            pDial.show();
        }
        // The permission URL is built from the event id and email; the reply's item count decides
        // access.
        new HttpConnectionTask<Integer>(getActivity()) {
            @Override
            protected Integer processResponse(HttpResponse response) {
                Integer integer;
                try {
                    WauXMLDomParser parser = new WauXMLDomParser(response.getEntity().getContent());

                    integer = parser.getItemsLength();

                } catch (Exception e) {
                    ContainerActivity.handleException(e);
                    // Read or parse failures count as zero items, which means no access.
                    integer = 0;
                }
                return integer;
            }

			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				// With no access, users without an email get the login notice and logged-in users
				// get the access code prompt.
				if (result != null && result == 0) {
					if (mail.equals("NO_LOGIN")) {
						mostraDialogNoLogin();
                    } else {
                        mostraDialogInsertAccesscode(tipoContenuto);
                    }

                } else {
                    String cat = idEvento;
                    // Analytics event: category is the event id, action ATTO or ABSTRACT, label
                    // the "idRelazioneOld" argument, value 1; tracker failures are handled and
                    // opening continues.
                    String action = "AttoOnline".equals(tipoContenuto) ? "ATTO" : "ABSTRACT";
                    String idRelazione = getArguments().getString("idRelazioneOld");
                    try{
                        Tracker t = ((GoogleAnalyticsApp) getActivity().getApplication()).getTracker(GoogleAnalyticsApp.TrackerName.APP_TRACKER);

                        t.send(new HitBuilders.EventBuilder().setCategory(cat).setAction(action).setLabel(idRelazione).setValue(1).build());
                    } catch (Exception e) {
                        ContainerActivity.handleException(e);

                    }




					Log.w("RELAZIONE", "posso accedere");
					// Only the two known content types open something; the progress dialog is
					// dismissed by the method that runs.
					if ("AttoOnline".equals(tipoContenuto)) {
						mostraAtto(getArguments());
					} else if ("Abstract".equals(tipoContenuto)) {
						mostraAbstract();
					}

				}

			}

		}.execute(UtentiUrlGetter.getPermessoAtti(getActivity(), idEvento, mail));

	}

	private void mostraDialogNoLogin() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.dialog_nologin_accesso_atti).setNeutralButton(R.string.dialog_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// The dialog only informs the user; nothing is retried.
						dialog.cancel();
					}
				});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void mostraDialogInsertAccesscode(final String tipoContenuto) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.insert_accesscode);
		final EditText input = new EditText(getActivity());
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		input.setLayoutParams(lp);
		builder.setView(input);
		builder.setNeutralButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {
				// The code is sent to the add-access-code URL and the reply is stored as
				// accesscode_aggiunto.xml in the event folder.
				final String accesscode = input.getText().toString();
				new HttpToFileTask(getActivity().getFilesDir().getAbsolutePath() + File.separator + idEvento,
						"accesscode_aggiunto.xml", getActivity(), false) {
					@Override
					protected void doWithFile(File file) throws Exception {
						if (file != null) {
							WauXMLDomParser parser = new WauXMLDomParser(new FileInputStream(file));
							// When the reply's action type is not "error", contenutiClick runs
							// again for the same content, so access is checked again with the new
							// code.
							if (!parser.getDirectChildAttribute("action", "type").getTextContent().equals("error")) {
								contenutiClick(tipoContenuto);
							} else {
								Toast.makeText(context, "Accesscode non disponibile", Toast.LENGTH_SHORT).show();
							}
						}
					}
				}.execute(UtentiUrlGetter
						.getAggiungiAccesscodeUrl(getActivity(), false, mail, accesscode, idEvento));
				// The input dialog closes at once while the request runs.
				dialog.cancel();
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void mostraAbstract() {
		// The PDF is cached per event and per relation, then handed to the PDF viewer.
		new HttpToFileTask(getActivity().getExternalCacheDir().getAbsolutePath() + File.separator + idEvento, "abstract_" + idRelazione + ".pdf", getActivity(), false) {
			protected void doWithFile(File f) throws Exception {
				// The progress dialog from contenutiClick closes once the download ends, whether
				// or not a file was saved.
				if (pDial != null && pDial.isShowing()) {
					pDial.dismiss();
				}
				if (f != null) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(f), "application/pdf");
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// Without an app that handles application/pdf, startActivity throws and the
					// user gets a toast instead.
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getActivity(), "No Application Available to View PDF", Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(getActivity(), "Error in downloading PDF", Toast.LENGTH_SHORT).show();
				}
			}
		}.execute((String) relazione.get("_URL_ABSTRACT"));
	}

	private void mostraAtto(Bundle arguments) {

		// Everything the proceedings screen needs travels as intent extras: speaker name and
		// photo, base, takes and mp3 URLs, title and device name.
		Intent intent = new Intent(getActivity(), AttoCartaceoActivity.class);
		String idRelatore = (String) relazione.get("_V_MAIN_SPEAKER");
		HashMap<String, Object> relatore = datiProgramma.getPersone().get(idRelatore);
		String relatoreString = null;
		if (relatore != null) {
			relatoreString = ((String) relatore.get("Description"));

			String nome = "img_" + relatore.get("Id");

			// Photo path is files dir, event id, then "img_" plus the speaker Id.
			String pathFoto = getActivity().getFilesDir().getAbsolutePath() + File.separator + idEvento + File.separator + nome;

			intent.putExtra("relatore", relatoreString);
			intent.putExtra("pathFotoRel", pathFoto);
			intent.putExtra("urlFotoRel", (String) relatore.get("_URL_FOTO"));

		}
		final String titolo = (String) relazione.get("_TITOLO");
		final String urlBase = (String) relazione.get("_URL_ATTIONLINE");
		final String urlTakes = (String) relazione.get("URLTakesAttoOnline");
		final String urlMp3 = (String) relazione.get("URLMp3AttoOnline");
		intent.putExtra("urlBase", urlBase);
		intent.putExtra("urlTakes", urlTakes);
		intent.putExtra("device", getActivity().getResources().getString(R.string.deviceName));
		intent.putExtra("mp3", urlMp3);
		intent.putExtra("titolo", titolo);

		Log.w("RELAZIONE ATTO", "Provo a vedere l'attoonline: http://www.eventi.example/ios/v4/dr.asp?id="
				+ arguments.getString("idRelazioneOld"));
		startActivity(intent);
		// The progress dialog is dismissed only after the viewer activity has been started.
		if (pDial != null && pDial.isShowing()) {
			pDial.dismiss();
		}
	}

	@Override
	public void fallito() {
	}

	@Override
	public void risucito() {
		// Rereads the email stored by the login so the question is sent with the new address.
		mail = prefs.getString("com.pellaTia.apptc20.EMAIL" + idEvento, "NO_LOGIN");
		apriDomanda();
	}

	@Override
	public void onSezioneCambiata(Sezione.TipoSezione tipo) {
		// Only a change to the paper program section matters: the parser is refreshed and the back
		// stack is popped back to the program menu entry, which stays on the stack because the
		// flag is 0.
		if (tipo==Sezione.TipoSezione.PROGRAMMA_CARTACEO) {
			try {
				MenuProgrammaFragment.aggiornaParser();
				getActivity().getFragmentManager().popBackStack(MenuProgrammaFragment.class.getName(), 0);
			} catch (Exception e) {
				ContainerActivity.handleException(e);
			}
		}
	}
}
