package com.pellaTia.apptc20.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.androidAppUtils.OnlineFinder;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.notifiche_push.GestoreSottoscrizioni;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;

import org.w3c.dom.Node;

/**
 * Activity che si occupa di determinare se l'APP multi preveda la schermata di
 * login (ed eventualmente la lancia) oppure lancia direttamente la schermata
 * dell'evento principale (che prevede la schermata di registrazione/login)
 * 
 */
public class PreLoginActivity extends Activity {

	/**
	 * Valore di "username" ed "email" salvati in locale quando non si deve
	 * fare il login (utile poi nelle sottoattivity per capire se al click su un
	 * item si deve mandare l'utente al login o meno)
	 */
	public static final String NO_LOGIN_USER = "NO_LOGIN";

	/**
	 * Se viene lanciata l'attivita' entrando in un evento da una MULTI, imposta
	 * il valore a true
	 */
	private boolean inMultiEvento = false;

	/**
	 * aspettaUtente starts true so that the end of the login check does not launch the main
	 * activity while the ads screen may still be pending. It becomes false once the ads step has
	 * resolved: ads returned RESULT_OK, no ads are left after filtering, or the entry came from an
	 * event in a MULTI, which skips ads.
	 */
	private boolean aspettaUtente = true;

	/**
	 * parametri holds the four launch flags in the order lanciaMulti, deveFareLogin,
	 * fRegistrazione, fAccesscode. It stays null until the login check finishes. Whichever of the
	 * ads step and the login check completes second performs the launch.
	 */
	private Boolean[] parametri;

	/** Se il device deve essere girato prima di lanciare l'activity principale */
	private Boolean devoGirare = false;
	
	@Override
	protected void onStart() {
		Log.d("PRE_LOGIN", "pre on start");
		super.onStart();
	}

	@Override
	protected void onResume() {
		Log.d("PRE_LOGIN", "pre on resume");
		super.onResume();
	}

