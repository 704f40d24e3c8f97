// Stand-in for Google Play Services' GoogleCloudMessaging (not served by any registry): local registration tokens, no network.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_MESSAGE = "gcm";

	private static GoogleCloudMessaging sInstance;

	private final String mPackageName;
	// stands for this installation: a new instance gives new tokens
	private final String mIdIstanza = UUID.randomUUID().toString();

	private GoogleCloudMessaging(Context context) {
		mPackageName = context.getPackageName();
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new GoogleCloudMessaging(context.getApplicationContext() != null
					? context.getApplicationContext() : context);
		}
		return sInstance;
	}

	/** The same senders give the same token for this instance. */
	public String register(String... senderIds) throws IOException {
		// Never fails with IOException, unlike the real call on network errors.
		if (senderIds == null || senderIds.length == 0) {
			throw new IllegalArgumentException("No senderIds");
		}
		StringBuilder sb = new StringBuilder(mPackageName).append('#').append(mIdIstanza);
		for (String id : senderIds) {
			sb.append('#').append(id);
		}
		return UUID.nameUUIDFromBytes(sb.toString().getBytes(StandardCharsets.UTF_8)).toString();
	}

	/** The push's "message_type" extra; a plain message carries none. */
	public String getMessageType(Intent intent) {
		String tipo = intent.getStringExtra("message_type");
		return tipo != null ? tipo : MESSAGE_TYPE_MESSAGE;
	}
}
