/*
 * A click handler for bottom-panel menu buttons: each clicked view's tag is a Sezione whose type
 * chooses the fragment and its arguments. WEB sections have placeholders in their URL filled from
 * preferences and the stored user data, then open either externally or in a WebPageFragment.
 * INDIETRO finishes the activity. If the section id is in the event's ad set, the current ad list
 * is downloaded first; when an ad applies, AdsActivity is started for a result, and
 * BottomPanel.onActivityResult later calls faiIlCLick. Otherwise faiIlCLick runs at once, shows
 * the pending fragment through the callback and clears it. onClick and faiIlCLick share the
 * finalFragment and sezioneSelezionata state.
 */
package com.pellaTia.apptc20.bottomPanel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pellaTia.androidAppUtils.OnlineFinder;
import com.pellaTia.apptc20.activities.AdsActivity;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.activities.GoogleAnalyticsApp;
import com.pellaTia.apptc20.activities.GoogleAnalyticsApp.TrackerName;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.drawerLeft.MenuDinamicoSceltaSelezionata;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.drawerLeft.Sezione.TipoSezione;
import com.pellaTia.apptc20.fragments.DocumentiCategorie;
import com.pellaTia.apptc20.fragments.EposterTopicsFragment;
import com.pellaTia.apptc20.fragments.EspositoriListaFragment;
import com.pellaTia.apptc20.fragments.HomeFragment;
import com.pellaTia.apptc20.fragments.LiveFragment;
import com.pellaTia.apptc20.fragments.LuoghiListaFragment;
import com.pellaTia.apptc20.fragments.MULTIListaFragment;
import com.pellaTia.apptc20.fragments.ProgrammaFragment;
import com.pellaTia.apptc20.fragments.SectionFragment;
import com.pellaTia.apptc20.fragments.TelevoterSessioneFragment;
import com.pellaTia.apptc20.fragments.WebPageFragment;
import com.pellaTia.apptc20.fragments.fotoManager.RollListFragment;
import com.pellaTia.apptc20.programmaNuovo.MenuProgrammaFragment;
import com.pellaTia.apptc20.social.ContattiFragment;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Set;

public class BottomPanelClickListener implements View.OnClickListener {
	/**
	 * Receives the chosen fragment; when it is null, faiIlCLick only discards the pending
	 * fragment.
	 */
	private MenuDinamicoSceltaSelezionata onSceltaSelezionata;

	SharedPreferences prefs;
	String idEvento;
	String codApp;
	Activity activity;

	int coloreP;

	Fragment panelFragment;

	public BottomPanelClickListener(Activity ac, Fragment panel,
			MenuDinamicoSceltaSelezionata onScelta) {
		this.onSceltaSelezionata = onScelta;
		this.activity = ac;
		prefs = ac.getSharedPreferences("com.pellaTia.apptc20",
				Context.MODE_PRIVATE);
		// An empty string rather than null when no event is stored, so the key concatenations and
		// URLEncoder.encode below never get null.
		idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
		codApp = prefs.getString("com.pellaTia.apptc20.COD_APP", "");
		// The same fallback chain as BottomPanel, but with neretto as the last default.
		this.coloreP = prefs.getInt(
				"com.pellaTia.apptc20.PRINCIPALE" + idEvento, prefs.getInt(
						"com.pellaTia.apptc20.PRINCIPALEappMULTI",
						ac.getResources().getColor(R.color.neretto)));
		this.panelFragment = panel;
	}

	public MenuDinamicoSceltaSelezionata getOnSceltaSelezionata() {
		return onSceltaSelezionata;
	}

	/**
	 * The section of the last click that reached a fragment branch; faiIlCLick uses it for the
	 * analytics label and the action bar title.
	 */
	Sezione sezioneSelezionata = null;

	/**
	 * The fragment waiting to be shown; onClick sets it and faiIlCLick consumes it and sets it
	 * back to null, so a repeated call without a new click does nothing.
	 */
	Fragment finalFragment;

