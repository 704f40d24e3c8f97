/*
 * Shows one remote image, given by the URL passed to the constructor. onViewCreated starts an
 * AsyncTask that downloads the image through getBitmapFromURL and puts it into the ImageView.
 * onPause clears the bitmap and dismisses the dialog, and onResume downloads the image again when
 * the view holds a BitmapDrawable whose bitmap is null. getSharePath downloads the image once more
 * to store it in MediaStore. Tapping the image toggles the drawer and the action bar.
 */
package com.pellaTia.apptc20.fragments;

import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.interfaces.BannerActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class PhotoFragment2 extends BasicFragment{
	private ImageView iv ;
	private String url;
	private ProgressDialog dialog;
	/**
	 * Used by the system to recreate the fragment: it has no URL, so it shows the placeholder.
	 */
	public PhotoFragment2(){
		super();
	}
	/**
	 * The URL is passed only through this constructor.
	 */
	public PhotoFragment2(String url){
		super();
		this.url=url;
	}
	public String getUrl(){
		return url;
	}
	private boolean headershown =true;
	/**
	 * The image is downloaded again on the calling thread instead of reusing the one on screen;
	 * insertImage stores it in the media store and returns a path string, which is parsed into a
	 * Uri.
	 */
	public Uri getSharePath(){
		Bitmap mBitmap = getBitmapFromURL(url);
		String path = MediaStore.Images.Media.insertImage(
				getActivity().getContentResolver(), mBitmap, "Image Description", null);
		return Uri.parse(path);
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("PHOTOFRAGMENT2", "creato fragment ");
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.photo_view, container, false);
		// Hosts without a banner only log here, but the tap handler below still casts the host to
		// BannerActivity.
		try {
			((BannerActivity) getActivity()).setSponsorVisibility(View.GONE);
		} catch (ClassCastException e) {
			Log.i("PHOTO FRAGMENT","l'activity non ha banner");
		} 
		// iv is kept for onPause and onResume, which run after the view exists.
		iv =(ImageView)rootView.findViewById(R.id.SingleView);
		return rootView;
	}
	@Override
	public void onViewCreated(View view,
			Bundle savedInstanceState) {
		ImageView imageView =(ImageView)view.findViewById(R.id.SingleView);
		imageView.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {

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
		// Without a URL, from the no-argument constructor, a centered progress drawable is shown
		// and no download starts.
		if(url!=null){
			caricaFoto(imageView);
		}
		else {
			imageView.setScaleType(ImageView.ScaleType.CENTER);
			imageView.setImageDrawable(getActivity().getResources().getDrawable(android.R.drawable.progress_indeterminate_horizontal));
		}

	}
	private void caricaFoto(final ImageView imv){
		// isVisible needs the view attached to a window, which it is not yet during onViewCreated,
		// so the first load runs without the dialog and a reload from onResume shows one.
		if(isVisible()){
			dialog=new ProgressDialog(getActivity());
			dialog.setIndeterminate(true);
			dialog.show();

		}
		AsyncTask<Object, Object, Bitmap> task = new AsyncTask<Object, Object, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Object... params) {
				return getBitmapFromURL(url);
			}
			protected void onPostExecute(Bitmap bmp) {
				super.onPostExecute(bmp);
				// A null bitmap, from a failed download or decode, leaves the current drawable in
				// place; the dialog is dismissed in either case.
				if (bmp!=null)
					imv.setImageBitmap(bmp);
				if(dialog!=null){
					if(dialog.isShowing()){
						dialog.dismiss();
					}
				}	
			}
		};
		task.execute();
	}

	/**
	 * The whole response is buffered in memory through 8000-byte buffers and then decoded in one
	 * call; an IOException leaves the result null, and bytes that are not an image also decode to
	 * null.
	 */
	public static Bitmap getBitmapFromURL(String src) {
		Bitmap bitmap=null;
		try {
			// read source
			BufferedInputStream bis = new BufferedInputStream(new URL(src).openStream(),8000);

			//write source to destination
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			BufferedOutputStream bos = new BufferedOutputStream(baos, 8000);

			copy(bis, bos);

			bos.flush();


			// create bitmap
			bitmap=BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.size());
		} catch (IOException e) {
		}
		return bitmap;
	}

	/**
	 * Copies in 256-byte chunks until read returns -1; a zero-length read writes nothing and the
	 * loop continues.
	 */
	private static void copy(InputStream bis, OutputStream baos)throws IOException {
			byte[]buf=new byte[256];
			int l;
			do{
				l=bis.read(buf);
				if(l<0)
					break;
				baos.write(buf,0,l);
			}while(true);
		
	}
	@Override
	public void onDestroy() {
		Log.d("PHOTOFRAGMENT2", "ondestroy fragment ");
		// A dialog still showing when the fragment is destroyed is dismissed here.
		if(dialog!=null && dialog.isShowing())
			dialog.dismiss();
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// After a pause the view holds the cleared bitmap; the first resume follows the load that
		// onViewCreated started.
		if (url != null && iv.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) iv.getDrawable()).getBitmap() == null)
			caricaFoto(iv);
	}

	@Override
	public void onPause() {
		Log.d("PHOTOFRAGMENT2", "onpause fragment ");
		// The bitmap is cleared on pause to release it; onResume loads it again.
		iv.setImageBitmap(null);
		if(dialog!=null && dialog.isShowing()){
			dialog.dismiss();
		}
		super.onPause();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
	}
}
