/*
 * Shows a registration form with fixed name, surname, email and password fields, plus extra fields
 * built at runtime from an XML definition. The "loginAMulti" argument picks which definition
 * FileFinder looks up, CAMPI_LOGIN_APP or CAMPI_LOGIN_EVENTO. A progress dialog covers the load
 * and is dismissed once parsing ends or when the fragment pauses. On save, the passwords must
 * match and every required field must be filled. The extra fields are then packed into a
 * query-string suffix, and the whole form goes to the host activity through
 * OnRegisterPressedListener.
 */
package com.pellaTia.apptc20.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import org.w3c.dom.Node;

@SuppressLint("DefaultLocale")
public class RegistraUtenteFragment extends Fragment {

	/**
	 * Read from the "loginAMulti" argument in onCreateView; it chooses the field definition to
	 * load.
	 */
	private Boolean registraAMulti = false;

	/**
	 * The host activity, cast in onAttach; it receives the collected form data.
	 */
	OnRegisterPressedListener lListener;

	/**
	 * Starts with the four fixed boxes and gains each dynamic field whose _F_OBBLIGATORIO is "1".
	 */
	ArrayList<EditText> campiObbligatori = new ArrayList<EditText>();

	/**
	 * Every dynamic field that has a label; its tag holds the _ID_CAMPO used as the query
	 * parameter name.
	 */
	ArrayList<EditText> aggiungiAUrl = new ArrayList<EditText>();

	private ProgressDialog dialog;

	//definisco l'interfaccia che l'activity dovrà implementare per rispondere
	//alla pressione del tasto
	public interface OnRegisterPressedListener {
		/**
		 * campiAdd is a sequence of "&c_<id>=<value>" pairs, or an empty string when no extra
		 * field has text.
		 */
		public void onRegisterPressed(String nome, String cognome, String mail, String psw, String campiAdd);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host must implement the interface; otherwise attaching fails with a
			// ClassCastException.
			lListener = (OnRegisterPressedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + 
					" must implement OnLoginPressedListener");
		}


	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		final View view = inflater.inflate(R.layout.registrazione_view, container, false);
		// Shown at once; the FileFinder callback and onPause dismiss it.
		dialog = new ProgressDialog(getActivity());
		dialog.setIndeterminate(true);
		dialog.show();

		registraAMulti = getArguments().getBoolean("loginAMulti");

		final EditText nomeBox = (EditText) view.findViewById(R.id.dati_ins_nome);
		final EditText cognomeBox = (EditText) view.findViewById(R.id.dati_ins_cognome);
		final EditText mailBox = (EditText) view.findViewById(R.id.dati_ins_mail);
		final EditText passBox = (EditText) view.findViewById(R.id.dati_ins_password);
		// The repeat box is not in the required list; it is only compared with the password.
		final EditText ripPassBox = (EditText) view.findViewById(R.id.dati_rip_password);

		campiObbligatori.add(nomeBox);
		campiObbligatori.add(cognomeBox);
		campiObbligatori.add(mailBox);
		campiObbligatori.add(passBox);

		Log.i("REGISTRA_A_MULTI", registraAMulti.toString());

		Button salva = (Button) view.findViewById(R.id.salva_registrazione);
		salva.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String nome = nomeBox.getText().toString();
				String cognome = cognomeBox.getText().toString();
				String mail = mailBox.getText().toString();
				String password = passBox.getText().toString();
				String ripPass = ripPassBox.getText().toString();

