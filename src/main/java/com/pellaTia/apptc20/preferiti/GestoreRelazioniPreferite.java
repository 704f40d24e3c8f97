/*
 * Keeps a favourite flag per relation id that persists in app-private storage. The two setters
 * write true or false, isRelazionePreferita reads one flag, and getListaRelazioniPreferite
 * collects every id whose flag is true.
 */
package com.pellaTia.apptc20.preferiti;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stores favourite flags in the "com.pellaTia.apptc20.relatori" preferences file, one
 * boolean per relation id.
 */
public class GestoreRelazioniPreferite implements IGestoreRelazioniPreferite {

	/** Contesto della classe. */
	private final Context mContext;

	/*
	 * Costruttore
	 */
	public GestoreRelazioniPreferite(Context context){
		// The context is kept only to open the preferences file on each call; no SharedPreferences
		// instance is cached.
		mContext = context;
	}

	/* (non-Javadoc)
	 * @see com.pellaTia.apptc20.preferiti.IGestoreRelazioniPreferite#impostaComePreferita(java.lang.String)
	 */
	@Override
	public void impostaComePreferita(String idRelazione) {
		SharedPreferences pref = mContext.getSharedPreferences("com.pellaTia.apptc20.relatori", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(idRelazione, true);
		// commit writes synchronously, so a read made right afterwards sees the new value.
		editor.commit();
	}

	/* (non-Javadoc)
	 * @see com.pellaTia.apptc20.preferiti.IGestoreRelazioniPreferite#impostaComeNonPreferita(java.lang.String)
	 */
	@Override
	public void impostaComeNonPreferita(String idRelazione) {
		SharedPreferences pref = mContext.getSharedPreferences("com.pellaTia.apptc20.relatori", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(idRelazione, false);
		// Unmarking stores false rather than removing the key. The id stays in the file and is
		// filtered out by getListaRelazioniPreferite.
		editor.commit();
	}

	/* (non-Javadoc)
	 * @see com.pellaTia.apptc20.preferiti.IGestoreRelazioniPreferite#isRelazionePreferita(java.lang.String)
	 */
	@Override
	public boolean isRelazionePreferita(String idRelazione) throws ClassCastException {
		boolean isPref = false;

		SharedPreferences pref = mContext.getSharedPreferences("com.pellaTia.apptc20.relatori", Context.MODE_PRIVATE);
		// An id that was never set gives false. A stored value that is not a boolean makes
		// getBoolean throw ClassCastException.
		if(pref.contains(idRelazione)) {
			isPref = pref.getBoolean(idRelazione, false);
		}

		return isPref; 
	}

	/* (non-Javadoc)
	 * @see com.pellaTia.apptc20.preferiti.IGestoreRelazioniPreferite#getListaRelazioniPreferite()
	 */
	@Override
	public Set<String> getListaRelazioniPreferite() throws NullPointerException  {
		SharedPreferences pref = mContext.getSharedPreferences("com.pellaTia.apptc20.relatori", Context.MODE_PRIVATE);
		Set<String> set = new HashSet<String>();

		Map<String, ?> map = pref.getAll();
		for(String idRel: map.keySet()) {
			// Every stored value is cast to Boolean, so a non-boolean value throws
			// ClassCastException. An empty file yields an empty set.
			if((Boolean)map.get(idRel) == true)
				set.add(idRel);
		}

		return set;
	}


}
