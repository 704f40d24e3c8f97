/*
 * Asks for a televoting session code, either typed and confirmed with Enter or read from a QR code
 * via the ZXing IntentIntegrator. Both paths end in passaADomande, which builds a
 * TelevoterDomandeFragment with the code as its "sessione" argument and passes it to the host
 * activity through OnRowSelectedListener. The host must implement that interface, which onAttach
 * checks. Field and button colours come from event-specific preferences with shared fallbacks.
 */
package com.pellaTia.apptc20.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.pellaTia.androidAppUtils.OnRowSelectedListener;
import com.pellaTia.apptc20.commons.R;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class TelevoterSessioneFragment extends BasicFragment{
	
	private SharedPreferences prefs;
	private String idEvento;
	/**
	 * Colour used for the label text and the QR button background.
	 */
	private int verdone;
	/**
	 * Colour used for the QR button text.
	 */
	private int verdino;
	private EditText et;
	/**
	 * The host activity, which receives the next fragment to show.
	 */
	protected OnRowSelectedListener mCallback;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
	        // A host that does not implement the interface fails here at attach time, with a
	        // message naming the activity.
	        mCallback = (OnRowSelectedListener) activity;
	    } catch (ClassCastException e) {
	        throw new ClassCastException(activity.toString() + " must implement OnRowSelectedListener");
	    }
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
		verdone = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE"+idEvento, prefs.getInt("com.pellaTia.apptc20.PRINCIPALE"+"appMULTI", getResources().getColor(android.R.color.background_light)));
		// Uses the same fallback chain as verdone, ending in the platform's transparent colour.
		verdino = prefs.getInt("com.pellaTia.apptc20.SFONDO"+idEvento, prefs.getInt("com.pellaTia.apptc20.SFONDO"+"appMULTI", getResources().getColor(android.R.color.transparent)));
		
		View result = inflater.inflate(R.layout.televoter_sessione_layout, container, false);
		setHasOptionsMenu(true);
		getActivity().getActionBar().setTitle(getResources().getString(R.string.televoter));
		
		// le istruzioni sono fatte in onViewCreated
		return result;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Asks for the soft keyboard to stay visible on the whole activity window while this
		// screen is shown.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		// imposto visibilità tastiera
		final EditText t = (EditText)view.findViewById(R.id.et_sessione);
		TextView v = (TextView) view.findViewById(R.id.tv_sessione);
		et = t;
		t.setFocusable(true);
		t.setFocusableInTouchMode(true);
		t.requestFocus();
		// Imposto colori
		v.setTextColor(verdone);
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(t,InputMethodManager.SHOW_IMPLICIT);
		// Handle Enter key
		t.setOnKeyListener(new OnKeyListener() {
		    public boolean onKey(View v, int keyCode, KeyEvent event) {
		        if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
		                (keyCode == KeyEvent.KEYCODE_ENTER)) {
		        	// The text is passed on as typed, even when it is empty.
		        	String sessione = t.getText().toString();
		            passaADomande(sessione);
	                return true;
			}
		        	return false;
		        }
		});
		Button b = (Button)view.findViewById(R.id.b_qr);
		b.setTextColor(verdino);
		b.setBackgroundColor(verdone);
		b.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// forFragment routes the scan result to this fragment's onActivityResult and not
				// to the activity's.
				IntentIntegrator integrator = IntentIntegrator.forFragment(TelevoterSessioneFragment.this);
				integrator.setPrompt(getResources().getString(R.string.scan_qrcode));
				integrator.initiateScan();
			}
		});
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.i("TELEVOTER", "OnConfigurationChanged");
	}
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Returns null for request codes that are not a scan.
    	IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
    	if (scanResult != null) {
           final String contents = scanResult.getContents();
           if(contents != null){
	    		 // Navigation is posted to run 100 ms later on the main thread instead of inside
	    		 // the result callback.
	    		 new Handler().postDelayed(new Runnable(){
	    	 		public void run() {
	    	 			passaADomande(contents);
	    	 		}
	    	 		}, 100);
           }
           else if (resultCode == Activity.RESULT_CANCELED) {
        	   // A cancelled scan has null contents, so nothing happens beyond this log line.
        	   Log.d("QRCODE", "RESULT_CANCELED");
           }
    	}
    }

	@Override
	public void onPause() {
		super.onPause();
		// Closes the keyboard opened in onViewCreated. et must already have been set there.
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(et.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
	}
	 
	private void passaADomande(String sessione){
		Bundle b = new Bundle();
     	// The key matches the one TelevoterDomandeFragment reads in onResume.
     	b.putString("sessione", sessione);
     	TelevoterDomandeFragment f = new TelevoterDomandeFragment();
     	f.setArguments(b);
     	mCallback.onFragmentItemSelected(f, getId());
	}
	
}
