/*
 * Shows a help image for an app section in a title-less dialog. creaDialogHelp builds the dialog
 * and starts an HTTP download of the image, whose URL getUrl composes from the event, section and
 * sub-section. The dialog is shown straight away. When the download ends, the image or a fallback
 * icon is set and the help is recorded as seen.
 */
package com.pellaTia.apptc20.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.pellaTia.androidAppUtils.HttpConnectionTask;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;

import java.io.InputStream;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

public class GestoreHelp {

	private static String getUrl(String idEvento,String sezione,String sottoSezione,Context context){
		String rv;
		rv=context.getResources().getString(R.string.indirizzo);
		String model;
		// An event id that is null, "appMULTI" in any case, or "0" selects app-wide help: model
		// HELP_APP, ph HELP_APP_FILE and _ID_ANDROID set to the package name. Any other id selects
		// event help with IdEvento. For example, id 42, section 1, sub-section 2 and an Italian
		// locale give
		// model.do?model=HELP&fun=getFile&ph=HELP_FILE&OsDevice=IOS&...&TipoSezione=1&nSottosezione=2&IdEvento=42&Lingua=ITA.
		if(idEvento==null||"appMULTI".equalsIgnoreCase(idEvento)||"0".equals(idEvento))
			model="HELP_APP";
		else
			model="HELP";
		String ph;
		if(idEvento==null||"appMULTI".equalsIgnoreCase(idEvento)||"0".equals(idEvento))
			ph="HELP_APP_FILE";
		else
			ph="HELP_FILE";
		String idKey;
		if(idEvento==null||"appMULTI".equalsIgnoreCase(idEvento)||"0".equals(idEvento))
			idKey="_ID_ANDROID";
		else
			idKey="IdEvento";
		String idValue;
		if(idEvento==null||"appMULTI".equalsIgnoreCase(idEvento)||"0".equals(idEvento))
			idValue=context.getPackageName();
		else
			idValue=idEvento;
		rv+="model.do?model="+model+"&fun=getFile&ph="+ph+"&OsDevice=IOS&TipoDevice="+context.getResources().getString(R.string.devicePerHelp)+"&TipoSezione="+sezione+"&nSottosezione="+sottoSezione+"&"+idKey+"="+idValue+"&Lingua="+Locale.getDefault().getISO3Language().toUpperCase();
		if(idValue==context.getPackageName()){}
			return rv;
	}
	public static void creaDialogHelp(String idEvento,final  Context context,String sezione,String sottoSezione) {
		final Dialog alertDialog = new Dialog(context);
		alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = alertDialog.getLayoutInflater();
		View view = inflater.inflate(R.layout.layout_help_dialog, null);
		final ImageView iv=(ImageView)view.findViewById(R.id.help_iv);
		new HttpConnectionTask<Bitmap>(context) {
			@Override
			protected Bitmap processResponse(HttpResponse response) {
				HttpEntity entity = response.getEntity();
				if (entity != null){
					InputStream inputStream;
					try {
						inputStream = entity.getContent();
					
					// RGB_565 uses two bytes per pixel instead of four for ARGB_8888, halving the
					// bitmap's memory, at the cost of transparency.
					BitmapFactory.Options o=new BitmapFactory.Options();
					o.inPreferredConfig=Bitmap.Config.RGB_565;
					Bitmap bitmap=BitmapFactory.decodeStream(inputStream,null,o);
					if (inputStream != null) 
					    inputStream.close();
					entity.consumeContent();
					
					return bitmap;
					} catch (Exception e) {
						// Any read or decode error is reported and the task yields null, which
						// leads to the fallback icon.
						ContainerActivity.handleException(e);
					} 
				}
				return null;
			}
			@Override
			protected void onPostExecute(Bitmap result) {
				super.onPostExecute(result);
				if(result!=null)
				iv.setImageBitmap(result);
				else
				iv.setImageDrawable(context.getResources().getDrawable(R.drawable.informazioni));
				// The seen flag is written whether or not the image arrived.
				SharedPreferences prefs=context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor=prefs.edit();
				editor.putBoolean("com.pellaTia.apptc20.VISTOHELPAPP", true);
				editor.commit();
			}
		}.execute(getUrl(idEvento, sezione, sottoSezione, context));
		// Tapping anywhere on the content dismisses the dialog.
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				alertDialog.cancel();
			}
		});
		alertDialog.setContentView(view);
        // A transparent window background leaves only the help layout visible.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        alertDialog.show();
	}

}
