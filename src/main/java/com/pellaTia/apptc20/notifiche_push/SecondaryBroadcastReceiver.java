/*
 * Turns a push-notification intent into a system notification that, when tapped, opens
 * PreLoginActivity with the ids of an information item, a survey or a message. onReceive picks the
 * kind from which id extra is present. The info and survey paths first delete the cached section
 * file, store the event id in shared preferences, and run one or two FileFinder searches; their
 * onPostExecute callbacks read XML and finally call one of the three apri methods. Those methods
 * build the intent and the notification and post it under the shared NOTIFICATION_ID. Exceptions
 * while reading XML go to ContainerActivity.handleException and are not rethrown.
 */
package com.pellaTia.apptc20.notifiche_push;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.Html;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.activities.PreLoginActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.utils.XmlUrlCreator;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.FileInputStream;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Classe che funge da ricevitore per i dati spediti della onMessage.
 */
public class SecondaryBroadcastReceiver extends BroadcastReceiver{

	/** Id della notifica */
	static final private int NOTIFICATION_ID = 1;

	/** NotificationManager */
	private NotificationManager mNotificationManager;
	
	/**
	 * Costruttore 
	 */
	public SecondaryBroadcastReceiver(){ }

	/**
	 * The checks run in the order idInfo, idSurvey, idMsg, so an intent carrying both idInfo and
	 * idSurvey is handled as information. An intent with none of the three produces no
	 * notification.
	 */
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		String messaggio = null;
		String idEvento = null;
		String idCat = null;
		String idInfo = null;
		String idSoggetto = null;
		String idSurvey = null;
		String idMsg = null;
		if(intent.hasExtra("idInfo")) {
			messaggio = intent.getStringExtra("messaggio");
			idEvento = intent.getStringExtra("idEvento"); 
			idCat = intent.getStringExtra("idCat");
			idInfo = intent.getStringExtra("idInfo"); 
			idSoggetto = intent.getStringExtra("idSoggetto");

			// idSoggetto is read only on this path; the survey and message paths do not take it.
			caricaNuovaInfo(context, messaggio, idEvento, idCat, idInfo, idSoggetto);
		} else if(intent.hasExtra("idSurvey")) {
			messaggio = intent.getStringExtra("messaggio");
			idEvento = intent.getStringExtra("idEvento"); 
			idCat = intent.getStringExtra("idCat");
			idSurvey = intent.getStringExtra("idSurvey"); 

			caricaNuovaSurvey(context, messaggio, idEvento, idCat, idSurvey);
		} else if(intent.hasExtra("idMsg")) {
			messaggio = intent.getStringExtra("messaggio");
			idEvento = intent.getStringExtra("idEvento"); 
			idCat = intent.getStringExtra("idCat");
			idMsg = intent.getStringExtra("idMsg");

			// The value of the idCat extra is what reaches caricaMessaggio as mailMittente.
			caricaMessaggio(context, messaggio, idEvento, idCat, idMsg);
		}
	}

	/**
	 * Carica l'informaizone notificata 
	 */
	private void caricaNuovaInfo(final Context context, final String messaggio, String idEvento, String cat, String info, final String idSoggetto) {

		// The deletion runs synchronously, before any FileFinder search in this method starts.
		new XmlUrlCreator(context).getFileForSezione("INFORMAZIONI").delete();
		// Prepara i valori passati dalla notifica 
		final String idCat = cat;
		final String idInfo = info;
		final String[] extraStrings = {idCat, idInfo};
		// Salva l'evento nelle preferenze
		if(idEvento != null) {
			// commit writes synchronously, so the event id is stored before the asynchronous
			// searches begin. RelazioniPreferiteAdapter reads this same key to pick its highlight
			// colour.
			SharedPreferences.Editor editor = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE).edit();
			editor.putString("com.pellaTia.apptc20.ID_EVENTO",idEvento);
			editor.commit();
		}

		// With an event id, the logo comes from the HOME section's event resources and the title
		// and body stay null. Without one, the title, body, subject and app code are read from the
		// INFORMAZIONI XML.
		if(idEvento != null) {
			trovaLogoEvento(messaggio, idEvento, idInfo, extraStrings, idSoggetto, context);
		} else {
			// Cerca il file xml, secondo la sezione
			new FileFinder(context) {
				@Override
				protected void onPostExecute(File result) {
					super.onPostExecute(result);
					// A null result means the section file was not found, and then no notification
					// is posted.
					if(result!=null){
						try{
							
							WauXMLDomParser parser = new WauXMLDomParser(new FileInputStream(result));
							// Informazioni
							org.w3c.dom.NodeList lista = parser.getChildWithName(parser.getItem(idCat), "Informazioni").getChildNodes();
							// Wraps the Informazioni children of the idCat item, so that idInfo is
							// looked up only inside that category.
							WauXMLDomParser catParser = new WauXMLDomParser(lista, null,null,null); 

							String titolo = catParser.getChildWithName(catParser.getItem(idInfo), "_V_TITOLO").getTextContent();
							String contenuto = catParser.getChildWithName(catParser.getItem(idInfo), "_V_CORPO").getTextContent();
							// This idSoggetto is read from the XML item and hides the one from the
							// notification. It is the one used to build the logo key in
							// trovaLogoApp.
							String idSoggetto = catParser.getChildWithName(catParser.getItem(idInfo), "_ID_SOGGETTO").getTextContent();
							String codApp = catParser.getChildWithName(catParser.getItem(idInfo), "_COD_APP").getTextContent();

							trovaLogoApp(messaggio, codApp, idInfo, extraStrings, titolo, contenuto, idSoggetto);
						}catch (Exception e) {
							// Any exception while parsing ends the path here, so no notification
							// is posted.
							ContainerActivity.handleException(e);
						}
					}
				}

				private void trovaLogoApp (final String messaggio, String codApp,
						final String idInfo, final String[] extraStrings, 
						final String titolo, final String contenuto, String idSoggetto) {

					// Cerca il logo del soggetto in DATI_APP
					new FileFinder(context) {
						@Override
						protected void onPostExecute(File result) {
							super.onPostExecute(result);
							// Any exception in this callback goes to handleException, and no
							// notification is posted.
							try {
								WauXMLDomParser eventoParser = new WauXMLDomParser(new FileInputStream(result));
								NodeList risorse = eventoParser.getDirectChildChildNodes("Resources");

								WauXMLDomParser risorseParser = new WauXMLDomParser(risorse, null,null,null);
								// Example: codApp "A1" and idSoggetto "7" look up
								// "LOGO_SOGGETTO_SESSION_FILE_NAME#A1#7".
								Node item = risorseParser.getItem("LOGO_SOGGETTO_SESSION_FILE_NAME#"+codApp+"#"+idSoggetto);
								if(item!=null) {
									// Html.fromHtml decodes markup and entities in the Src text
									// into a plain URL string.
									String url = Html.fromHtml(risorseParser.getChildWithName(item,"Src").getTextContent()).toString();
									// When no logo item exists, the notification is still posted,
									// with an empty image URL.
									apriInfo(context, messaggio, idInfo, extraStrings, titolo, contenuto, url, idEvento);
								} else
									apriInfo(context, messaggio, idInfo, extraStrings, titolo, contenuto, "", idEvento);

							} catch (Exception e) {ContainerActivity.handleException(e);}

						}
					}.execute("DATI_APP");
				}
			}.execute("INFORMAZIONI");
		}
	}

	/**
	 * Fa partire la ricerca del logo dell'evento per l'informazione corrente.
	 */
	public void trovaLogoEvento(final String messaggio,
			final String idEvento, final String idInfo, final String[] extraStrings,
			final String idSoggetto, final Context context) {

		// Cerca il file xml, secondo la sezione
		new FileFinder(context) {
			@Override
			protected void onPostExecute(File result) {
				super.onPostExecute(result);
				try {
					WauXMLDomParser eventoParser = new WauXMLDomParser(new FileInputStream(result));
					NodeList risorseSponsor = eventoParser.getDirectChildChildNodes("RisorseEvento");

					WauXMLDomParser sponsorParser = new WauXMLDomParser(risorseSponsor, null,null,null);
					// Example: idSoggetto "12" and idEvento "5" look up "LOGO_SPONSOR12#5". If
					// that item is missing, the subject id alone is tried next.
					Node item = sponsorParser.getItem("LOGO_SPONSOR"+idSoggetto+"#"+idEvento);
					if(item==null) {
						NodeList risorseEvento = eventoParser.getDirectChildChildNodes("RisorseEvento");
						// A failure in this fallback lookup is reported but does not stop the
						// method. item stays null, and the notification goes out with an empty
						// URL.
						try {
							WauXMLDomParser risorseParser = new WauXMLDomParser(risorseEvento, null, null, null);
							item = risorseParser.getItem(idSoggetto);
						} catch(Exception e) {ContainerActivity.handleException(e);}
					}
					if(item!=null) {
						String url = Html.fromHtml(sponsorParser.getChildWithName(item,"Src").getTextContent()).toString();
						// Title and body are passed as null, so PreLoginActivity receives null for
						// titolo_actionbar and _V_CORPO on this path.
						apriInfo(context, messaggio, idInfo, extraStrings, null, null, url, idEvento);
					} else
						apriInfo(context, messaggio, idInfo, extraStrings, null, null, "", idEvento);

				}catch (Exception e) {
					// An exception here, for example from opening the HOME file, means no
					// notification is posted.
					ContainerActivity.handleException(e);
				}
			}
		}.execute("HOME");

	}
	
	/**
	 * Carica la survey informata dalla notifica
	 */
	private void caricaNuovaSurvey(Context context, final String messaggio, String idEvento, String cat, String idSurvey) {
		// As on the info path, the cached SURVEY file is removed before the search on that section
		// starts.
		new XmlUrlCreator(context).getFileForSezione("SURVEY").delete();
		// Prepara i valori passati dalla notifica 
		final String[] extraStrings = {cat, idSurvey};
		// Salva l'evento nelle preferenze
		if(idEvento!=null) {
			final SharedPreferences prefs = context.getSharedPreferences("com.pellaTia.apptc20",Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("com.pellaTia.apptc20.ID_EVENTO",idEvento);
			editor.commit();
		}

		// Cerca il file xml, secondo la sezione
		new FileFinder(context) {
			@Override
			protected void onPostExecute(File result) {
				// The found file is not read. The callback only delays the notification until the
				// SURVEY search has finished.
				apriSurvey(context, messaggio, idSurvey, extraStrings, idEvento);
			}
		}.execute("SURVEY");
	}

	/**
	 * prepare messaggi
	 */
	private void caricaMessaggio(Context context, final String messaggio, String idEvento, String mailMittente, String idMsg) {
		// Posts straight away, with no cached-file deletion and no file search.
		apriMessaggio(context, messaggio, mailMittente, idEvento);
	}

	/**
	 * Si occupa di far partire l'activity con il caricamento dell informazione
	 */
	private void apriInfo(Context context, final String messaggio, String idInfo,
			String[] extraStrings, String titolo, String contenuto, String url, String idEvento) {
		// Points to PreLoginActivity
		Intent intent = new Intent(context, PreLoginActivity.class);
		// ids holds the category and the info id in that order. The other extras can be null or
		// empty, depending on which path led here.
		intent.putExtra("ids", extraStrings);
		intent.putExtra("titolo_actionbar", titolo);
		intent.putExtra("_V_CORPO", contenuto);
		intent.putExtra("idInfo", idInfo);
		intent.putExtra("imgUrl", url);
		intent.putExtra("idEvento", idEvento);


		// The field is reassigned on each call, so it only holds the manager used for the latest
		// notification.
		mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// Request code 0 is used by all three kinds of notification.
		PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK);

		// Crea la notification
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setWhen(System.currentTimeMillis());

		// Testo e titolo della notifica
		mBuilder.setContentText(messaggio);
		mBuilder.setContentTitle(context.getResources().getString(R.string.app_name));

		// Icona e caricamento dell'informazione al click sulla notifica
		mBuilder.setSmallIcon(R.drawable.ic_launcher);
		mBuilder.setContentIntent(pIntent);
		// Tapping the notification also removes it from the shade.
		mBuilder.setAutoCancel(true);

		// Gestione vibrazione
		long[] pattern = {500,500};
		// The first value is the delay before vibrating: a 500 ms wait, then a single 500 ms
		// vibration.
		mBuilder.setVibrate(pattern);

		// Gestione luci
		mBuilder.setLights(Color.RED, 3000, 3000);

		// Gestione suono della notifica
		Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		// Uses the device's default notification sound.
		mBuilder.setSound(alarmSound);

		// Surveys and messages use the same id, so this replaces whichever of them is currently
		// shown.
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());

	}

	/**
	 * Si occupa di far partire l'activity con la survey
	 */
	private void apriSurvey(Context context, final String messaggio, String idSurvey, String[] extraStrings, String idEvento) {
		// Points to PreLoginActivity

		Intent intent = new Intent(context, PreLoginActivity.class);
		intent.putExtra("ids", extraStrings);
		intent.putExtra("idSurvey", idSurvey);
		// idEvento is null when the push carried no event id.
		intent.putExtra("idEvento", idEvento);

		mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK);

		// Create the notification to be shown

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setWhen(System.currentTimeMillis());

		// Testo e titolo della notifica

		mBuilder.setContentText(messaggio);
		mBuilder.setContentTitle(context.getResources().getString(R.string.app_name));

		// Icona e apertura della survey al click sulla notifica

		mBuilder.setSmallIcon(R.drawable.ic_launcher);
		mBuilder.setContentIntent(pIntent);
		mBuilder.setAutoCancel(true);

		// Gestione vibrazione

		long[] pattern = {500,500,500,500,500,500,500,500,500};
		// Nine values: a 500 ms wait, then four 500 ms vibrations with 500 ms pauses between them,
		// ending on a silent 500 ms. That makes 4.5 s in all.
		mBuilder.setVibrate(pattern);

		// Gestione luci
		mBuilder.setLights(Color.RED, 3000, 3000);

		// Gestione suono della notifica
		Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		mBuilder.setSound(alarmSound);

		// Same id as the other kinds, so a newer survey notification replaces the one on screen.
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());

	}

	/**
	 * Si occupa di far partire l'activity con il caricamento del messaggio
	 */
	private void apriMessaggio(Context context, final String messaggio, String mailMittente, String idEvento) {
		// Points to PreLoginActivity

		Intent intent = new Intent(context, PreLoginActivity.class);
		// Only the sender and the event reach the activity; no message id is passed.
		intent.putExtra("mailMittente", mailMittente);
		intent.putExtra("idEvento", idEvento);

		mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK);

		// Create the notification to be shown

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setWhen(System.currentTimeMillis());

		// Testo e titolo della notifica

		mBuilder.setContentText(messaggio);
		mBuilder.setContentTitle(context.getResources().getString(R.string.app_name));

		// Icona e apertura del messaggio al click sulla notifica

		mBuilder.setSmallIcon(R.drawable.ic_launcher);
		mBuilder.setContentIntent(pIntent);
		mBuilder.setAutoCancel(true);

		// Gestione vibrazione
		// Pattern = tot non vibrazione, tot vibrazione, tot non vibrazione ecc...

		long[] pattern = {500,500,500,500,500,500,500,500,500};
		// Same nine-value pattern as for surveys: four 500 ms pulses after an initial 500 ms wait.
		mBuilder.setVibrate(pattern);

		// Gestione luci
		mBuilder.setLights(Color.RED, 3000, 3000);

		// Gestione suono della notifica
		Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		mBuilder.setSound(alarmSound);

		// Same NOTIFICATION_ID again, so only the latest of the three kinds stays visible.
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());

	}
}
