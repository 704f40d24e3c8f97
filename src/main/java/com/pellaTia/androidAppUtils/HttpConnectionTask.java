/*
 * Generic background GET on the Apache HttpClient: URLs are requested in turn, any non-OK status
 * or exception records a connection error and returns null, and otherwise the last response goes
 * to the subclass's processResponse.
 */
package com.pellaTia.androidAppUtils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.pellaTia.apptc20.utils.Constants;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public abstract class HttpConnectionTask<P> extends AsyncTask<String, Integer, P>
{

  protected Context     context;
  /**
   * False by default; subclasses or callers set it to have onPostExecute show a message for
   * status.
   */
  protected boolean               notityError = false;
  protected Constants.Status           status = Constants.Status.NO_ERROR;

  public HttpConnectionTask(Context context)
  {
    this.context = context;
  }

  
  @Override
  protected P doInBackground(String... urls)
  {
    P result = null;
    HttpResponse risposta = null;
    for (String urlRemota : urls)
    {
      try
      {
        // Only spaces are escaped; other characters in the URL pass through unchanged.
        urlRemota = urlRemota.replace(" ", "%20");
        Log.w("TEST", urlRemota);  
        HttpClient httpclient = new DefaultHttpClient();
        HttpGet getRequest = new HttpGet(urlRemota);
        risposta = httpclient.execute(getRequest);
        StatusLine statusLine = risposta.getStatusLine();
        if (statusLine.getStatusCode() == HttpStatus.SC_OK)
        {
          // An OK response stays in risposta and the loop moves on, so with several URLs only the
          // last response is processed; with no URLs processResponse receives null.
          continue;
        }
        risposta.getEntity().getContent().close();
        processException(new IOException(statusLine.getReasonPhrase()));
        return result;
      }
      catch (Exception e)
      {
        processException(e);
        return result;
      }
    }
    result = processResponse(risposta);
    return result;
  }

  
  protected void processException(Exception e)
  {
    Log.e("ERROR", "connect", e);
    status = Constants.Status.CONNECTION_ERROR;
  }

  
  protected abstract P processResponse(HttpResponse httpResponse);

  @Override
  protected void onPostExecute(P result)
  {
    super.onPostExecute(result);
    if (notityError)
      DisplayBackgroundErrorMessage.displayErrorMessage(context, status);
  }

}
