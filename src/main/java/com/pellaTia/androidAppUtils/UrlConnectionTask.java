/*
 * Generic background GET on HttpURLConnection: the first URL is opened, its body handed to the
 * subclass's processResponse, and any failure recorded as a connection error with a null result.
 * onPostExecute shows a message for the recorded status when notityError is set.
 */
package com.pellaTia.androidAppUtils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.pellaTia.apptc20.utils.Constants;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public abstract class UrlConnectionTask<P> extends AsyncTask<String, Integer, P>
{

  protected Context     context;
  protected boolean               notityError = false;
  protected Constants.Status           status = Constants.Status.NO_ERROR;

  public UrlConnectionTask(Context context)
  {
    this.context = context;
  }
  
  @Override
  protected P doInBackground(String... urls)
  {
    P result = null;
    // only the first url is processed
    for (String urlRemota : urls)
    {
      try
      {
        // Only spaces are escaped; other characters pass through unchanged.
        urlRemota = urlRemota.replace(" ", "%20");
        Log.w("TEST", urlRemota);  
        URL url = new URL(urlRemota);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        try
        {
          // An HTTP error status makes getInputStream throw, so it is handled as a connection
          // error.
          InputStream in = new BufferedInputStream(urlConnection.getInputStream());
          result = processResponse(in);
        }
        finally
        {
          // Runs after processResponse returns, so subclasses must finish reading the stream
          // inside it.
          urlConnection.disconnect();
        }
        return result;
      }
      catch (Exception e)
      {
        processException(e);
        return null;
      }
    }
    return result;
  }

  
  protected void processException(Exception e)
  {
    Log.e("ERROR", "connect", e);
    status = Constants.Status.CONNECTION_ERROR;
  }

  
  protected abstract P processResponse(InputStream in);

  @Override
  protected void onPostExecute(P result)
  {
    super.onPostExecute(result);
    if (notityError)
      DisplayBackgroundErrorMessage.displayErrorMessage(context, status);
  }

}
