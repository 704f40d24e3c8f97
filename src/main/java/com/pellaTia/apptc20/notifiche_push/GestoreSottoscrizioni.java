/*
 * Gets this device's GCM registration token and reports it to the backend's androidtoken.do
 * endpoint. getIdPush caches the token in private SharedPreferences named after this class and
 * registers with the sender id only while nothing is cached. registraIdPush takes that token and
 * sends an upd request carrying the event id, token, email, package name and Android id through
 * HttpInsertTask. For the multi-event ids "appMULTI" and "0" it also reads the EVENTI file and
 * sends one extra request for each event id listed there.
 */
package com.pellaTia.apptc20.notifiche_push;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.androidAppUtils.HttpInsertTask;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class GestoreSottoscrizioni {

	/**
	 * Preference key under which the token is cached; an empty value means no token is stored yet.
	 */
	private static final String ID_PUSH_KEY = "ID_PUSH";

	private Context mContext;
	/**
	 * Defaults to the project_number resource. setSenderId only affects registration if it is
	 * called before a token has been cached.
	 */
	private String mSenderId;

	public GestoreSottoscrizioni(Context context){
		mContext = context;
		mSenderId = context.getResources().getString(R.string.project_number);
	}

	public void setSenderId(String value){
		mSenderId = value;
	}

	/**
	 * recupera l'idPush
	 */
	public String getIdPush() {
		SharedPreferences pref = mContext.getSharedPreferences(GestoreSottoscrizioni.class.getName(), Context.MODE_PRIVATE); 
		String idPush = pref.getString(ID_PUSH_KEY,"");
		// GoogleCloudMessaging.register is a blocking network call, so this branch does I/O on the
		// caller's thread.
		if (idPush.isEmpty()) {
			//non ancora stoccato
			try {
				idPush = GoogleCloudMessaging.getInstance(mContext).register(mSenderId);
				SharedPreferences.Editor ed = pref.edit();
				ed.putString(ID_PUSH_KEY, idPush);
				ed.commit();
			} catch (IOException e) {
				Log.e(GestoreSottoscrizioni.class.getName(), e.getMessage(), e);
			}

		}
		Log.i(GestoreSottoscrizioni.class.getName(), "Il mio id push e' " + idPush);
		return idPush;
	}

	public void registraIdPush(String idEvento, String mail) {
		// A null mail becomes "", so the query carries an empty _EMAIL value.
		if (mail == null) {mail = "";}
		final String mailF = mail;
		final String idPush = getIdPush();
		// Both "appMULTI" and "0" are turned into "0", which is the value the general request
		// below then sends.
		if (idEvento.equals("appMULTI") || idEvento.equals("0")){
			idEvento = "0";

			new FileFinder(mContext) {
				@Override
				protected void onPostExecute(File result) {
					super.onPostExecute(result);
					// If FileFinder delivers no EVENTI file, no per-event requests are sent, but
					// the general request still goes out.
					if (result != null){
						try {

							SharedPreferences pref = mContext.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE); 
							// When the propaga flag is false or unset, the per-event requests send
							// NO_LOGIN instead of the user's mail.
							boolean propaga = pref.getBoolean("com.pellaTia.apptc20.appMULTI.propagaUtenti", false);

							WauXMLDomParser eventoParser = new WauXMLDomParser(new FileInputStream(result));
							ArrayList<String> ids = eventoParser.getAllChildsWithNameTagValue("item", "_ID_EVENTO");
							// One HttpInsertTask runs for each id the parser returns from
							// item/_ID_EVENTO, each with the same token and device id.
							for (String id : ids) {
								new HttpInsertTask(mContext){

									@Override
									public void checkRisultato(String risultato) {
										Log.i(GestoreSottoscrizioni.class.getName(), "Inserimtenyo idPush =" + risultato);	
									}
								}.execute(new String[] { new StringBuilder().append(mContext.getResources().getString(R.string.indirizzo))
										.append("androidtoken.do?fun=upd&_ID_EVENTO=")
										.append(id)
										.append("&_TOKEN=")
										.append(idPush)
										.append("&_EMAIL=")
										.append(propaga ? mailF : "NO_LOGIN")
										.append("&_ID_ANDROID=")
										.append(mContext.getApplicationContext().getPackageName()).append("&!nativeeditor_status=inserted")
										.append("&IdDevice=").append(Settings.Secure.getString(mContext.getContentResolver(),Settings.Secure.ANDROID_ID)).toString() });
							}
						} catch (FileNotFoundException e) {
							// Read and parse errors are only printed, so the per-event requests
							// are skipped in silence.
							e.printStackTrace();
						}catch (ParserConfigurationException e) {
							e.printStackTrace();
						}catch (SAXException e) {
							e.printStackTrace();
						}catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}.execute(new String[]{"EVENTI"});
		}

		// This request is sent for every idEvento, right after the asynchronous EVENTI lookup
		// starts, so its order relative to the per-event requests is not fixed.
		new HttpInsertTask(mContext){

			@Override
			public void checkRisultato(String risultato) {
				Log.i(GestoreSottoscrizioni.class.getName(), "Inserimtento idPush =" + risultato);	
			}
		}.execute(new String[] { mContext.getResources().getString(R.string.indirizzo) + "androidtoken.do?fun=upd&_ID_EVENTO=" + idEvento
				+"&_TOKEN=" + idPush
				+ "&_EMAIL=" + mail
				+ "&_ID_ANDROID=" + mContext.getApplicationContext().getPackageName() + "&!nativeeditor_status=inserted"
				+ "&IdDevice=" + Settings.Secure.getString(mContext.getContentResolver(),Settings.Secure.ANDROID_ID)});

	}
	
	

}
