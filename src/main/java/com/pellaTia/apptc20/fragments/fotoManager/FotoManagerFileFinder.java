/*
 * Downloads a remote file into local storage on a background thread and passes the File, or null
 * on failure, to AsyncTask callers. doInBackground takes the URL and destination either from
 * FotoManagerUrlGetter, given one section key, or from an explicit path and URL pair. downloadFile
 * then writes the body of an HTTP GET into that file.
 */
package com.pellaTia.apptc20.fragments.fotoManager;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class FotoManagerFileFinder extends AsyncTask<String, Void, File>{

	protected Context context;
	
	public FotoManagerFileFinder(Context context){
		this.context = context;
	}

	@Override
	protected File doInBackground(String... params) {
		String urlRemota;
		File fileLocale; 
		// With one argument, the argument is a section key such as "R#12", resolved to both URL
		// and file; with two, params[0] is the local path and params[1] the URL.
		if (params.length <= 1){
			urlRemota = FotoManagerUrlGetter.getRemoteUrl(context, params[0]);
			fileLocale = FotoManagerUrlGetter.getFileForSezione(context, params[0]);
		}
		else {
			urlRemota = params[1];
			fileLocale = new File(params[0]);
		}
		try {
			Log.w("FILEFINDER", "Scarico il file: " + urlRemota + " in: " + fileLocale.toString());
			downloadFile(fileLocale, urlRemota);
		} catch (Exception e) {
			processException(e);
			fileLocale = null;
		}
		return fileLocale;
	}
	
	private void downloadFile(File file, String remoteFileUrl) throws Exception{

		URI url = new URI(remoteFileUrl);
		Log.w(this.getClass().toString(), "connessione a url: " + remoteFileUrl);
		HttpClient httpclient = new DefaultHttpClient();
		// Prepare a request object
		HttpGet httpget = new HttpGet(url); 
		// Execute the request
		HttpResponse response = httpclient.execute(httpget);
		StatusLine statusLine = response.getStatusLine();
		// A status other than OK closes the response body and only logs the reason phrase; nothing
		// is written to the file.
		if (statusLine.getStatusCode() != HttpStatus.SC_OK) {
			response.getEntity().getContent().close();
			processException(new IOException(statusLine
					.getReasonPhrase()));
		} else {
			Log.i("DOWNLOAD", "processResponse "
					+ file.getAbsolutePath());
			file.getParentFile().mkdirs();
			FileOutputStream writeFile = new FileOutputStream(file);
			response.getEntity().writeTo(writeFile);
			writeFile.close();
		}
	}
	
	private void processException(Exception e){
		Log.e(this.getClass().getName(), e.getMessage(), e);
	}

}
