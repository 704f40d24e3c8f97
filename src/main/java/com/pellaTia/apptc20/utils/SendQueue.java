package com.pellaTia.apptc20.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.pellaTia.androidAppUtils.HttpConnectionTask;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.util.ArrayList;

import org.apache.http.HttpResponse;

/**
 * Questa classe offre un sistema per mandare richieste in coda.
 * Puo' essere usata per evitare che una webview o qualche sistema equivalente faccia un numero eccessivo di richieste simultanee al server
 * mandandolo in crisi.
 * 
 * Non si occupa del loading per considerazioni di cosa effettivamente deve fare la webview quando invia una richiesta.
 */
public abstract class SendQueue {
	private Runnable invioRunnable;
	private ArrayList<String> coda = new ArrayList<String>();
	private Context context;
	/**
	 * Il parametro da passare alla callback quando tutto va bene
	 */
	private String param;

	public SendQueue(Activity activity, String param) {
		context = activity;
		this.param = param;
	}
	
	public SendQueue(Context context, String param) {
		this.context = context;
		this.param = param;
	}

	/**
	 * 
	 * @param url, viene accodato e inviato.
	 */
	public void addUrl(String url){
		// URLs are sent strictly one at a time in insertion order. Only the head is retried until
		// the server accepts it.
		coda.add(url);
		if (coda.size() == 1) {
			provaInvio();
		}
	}
	
	/**
	 * Da invocare all'avvio del programma (se opportuno...)
	 */
	public void provaInvio(){
		if (coda!= null && coda.size() > 0) {
			// The Handler binds to the calling thread's looper, so this must be called from a
			// thread that has one, normally the UI thread.
			final Handler invioHandler = new Handler();
			invioRunnable = new Runnable() {
				
				@Override
				public void run() {
					String url = coda.get(0);
					new HttpConnectionTask<String>(context) {
						@Override
						protected String processResponse(HttpResponse response) {
							String type = "0";
							try {
								/*
								 * prendo il primo figlio della risposta,che sarà la tag <action> e controllo il suo attributo "type"
								 */
								WauXMLDomParser dati = new WauXMLDomParser(response.getEntity().getContent());
								// A missing action tag or type attribute leaves type "0", which
								// counts as a failure.
								type = dati.getDirectChild("action").getAttributes().getNamedItem("type").getTextContent();
							} catch (Exception e) {
								e.printStackTrace();
							}
							return type;
						}					
						
						/*
						 * (non-Javadoc)
						 * 
						 * @see com.pellaTia.androidAppUtils.HttpConnectionTask#onPostExecute(java.lang.Object)
						 */
						@SuppressLint("DefaultLocale")
						@Override
						protected void onPostExecute(String result) {
							// Failures retry the same head URL after 60000 ms (one minute), with
							// no retry limit.
							if (result == null || result.equals("0") || result.toUpperCase().contains("ERROR")) {
								invioHandler.postDelayed(invioRunnable, 60000);
							} else {
								// Rimuovo solo se ho avuto una risposta valida
								coda.remove(0);
								// The callback runs once per delivered URL, always with the same
								// param.
								seRiesce(param);
								if (coda.size()>0) {
									provaInvio();
								}
								
							}
							super.onPostExecute(result);
						}
					}.execute(url);									
				}
			};
			invioHandler.postDelayed(invioRunnable, 0);
		}
	}
	
	public abstract void seRiesce(String param);
	
	
	
}
