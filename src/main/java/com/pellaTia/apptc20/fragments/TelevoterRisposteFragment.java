/*
 * Lets the user type one answer to one question and sends it as a single HTTP GET. onCreateView
 * reads the event id, label colour, login email and device id from preferences and the question id
 * from the arguments. onViewCreated shows the keyboard and installs an Enter-key listener. The
 * listener starts an HttpConnectionTask whose processResponse reduces the body to "1" or "0".
 * onPostExecute either confirms and goes back to the question list or shows an error dialog.
 */
package com.pellaTia.apptc20.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pellaTia.androidAppUtils.HttpConnectionTask;
import com.pellaTia.apptc20.commons.R;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

public class TelevoterRisposteFragment extends BasicFragment{
	
	/**
	 * Filled from the "idDomanda" argument. Bundle.getLong gives 0 if the key is absent.
	 */
	private Long idDomanda;
	private SharedPreferences prefs;
	/**
	 * Label colour for the answer prompt.
	 */
	private int verdone;
	/**
	 * Login email sent as _MAIL_PARTECIPANTE. It is "NO_LOGIN" when no email is stored.
	 */
	private Object emailPrincipale;
	/**
	 * Settings.Secure.ANDROID_ID, sent as _ID_DEVICE.
	 */
	private Object idDevice;
	private String idEvento;
	private EditText et;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
		// Tries the event-specific key first, then the "appMULTI" key, then the platform
		// background_light colour. With idEvento "42" the first key read is
		// "com.pellaTia.apptc20.PRINCIPALE42".
		verdone = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE"+idEvento, prefs.getInt("com.pellaTia.apptc20.PRINCIPALE"+"appMULTI", getResources().getColor(android.R.color.background_light)));
		// An event id of "0" reads the shared "appMULTI" email key. Any other id reads its own
		// key.
		emailPrincipale = prefs.getString("com.pellaTia.apptc20.EMAIL"+(("0".equals(idEvento))?"appMULTI":idEvento), "NO_LOGIN");
		idDevice = Settings.Secure.getString(getActivity().getContentResolver(),Settings.Secure.ANDROID_ID);
		
		idDomanda = getArguments().getLong("idDomanda"); 
		
		View result = inflater.inflate(R.layout.televoter_rispondi_layout, container, false);
		setHasOptionsMenu(true);
		// onViewCreated replaces this title with the session title.
		getActivity().getActionBar().setTitle(getArguments().getString("televoter"));
		// le istruzioni sono fatte nella onViewCreated
		return result;
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		final Bundle args = getArguments();
		getActivity().getActionBar().setTitle(getResources().getString(R.string.sessione_voto)+" - "+args.getString("codSessione"));
		final EditText t = (EditText)view.findViewById(R.id.et_inserisci_risposta);
		// Kept in a field so onPause can hide the keyboard from its window.
		et = t;
		// imposto colori
		TextView text = (TextView) view.findViewById(R.id.tv_inserisci_risposta);
		text.setTextColor(verdone);
		// Visualizzo tastiera a richiesta
		t.setFocusable(true);
		t.setFocusableInTouchMode(true);
		// Focus must be on the field before showSoftInput, which only opens the keyboard for the
		// focused view.
		t.requestFocus();
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(t,InputMethodManager.SHOW_IMPLICIT);
		// Handle Enter key
		t.setOnKeyListener(new OnKeyListener() {
		    public boolean onKey(View v, int keyCode, KeyEvent event) {
		        // Only ACTION_DOWN triggers a send, so a single Enter press sends one request and
		        // not two.
		        if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
		                (keyCode == KeyEvent.KEYCODE_ENTER)) {
		        	final HttpConnectionTask<String> task = new HttpConnectionTask<String>(getActivity()){

						@Override
						protected String processResponse(HttpResponse response) {
							String outcome;
							try {
								// Success means the lower-cased body contains "successo". A read
								// failure counts as "0".
								outcome = EntityUtils.toString(response.getEntity()).toLowerCase().contains("successo")?"1":"0";
							} catch (Exception e) {
								e.printStackTrace();
								outcome = "0";
							}
							return outcome;
						}
						
						@Override
						protected void onPostExecute(String result) {
							super.onPostExecute(result);
							// The answer may come back after the user has left the screen.
							if (getActivity() == null)
								return;
							// Any result other than "0" confirms with a toast and returns to the
							// question list.
							if(!"0".equals(result)){
								Toast.makeText(getActivity(), R.string.risposta_inviata, Toast.LENGTH_LONG).show();
								getActivity().onBackPressed();
							}else{
								AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
								builder.setMessage(R.string.risposta_errore)
										.setNeutralButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												dialog.cancel();
											}
										});
										AlertDialog dialog = builder.create();
										dialog.show();
							}
						}
		        		
		        	};
		        	// Only the typed answer and the email pass through Uri.encode, so an answer
		        	// typed as "3 B" is sent as "3%20B". The other values are appended as they
		        	// are.
		        	task.execute(
		        			new String[]{
	        				getActivity().getResources().getString(R.string.indirizzo)
	        				+
	        				"model.do?model=RISULTATI_VOTO&fun=upd&!nativeeditor_status=inserted"
	        				+
	        				"&_ID_DOMANDA="
	        				+
	        				String.valueOf(idDomanda)
	        				+
	        				"&_N_ORDINE_UMANO="
	        				+
			                Uri.encode(t.getText().toString())
			                +
			                "&_MAIL_PARTECIPANTE="
			                +
	        				Uri.encode(String.valueOf(emailPrincipale))
	        				+
	        				"&_ID_EVENTO="
	        				+
	        				idEvento
	        				+
	        				"&_ID_DEVICE="
	        				+
	        				String.valueOf(idDevice)
	        				}
		        			);
		            // Consuming Enter keeps it from reaching the EditText's own key handling.
		            return true;
	    	    }
		        return false;
		       }
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		// Relies on et being set in onViewCreated.
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(et.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
	}
	
}
