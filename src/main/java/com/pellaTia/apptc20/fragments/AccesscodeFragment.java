/*
 * Registration form for a new user. onCreateView inflates the form and warns when the repeated
 * password differs from the first. respondSalvaClick checks the two passwords again and builds a
 * registration URL from the form fields and the fragment arguments. It then sends the URL on an
 * HttpConnectionTask and, once the reply parses, asks LoginActivity to log in with the same
 * username and password. respondSalvaClick reads the view field set in onCreateView, so it works
 * only after the view has been created.
 */
package com.pellaTia.apptc20.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.pellaTia.androidAppUtils.HttpConnectionTask;
import com.pellaTia.apptc20.activities.LoginActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.utils.UtentiUrlGetter;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import org.apache.http.HttpResponse;
import org.w3c.dom.Node;

public class AccesscodeFragment extends BasicFragment {

	/**
	 * Root view kept from onCreateView so respondSalvaClick can look up the form fields later.
	 */
	private View view;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.login_accesscode_layout, container, false);
		final EditText passwordText = (EditText) view.findViewById(R.id.password);
		final EditText repeatText = (EditText) view.findViewById(R.id.password_rip);
		// The mismatch is flagged only when the repeat field loses focus, so the user is not
		// interrupted while typing in it.
		repeatText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					final String repeat_pass = repeatText.getText().toString();
					final String password = passwordText.getText().toString();
					if (!repeat_pass.equals(password))
						repeatText.setError("La password non corrisponde a quella precedente");
				}
			}
		});
		return view;
	}
	
	/**
	 * The two passwords must match exactly, and two empty fields count as a match. On a mismatch
	 * only a toast is shown and no request is sent.
	 */
	public void respondSalvaClick() {
		EditText passwordText = (EditText) view.findViewById(R.id.password);
		EditText repeatText = (EditText) view.findViewById(R.id.password_rip);
		// If the repeat field had focus, clearing it fires the focus listener above, so the field
		// also shows its error text on a mismatch.
		repeatText.clearFocus();
		final String password = passwordText.getText().toString();
		final String repeat_pass = repeatText.getText().toString();
		if (!repeat_pass.equals(password)) {
			Toast.makeText(getActivity(), "Dati non corretti", Toast.LENGTH_LONG).show();
		} else {
			EditText userText = (EditText) view.findViewById(R.id.username);
			final String username = userText.getText().toString();
			EditText nomeText = (EditText) view.findViewById(R.id.nome);
			final String nome = nomeText.getText().toString();
			EditText cognomeText = (EditText) view.findViewById(R.id.cognome);
			final String cognome = cognomeText.getText().toString();
			final Bundle arguments = getArguments();
			// The arguments Bundle must be set. When "loginAMulti" is true, the app package name
			// is sent in the id position; otherwise the "idEvento" argument is sent there.
			final String url = UtentiUrlGetter.getRegistraUtenteUrl(getActivity(), arguments.getBoolean("loginAMulti"), nome, cognome, username, password, arguments.getString("accesscode"), arguments.getBoolean("loginAMulti") ? getActivity().getPackageName(): arguments.getString("idEvento"), "");
			new HttpConnectionTask<String>(getActivity()) {
				@Override
				protected String processResponse(HttpResponse response) {
					String textContent;
					try {
						WauXMLDomParser parser = null;
						// The text of the "type" attribute on the "action" child becomes the
						// result. A parse failure, or a null node that makes getTextContent throw,
						// ends in "error".
						parser = new WauXMLDomParser(response.getEntity().getContent());
						Node type = parser.getDirectChildAttribute("action", "type");
						textContent = type.getTextContent();
					} catch (Exception e) {
						e.printStackTrace();
						textContent = "error";
					}
					return textContent;
				}
				
				@Override
				protected void onPostExecute(String result) {
					// Any reply text other than "error" counts as success, so the new user is
					// logged in straight away with the entered credentials; the last argument is
					// the message for a failed login.
					if (!result.equals("error")) {
						((LoginActivity)AccesscodeFragment.this.getActivity()).onLoginPressed(username, password, null, "Errore nell'inserimento delle credenziali");
					} else {
						Toast.makeText(AccesscodeFragment.this.getActivity(), "Errore nel programma, impossibile inserire l'utente", Toast.LENGTH_LONG).show();
					}
					super.onPostExecute(result);
				}
			}.execute(url);
			// The keyboard is hidden as soon as the request starts, not when it finishes.
			final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
				      Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(repeatText.getWindowToken(), 0);
		}
	}
}
