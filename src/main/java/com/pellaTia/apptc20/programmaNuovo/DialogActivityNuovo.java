/*
 * Shows a session's details in a dialog-style window that is full height and as wide as the
 * screen, or 70% of it on an iPad build. The programme data reaches the fragment through the
 * static field, which is copied into the fragment arguments. Fragments opened from it are pushed
 * onto the back stack.
 */
package com.pellaTia.apptc20.programmaNuovo;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;

import com.pellaTia.androidAppUtils.OnRowSelectedListener;
import com.pellaTia.apptc20.commons.R;

public class DialogActivityNuovo extends Activity implements
		OnRowSelectedListener {
	/**
	 * Has to be set before this activity starts, because onCreate copies it into the fragment's
	 * arguments as it is.
	 */
	public static ProgrammaParserHandler data;
	private boolean goneToRels = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.empty_layout);
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// Width in pixels. For example, 2048 becomes 1433 after the 0.7 factor and the int cast.
		float widthDp = metrics.widthPixels;
		if (getResources().getString(R.string.deviceName).contains("IPAD"))
			widthDp *= 0.7;

		this.getWindow().setLayout((int) (widthDp), LayoutParams.MATCH_PARENT);
		SessioneDettaglioFragment newFrag = new SessioneDettaglioFragment();

		Bundle extras = getIntent().getExtras();
		extras.putSerializable("parser", data);
		newFrag.setArguments(extras);
		getFragmentManager().beginTransaction().replace(R.id.contain, newFrag)
				.commit();
	}

	@Override
	public void onFragmentItemSelected(Fragment fragment, Integer oldId) {
		goneToRels = true;
		getFragmentManager().beginTransaction().replace(R.id.contain, fragment)
				.addToBackStack(fragment.getClass().getName()).commit();
	}

	/**
	 * After a fragment has been pushed, one back press pops the back stack and clears the flag.
	 * Otherwise back closes the whole window.
	 */
	public void onBackPressed() {
		if (goneToRels) {
			goneToRels = false;
			super.onBackPressed();
		} else
			finish();
	};
}