	@Override
	public void onClick(View v) {

		// The ids of sections that have advertising for this event; null when nothing is stored,
		// and then the ad step is skipped.
		Set<String> setAds = prefs
				.getStringSet(
						"com.pellaTia.apptc20.ELENCO_ADS" + idEvento,
						null);

		// Every clicked view must carry a Sezione tag, or the cast fails.
		Sezione pressedTag = (Sezione) v.getTag();

		final String idSezione = pressedTag.getIdSezione();

		Fragment fragment = null;
		Bundle args = new Bundle();
		args.putString("titolo_actionbar", pressedTag.getNomeSezione());

		if (pressedTag.getTipoSezione() == TipoSezione.HOME) {
			fragment = new HomeFragment();
			((HomeFragment) fragment).setMostraHelp("1"
					.equalsIgnoreCase(pressedTag.getF_help()));
		} else if (pressedTag.getTipoSezione() == TipoSezione.INDIETRO) {
			fragment = null;
			tornaApp();
		} else if (pressedTag.getTipoSezione() == TipoSezione.INFORMAZIONI) {
			fragment = new MULTIListaFragment();
			((MULTIListaFragment) fragment).setInfoEvento(true);
		} else if (pressedTag.getTipoSezione() == TipoSezione.DOCUMENTI) {
			// param2 holds "#"-separated flags: "1#0" gives true and false, while a single value
			// such as "1" splits into one element, so both flags are false.
			final String[] valori = pressedTag.getParam2().split("#");
			fragment = new DocumentiCategorie(pressedTag.getUrl(),
					valori.length > 1 && "1".equals(valori[0]),
					valori.length > 1 && "1".equals(valori[1]));
		} else if (pressedTag.getTipoSezione() == TipoSezione.PROGRAMMA) {
			fragment = new ProgrammaFragment();
			((ProgrammaFragment) fragment).setMostraHelp("1"
					.equalsIgnoreCase(pressedTag.getF_help()));
		} else if (pressedTag.getTipoSezione() == TipoSezione.ESPOSITORI) {
			fragment = new EspositoriListaFragment(pressedTag.getUrl());
			args.putBoolean("f_collassabili",
					"1".equals(pressedTag.getF_collass()));
		} else if (pressedTag.getTipoSezione() == TipoSezione.LUOGHI) {
			fragment = new LuoghiListaFragment();
			args.putBoolean("f_collassabili",
					"1".equals(pressedTag.getF_collass()));
		} else if (pressedTag.getTipoSezione() == TipoSezione.EPOSTER) {
			fragment = new EposterTopicsFragment();
		} else if (pressedTag.getTipoSezione() == TipoSezione.WEB) {
			// Any value other than null, empty or "0" sends the URL to an external viewer instead
			// of the in-app page.
			final String fLinkEsterni = pressedTag.getF_link_esterni();
			String urlString = pressedTag.getUrl();
			// fill the URL placeholders with the app, event and user data
			try {
				// Placeholders are filled with URL-encoded UTF-8 values; for example, an email "a
				// b@c" replaces [USERNAME] as "a+b%40c".
				urlString = urlString.replace("[COD_APP]",
						URLEncoder.encode(codApp, "utf-8"));
				urlString = urlString.replace("[ID_EVENTO]",
						URLEncoder.encode(idEvento, "utf-8"));

				File dati = null;
				try {
					// User data lives in dati_utente.xml inside a folder named after the event id
					// in the app's files directory.
					dati = new File(activity.getFilesDir().getAbsolutePath()
							+ File.separator + idEvento, "dati_utente.xml");
				} catch (NullPointerException ns) {
					;
				}
				// Without the file, the name fields become empty and [USERNAME] becomes NO_LOGIN.
				if (dati != null && dati.exists()) {
					try {

						WauXMLDomParser datiParser = new WauXMLDomParser(
								new FileInputStream(dati));

						// Each field is the text of a named child of the first item; Html.fromHtml
						// decodes entities before the value is encoded.
						String cognome = Html.fromHtml(datiParser
								.getChildWithName(
										datiParser
												.getItem(datiParser
														.getItemIdByIndex(0)),
										"_COGNOME").getTextContent())
								.toString();
						urlString = urlString.replace("[COGNOME]",
								URLEncoder.encode(cognome, "utf-8"));

						String nome = Html.fromHtml(
								datiParser.getChildWithName(
										datiParser
												.getItem(datiParser
														.getItemIdByIndex(0)),
										"_NOME").getTextContent()).toString();
						urlString = urlString
								.replace("[NOME]",
										URLEncoder.encode(nome, "utf-8"));

						String email = Html.fromHtml(
								datiParser.getChildWithName(
										datiParser
												.getItem(datiParser
														.getItemIdByIndex(0)),
										"_EMAIL").getTextContent()).toString();
						urlString = urlString.replace("[USERNAME]",
								URLEncoder.encode(email, "utf-8"));
					} catch (Exception e) {
						// A failure partway through leaves the placeholders that follow it
						// unreplaced.
						ContainerActivity.handleException(e);
					}
				} else {
					urlString = urlString.replace("[COGNOME]",
							URLEncoder.encode("", "utf-8"));
					urlString = urlString.replace("[NOME]",
							URLEncoder.encode("", "utf-8"));
					urlString = urlString.replace("[USERNAME]",
							URLEncoder.encode("NO_LOGIN", "utf-8"));

				}

			} catch (UnsupportedEncodingException e) {
				ContainerActivity.handleException(e);
			}

			if (fLinkEsterni != null && !"".equals(fLinkEsterni)
					&& !"0".equals(fLinkEsterni)) {
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(urlString));
				activity.startActivity(intent);
				// Returns before sezioneSelezionata is updated, so no fragment becomes pending for
				// this click.
				return;
			}

			fragment = new WebPageFragment(urlString);

		} else if (pressedTag.getTipoSezione() == TipoSezione.LIVE) {
			fragment = new LiveFragment();
			((LiveFragment) fragment).setMostraHelp("1"
					.equalsIgnoreCase(pressedTag.getF_help()));
		} else if (pressedTag.getTipoSezione() == TipoSezione.CHAT) {
			fragment = new ContattiFragment();
			((ContattiFragment) fragment).setMostraHelp("1"
					.equalsIgnoreCase(pressedTag.getF_help()));
		} else if (pressedTag.getTipoSezione() == TipoSezione.FOTO_MANAGER) {
			
			fragment = new RollListFragment();
			
		} else if (pressedTag.getTipoSezione() == TipoSezione.TELEVOTER) {

			fragment = new TelevoterSessioneFragment();

		} else if (pressedTag.getTipoSezione() == TipoSezione.PROGRAMMA_CARTACEO) {

			fragment = new MenuProgrammaFragment();
			((MenuProgrammaFragment) fragment).setColoriBottoni(pressedTag
					.getColoriBottoni());
			((MenuProgrammaFragment) fragment).setPulsanti(pressedTag
					.getPulsanti());
			args.putString("tag1", pressedTag.getUrl());
			args.putBoolean("hahelp", "1"
					.equalsIgnoreCase(pressedTag.getF_help()));
		} else {
			// Unknown section types are ignored and leave the shared state untouched.
			return;
		}
		// Also recorded for INDIETRO, whose fragment is null, so nothing further happens for it.
		sezioneSelezionata = pressedTag;

