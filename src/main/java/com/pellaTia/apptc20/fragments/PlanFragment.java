/*
 * Shows a zoomable floor-plan image with a marker for one exhibitor. onCreateView starts a
 * FileFinder with a path under the app's files folder and an address built from R.string.indirizzo
 * and the "URL" argument. When the finder yields a file, setPlanimetria decodes it, places a
 * marker at the fractional centerX/centerY position and opens its balloon with the title. Tapping
 * the balloon picks a follow-up fragment from schedeList and the arguments, then hands it to the
 * host through OnRowSelectedListener. The progress dialog opened in onCreate is dismissed once the
 * plan is set or when the fragment pauses, and while resumed the fragment listens for section
 * changes.
 */
package com.pellaTia.apptc20.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.androidAppUtils.OnRowSelectedListener;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.activities.GoogleAnalyticsApp;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.touchimage.TouchImageView;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * fragment che serve a visualizzare la planimetria con la
 * geolocalizzazione dell'espositore prescelto
 * 
 * essenzialmente è basato sulla classe TouchImageView che permette lo zoom e la
 * geolocalizzazione (vedi libreria com.pellaTia.apptc20.touchimage)
 *
 */
public class PlanFragment extends BasicFragment implements
		SezioneCambiataListener {

	private View view;

	/**
	 * Host activity, set in onAttach, which receives the fragment chosen after a balloon tap.
	 */
	protected OnRowSelectedListener mCallback;

	private String titolo;

	private SharedPreferences prefs;

	private String idEvento;

	private File plan;

	private ProgressDialog dialog;

	/**
	 * Exhibitor records supplied through setSchedeList; their count and content decide which
	 * fragment follows a balloon tap.
	 */
	private NodeList schedeList;

	/**
	 * Allows one navigation per resume, so repeated balloon taps do not push duplicate fragments;
	 * onResume resets it.
	 */
	private boolean balloonClicked;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// The host activity has to implement OnRowSelectedListener; the exception is rethrown
			// with a message naming the activity.
			mCallback = (OnRowSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnRowSelectedListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Shown before any loading starts. It is dismissed at the end of setPlanimetria or in
		// onPause, whichever comes first.
		dialog = new ProgressDialog(getActivity());
		dialog.setIndeterminate(true);
		dialog.show();
		super.onCreate(savedInstanceState);
		prefs = getActivity().getSharedPreferences(
				"com.pellaTia.apptc20", Context.MODE_PRIVATE);

		idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		final Bundle extras = getArguments();
		// With no "planimetria" argument, "NO_PLAN" becomes part of the local file name.
		String idPlan = extras.getString("planimetria", "NO_PLAN");

		titolo = Html.fromHtml(extras.getString("titolo")).toString();

		view = inflater.inflate(R.layout.plan_layout, container, false);

		Spanned path = Html.fromHtml(extras.getString("URL"));

		// onPostExecute runs on the UI thread. plan is assigned before setPlanimetria because that
		// method decodes it. A null result leaves the dialog up until onPause.
		FileFinder finder = new FileFinder(getActivity()) {

			@Override
			protected void onPostExecute(File result) {
				super.onPostExecute(result);
				if (result != null) {
					plan = result;
					setPlanimetria(extras);

				}
			}
		};
		// For event 7 and plan 3 the local path is filesDir/7/planimetria_3.
		finder.execute(getActivity().getFilesDir().getAbsolutePath()
				+ File.separator + idEvento + File.separator + "planimetria_"
				+ idPlan, getResources().getString(R.string.indirizzo) + path);

		return view;
	}

	private void setPlanimetria(final Bundle extras) {

		// GET PLANIMETRIA'S BITMAP
		BitmapFactory.Options options = new BitmapFactory.Options();
		// RGB_565 stores 2 bytes per pixel instead of 4 and drops alpha, which halves the memory a
		// large plan needs.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		Bitmap myBitmap = BitmapFactory.decodeFile(plan.getAbsolutePath(),
				options);
		// GET TOUCHIMAGEVIEW

		final TouchImageView planimetria = (TouchImageView) view
				.findViewById(R.id.planimetria);

		// The marker is placed only when the bitmap decoded and both centre keys are present;
		// otherwise the plan is shown without a marker.
		if ((myBitmap != null)
				&& (extras.containsKey("centerX") && extras
						.containsKey("centerY"))) {

			// centerX and centerY are fractions of the image size: on a 2000×1000 bitmap, "0.25"
			// and "0.5" place the marker at pixel (500, 500).
			float percentualeX = Float.parseFloat(extras
					.getString("centerX", "10"));
			float percentualeY = Float.parseFloat(extras
					.getString("centerY", "10"));

			int coordX;
			int coordY;

			coordX = (int) (myBitmap.getWidth() * percentualeX);
			coordY = (int) (myBitmap.getHeight() * percentualeY);

			planimetria.setMarcatore(coordX, coordY);
			
			TouchImageView.OnMarkerClick clickMarker = new TouchImageView.OnMarkerClick() {

				@Override
				public void onMarkerClick(float coordX, float coordY) {
					
					planimetria.setDescrizioneMarcatore(titolo);
					planimetria.setBalloonOpen(true);
				}

				@Override
				public void onBalloonClick(float x, float y) {

					if (!balloonClicked) {
						balloonClicked = true;

						Fragment newFragment = null;
						Bundle args = null;

						if (schedeList != null) {
							boolean unoSoloLoc = false;
							// A single record flagged _F_SOLO_LOCANDINA "1" is treated like a
							// list, so it opens the bookcase view instead of a detail page.
							if (schedeList.getLength() == 1) {
								NodeList scheda0 = schedeList.item(0)
										.getChildNodes();

								Node locNode = null;
								for (int i = 0; i < scheda0.getLength(); i++) {
									if (scheda0.item(i)
											.getNodeName()
											.equals("_F_SOLO_LOCANDINA")) {
										locNode = scheda0.item(i);
										break;
									}
								}

								if (locNode != null) {
									unoSoloLoc = "1"
											.equals(locNode.getTextContent());
								}
							}

							// At most one record that is not poster-only leads to a link or a
							// detail page; any other case opens EspositoriBookCaseFragment with
							// the whole list.
							if ((schedeList.getLength() <= 1) && (!unoSoloLoc)) {
								args = new Bundle();
								args.putString("idEspositore", getArguments()
										.getString("idEspositore"));

								String link = getArguments().getString("descrizione", "");
								String isLinkEsterno = getArguments().getString("fLinkEsterni", "");
								if (link.toUpperCase().startsWith("http".toUpperCase())) {
									
									
									// fLinkEsterni "0" opens the link inside the app. Any other
									// value opens the browser and returns before the callback, and
									// balloonClicked stays true until the next resume.
									if ("0".equals(isLinkEsterno)) {

										newFragment = new WebPageFragment(link, true);

									} else {
										String path = link;
										Intent browserIntent = new Intent(
												Intent.ACTION_VIEW,
												Uri.parse(path));
										startActivity(browserIntent);
										return;
									}
								} else {
									newFragment = new EspositoreDettaglioFragment();
									SharedPreferences prefs = getActivity()
											.getSharedPreferences(
													"com.pellaTia.apptc20",
													Context.MODE_PRIVATE);

									String idEvento = prefs.getString(
											"com.pellaTia.apptc20.ID_EVENTO", "");
									// Analytics event: category is the event id, action
									// "ESPOSITORE", label the record's _ID_SCHEDA, or null when
									// that child is missing.
									String DEFAULT = idEvento;
									String DEFAULTD = "ESPOSITORE";
									try {
										WauXMLDomParser parserScheda = new WauXMLDomParser(
												schedeList.item(0)
														.getChildNodes(), null,
												null, null);
										Node mynodeScheda = parserScheda
												.getDirectChild("_ID_SCHEDA");
										String DEFAULTL = null;

										if (mynodeScheda != null) {
											DEFAULTL = mynodeScheda
													.getTextContent();
										}
										((EspositoreDettaglioFragment) newFragment)
												.setSchedaNode(schedeList
														.item(0));
										try {
											
											Tracker t = ((GoogleAnalyticsApp) getActivity().getApplication())
													.getTracker(GoogleAnalyticsApp.TrackerName.APP_TRACKER);
											
											t.send(new HitBuilders.EventBuilder()
												    .setCategory(DEFAULT)
												    .setAction(DEFAULTD)
												    .setLabel(DEFAULTL)
												    .setValue(1)
												    .build());
										} catch (Exception ex) {
											// A tracking failure is reported but does not stop
											// navigation.
											ContainerActivity.handleException(ex);
										}
									} catch (ParserConfigurationException e) {
										e.printStackTrace();
									} catch (SAXException e) {
										e.printStackTrace();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							} else {
								args = new Bundle();

								newFragment = new EspositoriBookCaseFragment();

								((EspositoriBookCaseFragment) newFragment)
										.setSchedeList(schedeList);
							}
						} else {
							// With no schedeList, the detail fragment reuses this fragment's own
							// argument Bundle.
							args = getArguments();
							args.putString("idEspositore", getArguments()
									.getString("idEspositore"));
							newFragment = new EspositoreDettaglioFragment();

						}

						newFragment.setArguments(args);

						// getId() identifies this fragment to the host, which places newFragment
						// accordingly.
						mCallback.onFragmentItemSelected(newFragment, getId());
					}

				}

			};

			planimetria.setOnMarkerClick(clickMarker);

			// Calling the handler directly opens the title balloon as soon as the plan appears.
			clickMarker.onMarkerClick(coordX, coordY);

		}

		// setBitmap also runs when decoding returned null.
		planimetria.setBitmap(myBitmap);

		if (dialog != null)
			dialog.dismiss();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registration is paired with removal in onPause, so section changes are handled only
		// while the plan is visible.
		CentraleNotificheDatiCambiati.getInstance(getActivity())
				.addListener(this);
		balloonClicked = false;
	}

	@Override
	public void onPause() {
		super.onPause();
		CentraleNotificheDatiCambiati.getInstance(getActivity()).removeListener(
				this);

		// Covers the case where the finder has not delivered a file by the time the fragment
		// pauses.
		if (dialog.isShowing())
			dialog.dismiss();
	}

	@Override
	public void onSezioneCambiata(Sezione.TipoSezione tipoSezione) {
		try {
			if (tipoSezione == Sezione.TipoSezione.ESPOSITORI) {
				// Flag 0 pops back to the EspositoriListaFragment entry and keeps that entry on
				// the stack.
				getActivity().getFragmentManager().popBackStack(EspositoriListaFragment.class.getName(), 0);
			}
		} catch (Exception e) {
			ContainerActivity.handleException(e);
		}
	}

	public NodeList getSchedeList() {
		return schedeList;
	}

	public void setSchedeList(NodeList schedeList) {
		this.schedeList = schedeList;
	}
}
