/*
 * Shows the documents of one session, and optionally of one category, inside a DocumentiCategorie
 * fragment. The action bar is coloured with the current event's background and main colours, both
 * read from shared preferences with app-wide fallbacks. Fragments that the list opens replace the
 * current one and go on the back stack, so back returns to the list.
 */
package com.pellaTia.apptc20.programmaNuovo;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.pellaTia.androidAppUtils.OnRowSelectedListener;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.fragments.DocumentiCategorie;

public class DocumentiActivity extends Activity implements
		OnRowSelectedListener {
	private SharedPreferences prefs;
	private String idEvento;
	private int verdino;
	private int verdone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.empty_layout);
		prefs = getSharedPreferences("com.pellaTia.apptc20",
				Context.MODE_PRIVATE);
		idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
		// For event "42" this reads "...SFONDO42". If that is missing it uses the app-wide
		// "SFONDOappMULTI", and then the system light background colour.
		verdino = prefs.getInt("com.pellaTia.apptc20.SFONDO" + idEvento,
				prefs.getInt(
						"com.pellaTia.apptc20.SFONDOappMULTI",
						getResources()
								.getColor(android.R.color.background_light)));
		verdone = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE"
				+ idEvento, prefs.getInt(
				"com.pellaTia.apptc20.PRINCIPALEappMULTI",
				getResources().getColor(android.R.color.background_light)));
		Bundle extras = getIntent().getExtras();
		ActionBar actionbar = getActionBar();
		if (actionbar != null) {
			// The title extra may contain HTML and is rendered as styled text. It is expected to
			// be present, because extras is used without a null check.
			actionbar
					.setTitle(Html.fromHtml(extras.getString("titolo")));
			ColorDrawable color = new ColorDrawable(verdino);
			actionbar.setBackgroundDrawable(color);
			// The title view is found by the platform's resource name so that its text can take
			// the main colour.
			int titleId = getResources().getIdentifier("action_bar_title", "id",
					"android");
			TextView abTitle = (TextView) findViewById(titleId);
			abTitle.setTextColor(verdone);

		}
		String idSessione = extras.getString("idSessione");
		// Read under the extra key exactly as spelled here, with "" when it is missing. It is then
		// passed on under "idCategoria".
		String idCategoria = extras.getString("idCAtegoria", "");
		DocumentiCategorie newFrag = new DocumentiCategorie(null,
				false, false);
		Bundle arguments = new Bundle();
		arguments.putString("idSessione", idSessione);
		arguments.putString("idCategoria", idCategoria);
		newFrag.setArguments(arguments);
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		// add is used only for this first fragment. Later ones use replace and are put on the back
		// stack.
		ft.add(R.id.contain, newFrag);
		ft.commit();
	}

	@Override
	public void onFragmentItemSelected(Fragment fragment, Integer oldId) {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.contain, fragment);
		// The back-stack entry is named after the fragment's class.
		ft.addToBackStack(fragment.getClass().getName());
		ft.commit();
	}
}
