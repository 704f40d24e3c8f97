/*
 * Builds a dialog where the user picks an availability state and a location from two spinners.
 * create() inflates the layout and starts an OnlineFinder for "STATO_UTENTE", whose result file
 * preselects both spinners. OK stores the availability in preferences, closes the dialog and sends
 * a CAMBIO_STATO request that encodes both choices as 0/1 parameters. Cancel only closes the
 * dialog.
 */
package com.pellaTia.apptc20.social;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;

import com.pellaTia.androidAppUtils.HttpConnectionTask;
import com.pellaTia.androidAppUtils.OnlineFinder;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.utils.XmlUrlCreator;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class StatoDialogBuilder extends AlertDialog.Builder {

	/**
	 * This holds the dialog from the latest create() call; both buttons close it.
	 */
	private AlertDialog base;
	private View view;
	private Context context;

	public StatoDialogBuilder(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * Each call builds a new dialog and a new view and starts another status lookup, so the
	 * buttons act on the most recent dialog.
	 */
	public AlertDialog create() {
		base = super.create();
		LayoutInflater inflater = base.getLayoutInflater();
		view = inflater.inflate(R.layout.stato_dialog_layout, null);
		final Spinner sp_stato = (Spinner) view
				.findViewById(R.id.spinner_stato);
		final Spinner sp_posizione = (Spinner) view
				.findViewById(R.id.spinner_sede);
		
		OnlineFinder task = new OnlineFinder(context) {

			@Override
			protected void onPostExecute(File result) {
				super.onPostExecute(result);
				try {
					if (result != null) {
						WauXMLDomParser p = new WauXMLDomParser(
								new FileInputStream(result));
						Node n;
						// The value of _F_ONLINE is used directly as the spinner index, so the
						// spinner's item order must follow the server's codes.
						if ( (n = p.getDirectChild("_F_ONLINE")) != null){
							sp_stato.setSelection(Integer.parseInt(n.getTextContent()));
						}
						if( (n = p.getDirectChild("_F_SEDE")) != null){
								// A _F_SEDE of "0" selects item 1, and any other value selects
								// item 0.
								sp_posizione.setSelection(n.getTextContent().equals("0") ? 1 : 0	);
						}
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
				} catch (SAXException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};
		task.execute(new String[]{"STATO_UTENTE"});

		Button cancelBtn = (Button) view.findViewById(R.id.cancelButton);
		Button okBtn = (Button) view.findViewById(R.id.okButton);
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String stato = (String) sp_stato.getSelectedItem();

				// caching dei preferences e setting del nuovo stato
				SharedPreferences prefs = context.getSharedPreferences(
						"com.pellaTia.apptc20", Context.MODE_PRIVATE);
				String idEvento = prefs.getString(
						"com.pellaTia.apptc20.ID_EVENTO", "");
				SharedPreferences.Editor ed = prefs.edit();
				// The user counts as available unless the chosen label contains "non" in any case;
				// for example, "Non disponibile" stores false.
				ed.putBoolean("com.pellaTia.apptc20.STATO_DISP"
						+ idEvento, stato.toLowerCase().contains("non") ? false
						: true);
				ed.commit();

				// The dialog closes before the request is sent; the request then runs in the
				// background.
				StatoDialogBuilder.this.base.cancel();
				String posizione = (String) sp_posizione.getSelectedItem();
				// caching finito
				String url = (new XmlUrlCreator(
						StatoDialogBuilder.this.context
								))
						.getRemoteUrl("CAMBIO_STATO")
						+ "&_F_ONLINE="
						+ (stato.toUpperCase().contains("NON") ? "1" : "0")+"&_F_SEDE="+
						(posizione.toUpperCase().contains("non".toUpperCase()) ? "0" : "1");
				// richiesta 
				new HttpConnectionTask<String>(context) {
					@Override
					protected String processResponse(HttpResponse response) {
						String result;
						try {
							// The result is the type attribute of the response's action element;
							// any exception while reading it gives "error".
							WauXMLDomParser wauxml = new WauXMLDomParser(response.getEntity().getContent());
							Node type = wauxml.getDirectChildAttribute("action", "type");
							result = type.getTextContent();
						} catch (Exception e) {
							e.printStackTrace();
							result = "error";
						}
						return result;
					}
					@Override
					protected void onPostExecute(String result) {
						super.onPostExecute(result);
					}
				}.execute(url); 
			}
		});
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				base.cancel();
			}
		});
		base.setView(view);
		return base;
	}

}
