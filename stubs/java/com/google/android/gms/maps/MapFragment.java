// Stand-in for Google Play Services' MapFragment (not served by any registry): a plain FrameLayout owning one in-memory GoogleMap.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class MapFragment extends Fragment {

	private GoogleMap mMap;
	// callbacks asked for before the view exists
	private final ArrayList<OnMapReadyCallback> mInAttesa = new ArrayList<OnMapReadyCallback>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout vista = new FrameLayout(getActivity());
		mMap = new GoogleMap(vista);
		for (OnMapReadyCallback callback : mInAttesa) {
			consegna(callback);
		}
		mInAttesa.clear();
		return vista;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mMap = null;
	}

	/** Hands the map to the callback on the main thread, once the view exists. */
	public void getMapAsync(OnMapReadyCallback callback) {
		if (mMap == null) {
			mInAttesa.add(callback);
		} else {
			consegna(callback);
		}
	}

	private void consegna(final OnMapReadyCallback callback) {
		final GoogleMap map = mMap;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onMapReady(map);
			}
		});
	}
}
