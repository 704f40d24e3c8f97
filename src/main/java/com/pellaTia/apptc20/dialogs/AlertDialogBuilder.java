/*
 * Builds the account dialog: a login and registration form when no login email is stored for the
 * current event, otherwise a profile panel with the user's data and groups. The constructor reads
 * the event id and two theme colours from SharedPreferences, and create() picks the layout by
 * checking whether the EMAIL+idEvento key still yields its "NO_LOGIN" default. In the form branch,
 * aggiungiCampiRegistrazione adds server-defined fields to campiObbligatori and aggiungiAUrl, and
 * onSalvaPartecipanteClick checks them, sends the registration and then calls
 * LoginActivity.faiLogin. In the profile branch, riempiListeGruppi fills the two group lists from
 * a downloaded XML, and logout clears the stored credentials and message files.
 * eliminaSezioniPerUtente deletes the cached user-dependent files after these actions.
 */
package com.pellaTia.apptc20.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.androidAppUtils.HttpConnectionTask;
import com.pellaTia.androidAppUtils.HttpToFileTask;
import com.pellaTia.androidAppUtils.LogoSetter;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.activities.LoginActivity;
import com.pellaTia.apptc20.activities.PreLoginActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.fragments.HomeFragment;
import com.pellaTia.apptc20.fragments.RelazioneSpecificaFragment;
import com.pellaTia.apptc20.interfaces.DopoLoginInterface;
import com.pellaTia.apptc20.notifiche_push.GestoreSottoscrizioni;
import com.pellaTia.apptc20.social.GestoreMessaggi;
import com.pellaTia.apptc20.utils.UtentiUrlGetter;
import com.pellaTia.apptc20.utils.XmlUrlCreator;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.w3c.dom.Node;

// CLASSE CHE GESTISCE LA CREAZIONE E LA VISUALIZZAZIONE DEL MESSAGGIO DI LOGIN
@SuppressLint("InflateParams")
public class AlertDialogBuilder extends AlertDialog.Builder {

	// CAMPI
	private View view;
	/**
	 * Dialog returned by super.create(); every button listener closes it through this field, so
	 * create() must have run before any of them can fire.
	 */
	private AlertDialog base;
	private Context context;
	/**
	 * Decides which app identifier the URL builders get: the package name when true, idEvento when
	 * false.
	 */
	private boolean sonoInMulti;
	private SharedPreferences prefs;
	/**
	 * Read once in the constructor; it suffixes most preference keys and names the per-event
	 * folder under the files dir, and it is "" when no event is stored.
	 */
	private String idEvento;

	/**
	 * Background colour: the per-event SFONDO key, falling back to SFONDOappMulti, then to the
	 * platform background_light.
	 */
	private int verdino;
	/**
	 * Main colour, read with the same fallback chain; the tab buttons swap it with verdino to show
	 * which tab is active.
	 */
	private int verdone;

	private DopoLoginInterface dopoLog;

	/**
	 * Passed through unchanged to faiLogin and onDatiPressed.
	 */
	private Boolean riapriContainer;

	private String codApp;
	
	/**
	 * Fields that must be non-empty before registration is sent: the four fixed fields added in
	 * create() plus server fields flagged mandatory. Because this list lives on the builder, each
	 * call to create() appends to it again.
	 */
	ArrayList<EditText> campiObbligatori= new ArrayList<EditText>();
	/**
	 * Only the server-defined extra fields; each non-empty one becomes a c_<tag> parameter of the
	 * registration URL.
	 */
	ArrayList<EditText> aggiungiAUrl=new ArrayList<EditText>();
	
