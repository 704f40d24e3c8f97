// Stand-in for Google Play Services' GoogleMap (not served by any registry): keeps markers and camera in memory, shows the info window in its view.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMapLoadedCallback {
		void onMapLoaded();
	}

	private final FrameLayout mVista;
	private final UiSettings mUiSettings = new UiSettings();
	private final ArrayList<Marker> mMarkers = new ArrayList<Marker>();
	private CameraUpdate mCamera;
	private InfoWindowAdapter mInfoWindowAdapter;
	private OnInfoWindowClickListener mOnInfoWindowClickListener;
	private View mInfoWindow;

	GoogleMap(FrameLayout vista) {
		mVista = vista;
	}

	public UiSettings getUiSettings() {
		return mUiSettings;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		mInfoWindowAdapter = adapter;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		mOnInfoWindowClickListener = listener;
	}

	/** The map is loaded at once: the callback runs once, posted on the main thread. */
	public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
		if (callback == null) return;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onMapLoaded();
			}
		});
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this, options);
		mMarkers.add(marker);
		return marker;
	}

	public void moveCamera(CameraUpdate update) {
		mCamera = update;
	}

	public void animateCamera(CameraUpdate update) {
		// Jumps at once, unlike Play Services, which animates the move.
		mCamera = update;
	}

	/** The markers added so far, for a host reading what is shown. */
	public List<Marker> getMarkers() {
		return Collections.unmodifiableList(mMarkers);
	}

	/** The last camera move, null before any; for a host reading what is shown. */
	public CameraUpdate getCameraUpdate() {
		return mCamera;
	}

	/**
	 * Called by Marker.showInfoWindow: puts the adapter's window (or the default one, the title)
	 * in the map's view in place of the previous one; a click on it is an info-window tap.
	 */
	public void showInfoWindow(final Marker marker) {
		View finestra = null;
		if (mInfoWindowAdapter != null) {
			finestra = mInfoWindowAdapter.getInfoWindow(marker);
			if (finestra == null) {
				finestra = mInfoWindowAdapter.getInfoContents(marker);
			}
		}
		if (finestra == null) {
			TextView titolo = new TextView(mVista.getContext());
			titolo.setText(marker.getTitle());
			finestra = titolo;
		}
		if (mInfoWindow != null) {
			mVista.removeView(mInfoWindow);
		}
		if (finestra.getParent() instanceof ViewGroup) {
			((ViewGroup) finestra.getParent()).removeView(finestra);
		}
		// A live view with its own click; Play Services draws the window as an image, so clicks
		// inside it don't reach its views.
		finestra.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOnInfoWindowClickListener != null) {
					mOnInfoWindowClickListener.onInfoWindowClick(marker);
				}
			}
		});
		mInfoWindow = finestra;
		mVista.addView(finestra, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}
}