		if (fragment != null) {
			fragment.setArguments(args);
			finalFragment = fragment;
			if (setAds != null) {
				if (setAds.contains(idSezione)) {
					// show the section's advertising first, if any is active
					OnlineFinder finder = new OnlineFinder(activity) {
						@Override
						protected void onPostExecute(File result) {
							super.onPostExecute(result);
							if (result != null) {
								try {

									WauXMLDomParser domParser = new WauXMLDomParser(
											new FileInputStream(result));
									// Narrows the ad items using the start and end date fields and
									// this section's _ID_ITEM; if any remain, the ad is shown
									// before the section.
									domParser.filterTwoDates("_D_INIZIO",
											"_D_FINE", "_ID_ITEM", idSezione);

									if (domParser.getItemsLength() > 0) {
										Intent i = new Intent(context,
												AdsActivity.class);
										i.putExtra("item", idSezione);
										i.putExtra("tipo", "ADVERTISING_EVENTO");
										// Started through the panel fragment so the result reaches
										// BottomPanel.onActivityResult, which calls faiIlCLick.
										panelFragment.startActivityForResult(i,
												0);

									} else {
										faiIlCLick();
									}

								} catch (Exception e) {
									// The unreadable ad file is deleted and the section is not
									// opened on this click.
									result.delete();
									ContainerActivity.handleException(e);
								}
							} else {
								// A failed download only shows an error; the pending fragment is
								// not shown.
								AlertDialog popup = new AlertDialog.Builder(
										context)
										.setNeutralButton(
												context.getString(R.string.dialog_ok),
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {

													}
												})
										.setMessage(
												context.getString(R.string.errore_download))
										.create();
								popup.show();
							}

						}
					};
					finder.execute("ADVERTISING_EVENTO");
				} else {
					faiIlCLick();
				}
			} else {
				faiIlCLick();
			}

		}

	}

	/**
	 * Completes the navigation for the pending fragment, either directly from onClick or after the
	 * ad screen returns.
	 */
	public void faiIlCLick() {
		if (finalFragment != null) {
			if (onSceltaSelezionata != null) {
				String cat = idEvento;
				String action = "MENU";
				try {

					// Analytics event with category = event id, action "MENU", label = section id
					// and value 1; a failure here is reported but does not stop the navigation.
					Tracker t = ((GoogleAnalyticsApp) activity.getApplication())
							.getTracker(TrackerName.APP_TRACKER);
					t.send(new HitBuilders.EventBuilder().setCategory(cat)
							.setAction(action)
							.setLabel(sezioneSelezionata.getIdSezione())
							.setValue(1).build());

				} catch (Exception e) {
					ContainerActivity.handleException(e);

				}

				onSceltaSelezionata.onSceltoFrammento(finalFragment);
				if (sezioneSelezionata != null) {
					activity.getActionBar().setTitle(
							sezioneSelezionata.getNomeSezione());
					// Errors while updating the icon or the section title are swallowed, so a
					// fragment that is not a SectionFragment still opens.
					Drawable icona = sezioneSelezionata.getIconaSezione();
					try {
						Drawable icona2 = icona.getConstantState()
								.newDrawable();
						icona2.setColorFilter(coloreP, PorterDuff.Mode.SRC_IN);
						((ContainerActivity) activity).getIconaSezione()
								.setImageDrawable(icona);

						((SectionFragment) finalFragment)
								.setTitoloActionBar(sezioneSelezionata
										.getNomeSezione());

					} catch (Exception e) {
					}

				}

			}
			// Cleared even when no callback is set.
			finalFragment = null;
		}

	}

	/**
	 * Ends the hosting activity.
	 */
	private void tornaApp() {
		activity.finish();
	}

}
