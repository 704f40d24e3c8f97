/*
 * Lets the user send a question about a poster to the server. onCreate reads the current event id
 * and that event's stored email from shared preferences. onCreateView prefills the email box, and
 * fills surname and name from a per-event XML file. The save button builds a GET URL from the
 * encoded fields and runs it through an HttpConnectionTask. The reply's "message" text is shown in
 * a toast and the screen goes back; a missing message or "0" counts as failure.
 */
package com.pellaTia.apptc20.fragments;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.pellaTia.androidAppUtils.HttpConnectionTask;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.w3c.dom.Node;

public class PoniDomandaFragment extends Fragment {

	/**
	 * Preferences file shared with the rest of the app; it is opened once in onCreate.
	 */
	private SharedPreferences prefs;
	/**
	 * Empty string when no event has been chosen; it is used both as a key suffix and as a
	 * directory name.
	 */
	private String idEvento;
	/**
	 * Holds the sentinel "NO_LOGIN" when this event has no stored email, which suppresses
	 * prefilling.
	 */
	private String mail;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//recupero info utente
		prefs = getActivity().getSharedPreferences(
				"com.pellaTia.apptc20", Context.MODE_PRIVATE);
		idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
		// The email key carries the event id as a suffix, so each event keeps its own login; for
		// event "12" the key ends in "EMAIL12".
		mail = prefs.getString("com.pellaTia.apptc20.EMAIL"+idEvento, "NO_LOGIN");
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.poni_domanda_layout, null);
		// The caller must put "idPoster" into the fragment arguments; it is sent as _ID_POSTER.
		final String idPoster = getArguments().getString("idPoster");
		final EditText mailCase = (EditText) view.findViewById(R.id.domanda_mail);

		// Stored values may contain HTML entities, so they are decoded before being shown.
		if(mail!=null && !mail.equals("NO_LOGIN")){
			//scrivo in automatico mail al posto giusto
			mailCase.setText(Html.fromHtml(mail).toString());
		}

		final EditText cognome = (EditText) view.findViewById(R.id.domanda_cognome);
		final EditText nome = (EditText) view.findViewById(R.id.domanda_nome);
		final EditText testoDomanda = (EditText) view.findViewById(R.id.domanda_testo);

		// The user data file sits at filesDir/idEvento/dati_utente.xml, so each event has its own
		// copy.
		File dati = new File(getActivity().getFilesDir().getAbsolutePath()+File.separator+idEvento, "dati_utente.xml");

		if(dati!=null){
			try {
				// If the file does not exist, the stream constructor throws, the error goes to
				// handleException, and both name boxes stay empty.
				final WauXMLDomParser datiParser = new WauXMLDomParser(new FileInputStream(dati));
				// Surname and name are read from the first item only, as its _COGNOME and _NOME
				// children.
				cognome.setText(Html.fromHtml(datiParser.getChildWithName(datiParser.getItem(datiParser.getItemIdByIndex(0)), "_COGNOME").getTextContent()).toString());
				nome.setText(Html.fromHtml(datiParser.getChildWithName(datiParser.getItem(datiParser.getItemIdByIndex(0)), "_NOME").getTextContent()).toString());
			} catch (Exception e) {
				ContainerActivity.handleException(e);
			}

		}

		Button button = (Button) view.findViewById(R.id.domanda_save);
		button.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// url keeps the empty literal only when building it throws, and the check below
				// then skips the request.
				String url = "";
				try {
					// The question text is HTML-escaped before it is URL-encoded, so "a<b" becomes
					// "a&lt;b" and then "a%26lt%3Bb"; the other fields are only URL-encoded, and
					// idEvento is inserted as is.
					url = getActivity().getResources().getString(R.string.indirizzo)+
							"domandeeposter.do?" +
							"fun=upd&" +
							"!nativeeditor_status=inserted&" +
							"_ID_EVENTO="+idEvento+"&" +
							"_ID_POSTER="+URLEncoder.encode(idPoster, "utf-8")+"&" +
							"_EMAIL="+URLEncoder.encode(mailCase.getText().toString(), "utf-8")+"&"+
							"_TESTO="+URLEncoder.encode(TextUtils.htmlEncode(testoDomanda.getText().toString()), "utf-8")+"&"+
							"_NOME="+URLEncoder.encode(nome.getText().toString(), "utf-8")+"&"+
							"_COGNOME="+URLEncoder.encode(cognome.getText().toString(), "utf-8");
				} catch (Resources.NotFoundException e) {
					ContainerActivity.handleException(e);
				} catch (UnsupportedEncodingException e) {
					ContainerActivity.handleException(e);
				}
				if (url!="")
					new HttpConnectionTask<String>(getActivity()){
						@Override
						protected String processResponse(HttpResponse response) {
							String result;
							try{
								WauXMLDomParser parser = new WauXMLDomParser(response.getEntity().getContent());
								Node message = parser.getDirectChild("message");
								result = message.getTextContent();
							}catch(Exception x){
								x.printStackTrace();
								result = "0";
							}

							return result;

						}
						@Override
						protected void onPostExecute(String result) {

							// A null result or "0" is a failure. Any other text is the server's
							// message and is shown to the user.
							if(result!=null && !result.equals("0")){
								Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
								//facciamo tornare indietro l'utente
								if (getActivity() != null)
									getActivity().onBackPressed();

							}else{

								Toast.makeText(context, "Invio Fallito", Toast.LENGTH_SHORT).show();
							}
							super.onPostExecute(result);
						}
					}.execute(url);	
			}

		});



		return view;
	}


}
