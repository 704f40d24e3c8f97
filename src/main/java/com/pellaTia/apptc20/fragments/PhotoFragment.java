/*
 * Shows one Bitmap full screen in photo_view. The bitmap comes from newInstance and is held in a
 * plain field rather than in arguments, so an instance the system recreates has no photo and shows
 * a progress placeholder. The sponsor banner is hidden when the view is created, and tapping the
 * image toggles the drawer and the action bar; both of these cast the host to BannerActivity.
 */
package com.pellaTia.apptc20.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.interfaces.BannerActivity;

public class PhotoFragment extends BasicFragment{
	private Bitmap photo;
	ImageView iv ;

	private boolean headershown =true;
	static PhotoFragment newInstance(Bitmap file){
		PhotoFragment f = new PhotoFragment();
		f.photo=file;
		return f;
	}	

	public Bitmap getPhoto() {
		return photo;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("PHOTOFRAGMENT", "creato fragment ");
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.photo_view, container, false);
		((BannerActivity) getActivity()).setSponsorVisibility(View.GONE); 
		return rootView;
	}

	@Override
	public void onViewCreated(View view,
			Bundle savedInstanceState) {
		iv =(ImageView)view.findViewById(R.id.SingleView);
		iv.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// headershown starts true, so the first tap hides the drawer and action bar, and
				// the next tap shows them again.
				if(headershown){
					((BannerActivity) getActivity()).setDrawerVisibility(View.GONE);
					getActivity().getActionBar().hide();
				}
				else{
					((BannerActivity) getActivity()).setDrawerVisibility(View.VISIBLE);
					getActivity().getActionBar().show();
				}
				headershown=!headershown;
			}
		});
		
		// With no bitmap, a centered indeterminate progress drawable stands in for the photo.
		if(photo!=null){
			iv.setImageBitmap(photo);
		}
		else {
			iv.setScaleType(ImageView.ScaleType.CENTER);
			iv.setImageDrawable(getActivity().getResources().getDrawable(android.R.drawable.progress_indeterminate_horizontal));
		}
		
	}


	@Override
	public void onDestroy() {
		Log.d("PHOTOFRAGMENT", "ondestroy fragment ");
		super.onDestroy();
	}

	@Override
	public void onPause() {
		Log.d("PHOTOFRAGMENT", "onpause fragment ");
		super.onPause();
	}
}
