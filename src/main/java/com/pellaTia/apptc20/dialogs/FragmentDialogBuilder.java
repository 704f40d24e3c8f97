/*
 * Extends AlertDialog.Builder to load event theme colors from the app's preferences and to prepare
 * a light-backgrounded content view when the dialog is created.
 */
package com.pellaTia.apptc20.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;

import com.pellaTia.apptc20.commons.R;

public class FragmentDialogBuilder extends AlertDialog.Builder{

	private Context context;
	private SharedPreferences prefs;
	private String idEvento;
	private int verdino,verdone;
	private AlertDialog base;
	private View view;
	
	public FragmentDialogBuilder(Context context) {
		super(context);
		this.context=context;
		prefs=context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		idEvento=prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
		// Each color tries the per-event key first, then the appMulti key, then the platform light
		// background color.
		verdino=prefs.getInt("com.pellaTia.apptc20.SFONDO"+idEvento,prefs.getInt("com.pellaTia.apptc20.SFONDOappMulti",context.getResources().getColor(android.R.color.background_light)));
		verdone=prefs.getInt("com.pellaTia.apptc20.PRINCIPALE"+idEvento,prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMulti",context.getResources().getColor(android.R.color.background_light)));
	}

	@Override
	public AlertDialog create() {
		// The dialog is built by the standard builder first, then empty_layout is inflated with
		// the dialog's inflater and given a light background.
		base = super.create();
        LayoutInflater inflater = base.getLayoutInflater();
		view = inflater.inflate(R.layout.empty_layout, null);
		view.requestFocus();
		view.setBackgroundColor(context.getResources().getColor(android.R.color.background_light));
		return base;
	}

}