	// METODO COSTRUTTORE DELLA CLASSE
	public AlertDialogBuilder(Context context, boolean sonoInMulti,  String codApp, Boolean riapriContainer, DopoLoginInterface dlInt) {
		super(context);
		this.context = context;
		this.sonoInMulti = sonoInMulti;
		this.riapriContainer=riapriContainer;
		this.dopoLog=dlInt;
		// Colours and idEvento are fixed at construction, so later preference changes only show up
		// in a new builder.
		prefs = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
		// Example: with idEvento "12", SFONDO12 is used if present; otherwise SFONDOappMulti;
		// otherwise background_light.
		verdino = prefs.getInt("com.pellaTia.apptc20.SFONDO" + idEvento, prefs.getInt("com.pellaTia.apptc20.SFONDOappMulti",
				context.getResources().getColor(android.R.color.background_light)));
		verdone = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + idEvento, prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMulti",
				context.getResources().getColor(android.R.color.background_light)));
		this.codApp=codApp;
	}

	// METODO CHE CREA LA VISUALIZZAZIONE DEL MESSAGGIO
	@Override
	@SuppressLint("InflateParams")
	public AlertDialog create() {

		// The base dialog is created first so the listeners below can capture it; the content view
		// is attached only at the end.
		base = super.create();

		final LayoutInflater inflater = base.getLayoutInflater();

		// "NO_LOGIN" is the default returned when the key is absent, so a missing email selects
		// the login/registration branch.
		String mail = prefs.getString("com.pellaTia.apptc20.EMAIL" + idEvento, "NO_LOGIN");
		// SE L'UTENTE ATTUALE NON HA FATTO LOGIN
		if (mail.equals("NO_LOGIN")) {
			view = inflater.inflate(R.layout.dati_dialog2, null);
			view.requestFocus();
			view.setBackgroundColor(context.getResources().getColor(android.R.color.background_light));
			((LinearLayout) view.findViewById(R.id.dati_tools)).setBackgroundColor(verdino);
			((LinearLayout) view.findViewById(R.id.dati_select_view)).setBackgroundColor(verdino);
					
			final LinearLayout loginLayout = (LinearLayout) view.findViewById(R.id.login_view);
			final LinearLayout registerLayout = (LinearLayout) view.findViewById(R.id.register_view);
			// The extra fields are added when FileFinder finishes, so they can appear after the
			// dialog is already on screen.
			aggiungiCampiRegistrazione(registerLayout);
			
			final Button undoButton = (Button) view.findViewById(R.id.dati_cancel);
			undoButton.setBackgroundColor(verdino);
			undoButton.setTextColor(verdone);

			undoButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					base.cancel();
				}
			});
			
			final Button loginbutton = (Button) view.findViewById(R.id.dati_login);
			final Button registerButton = (Button) view.findViewById(R.id.dati_registra);
			
			final EditText usr = (EditText) view.findViewById(R.id.dati_user);
			final EditText pass = (EditText) view.findViewById(R.id.dati_pass);
			final EditText nome = (EditText) view.findViewById(R.id.dati_ins_nome);
			final EditText cognome = (EditText) view.findViewById(R.id.dati_ins_cognome);
			final EditText mailIns = (EditText) view.findViewById(R.id.dati_ins_mail);
			final EditText passIns = (EditText) view.findViewById(R.id.dati_ins_password);
			final EditText passRip = (EditText) view.findViewById(R.id.dati_rip_password);

			// i campi nome, cognome, e-mail e password sono da considerarsi
			// obbligatori:
			campiObbligatori.add(nome);
			campiObbligatori.add(cognome);
			campiObbligatori.add(mailIns);
			campiObbligatori.add(passIns);

			// Starts on the login tab; INVISIBLE keeps the hidden layout's space in the layout.
			loginLayout.setVisibility(View.VISIBLE);
			registerLayout.setVisibility(View.INVISIBLE);

			loginbutton.setBackgroundColor(verdone);
			loginbutton.setTextColor(verdino);
			registerButton.setBackgroundColor(verdino);
			registerButton.setTextColor(verdone);
			// Each tab button makes its own layout visible and gives itself the filled colours
			// (main background, light text), reversing the other button.
			loginbutton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					loginLayout.setVisibility(View.VISIBLE);
					registerLayout.setVisibility(View.INVISIBLE);
					loginbutton.setBackgroundColor(verdone);
					loginbutton.setTextColor(verdino);
					registerButton.setBackgroundColor(verdino);
					registerButton.setTextColor(verdone);
				}
			});
			registerButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					loginLayout.setVisibility(View.INVISIBLE);
					registerLayout.setVisibility(View.VISIBLE);
					loginbutton.setBackgroundColor(verdino);
					loginbutton.setTextColor(verdone);
					registerButton.setBackgroundColor(verdone);
					registerButton.setTextColor(verdino);
				}
			});

			final Button saveButton = (Button) view.findViewById(R.id.dati_salva);
			saveButton.setBackgroundColor(verdino);
			saveButton.setTextColor(verdone);

			saveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// SE DEVO TENTARE DI FARE IL LOGIN CON I DATI INSERITI
					if (loginLayout.getVisibility() == View.VISIBLE) {

						// The dialog is cancelled right after faiLogin is called, whatever the
						// login outcome; faiLogin receives the error text to use.
						LoginActivity.faiLogin(context, idEvento, sonoInMulti, null, usr.getText().toString(), pass.getText().toString(), null, 
								context.getResources().getString(R.string.login_error),riapriContainer,dopoLog);
						base.cancel();
					// SE DEVO CONTROLLARE SE I DATI SONO CORRETTI E NEL CASO MANDARE LA QUERY DI REGISTRAZIONE
					} else {
						// Registration keeps the dialog open; it is dismissed only after a
						// successful server response.
						onSalvaPartecipanteClick(nome, cognome, mailIns, passIns, passRip);
					}
					// Runs after both branches, including when registration stops at validation.
					eliminaSezioniPerUtente();
				}
			});
			// Exact class comparison, so subclasses of RelazioneSpecificaFragment do not match; in
			// that case the dialog opens on the registration tab.
			if (dopoLog!=null && dopoLog.getClass().equals(RelazioneSpecificaFragment.class)){
				registerButton.performClick();
			}
		} else {
			// Logged-in branch: profile data, group lists, logout and access-code buttons.
			view = inflater.inflate(R.layout.dati_dialog1, null);
			view.setBackgroundColor(context.getResources().getColor(android.R.color.background_light));
			((LinearLayout) view.findViewById(R.id.dati_tools)).setBackgroundColor(verdino);
			((LinearLayout) view.findViewById(R.id.dati_tools2)).setBackgroundColor(verdino);

			
			Button chiudi=(Button) view.findViewById(R.id.dati_chiudi);
			chiudi.setTextColor(verdone);
			chiudi.setBackgroundColor(verdino);
			chiudi.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					base.cancel();
				}
			});
			
			TextView cognome = (TextView) view.findViewById(R.id.dati_cognome);
			TextView nome = (TextView) view.findViewById(R.id.dati_nome);
			TextView email = (TextView) view.findViewById(R.id.dati_email);
			TextView pass = (TextView) view.findViewById(R.id.dati_password);

			LinearLayout lista_si = (LinearLayout) view.findViewById(R.id.dati_lista_si);
			LinearLayout lista_no = (LinearLayout) view.findViewById(R.id.dati_lista_no);
			// Profile file path is <files dir>/<idEvento>/dati_utente.xml.
			File dati = new File(context.getFilesDir().getAbsolutePath() + File.separator + idEvento,
					"dati_utente.xml");
			if (dati != null) {
				try {
					// All four values come from the first item; a missing file or child throws
					// into handleException, and any TextViews already set keep their text.
					WauXMLDomParser datiParser = new WauXMLDomParser(new FileInputStream(dati));
					cognome.setText(Html.fromHtml(datiParser.getChildWithName(
								datiParser.getItem(datiParser.getItemIdByIndex(0)), "_COGNOME").getTextContent()));
					nome.setText(Html.fromHtml(datiParser.getChildWithName(
							datiParser.getItem(datiParser.getItemIdByIndex(0)), "_NOME").getTextContent()));
					email.setText(Html.fromHtml(datiParser.getChildWithName(
							datiParser.getItem(datiParser.getItemIdByIndex(0)), "_EMAIL").getTextContent()));
					pass.setText(Html.fromHtml(datiParser.getChildWithName(
							datiParser.getItem(datiParser.getItemIdByIndex(0)), "_PASSWORD").getTextContent()));
				} catch (Exception e1) {
					ContainerActivity.handleException(e1);
				} 
				
				}
			
			// Downloads the user's groups into gruppi_utente.xml in the event folder; the
			// overridden doWithFile hands that file to riempiListeGruppi.
			new HttpToFileTask(context.getFilesDir().getAbsolutePath() + File.separator + idEvento, "gruppi_utente.xml", context,
					false) {
				@Override				
				protected void doWithFile(File file) throws Exception {
					riempiListeGruppi(file, lista_si, lista_no);
				}
			}.execute(new String[] { UtentiUrlGetter.getGruppiPerPartecipanteUrl(context, sonoInMulti, mail,
					sonoInMulti ? context.getPackageName() : idEvento) });

			Button logout = (Button) view.findViewById(R.id.dati_logout);
			// Logout is hidden only when propagaUtenti is true and the event is a specific one,
			// not "0" or "appMULTI"; otherwise it is styled and wired.
			if (prefs.getBoolean("com.pellaTia.apptc20.appMULTI.propagaUtenti", false) && !idEvento.equals("0") && !idEvento.equals("appMULTI")){
				logout.setVisibility(View.GONE);
				}
			else{
			logout.setTextColor(verdone);
			logout.setBackgroundColor(verdino);
			logout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					AlertDialog.Builder smallBuilder = new AlertDialog.Builder(context);
					DialogInterface.OnClickListener listenerOK = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							// Removing the EMAIL key makes the next create() show the login form;
							// CONTATTATI carries no event suffix, so it is cleared for every
							// event.
							SharedPreferences.Editor editor = prefs.edit();
							editor.remove(context.getResources().getString(R.string.username_salvato) + idEvento);
							editor.remove(context.getResources().getString(R.string.password_salvata) + idEvento);
							editor.remove("com.pellaTia.apptc20.EMAIL" + idEvento);
							editor.remove("com.pellaTia.apptc20.CONTATTATI");
							editor.remove("com.pellaTia.apptc20.STATO_DISP" +idEvento);
							editor.remove("com.pellaTia.apptc20.D_CONFRONTO" + idEvento);
							editor.commit();
							// rimuovo l'id per le notifiche push
							GestoreSottoscrizioni gs=new GestoreSottoscrizioni(context);
							// Passing null as the push id to registraIdPush for this event.
							gs.registraIdPush(idEvento, null);
							// rimuovo tutti i messaggi privati e di gruppo
							GestoreMessaggi.getNewInstance(context).pulisci();
							// Deletes every file in the event folder whose name starts with
							// "messaggi".
							File dir = new File(context.getFilesDir().getAbsolutePath() + File.separator + idEvento);
							for (File f : dir.listFiles()) {
								if (f.getName().startsWith("messaggi")) {
									f.delete();
								}
							}

							CentraleNotificheDatiCambiati
									.getInstance(context).setEmail("");
							eliminaSezioniPerUtente();
							// Opens PreLoginActivity, then closes the account dialog.
							Intent intent = new Intent(context, PreLoginActivity.class);
							context.startActivity(intent);
							base.cancel();
						}
					};
					// Choosing the cancel button of the confirmation also cancels the main account
					// dialog.
					smallBuilder
							.setMessage(R.string.logout)
							.setPositiveButton("OK", listenerOK)
							.setNegativeButton(context.getResources().getString(R.string.annulla), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									base.cancel();
								}
							});
					smallBuilder.create();
					smallBuilder.show();
				}
			});
			}
			// Lets a logged-in user add an access code through a second small dialog.
			Button aggiunta = (Button) view.findViewById(R.id.dati_aggiungi);
			aggiunta.setTextColor(verdone);
			aggiunta.setBackgroundColor(verdino);
			aggiunta.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					AlertDialog.Builder smallBuilder = new AlertDialog.Builder(context);
					// Reuses the inflater from the base dialog for the small dialog's layout.
					final View smallView = inflater.inflate(R.layout.insert_accesscode_dialog, null);
					smallBuilder.setView(smallView);
					smallBuilder.setTitle(context.getResources().getString(R.string.ins_accesscode))
							.setNeutralButton("Conferma", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The access-code field is looked up only when Conferma is
									// pressed, so its current text is sent.
									final EditText accesscode = (EditText) smallView.findViewById(R.id.campo_accesscode);
									new HttpToFileTask(context.getFilesDir().getAbsolutePath() + File.separator
											+ idEvento, "accesscode_aggiunto.xml", context, false) {
										@Override
										protected void doWithFile(File file) throws Exception {
											if (file != null) {
												WauXMLDomParser parser = new WauXMLDomParser(new FileInputStream(file));
												// Any action type other than "error" counts as
												// success. On success context is cast to
												// HomeFragment.OnDatiPressedListener, so the hosting
												// context must implement it.
												Node n = parser.getDirectChildAttribute("action", "type");
												// AGGIUNGI
												if (!n.getTextContent().equals("error")) {
													base.cancel();
													eliminaSezioniPerUtente();
													((HomeFragment.OnDatiPressedListener) context).onDatiPressed(riapriContainer);
												}
												// SE HO AVUTO ERRORE
												else {
													Toast.makeText(context, "Accesscode non disponibile",
															Toast.LENGTH_SHORT).show();
												}
											}
										}
									}.execute(new String[] { UtentiUrlGetter.getAggiungiAccesscodeUrl(context, sonoInMulti,
											mail, accesscode.getText().toString(),
											sonoInMulti ? context.getPackageName() : idEvento) });
								}
							});
					smallBuilder.create();
					smallBuilder.show();
				}
			});
		}

		// The view chosen by the branch above becomes the dialog content.
		base.setView(view);
		return base;
	}

	
	private void aggiungiCampiRegistrazione(final LinearLayout registerLayout) {

		// Key passed to FileFinder to locate the login field definitions.
		final String tipoUrl = "CAMPI_LOGIN_EVENTO";
		
		Log.i("TIPO_URL",tipoUrl);
		new FileFinder(context){
			@Override
			protected void onPostExecute(File result) {
				super.onPostExecute(result);
				
				// A null result means no extra fields are added.
				if (result != null) {
					try {
						WauXMLDomParser parser = new WauXMLDomParser(new FileInputStream(result));
						for (int i = 0; i < parser.getItemsLength(); i++) {
							Node item = parser.getItem(parser.getItemIdByIndex(i));
							Node n = parser.getChildWithName(item, "_LABEL");
							String label="";
							if (n!=null){
								label=n.getTextContent();
							}
							
							n = parser.getChildWithName(item, "_ID_CAMPO");
							String id="";
							if (n!=null){
								id=n.getTextContent();
							}
							
							n = parser.getChildWithName(item, "_F_OBBLIGATORIO");
							Boolean obbligatorio=false;
							if (n!=null){
								// Only the exact text "1" marks a field as mandatory; any other
								// value or a missing node leaves it optional.
								obbligatorio="1".equals(n.getTextContent()) ;
							}
							
							// SE HO TROVATO LA LA LABEL LA AGGIUNGO ALLA VISUALIZZAZIONE
							if (!label.equals("")) {

								EditText tv = new EditText(context);
								tv.setHint(label);

								LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
										new ViewGroup.LayoutParams(
										       ViewGroup.LayoutParams.MATCH_PARENT,
										           ViewGroup.LayoutParams.WRAP_CONTENT));
								// Margins are in pixels: 10 above and below each field.
								params.setMargins(0, 10, 0, 10);

								tv.setLayoutParams(params);
								// The tag carries _ID_CAMPO and becomes the c_<id> parameter name;
								// the hint (label) is shown in the mandatory-field toast and
								// checked for "DATA".
								tv.setTag(id);
								tv.setGravity(Gravity.CENTER_HORIZONTAL);
								registerLayout.addView(tv);
								aggiungiAUrl.add(tv);
								if (obbligatorio){
									campiObbligatori.add(tv);
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
			}
		}.execute(new String[]{tipoUrl});
		
	}

	// METODO CHE RIEMPIE I LINEARLAYOUT SI' E NO CON I GRUPPI A CUI L'UTENTE E' ISCRITTO O MENO
	public void riempiListeGruppi(File file, LinearLayout lista_si, LinearLayout lista_no) {
		try {
			// Each element is {description, subject id}; missing children become "".
			ArrayList<String[]> iscritto = new ArrayList<String[]>();
			ArrayList<String[]> nonIscritto = new ArrayList<String[]>();
			WauXMLDomParser gruppiParser = null;

			gruppiParser = new WauXMLDomParser(new FileInputStream(file));
			if (gruppiParser != null) {
				// LOOP PER CERCARE NELL'XML I VARI GRUPPI E AGGIUNGERLI AI
				// LINEARLAYOUT
				for (int i = 0; i < gruppiParser.getItemsLength(); i++) {
					String[] elemento = new String[2];

					Node n = gruppiParser.getChildWithName(gruppiParser.getItems().item(i), "_DESCRIZIONE");
					if (n!=null){
						elemento[0]=n.getTextContent();
					} else{
						elemento[0]="";
					}
					n= gruppiParser.getChildWithName(gruppiParser.getItems().item(i), "_ID_SOGGETTO");
					if (n!=null){
						elemento[1]=n.getTextContent();
					}else{
						elemento[1]="";
					}
						
					// "1" puts the group in the subscribed list; any other value puts it in the
					// other list; items without this child go in neither.
					n = gruppiParser.getChildWithName(gruppiParser.getItems().item(i), "_V_F_ISCRITTO");
					if (n!=null){
						if ("1".equals(n.getTextContent())) {
							iscritto.add(elemento);
						} else {
							nonIscritto.add(elemento);
						}
					}

				}
				// Each row is a logo image loaded by LogoSetter from the subject id, followed by
				// the HTML-decoded description.
				for (int i = 0; i < iscritto.size(); i++) {
					LinearLayout row = new LinearLayout(context);
					row.setOrientation(LinearLayout.HORIZONTAL);
					ImageView iv = new ImageView(context);

					iv.setBackgroundColor(1);
					iv.setVisibility(View.VISIBLE);
					iv.setAdjustViewBounds(true);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					params.leftMargin = 10;
					params.topMargin = 10;
					params.gravity = Gravity.LEFT | Gravity.TOP;
					iv.setLayoutParams(params);
					new LogoSetter(context, idEvento, codApp).set(iscritto.get(i)[1], iv);
					
					
				
					row.addView(iv);

					TextView tv = new TextView(context);

					tv.setText(Html.fromHtml(iscritto.get(i)[0]));
					tv.setPadding(20, 0, 0, 0);

					// getDimension already returns pixels, so COMPLEX_UNIT_PX applies the size
					// without scaling it a second time.
					tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
							.getDimension(R.dimen.testo_medio));

					row.addView(tv);
					lista_si.addView(row);
				}
				// Same row layout as the subscribed list, added to lista_no.
				for (int i = 0; i < nonIscritto.size(); i++) {
					LinearLayout row = new LinearLayout(context);
					row.setOrientation(LinearLayout.HORIZONTAL);
					ImageView iv = new ImageView(context);

					iv.setBackgroundColor(1);
					iv.setVisibility(View.VISIBLE);
					iv.setAdjustViewBounds(true);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					params.leftMargin = 10;
					params.topMargin = 10;
					params.gravity = Gravity.LEFT | Gravity.TOP;
					iv.setLayoutParams(params);
					
					new LogoSetter(context, idEvento, codApp).set(nonIscritto.get(i)[1], iv);
					row.addView(iv);

					TextView tv = new TextView(context);
					tv.setText(Html.fromHtml(nonIscritto.get(i)[0]));
					tv.setPadding(20, 0, 0, 0);
					tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
							.getDimension(R.dimen.testo_medio));
					row.addView(tv);
					lista_no.addView(row);
				}
			}
		}catch (Exception e) {
			// Any exception stops the filling; rows already added stay visible.
			ContainerActivity.handleException(e);
		}
	
	}

	// METODO CHE RIMUOVE I FILE CHE DIPENDONO DALL'UTENTE
	public void eliminaSezioniPerUtente() {
		// File names come from XmlUrlCreator.getLocalUrl; delete() returning false for a missing
		// file is ignored.
		XmlUrlCreator urlCreator = new XmlUrlCreator(context);
		// ELIMINO IL FILE DELLE INFORMAZIONI
		File info = new File(context.getFilesDir().getAbsolutePath() + File.separator + idEvento,
				urlCreator.getLocalUrl("INFORMAZIONI"));
		info.delete();
		// ELIMINO LA LISTA LUOGHI
		File luoghi = new File(context.getFilesDir().getAbsolutePath() + File.separator + idEvento,
				urlCreator.getLocalUrl("LUOGHI"));
		luoghi.delete();
	}

	// METODO CHE VIENE CHIAMATO DOPO CHE L'UTENTE CLICCA SU SALVA NEL LOGIN
	public void onSalvaPartecipanteClick(EditText nome,EditText cognome,EditText mail,EditText password,EditText ripPasword){
		// Checks run in order: password confirmation, then mandatory fields, and only then is the
		// request sent.
		ripPasword.clearFocus();
		final String nomeString = nome.getText().toString();
		final String cognomeString = cognome.getText().toString();
		String username = mail.getText().toString();
		final String passwordString = password.getText().toString();
		String confermaPasswordString = ripPasword.getText().toString();
		// A mismatch is reported before anything else, even if required fields are empty.
		if (!confermaPasswordString.equals(passwordString)) {
			Toast.makeText(context, "Dati non corretti", Toast.LENGTH_LONG).show();
		} else {
			boolean scorsiTutti=true;
			if (campiObbligatori.size()>0){
				// Stops at the first empty field and names it by hint; the fixed fields come
				// first, then the server fields in load order.
				for (EditText campo:campiObbligatori){
					if (campo.getText().length()==0){
						Toast.makeText(context, context.getResources().getString(R.string.campo_obbl)+" "+campo.getHint(), Toast.LENGTH_LONG).show();
						scorsiTutti=false;
						break;
					}
				}
			}
			if (scorsiTutti){
				String aggiunta="";
				for (EditText campoAgg:aggiungiAUrl) {	
					// Separators are normalised to "/": "12-05.2020" becomes "12/05/2020". For
					// hints containing "DATA", spaces become " / ", so "12 05" gives "12 / 05".
					String testo = campoAgg.getText().toString().replace("\\", "/").replace("-", "/").replace(".","/");
					if (campoAgg.getHint().toString().toUpperCase().contains("DATA")) {
						testo = testo.replace(" ", " / ");
					}
					// The tag holds the _ID_CAMPO value stored by aggiungiCampiRegistrazione.
					String id=(String)campoAgg.getTag();
					// Empty fields are left out of the URL. A field with tag "7" and text "abc"
					// adds "&c_7=abc". The text is URL-encoded before it is appended.
					if (!testo.equals("")) {
						aggiunta+="&c_"+id+"="+  Uri.encode(testo);
					}
				}
			// The extra c_ parameters are passed as one string, and the app identifier follows the
			// same sonoInMulti choice used elsewhere.
			final String url = UtentiUrlGetter.getRegistraUtenteUrl(context, sonoInMulti, nomeString, cognomeString,
					username, passwordString, "", sonoInMulti ? context.getPackageName() : idEvento,aggiunta);

			new HttpConnectionTask<String>(context) {
				@Override
				protected String processResponse(HttpResponse response) {
					String ris;
					try {
						WauXMLDomParser parser = new WauXMLDomParser(response.getEntity().getContent());
						Node n = parser.getDirectChildAttribute("action", "type");
						ris = n.getTextContent();
					} catch (Exception e) {
						e.printStackTrace();
						ris = "error";
					}
					return ris;
				}

				@Override
				protected void onPostExecute(String result) {
					// On success the email is saved and broadcast, the dialog dismissed, and a
					// login is started with the same credentials; any "error" only shows a toast.
					if (!result.equals("error")) {
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString("com.pellaTia.apptc20.EMAIL" + idEvento, username);
						editor.commit();

						CentraleNotificheDatiCambiati
								.getInstance(context).setEmail(username);

						base.dismiss();
						LoginActivity.faiLogin(context, idEvento, sonoInMulti, null,username, passwordString,  null,
								"Errore nell'inserimento delle credenziali",riapriContainer,dopoLog);
					}

					else {
						Toast.makeText(context, "Errore nel programma, impossibile inserire l'utente",
								Toast.LENGTH_LONG).show();
					}
					super.onPostExecute(result);
				}

			}.execute(new String[] { url });
			}
			}
	}
	
}
