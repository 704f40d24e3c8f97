/*
 * Shows one bitmap in a zoomable TouchImageView and keeps it across fragment recreation through
 * the saved-instance Bundle.
 */
package com.pellaTia.apptc20.fragments.fotoManager;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.touchimage.TouchImageView;

public class PhotoFragment extends Fragment{

	private Bitmap photo;
	
	/**
	 * The bitmap is kept only in a field, not in fragment arguments, so after recreation it comes
	 * back through onSaveInstanceState and onCreate.
	 */
	public static PhotoFragment newInstance(Bitmap file) {
		PhotoFragment fragment = new PhotoFragment();
		//memorizzo file nella variabile dell'istanza
		fragment.photo = file;
		return fragment; 
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the bitmap saved under "bitmap" when the fragment was rebuilt without going
		// through newInstance.
		if(photo==null && savedInstanceState!=null){
			photo = (Bitmap) savedInstanceState.getParcelable("bitmap");
		}
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.photo_touch_view, container, false);
		
	} 
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		TouchImageView imageView = (TouchImageView) view.findViewById(R.id.SingleView);
		Log.w("PHOTOFRAGMENT", "posizionata immagine");
		imageView.setBitmap(photo);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Bitmap is Parcelable, so its pixel data is written into the Bundle.
		outState.putParcelable("bitmap", photo);
	}
}