				Boolean eseguiControllo = true;
				// A password mismatch stops the save before the required-field check runs.
				if(!password.equals(ripPass)){
					Toast.makeText(getActivity(), getResources().getString(R.string.psw_diff), Toast.LENGTH_LONG).show();
				}else{
					
					
					//controllo che tutti i campi sono stati inseriti
					if(campiObbligatori.size()>0){
						// Stops at the first empty required field and names it through its hint in
						// the toast.
						for(EditText campo:campiObbligatori){
							if(campo.getText().length()==0){
								eseguiControllo = false;
								Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.campo_obbl)+" "+campo.getHint() , Toast.LENGTH_LONG).show();
								break;
							}
						}
					}
					
					if(eseguiControllo){

						String aggiunta = "";

						for(EditText campoAgg:aggiungiAUrl){
							// Backslash, dash and dot all become "/", so "1-2.3" turns into
							// "1/2/3". For fields whose hint contains "DATA" in any case, spaces
							// also become " / ".
							String testo = campoAgg.getText().toString().replace("\\", "/").replace("-", "/").replace(".", "/");
							if(campoAgg.getHint().toString().toUpperCase().contains("DATA"))
								testo= testo.replace(" ", " / ");

							// The tag is the _ID_CAMPO set when the field was built; fields left
							// empty add nothing.
							String id = (String) campoAgg.getTag();
							if(!testo.equals("")){
								aggiunta += "&c_" + id + "=" + Uri.encode(testo);
							}

						}


						lListener.onRegisterPressed(nome, cognome, mail, password, aggiunta);
					}
					
					
				}

			}
		});

		final String tipoURL;	

		// The flag picks which server definition of extra login fields is located.
		if(registraAMulti)
			tipoURL = "CAMPI_LOGIN_APP";
		else
			tipoURL = "CAMPI_LOGIN_EVENTO";
		Log.i("TIPO_URL", tipoURL);

		
		// FileFinder runs asynchronously; onPostExecute receives the located definition file, or
		// null.
		FileFinder fileFinder = new FileFinder(getActivity()){
			@Override
			protected void onPostExecute(File result) {
				super.onPostExecute(result);
				if(result!=null){
					try{
					LinearLayout layout = (LinearLayout) view.findViewById(R.id.registrazione_layout);
					WauXMLDomParser parser = new WauXMLDomParser(new FileInputStream(result));
					
					// For each item, reads its label, field id and required flag, each defaulting
					// to empty or false when missing.
					for(int i=0; i<parser.getItemsLength(); i++){
						Node itemNode = parser.getItem(parser.getItemIdByIndex(i));
						Node labelNode = parser.getChildWithName(itemNode, "_LABEL");
						String label = "";
						if(labelNode!=null)
							label = labelNode.getTextContent();
						
						Node idCampoNode = parser.getChildWithName(itemNode, "_ID_CAMPO");
						String idCampo = "";
						if(idCampoNode!=null)
							idCampo = idCampoNode.getTextContent();
	
						Node obbligatorioNode = parser.getChildWithName(itemNode, "_F_OBBLIGATORIO");
						Boolean obbligatorio = false;
						// Only the exact text "1" marks a field as required.
						if(obbligatorioNode!=null)
							obbligatorio = "1".equals(obbligatorioNode.getTextContent());
	
	
	
	
	
						// Items without a label produce no field at all, even if they are marked
						// required.
						if(!label.equals("")){
							EditText tv = new EditText(getActivity());
							// The hint is the decoded label; the required-field toast and the
							// "DATA" check both read it.
							tv.setHint(Html.fromHtml(label));
							LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
							// 10 pixels above and below each generated field.
							params.setMargins(0, 10, 0, 10);
	
							tv.setLayoutParams(params);
	
							tv.setTag(idCampo);
							tv.setGravity(Gravity.CENTER_HORIZONTAL);
	
							layout.addView(tv);
	
							aggiungiAUrl.add(tv);
	
							if(obbligatorio){
								campiObbligatori.add(tv);
							}
						}
					}
	
					if(dialog!=null)
						dialog.dismiss();
					}catch(Exception ex){
						if(dialog!=null)
							dialog.dismiss();
						ex.printStackTrace();
						
					}
				}
			}

		};
		fileFinder.execute(tipoURL);
		
		

		return view;
	}

	@Override
	public void onPause() {
		// dialog is created in onCreateView, so this relies on the view having been created before
		// any pause.
		if(dialog.isShowing())
			dialog.dismiss();
		super.onPause();
	}
}
