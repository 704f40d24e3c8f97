/*
 * A fragment that shows the current event's menu of section buttons inside a scroll view. onCreate
 * reads the event id and colours from shared preferences, and whether the launching intent marks
 * multi-event mode. onViewCreated styles the back button and starts caricaDatiDalServer. That
 * method fetches the "MENU_EVENTO" file, builds the button layout with MenuProgrammaViewCreator
 * and wires it to a fresh BottomPanelClickListener. ricaricaVista reloads the menu, taking the
 * action bar out of tab mode and letting the load callback restore it. A successful activity
 * result is handed to the listener so a pending section opens.
 */
package com.pellaTia.apptc20.bottomPanel;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.drawerLeft.MenuDinamicoSceltaSelezionata;
import com.pellaTia.apptc20.fragments.BasicFragment;
import com.pellaTia.apptc20.programmaNuovo.MenuProgrammaViewCreator;
import com.pellaTia.apptc20.utils.slidinguppanel.SlidingUpPanel;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.FileInputStream;

import org.w3c.dom.NodeList;

public class BottomPanel extends BasicFragment {

	/**
	 * The listener created on each load captures this value at that moment, so call
	 * setOnSceltaSelezionata before the menu finishes loading.
	 */
	MenuDinamicoSceltaSelezionata onScelta;

	/**
	 * Replaced on every load; onActivityResult forwards to the most recent one.
	 */
	BottomPanelClickListener listener;

	private SharedPreferences prefs;

	/**
	 * Null when no event is stored, in which case the colour keys below end in "null".
	 */
	private String idEvento;

	/**
	 * Background (S) and main (P) colours, shared by the back button and the generated menu.
	 */
	private int coloreS;
	private int coloreP;

	private boolean isInMulti;

	/**
	 * Receives the built menu; null until onViewCreated runs, which is why the reload and clear
	 * methods check it.
	 */
	ScrollView s = null;

	public BottomPanel() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("ONCREATE", "ONCREATE");

		prefs = getActivity().getSharedPreferences(
				"com.pellaTia.apptc20", Context.MODE_PRIVATE);
		idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO",
				null);

		// The event-specific colour wins, then the multi-app colour, then the platform light
		// background.
		coloreS = prefs.getInt(
				"com.pellaTia.apptc20.SFONDO" + idEvento,
				prefs.getInt("com.pellaTia.apptc20.SFONDOappMULTI",
						getResources()
								.getColor(android.R.color.background_light)));
		coloreP = prefs.getInt(
				"com.pellaTia.apptc20.PRINCIPALE" + idEvento,
				prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI",
						getResources()
								.getColor(android.R.color.background_light)));

		isInMulti = getActivity().getIntent().getBooleanExtra("eventoInMulti",
				false);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.bottom_panel_layout, null);
		Log.i("ONCREATEVIEW", "ONCREATEVIEW");

		return view;
	}

	/**
	 * Set by ricaricaVista when it leaves tab navigation, so the load callback restores tabs only
	 * in that case and then resets the flag.
	 */
	boolean rimettiTab = false;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		Button back = (Button) view.findViewById(R.id.back_button);

		// The layout must give this button a GradientDrawable background or the cast throws.
		GradientDrawable drawable1 = (GradientDrawable) back.getBackground();

		float density = getActivity().getResources().getDisplayMetrics().density;

		// A 1 dp stroke converted to pixels, for example 2 px at density 2.0.
		drawable1.setStroke((int) (1 * density), coloreP);
		drawable1.setColor(coloreS);

		back.setTextColor(coloreP);

		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});

		String titoloNomeEvento = Html.fromHtml(
				prefs.getString("com.pellaTia.apptc20.titoloEvento"
						+ (idEvento == null ? "0" : idEvento), "")).toString();

		back.setEllipsize(TextUtils.TruncateAt.END);
		back.setMaxLines(1);
		back.setText(getActivity().getResources().getString(R.string.indietro));
		// INVISIBLE rather than GONE, so the button still takes its place in the layout.
		if (!isInMulti) {
			back.setVisibility(View.INVISIBLE);
		}
		Drawable icona = getActivity().getResources().getDrawable(
				R.drawable.back_pieno);
		icona.setColorFilter(coloreP, PorterDuff.Mode.SRC_ATOP);

		s = (ScrollView) view.findViewById(R.id.button_container);
		caricaDatiDalServer(s);

	}

	/**
	 * Clears the old buttons before loading, otherwise the scroll view would get a second child on
	 * top of the old one.
	 */
	public void ricaricaVista() {
		if (s != null && s.getChildCount() > 0)
			s.removeAllViews();
		if (getActivity().getActionBar().getNavigationMode() == ActionBar.NAVIGATION_MODE_TABS) {
			rimettiTab = true;
			getActivity().getActionBar().setNavigationMode(
					ActionBar.NAVIGATION_MODE_STANDARD);
		}
		caricaDatiDalServer(s);
	}

	public void svuotaVista() {
		if (s != null)
			s.removeAllViews();
	}

	/**
	 * Shows a non-cancelable progress dialog, then asks the finder for the "MENU_EVENTO" file; all
	 * building happens in the finder's onPostExecute.
	 */
	private void caricaDatiDalServer(final ScrollView scroll) {

		final Activity ac = getActivity();

		final ProgressDialog progressDialog = new ProgressDialog(ac);

		progressDialog.setMessage("Wait while loading...");
		progressDialog.setCancelable(false);
		progressDialog.show();

		final FileFinder fileFinder = new FileFinder(getActivity()) {
			@Override
			protected void onPostExecute(File result) {
				try {

					WauXMLDomParser domParser = new WauXMLDomParser(
							new FileInputStream(result), "item");

					NodeList pulsanti = domParser.getItems();

					// A new listener for each load, carrying the current onScelta callback.
					listener = new BottomPanelClickListener(getActivity(),
							BottomPanel.this, onScelta);

					MenuProgrammaViewCreator creator = new MenuProgrammaViewCreator(
							ac, null, coloreP, coloreS, scroll, false,
							isInMulti);
					LinearLayout l = creator.creaLayout(pulsanti, listener);
					// restore the tab navigation removed by ricaricaVista
					if (rimettiTab) {
						getActivity().getActionBar().setNavigationMode(
								ActionBar.NAVIGATION_MODE_TABS);
						rimettiTab = false;
					}
					scroll.addView(l);

					scroll.setBackgroundColor(getActivity().getResources()
							.getColor(android.R.color.transparent));

					SlidingUpPanel slidingUp = (SlidingUpPanel) ac
							.findViewById(R.id.sliding_layout);

					slidingUp.setScrollableView(scroll);

				} catch (Exception e) {
					ContainerActivity.handleException(e);
				}

				// Outside the try so the dialog closes whether parsing succeeded or failed.
				progressDialog.dismiss();
			}

		};
		fileFinder.execute("MENU_EVENTO");
	}

	public void setOnSceltaSelezionata(MenuDinamicoSceltaSelezionata s) {
		this.onScelta = s;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// RESULT_OK comes back from the ad screen that the listener launched through this
		// fragment; it completes the navigation that was held back until then.
		if (resultCode == Activity.RESULT_OK) {
			listener.faiIlCLick();
		}
	}

}
