/*
 * Shows places as markers on a Google map. A tap on a marker's info window opens
 * LuoghiSpecificaFragment through the host's OnRowSelectedListener and sends an analytics event.
 * The data comes in fields set by newInstance and is carried through recreation in the saved-state
 * bundle. On every onResume, initMap installs the info-window adapter, the click listener and the
 * camera move, then adds the markers. infoMap links each marker's title back to its data array.
 * While the fragment is resumed, a change to the LUOGHI data pops the back stack to the list
 * fragment.
 */
package com.pellaTia.apptc20.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pellaTia.androidAppUtils.LogoSetter;
import com.pellaTia.androidAppUtils.OnRowSelectedListener;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.activities.GoogleAnalyticsApp;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.drawerLeft.Sezione;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("InflateParams") public class LuoghiMappaFragment extends MapFragment implements SezioneCambiataListener{
	
	// hashmap con posizione e dati da inserire della infoWindow
	private HashMap <LatLng, String[]> ePos;
	/**
	 * Maps each marker title (slot 0) to its data array and is rebuilt in each initMap. Two places
	 * with the same title share one entry, so both markers show the later place's data.
	 */
	private HashMap <String, String[]> infoMap;
	/**
	 * Read in onCreateView and used to tint the info-window icon.
	 */
	private int coloreTesto;
	/**
	 * Set in onAttach and used to hand the detail fragment to the host.
	 */
	protected OnRowSelectedListener mCallback;
	/**
	 * Null when no venue was found. The camera then zooms on centerPos instead of fitting both
	 * points.
	 */
	private LatLng sedePos;
	private LatLng centerPos;
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement OnRowSelectedListener; otherwise attaching fails
			// with a message naming the activity.
			mCallback = (OnRowSelectedListener) activity;
			} catch (ClassCastException e) {
				throw new ClassCastException(activity.toString()
						+ " must implement OnRowSelectedListener");
			}
	}
	/**
	 * State is stored in fields, not in arguments, and is kept in the saved instance state so
	 * it is restored if the system recreates the fragment.
	 */
	public static LuoghiMappaFragment newInstance(HashMap<LatLng, String[]> map, LatLng pos, LatLng sedePos){
		LuoghiMappaFragment lmf = new LuoghiMappaFragment();
		lmf.centerPos = pos;
		lmf.ePos = map;
		lmf.sedePos = sedePos;
		return lmf;
	}
	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores only when the fields are empty, which is the case after the system recreates
		// the fragment without going through newInstance. The two lists are parallel, so index i
		// of keys pairs with index i of values.
		if (savedInstanceState != null && ePos == null) {
			ArrayList<LatLng> keys = savedInstanceState.getParcelableArrayList("lmf_keys");
			ArrayList<String[]> values = (ArrayList<String[]>) savedInstanceState.getSerializable("lmf_values");
			if (keys != null && values != null) {
				ePos = new HashMap<LatLng, String[]>();
				for (int i = 0; i < keys.size(); i++) ePos.put(keys.get(i), values.get(i));
			}
			centerPos = savedInstanceState.getParcelable("lmf_center");
			sedePos = savedInstanceState.getParcelable("lmf_sede");
		}
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// One pass over the entries fills both lists, so their orders match for the rebuild in
		// onCreate.
		if (ePos != null) {
			ArrayList<LatLng> keys = new ArrayList<LatLng>();
			ArrayList<String[]> values = new ArrayList<String[]>();
			for (Map.Entry<LatLng, String[]> entry : ePos.entrySet()) {
				keys.add(entry.getKey());
				values.add(entry.getValue());
			}
			outState.putParcelableArrayList("lmf_keys", keys);
			outState.putSerializable("lmf_values", values);
		}
		outState.putParcelable("lmf_center", centerPos);
		outState.putParcelable("lmf_sede", sedePos);
	}
	/**
	 * Request code given to the Play Services error dialog.
	 */
	static final int REQUEST_CODE_RECOVER_PLAY_SERVICES = 1001;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		SharedPreferences prefs=getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
        String idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
        // Same colour lookup as the list fragment, but falling back to the dark background.
        coloreTesto = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE"+idEvento, prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", getActivity().getResources().getColor(android.R.color.background_dark)));
        // When Play Services is missing, the user sees a recovery dialog or a toast, but the map
        // view is still returned. onViewCreated repeats the check and initialises Maps only on
        // success.
        int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
	    // Show dialog if GooglePlayServices not available
	    if (errorCode != ConnectionResult.SUCCESS) {
	        if (GooglePlayServicesUtil.isUserRecoverableError(errorCode)) {
	            GooglePlayServicesUtil.getErrorDialog(errorCode, getActivity(), REQUEST_CODE_RECOVER_PLAY_SERVICES).show();
	        } else {
	            Toast.makeText(getActivity(), "This device is not supported for Google Play Services", Toast.LENGTH_LONG).show();
	        }
	    }
		return v;
	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
	    // Show dialog if GooglePlayServices not available
	    if (errorCode != ConnectionResult.SUCCESS) {
	        if (GooglePlayServicesUtil.isUserRecoverableError(errorCode)) {
	            GooglePlayServicesUtil.getErrorDialog(errorCode, getActivity(), REQUEST_CODE_RECOVER_PLAY_SERVICES).show();
	        } else {
	            Toast.makeText(getActivity(), "This device is not supported for Google Play Services", Toast.LENGTH_LONG).show();
	        }
	    }else
		MapsInitializer.initialize(this.getActivity());//richiedo al client l'inizializzazione di Maps
	}
	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so infoMap and the listeners are installed again each time.
		initMap();//Richiamo metodo inizializzazione mappa
		CentraleNotificheDatiCambiati.getInstance(this.getActivity()).addListener(this);
	}
	@Override
	public void onPause() {
		super.onPause();
		CentraleNotificheDatiCambiati.getInstance(this.getActivity()).removeListener(this);
	}
	/**
	 * Inizializzo mappe ed inserisco i marker con le proprie informazioni.
	 */
	private void initMap(){
		this.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(final GoogleMap googleMap) {
				if (googleMap != null){//Controllo che non sia null
					UiSettings us = googleMap.getUiSettings(); //Gestisco alcune componenti
					us.setAllGesturesEnabled(true); //Possibilita' di zoomare e spostarsi con le dita
					us.setMyLocationButtonEnabled(false);
					googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
						@Override
						public View getInfoContents(final Marker marker) {
							// The layout is inflated fresh for each marker. getInfoWindow returns
							// null, so the map keeps its default frame and shows this view as the
							// content.
							View v  = getActivity().getLayoutInflater().inflate(R.layout.info_window_layout, null);
							ImageView image = (ImageView) v.findViewById (R.id.info_window_logo);
							// The logo is the marker's own place's (slot 9); the event id comes from
							// the arguments.
							String idSoggetto = infoMap.get(marker.getTitle())[9];
							// Requires arguments containing idEvento; LuoghiListaFragment supplies
							// them. The logo is loaded only for a specific event, not for appMULTI
							// or when there is none.
							String idEv = getArguments().getString("idEvento", "");
							if(!"".equals(idSoggetto) && !"".equals(idEv) && !"appMULTI".equals(idEv)){
								LogoSetter lg = new LogoSetter(getActivity(), idEv, null);
								lg.set(idSoggetto, image);
							}
							TextView texts = (TextView) v.findViewById(R.id.info_window_text);
							// The title may contain HTML markup, so it is rendered to plain text.
							texts.setText(Html.fromHtml(infoMap.get(marker.getTitle())[0]).toString());
							ImageView img2 = (ImageView)v.findViewById(R.id.imageView1);
							Drawable dra = img2.getDrawable();
							// SRC_IN paints the icon solid in coloreTesto while keeping its shape.
							dra.setColorFilter(coloreTesto, PorterDuff.Mode.SRC_IN);
							return v;
						}
						@Override
						public View getInfoWindow(Marker arg0) {
							return null;
						}
					});
					googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {  
						@Override
						public void onInfoWindowClick(Marker marker) {
							Bundle args = new Bundle();
							// The whole array goes under "info", and slot 10 is also passed on its
							// own as FotoURL.
							String[] markerInfo = infoMap.get(marker.getTitle());
							args.putStringArray("info", markerInfo);
							args.putString("FotoURL", markerInfo[10]);
							LuoghiSpecificaFragment frag = new LuoghiSpecificaFragment();
							frag.setArguments(args);
							String idevt = getArguments().getString("idEvento", "");
							String cat ="";
							String action = "LUOGO";
							// The analytics category is the event id, or "APP" when no single
							// event applies. The label is the place id in slot 7. A tracker
							// failure is handled, and navigation still happens.
							if(!idevt.equals("") && !idevt.equals("appMULTI"))cat=idevt;
							else cat = "APP";
							try {
								Tracker t = ((GoogleAnalyticsApp) LuoghiMappaFragment.this.getActivity().getApplication()).getTracker(GoogleAnalyticsApp.TrackerName.APP_TRACKER);    
								t.send(new HitBuilders.EventBuilder()
							    	.setCategory(cat)
							    	.setAction(action)
							    	.setLabel(markerInfo[7])
							    	.setValue(1)
							    	.build());
							} catch (Exception e) {
								ContainerActivity.handleException(e);
							}
							mCallback.onFragmentItemSelected(frag, getId());
						}
						
					});
					final GoogleMap gm = googleMap;
					googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
						
						@Override
						public void onMapLoaded() {
							// Waits for onMapLoaded because a bounds-based camera update needs the
							// map laid out. With a venue, the view fits the clicked place and the
							// venue with 100 px padding; otherwise it zooms to level 16 on the
							// clicked place.
							if(sedePos != null){
								LatLngBounds.Builder b = new LatLngBounds.Builder();
								b.include(centerPos);
								b.include(sedePos);
								LatLngBounds bounds = b.build();
								int padding = 100;
								CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
								gm.animateCamera(cu);
							}else
								gm.moveCamera(CameraUpdateFactory.newLatLngZoom( centerPos, 16) );
						}
					});
					Marker tmp;
					infoMap = new HashMap<String, String[]>();
					// Every marker is titled with slot 0. The marker at sedePos turns green, and
					// the one whose position exactly equals centerPos opens its info window at
					// once.
					for(Map.Entry<LatLng, String[]> entry : ePos.entrySet()){
						tmp =googleMap.addMarker(new MarkerOptions().position(entry.getKey()).title(entry.getValue()[0]));
						infoMap.put(entry.getValue()[0], entry.getValue());
						if(entry.getKey().equals(sedePos)){
							tmp.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));	
						}
						if(entry.getKey().equals(centerPos)){
							tmp.showInfoWindow();
						}
					}
				}
			}
		});
	}
	@Override
	public void onSezioneCambiata(Sezione.TipoSezione tipo) {
		if(tipo == Sezione.TipoSezione.LUOGHI){
			try{
				// Pops every back-stack entry above the one named after LuoghiListaFragment's
				// class, leaving the list on screen to reload itself.
				getActivity().getFragmentManager().popBackStack(LuoghiListaFragment.class.getName(), 0);
			} catch (Exception e) {
				ContainerActivity.handleException(e);
			}
		}
		
	}
}
