/*
 * Base receiver for push broadcasts that turns each push into a confirmation dialog and, when the
 * user accepts, builds a Bundle for the subclass's lanciaFragment. onReceive branches on the first
 * extra present among idInfo, idSurvey and idMsg. An information push deletes the cached
 * INFORMAZIONI file and stores its event id. It then either looks up a logo in the HOME file or,
 * with no event id, reloads INFORMAZIONI and DATI_APP to read the title, body and logo. A survey
 * push reloads SURVEY. A chat push shows its dialog only when controllaNonEssereInChat returns
 * true.
 */
package com.pellaTia.apptc20.notifiche_push;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.activities.PreLoginActivity;
import com.pellaTia.apptc20.utils.XmlUrlCreator;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.FileInputStream;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Subclasses supply lanciaFragment, which receives every Bundle built here, and
 * controllaNonEssereInChat.
 */
public abstract  class PrimaryBroadcastReceiver extends BroadcastReceiver {

		/**
		 * These fields hold the arguments of the latest onReceive call, and each new call
		 * overwrites them.
		 */
		private Context context;
		private Intent receivedIntent;
		
		@Override
		public void onReceive(Context context, Intent intent) {
			this.context = context;
			this.receivedIntent = intent;
			// Checks run in this order, so an intent with both idInfo and idMsg is treated as
			// info. An intent with none of the three extras is neither shown nor aborted.
			if (intent.hasExtra("idInfo")){
				onReceiveInfo(context, intent);
			} else if (intent.hasExtra("idSurvey")){
				onReceiveSurvey(context, intent);
			} else if (intent.hasExtra("idMsg")){
				onReceiveChatMsg(context, intent);
			}
			
		}
		
