// Stand-in for Google Play Services' GcmReceiver (not served by any registry): hands a received push to the app's service for the same action.
package com.google.android.gms.gcm;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

public class GcmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// the push's action and data; the broadcast's category is not in the service's filter
		Intent servizio = new Intent(intent.getAction()).putExtras(intent);
		servizio.setPackage(context.getPackageName());
		List<ResolveInfo> trovati = context.getPackageManager().queryIntentServices(servizio, 0);
		if (trovati != null && !trovati.isEmpty()) {
			servizio.setComponent(new ComponentName(trovati.get(0).serviceInfo.packageName,
					trovati.get(0).serviceInfo.name));
		}
		// No wake lock is held, unlike Play Services' GcmReceiver.
		context.startService(servizio);
	}
}
