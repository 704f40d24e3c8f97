/*
 * Downloads a URL on a background thread with no local copy, handing the response stream to the
 * subclass's doWithInputStream and returning whatever Object it builds.
 */
package com.pellaTia.androidAppUtils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.pellaTia.apptc20.utils.UrlCreator;
import com.pellaTia.apptc20.utils.XmlUrlCreator;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public abstract class OnlyOnlineFinder extends AsyncTask<String, Void, Object>
{

  protected UrlCreator urlCreator;
  protected Context context;

  public OnlyOnlineFinder(Context context)
  {
    this.context = context;
    urlCreator = new XmlUrlCreator(context);
  }
  
  @Override
  protected Object doInBackground(String... params)
  {
    String urlRemota;
    // One parameter is a section name resolved by urlCreator; with two, the second is the URL and
    // the first is ignored.
    if (params.length<=1)
    {
      urlRemota = urlCreator.getRemoteUrl(params[0]);
    }
    else
    {
      urlRemota = params[1];
    }
    Object result=null;
    try
    {
      Log.w("FILEFINDER", "Scarico: " + urlRemota);
      result = downloadFile(urlRemota);
    }
    catch (Exception e)
    {
      processException(e);
    }
    return result;
  }
  
  
  protected Object downloadFile(String urlRemota) throws Exception
  {
    URL url = new URL(urlRemota);
    HttpURLConnection conn = (HttpURLConnection)url.openConnection();
    conn.setReadTimeout(15000); //milliseconds
    conn.setConnectTimeout(15000); // milliseconds
    int response = conn.getResponseCode();
    // Any status other than 200 yields null without reading the body; 15-second timeouts surface
    // as exceptions, logged in doInBackground with a null result.
    return (response==200)?doWithInputStream(conn.getInputStream()):null;
  }
  
  protected abstract Object doWithInputStream(InputStream inputStream);
  
  protected void processException(Exception e)
  {
    Log.e(getClass().getName(), e.getMessage(), e);
  }

}
