/*
 * Handles Google Cloud Messaging intents on the IntentService worker thread and passes data
 * messages on to the rest of the app as an ordered broadcast. For a data message it reads the
 * message text and six id extras, then rebroadcasts them with the action "<package>.GOT_PUSH",
 * limited to this app's own package. Any other message type is only logged. Receivers in the app
 * choose how to handle a push by which optional id extra is present.
 */
package com.pellaTia.apptc20.notifiche_push;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.pellaTia.apptc20.commons.R;

public class GcmIntentService extends IntentService {
	
	public GcmIntentService() {
		super("GcmIntentService");
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
    };
	
    @Override
    protected void onHandleIntent(Intent intent) {
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);
        
        // Intents whose extras bundle is empty are dropped without any log.
        if (!intent.getExtras().isEmpty()) {  // has effect of unparcelling Bundle
        	if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
        		String messaggio = (String) intent.getExtras().get("messaggio");
        		// A message containing this fixed Italian phrase is shown with the localized
        		// push_informazione string instead of the server text.
        		if (messaggio.contains("ti ha inviato una nuova informazione")) {
        			messaggio = getResources().getString(R.string.push_informazione);
        		}
        		String idCat = (String) intent.getExtras().get("idCategoria");
        		String idInfo = (String) intent.getExtras().get("idInfo");
        		String idEvento = (String) intent.getExtras().get("idEvento");
        		String idSurvey = (String) intent.getExtras().get("idSurvey");
        		String idMsg = (String) intent.getExtras().get("idMsg");
        		String idSoggetto = (String) intent.getExtras().get("idSoggetto");
        		inoltraPush(messaggio, idCat, idInfo, idEvento, idSurvey, idMsg, idSoggetto);
        		
        	} else {
        		// Logs the type of non-data messages, with no further handling.
        		Log.i(GcmIntentService.class.getName(), messageType);
        	}
        }
    }
    
    private void inoltraPush(String messaggio, String idCat, String idInfo, String idEvento, String idSurvey, String idMsg, String idSoggetto){
		// The action is built from the package name, so a package p gives the action p.GOT_PUSH.
		// setPackage keeps the broadcast inside this app.
		Intent pushIntent = new Intent(getApplication().getPackageName() + ".GOT_PUSH");
		pushIntent.setPackage(getApplication().getPackageName());
		pushIntent.putExtra("messaggio", messaggio);
		pushIntent.putExtra("idEvento", idEvento);
		pushIntent.putExtra("idCat", idCat);
		// The receivers look up the info's logo by the subject id.
		pushIntent.putExtra("idSoggetto", idSoggetto);
		// These ids are added only when non-null, because PrimaryBroadcastReceiver picks its
		// branch with hasExtra in the order idInfo, idSurvey, idMsg.
		if (idInfo != null) {pushIntent.putExtra("idInfo", idInfo);}
		if (idSurvey != null) {pushIntent.putExtra("idSurvey", idSurvey);}
		if (idMsg != null) {pushIntent.putExtra("idMsg", idMsg);}
		// The broadcast is ordered, so a receiver that handles the push can call abortBroadcast
		// and stop it reaching later receivers.
		sendOrderedBroadcast(pushIntent, null);
	}

}