		public void onReceiveInfo(final Context context, final Intent intent){
			String messaggio = intent.getStringExtra("messaggio");
			AlertDialog.Builder dialog = new AlertDialog.Builder(context);
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
				    case DialogInterface.BUTTON_POSITIVE:
				    	// Only an exact ContainerActivity instance that received an idEvento extra
				    	// reaches this check, since subclasses fail the equals test. The push
				    	// loads in place when either event id is null or the two match.
				    	if (context.getClass().equals(ContainerActivity.class) && intent.hasExtra("idEvento")){
				    		String idEvento = ((ContainerActivity)context).getIdEvento();
				    		String idEventoPush = intent.getStringExtra("idEvento");
				    		if (idEvento ==null || idEventoPush == null || idEvento.equals(idEventoPush)) {				    	
				    			caricaNuovaInfo(context, intent.getStringExtra("idCat"), intent.getStringExtra("idInfo"), intent.getStringExtra("idEvento"), intent.getStringExtra("idSoggetto"));
				    		} else {
				    			// A push for a different event goes through PreLoginActivity, with
				    			// ids holding [idCat, idInfo] and the other extras copied as they
				    			// are.
				    			Intent newIntent = new Intent(context, PreLoginActivity.class);
				    			String idCat = intent.getStringExtra("idCat");
				    			String idInfo = intent.getStringExtra("idInfo");
				    			newIntent.putExtra("ids", new String[]{idCat, idInfo});
				    			newIntent.putExtra("titolo_actionbar", intent.getStringExtra("titolo_actionbar"));
								newIntent.putExtra("_V_CORPO", intent.getStringExtra("_V_CORPO"));
								newIntent.putExtra("idInfo", intent.getStringExtra("idInfo"));
								newIntent.putExtra("imgUrl", intent.getStringExtra("imgUrl"));
								newIntent.putExtra("idEvento", intent.getStringExtra("idEvento"));
								context.startActivity(newIntent);
				    		}
				    	} else {
				    		// Any other context always loads the info in place.
				    		caricaNuovaInfo(context, intent.getStringExtra("idCat"), intent.getStringExtra("idInfo"), intent.getStringExtra("idEvento"), intent.getStringExtra("idSoggetto"));
				    	}
				        break;
				    case DialogInterface.BUTTON_NEGATIVE:
				    	dialog.dismiss();
				        break;
				    }
				}
				
				// Deletes the cached INFORMAZIONI file before anything here asks FileFinder for
				// INFORMAZIONI again.
				private void caricaNuovaInfo(Context context, String cat, String info,	final String idEvento, final String idSoggetto) {
					XmlUrlCreator urlCreator = new XmlUrlCreator(context);
					File dest = urlCreator.getFileForSezione("INFORMAZIONI");
					dest.delete();
					final String idCategoria = cat;
					final String idInfo = info;
					final String[] extraStrings = new String[]{cat, info};
					// Stores the push's event id under com.pellaTia.apptc20.ID_EVENTO, the same
					// key the survey path writes.
					if (idEvento != null) {
						SharedPreferences pref = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE); 
						SharedPreferences.Editor ed = pref.edit();
						ed.putString("com.pellaTia.apptc20.ID_EVENTO", idEvento);
						ed.commit();
					}	
					// With an event id, the title and body are left null and only the logo is
					// looked up. Without one, they are read from the INFORMAZIONI file.
					if (idEvento != null) {
						trovaLogoEvento(idEvento, idInfo, extraStrings, idSoggetto, context);
					} else {
						new FileFinder(context) {
							@Override
							protected void onPostExecute(File result) {
								super.onPostExecute(result);
								if (result != null) {
									try {
										WauXMLDomParser parser = new WauXMLDomParser(new FileInputStream(result));
										// Finds the category item by idCategoria, takes the
										// children of its Informazioni node, and then finds the
										// info item among them.
										Node itemCategoria = parser.getItem(idCategoria);
										NodeList infoList = null;
										try {
											infoList = parser.getChildWithName(itemCategoria, "Informazioni").getChildNodes();


											WauXMLDomParser catParser = new WauXMLDomParser(infoList, null,
													null, null);
											Node item = catParser.getItem(idInfo);
											String titolo = catParser.getChildWithName(item, "_V_TITOLO").getTextContent();
											String contenuto = catParser.getChildWithName(item, "_V_CORPO").getTextContent();
											String codApp = catParser.getChildWithName(item, "_COD_APP").getTextContent();
											// trovaLogoApp opens the info once its lookup ends,
											// with the logo or without one.
											trovaLogoApp(codApp, idInfo, titolo, contenuto,
													idSoggetto, extraStrings);			
										} catch (Exception e) {
											// Any failure in this lookup, such as a missing node,
											// is reported and the info is not opened.
											ContainerActivity.handleException(e);
										}
									} catch (Exception e) {
										ContainerActivity.handleException(e);
									}
								}
							}
							// The logo key joins the app code and subject id, so codApp A1 and
							// idSoggetto 7 give LOGO_SOGGETTO_SESSION_FILE_NAME#A1#7.
							private void trovaLogoApp(final String codApp,
									final String idInfo, final String titolo, final String contenuto,
									final String idSoggetto,
									final String[] extraStrings) {
								new FileFinder(context) {
									@Override
									protected void onPostExecute(File result) {
										super.onPostExecute(result);
										try {
									// A null DATI_APP result makes the FileInputStream constructor
									// throw, and the catch below then opens the info with no logo.
									WauXMLDomParser eventoParser = new WauXMLDomParser(new FileInputStream(result));

											//Trovo il tag Risorse
								NodeList risorse = eventoParser.getDirectChildChildNodes("Resources");

								WauXMLDomParser risorseParser = new WauXMLDomParser(risorse,
										null, null, null);
								Node item = risorseParser.getItem("LOGO_SOGGETTO_SESSION_FILE_NAME#" + codApp + "#" +  idSoggetto );
								
								if (item != null) {
									// Html.fromHtml decodes entities in the Src text, so &amp;
									// becomes &.
									String url = Html.fromHtml(
											risorseParser.getChildWithName(item, "Src").getTextContent()).toString();
									// idEvento is always null on this path, because it is only
									// reached when the push has no event id.
									apriInfo(idInfo, extraStrings, titolo, contenuto, url, idEvento);
								} else {
									apriInfo(idInfo, extraStrings, titolo, contenuto, "", idEvento);
								}
										} catch (Exception e) {
											ContainerActivity.handleException(e);
											// Without the app's data the info still opens, with no logo.
											apriInfo(idInfo, extraStrings, titolo, contenuto, "", idEvento);
										}
									}
								}.execute(new String[] { "DATI_APP" });
							}
						}.execute(new String[]{"INFORMAZIONI"});
					}
				}
			};
			// The dialog uses fixed Italian labels. Both buttons share the same listener, which
			// switches on which button was pressed.
			dialog.setTitle("Nuova Informazione Ricevuta").setMessage(messaggio)
			.setPositiveButton("Visualizzza", listener)
			.setNegativeButton("Ignora", listener);
			dialog.create();
			dialog.show();
			// Aborts as soon as the dialog is shown, before the user answers, so later receivers
			// never see this push.
			abortBroadcast();
		}

		/**
		 * da' la precedenza al logo sponsor, se non c'e' usa l'evento
		 * se non c'e' nemmeno lo stringa vuota
		 */
		private void trovaLogoEvento(final String idEvento, final String idInfo,
				final String[] extraStrings, final String idSoggetto, Context context) {
			// Reads the HOME file. If it is missing or fails to parse, the exception is reported
			// and nothing opens.
			new FileFinder(context) {
				@Override
				protected void onPostExecute(File result) {
					super.onPostExecute(result);
					try {
						WauXMLDomParser eventoParser = new WauXMLDomParser(new FileInputStream(result));
						//Trovo il tag risorse
						NodeList risorseSponsor = eventoParser.getDirectChildChildNodes("RisorseEvento");
						WauXMLDomParser sponsorParser = new WauXMLDomParser(risorseSponsor, null, null, null);
						// The sponsor key joins the subject and event ids, so idSoggetto 7 and
						// idEvento 12 give LOGO_SPONSOR7#12.
						Node item = sponsorParser.getItem("LOGO_SPONSOR" + idSoggetto + "#" + idEvento);
						if (item == null) {
							//Trovo il tag risorse
							NodeList risorseEvento = eventoParser.getDirectChildChildNodes("RisorseEvento");
							try {
								WauXMLDomParser risorseParser = new WauXMLDomParser(risorseEvento, null, null, null);
								item = risorseParser.getItem(idSoggetto);
							} catch (Exception e) {
								ContainerActivity.handleException(e);
							}
						}
						if (item != null) {
							String url = Html.fromHtml(
									sponsorParser.getChildWithName(item, "Src").getTextContent()).toString();
							// Title and body are passed as null, so the bundle carries only the
							// ids, the event and the logo url.
							apriInfo(idInfo, extraStrings, null, null, url, idEvento);
						} else {
							apriInfo(idInfo, extraStrings, null, null, "", idEvento);
						}
						
					} catch (Exception  e) {
						ContainerActivity.handleException(e);
					} 
				}
			}.execute(new String[]{"HOME"});
			
		}

		public void onReceiveSurvey(final Context context, final Intent intent){
			String messaggio = intent.getStringExtra("messaggio");
			AlertDialog.Builder dialog = new AlertDialog.Builder(context);
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						caricaNuovoQuestionario(context, intent.getStringExtra("idCat"), intent.getStringExtra("idSurvey"), intent.getStringExtra("idEvento"));
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						dialog.dismiss();
						break;
					}
				}

				// Deletes the cached SURVEY file and stores the event id, as the info path does.
				private void caricaNuovoQuestionario(Context context, String cat, String survey, final String idEvento) {
					XmlUrlCreator urlCreator = new XmlUrlCreator(context);
					File dest = urlCreator.getFileForSezione("SURVEY");
					dest.delete();
					final String idSurvey = survey;
					if (idEvento != null) {
						SharedPreferences pref = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE); 
						SharedPreferences.Editor ed = pref.edit();
						ed.putString("com.pellaTia.apptc20.ID_EVENTO", idEvento);
						ed.commit();
					}
					new FileFinder(context) {
						@Override
						protected void onPostExecute(File result) {
							// Opens the survey whenever the lookup finishes, whether or not a file
							// was found. super.onPostExecute is not called here.
							apriSurvey(idSurvey, idEvento);
						}
					}.execute(new String[]{"SURVEY"});
				}
			};
			dialog.setTitle("Nuovo Questionario Ricevuto").setMessage(messaggio)
			.setPositiveButton("Visualizzza", listener)
			.setNegativeButton("Ignora", listener);
			dialog.create();
			dialog.show();
			abortBroadcast();
		}

		public void onReceiveChatMsg(final Context context, final Intent intent){
			String messaggio = intent.getStringExtra("messaggio");
			// Suppresses the dialog only when the subclass reports that the user is in chat.
			if (controllaNonEssereInChat()) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(context);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// The idCat extra is what reaches the bundle as mailMittente.
							caricaMessaggio(context, intent.getStringExtra("idCat"), intent.getStringExtra("idMsg"), intent.getStringExtra("idEvento"));
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							dialog.dismiss();
							break;
						}
					}
				};
				dialog.setTitle("Nuovo Messaggio Ricevuto").setMessage(messaggio)
				.setPositiveButton("Visualizzza", listener)
				.setNegativeButton("Ignora", listener);
				dialog.create();
				dialog.show();
			}
			// Aborts even when no dialog was shown, so a chat push is consumed either way.
			abortBroadcast();
		}
		
		/**
		 * 
		 * @return <b>true</b> se l'utente non e' o non era in <i>Chat</i>
		 */
		public abstract boolean controllaNonEssereInChat();

		/**
		 * Forwards only the sender value and the event id to apriMessaggio.
		 */
		private void caricaMessaggio(Context context, String mailMittente,
				String idMsg, String idEvento) {
			apriMessaggio(mailMittente, idEvento);
		}
		
		/**
		 * The logo url goes under nomeFile. It is "" when no logo was found and is never null from
		 * the callers here.
		 */
		private void apriInfo(String idInfo, String[] extraStrings, String titolo, String contenuto, String url, String idEvento) {
			Bundle bundle = new Bundle();
			bundle.putString("titolo_actionbar", titolo);
			bundle.putString("_V_CORPO", contenuto);
			bundle.putString("idInfo", idInfo);
			bundle.putString("nomeFile", url);
			bundle.putString("idEvento", idEvento);
			bundle.putStringArray("ids", extraStrings);
			lanciaFragment(bundle);
		}
		
		/**
		 * Bundle holding only the survey and event ids.
		 */
		private void apriSurvey(String idSurvey, String idEvento) {
			Bundle bundle = new Bundle();
			bundle.putString("idSurvey", idSurvey);
			bundle.putString("idEvento", idEvento);
			lanciaFragment(bundle);
		}
		
		private void apriMessaggio(String mailMittente, String idEvento) {
			// Codice di lancio del fragment
			Bundle bundle = new Bundle();
			bundle.putString("mailMittente", mailMittente);
			bundle.putString("idEvento", idEvento);
			lanciaFragment(bundle);
			
		}
		
		/**
		 * Crea il fragment associato all'azione desiderata e lo lancia.
		 */
		public abstract void lanciaFragment(Bundle bundle) ;
	}