	/** Scarica gli annunci pubblicitari */
	private void downloadAds() {
		new OnlineFinder(this) {
			@Override
			protected void onPostExecute(File result) {
				super.onPostExecute(result);

				if (result != null) {
					// Filtro gli annunci per data e lancio l'AdsActivity solo
					// se ne resta almeno uno
					WauXMLDomParser wxdp;
					try {
						wxdp = new WauXMLDomParser(new FileInputStream(result));

						wxdp.filterTwoDates("_D_INIZIO", "_D_FINE", "_ID_ITEM",
								null);

						if (wxdp.getItemsLength() > 0) {
							Intent intent = new Intent(PreLoginActivity.this,
									AdsActivity.class);
							intent.putExtra("item", "");
							intent.putExtra("tipo", "ADVERTISING_APP");
							startActivityForResult(intent, 10);
						} else {
							// The login check may still be running here. In that case parametri is
							// null and the launch happens at the end of controllaLogin, because
							// aspettaUtente is now false.
							if (parametri != null) {
								lanciaActivityPrincipale(parametri[0],
										parametri[1], parametri[2], parametri[3]);
							}
							aspettaUtente = false;
						}
					} catch (Exception e) {
						ContainerActivity.handleException(e);
					}

				} else {
					// mostro popup errore di download che porti l'utente ad
					// uscire
					// dall'applicazione
					AlertDialog popup = new AlertDialog.Builder(
							PreLoginActivity.this)
							.setNeutralButton(
									PreLoginActivity.this
											.getString(R.string.dialog_ok),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											PreLoginActivity.this.finish();
										}
									})
							.setMessage(
									PreLoginActivity.this
											.getString(R.string.errore_download))
							.create();
					popup.show();
				}
			}
		}.execute("ADVERTISING_APP");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			// I parametri potrebbero non essere ancora pronti: in quel caso
			// l'activity principale verra' lanciata a fine controllo login
			if (parametri != null) {
				lanciaActivityPrincipale(parametri[0], parametri[1], parametri[2],
						parametri[3]);
			}
			aspettaUtente = false;
		} else if (resultCode == RESULT_CANCELED) {
			PreLoginActivity.this.finish();
		}
	}

	/**
	 * Controlla se l'XML su TIS per AppMULTI è vuoto oppure non lo è
	 */
	private void controllaMulti() {
		new FileFinder(this) {
			@Override
			protected void onPostExecute(File result) {
				super.onPostExecute(result);

				if (result != null) {
					WauXMLDomParser wxdp;
					try {
						wxdp = new WauXMLDomParser(new FileInputStream(result));

						// An empty MULTIMenu list means a single-event app, so the check reads the
						// EVENTI xml. Otherwise it reads MULTIApp. If the file is missing, nothing
						// is launched from here.
						if (wxdp.getItems().getLength() == 0) {
							controllaLogin(false, null);
						} else {
							controllaLogin(true, null);
						}

					} catch (Exception e) {
						ContainerActivity.handleException(e);
					}
				}
			}

		}.execute("MULTIMenu");
	}

	/**
	 * Controlla se nell'app MULTI si deve eseguire il login
	 * 
	 * @param lanciaMulti
	 *            Se si stanno freccando i dati relativi all'applicazione MULTI
	 * @param idEvento
	 *            id dell'evento da controllare; se null si usa il primo evento
	 */
	private void controllaLogin(final boolean lanciaMulti, final String idEvento) {

		String xmlDaAprire;

		// Determino quale xml su TIS andare a guardare in base alla tipologia
		// dell'applicazione
		if (lanciaMulti) {
			xmlDaAprire = "MULTIApp";
		} else {
			xmlDaAprire = "EVENTI";
		}

		new OnlineFinder(this) {

			@Override
			protected void onPostExecute(File result) {
				super.onPostExecute(result);

				// deveFareLogin defaults to true, and a parsing exception forces it back to true.
				// A failed read therefore sends the user to the login screen, not straight into
				// the content.
				boolean deveFareLogin = true;

				boolean fRegistrazione = false;
				boolean fAccesscode = false;

				if (result != null) {
					WauXMLDomParser wxdp;
					try {
						wxdp = new WauXMLDomParser(new FileInputStream(result));

						// SharedPreferences con cui salvo l'id dell'evento che
						// sara' utile nell'AppActivity
						SharedPreferences prefs = PreLoginActivity.this.getSharedPreferences(
								"com.pellaTia.apptc20",
								Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = prefs.edit();

						boolean fMenuBottoni;
						String idEventoNonFinal = null;

						if (lanciaMulti) {
							Node btnDatiPersNode = wxdp
									.getDirectChild("_F_NASCONDI_DP");
							if (btnDatiPersNode != null) {
								editor
										.putBoolean(
												"com.pellaTia.apptc20.appMULTI.nascondiDatiPersonali",
												StringUtils
														.string2logic(btnDatiPersNode
																.getTextContent()));
							}
							
							fMenuBottoni = StringUtils.string2logic(wxdp.getDirectChild("_F_MENU_HOME") != null ? 
									wxdp.getDirectChild("_F_MENU_HOME").getTextContent() :"0");
							deveFareLogin = controllaLoginApp(wxdp);

						} else {
							Node evento;
							if (idEvento == null) {
								idEventoNonFinal = wxdp.getItemIdByIndex(0);
								evento = wxdp.getItem(idEventoNonFinal);

							} else {
								idEventoNonFinal = idEvento;
								evento = wxdp.getItem(idEvento);
							}

							fMenuBottoni = StringUtils.string2logic(wxdp.getChildWithName(evento, "_F_MENU_HOME") != null ? 
									wxdp.getChildWithName(evento, "_F_MENU_HOME").getTextContent() : "0");
							deveFareLogin = controllaLoginEvento(wxdp, idEvento);

							String titolo_evento = wxdp.getChildWithName(
									evento, "_TITOLO_EVENTO") != null ? wxdp
									.getChildWithName(evento, "_TITOLO_EVENTO")
									.getTextContent() : "";
							
							// The title key gets the event id as a suffix, with "0" when no id was
							// given. For example, "com.pellaTia.apptc20.titoloEvento0" is
							// used for the first event.
							editor.putString("com.pellaTia.apptc20.titoloEvento" + ((idEvento == null) ? "0" : idEvento), titolo_evento);
						}

						if (deveFareLogin) {
							if (lanciaMulti) {
								fRegistrazione = StringUtils
										.string2logic(wxdp.getDirectChild(
												"_F_REGISTRAZIONE")
												.getTextContent());
								fAccesscode = StringUtils.string2logic(wxdp
										.getDirectChild("_F_ACCESSCODE")
										.getTextContent());
								Node propagaUtentiNode = wxdp
										.getDirectChild("_F_PROPAGA_UTENTI");
								if (propagaUtentiNode != null) {
									boolean fPropagaUtenti = StringUtils
											.string2logic(propagaUtentiNode
													.getTextContent());
									editor
											.putBoolean(
													"com.pellaTia.apptc20.appMULTI.propagaUtenti",
													fPropagaUtenti);
								}
							} else {
								Node evento;
								if (idEvento == null) {
									// idEventoNonFinal was already set from index 0 when idEvento
									// was null, so this branch reads the same first item again.
									if (idEventoNonFinal != null) {
										idEventoNonFinal = wxdp
												.getItemIdByIndex(0);
									}
									evento = wxdp.getItem(idEventoNonFinal);

								} else {
									idEventoNonFinal = idEvento;
									evento = wxdp.getItem(idEvento);
								}
								fRegistrazione = StringUtils
										.string2logic(wxdp.getChildWithName(
												evento, "_F_REGISTRAZIONE")
												.getTextContent());
								fAccesscode = StringUtils.string2logic(wxdp
										.getChildWithName(evento,
												"_F_ACCESSCODE")
										.getTextContent());
							}
						}
						
						//Salvo in che modo visualizzare i bottoni principali
						editor.putBoolean("com.pellaTia.apptc20.fMenuBottoni" + (idEventoNonFinal == null ? "0" : idEventoNonFinal), fMenuBottoni);
						editor.commit();
						
					} catch (Exception e) {
						deveFareLogin = true;
						ContainerActivity.handleException(e);
					}

				} else {
					// mostro dialog errore di connessione
					AlertDialog.Builder builder = new AlertDialog.Builder(
							PreLoginActivity.this);
					builder
							.setMessage(R.string.dialog_no_connection)
							.setNeutralButton(R.string.dialog_ok,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											// Cancel the dialog
											dialog.cancel();
											PreLoginActivity.this.finish();
										}
									});
					AlertDialog dialog = builder.create();
					dialog.show();
				}

				// The flags are stored even after a download error. In that case they are true,
				// false, false and the dialog is shown, so a pending launch from the ads step
				// could still happen.
				setParametriLancio(lanciaMulti, deveFareLogin, fRegistrazione,
						fAccesscode);

				// Se l'annuncio non deve essere mostrato lancio l'activity
				// principale
				if (!aspettaUtente) {
					lanciaActivityPrincipale(lanciaMulti, deveFareLogin,
							fRegistrazione, fAccesscode);
				}

			}

			/**
			 * Se lancio l'AdsActivity, attendo di avere indietro il controllo
			 * prima di lanciare l'activity principale
			 * 
			 * @param fAccesscode
			 * @param fRegistrazione
			 * @param deveFareLogin
			 * @param lanciaMulti
			 */
			private void setParametriLancio(boolean lanciaMulti,
					boolean deveFareLogin, boolean fRegistrazione,
					boolean fAccesscode) {
				parametri = new Boolean[4];
				parametri[0] = lanciaMulti;
				parametri[1] = deveFareLogin;
				parametri[2] = fRegistrazione;
				parametri[3] = fAccesscode;
			}

		}.execute(xmlDaAprire);

		// Se xmlDaAprire e' EVENTI leggo il campo _F_HELP dall'xml MULTIApp
		if (xmlDaAprire.equals("EVENTI")) {
			new OnlineFinder(this) {
				@Override
				protected void onPostExecute(File result) {
					super.onPostExecute(result);
					if (result != null) {
						WauXMLDomParser wxdp;
						try {
							wxdp = new WauXMLDomParser(new FileInputStream(
									result));

							Node helpNode = wxdp.getDirectChild("_F_HELP");
							boolean haHelp = false;
							if (helpNode != null) {
								haHelp = StringUtils
										.string2logic(helpNode.getTextContent());
							}

							SharedPreferences prefs = PreLoginActivity.this.getSharedPreferences(
									"com.pellaTia.apptc20",
									Context.MODE_PRIVATE);
							SharedPreferences.Editor edit = prefs.edit();
							edit.putBoolean("com.pellaTia.apptc20.HAHELP",
									haHelp);
							edit.commit();
						} catch (Exception e) {
							ContainerActivity.handleException(e);
						}
					}

				}

			}.execute("MULTIApp");
		}

	}

	/**
	 * Controlla se l'APP deve fare il login
	 * 
	 * @param wxdp
	 * @return
	 */
	protected boolean controllaLoginApp(WauXMLDomParser wxdp) {
		boolean deveFareLogin = StringUtils
				.string2logic(wxdp.getDirectChild("_F_LOGIN") != null ? 
						wxdp.getDirectChild("_F_LOGIN").getTextContent()
						:"0");
		boolean haHelp = StringUtils.string2logic(wxdp.getDirectChild("_F_HELP") != null ? 
						wxdp.getDirectChild("_F_HELP").getTextContent()
						:"0");

		SharedPreferences prefs = getSharedPreferences(
				"com.pellaTia.apptc20", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// "appMULTI" marks that the MULTI itself is being entered. recuperaIdPush maps it to "0"
		// for the push registration.
		editor.putString("com.pellaTia.apptc20.ID_EVENTO", "appMULTI");
		editor.putBoolean("com.pellaTia.apptc20.HAHELP", haHelp);
		editor.commit();
		return deveFareLogin;
	}

	/**
	 * Controlla se l'evento selezionato da una MULTI deve fare il login
	 * 
	 * @param wxdp
	 * @param id
	 * @return
	 */
	private boolean controllaLoginEvento(WauXMLDomParser wxdp, String id) {
		Node evento;

		if (id == null) {
			// A null id means the first event in the list. Its _ID_EVENTO is then read from the
			// xml and stored, instead of the index.
			evento = wxdp.getItem(wxdp.getItemIdByIndex(0));
		} else {
			evento = wxdp.getItem(id);
		}

		// Se deveFareLogin è false, lancio subito la ContainerActivity perche
		// non abbiamo l'email relativa a questo evento. Altrimenti continuo la
		// procedura
		boolean deveFareLogin = StringUtils.string2logic(wxdp.getChildWithName(
				evento, "_F_LOGIN").getTextContent());

		String s;

		if (id == null) {
			// Salvo l'id dell'evento che potra' essere utile per capire a
			// quale evento si dovra' fare riferimento per rispondere al form
			// di feedback del login
			s = wxdp.getChildWithName(evento, "_ID_EVENTO").getTextContent();
		} else {
			s = id;
		}

		SharedPreferences prefs = getSharedPreferences(
				"com.pellaTia.apptc20", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("com.pellaTia.apptc20.ID_EVENTO", s);
		editor.commit();
		return deveFareLogin;
	}

	/**
	 * Lancia l'activity principale dell'applicazione (che puo' essere
	 * LoginActivity, AppActivity o ContainerActivity)
	 * 
	 * @param fAccesscode
	 * @param fRegistrazione
	 * @param lanciaMulti
	 * 
	 * @param deveFareLogin
	 *            se si deve passare dalla schermata di login
	 */
	private void lanciaActivityPrincipale(boolean lanciaMulti,
			boolean deveFareLogin, boolean fRegistrazione, boolean fAccesscode) {
		Intent intent;
		Log.i("PreLogin", "Avrei dovuto fare il login? " + deveFareLogin);

		recuperaIdPush();

		if (lanciaMulti) {
			if (deveFareLogin) {
				intent = new Intent(this, LoginActivity.class);
				intent.putExtra("loginAMulti", true);
				intent.putExtra("fRegistrazione", fRegistrazione);
				intent.putExtra("fAccesscode", fAccesscode);
			} else {
				intent = new Intent(this, AppActivity.class);
			}
		} else {
			if (!deveFareLogin) {
				SharedPreferences prefs = getSharedPreferences(
						"com.pellaTia.apptc20",
						Context.MODE_PRIVATE);
			
				// The default "appMULTI" applies only if no event id was ever stored. The username
				// and email keys are suffixed with this id.
				String idEvento = prefs
						.getString("com.pellaTia.apptc20.ID_EVENTO", "appMULTI");

				SharedPreferences.Editor editor = prefs.edit();
				editor.putString(getString(R.string.username_salvato) + idEvento,
						NO_LOGIN_USER);
				
				// Mail associata all'evento
				String s = prefs.getString("com.pellaTia.apptc20.EMAIL" + idEvento, "");
				
				// An email already saved for this event is kept. Only an empty value is replaced
				// with NO_LOGIN_USER, while the password is always cleared.
				if ("".equals(s)) {
					// Se non c'e' una mail salvata scrivo il valore di default NO_LOGIN_USER
					editor.putString("com.pellaTia.apptc20.EMAIL" + idEvento, NO_LOGIN_USER);
				}
				editor.putString(getString(R.string.password_salvata) + idEvento, "");
				
				editor.commit();
				intent = new Intent(this, ContainerActivity.class);
				intent.putExtra("eventoInMulti", inMultiEvento);

			} else {
				intent = new Intent(this, LoginActivity.class);
				intent.putExtra("eventoInMulti", inMultiEvento);
				intent.putExtra("loginAMulti", false);
				intent.putExtra("fRegistrazione", fRegistrazione);
				intent.putExtra("fAccesscode", fAccesscode);
			}
		}
		
		// The extras coming from a push notification are forwarded only when "ids" is present. The
		// image url travels under the key "url", read from "imgUrl".
		String[] idsExtra = getIntent().getStringArrayExtra("ids");
		if (idsExtra != null) {
			intent.putExtra("ids", idsExtra);
			intent.putExtra("_V_CORPO", getIntent().getStringExtra("_V_CORPO"));
			if (getIntent().hasExtra("idInfo")) {
				intent.putExtra("idInfo", getIntent().getStringExtra(
						"idInfo"));
			}
			if (getIntent().hasExtra("idSurvey")) {
				intent.putExtra("idSurvey", getIntent().getStringExtra(
						"idSurvey"));
			}
			intent.putExtra("titolo_actionbar", getIntent().getStringExtra(
					"titolo_actionbar"));
			intent.putExtra("url", getIntent().getStringExtra(
					"imgUrl"));
		}

		// Nel caso da qualche notifica push mi sto loggando in un evento
		String mailMittenteMsg = getIntent().getStringExtra("mailMittente");
		if (mailMittenteMsg != null) {
			intent.putExtra("mailMittente", mailMittenteMsg);
		}
		
		
		// When devoGirare is true, no activity is started and this activity is not finished. It
		// stays on screen until something else launches.
		if (!devoGirare) {
			Log.v("PRE_LOGIN", "lancio actvivity");
			startActivity(intent);
			finish();
		}	
		
	}

	/**
	 * Registra l'id di push per l'evento corrente e la mail associata
	 */
	public void recuperaIdPush() {
		// Registration runs on a separate thread so it does not block the UI. It reads ID_EVENTO
		// when the thread runs, not at the moment it is started.
		Thread th = new Thread(new Runnable() {
			@Override
			public void run() {
				GestoreSottoscrizioni gestore = new GestoreSottoscrizioni(
						PreLoginActivity.this);
				SharedPreferences prefs = PreLoginActivity.this.getSharedPreferences(
						"com.pellaTia.apptc20",
						Context.MODE_PRIVATE);
				
				String idEvento = prefs.getString(
						"com.pellaTia.apptc20.ID_EVENTO", "");
				String mail = prefs.getString("com.pellaTia.apptc20.EMAIL" + idEvento, "");
				// The MULTI id is converted to "0" for the push registration; its e-mail is
				// kept under "appMULTI", so it is read before.
				if(idEvento.equals("appMULTI")) {
					//Attuale codice che indica il fatto che si sta entrando nella MULTI
					idEvento = "0";
				}
				gestore.registraIdPush(idEvento, mail);
			}
		});
		th.start();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		float scaleFactor = metrics.density;

		// Width and height in dp are pixels divided by density; at density 2.0, 2560x1600 pixels
		// gives 1280x800 dp. The check below compares these floats for exact equality, so only
		// screens that divide evenly match.
		float heightDp = metrics.heightPixels / scaleFactor;
		float widthDp = metrics.widthPixels / scaleFactor;
		float smallestWidth = Math.min(widthDp, heightDp);
		
		// Sui device 1280x800 dp forzo l'orientamento orizzontale
		if ((heightDp == 1280 && widthDp == 800) || (widthDp == 1280 && heightDp == 800)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			// devoGirare is true only when the device reports portrait (height 1280 dp). In that
			// case lanciaActivityPrincipale builds the intent but does not start it, so the launch
			// waits for the orientation change.
			devoGirare = (heightDp == 1280 ? true : false);
		}

		setContentView(R.layout.pre_login_layout);

		Intent intent = getIntent();
		String idEvento = null;

		// Salvo il nome dell'evento passato dalla MULTI in modo che possa
		// essere utilizzato da altre activity
		SharedPreferences prefs = getSharedPreferences(
				"com.pellaTia.apptc20", Context.MODE_PRIVATE);
		// This runs even when the "idEvento" extra is absent. In that case the key ID_EVENTO is
		// written with a null value.
		if (intent != null) {
			idEvento = intent.getStringExtra("idEvento");

			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("com.pellaTia.apptc20.ID_EVENTO", idEvento);

			editor.commit();
		}

		// Se c'e' l'id dell'evento allora si sta lanciando l'auth
		// dall'MULTI quindi effettuo il relativo controllo

		if (idEvento != null) {
			
			//Propago le credenziali della MULTI all'evento
			if(prefs.getBoolean("com.pellaTia.apptc20.appMULTI.propagaUtenti", false)) {
				String userMulti = prefs.getString(getString(R.string.username_salvato) + "appMULTI", "");
				String passMulti = prefs.getString(getString(R.string.password_salvata) + "appMULTI", "");
				
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString(getString(R.string.username_salvato) + idEvento, userMulti);
				editor.putString(getString(R.string.password_salvata) + idEvento, passMulti);					
				editor.commit();
			}
			// Entering an event from the MULTI does not download ads, so nothing has to be waited
			// for before the launch.
			aspettaUtente = false;
			controllaLogin(false, idEvento);
			// inMultiEvento is set after controllaLogin is called, but the launch only happens in
			// the asynchronous callback, so the value is already true by then.
			inMultiEvento = true;
		} else {
			// The MULTI check and the ads download start in parallel. The launch happens when both
			// have finished, in whichever order.
			controllaMulti();
			downloadAds();
		}
		
		getActionBar().hide();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

}
