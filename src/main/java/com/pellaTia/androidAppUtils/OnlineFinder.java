/*
 * Variant of FileFinder that always tries the network first, so a stored file is refreshed on
 * every run and used only when the download fails.
 */
package com.pellaTia.androidAppUtils;

import android.content.Context;
import android.util.Log;

import com.pellaTia.apptc20.datafetch.DataFetcher;

import java.io.File;
import java.io.UnsupportedEncodingException;

public class OnlineFinder extends FileFinder
{

  public OnlineFinder(Context context)
  {
    super(context);
  }

  @Override
  protected File doInBackground(String... params)
  {
    String urlRemota;
    File fileLocale;
    if (params.length<=1)
    {
      urlRemota = urlCreator.getRemoteUrl(params[0]);
      fileLocale = urlCreator.getFileForSezione(params[0]);
    }
    else
    {
      // With "RICEVI_MESSAGGI" and a second value, the URL from urlCreator gets the encoded second
      // value appended; an encoding failure drops the appended part.
      if (params[0].compareTo("RICEVI_MESSAGGI")==0)
      {
        try
        {
          urlRemota = urlCreator.getRemoteUrl(params[0]) + DataFetcher.encodeURIComponent(params[1]);
        }
        catch (UnsupportedEncodingException e)
        {
          urlRemota = urlCreator.getRemoteUrl(params[0]);
          e.printStackTrace();
        }
        fileLocale = urlCreator.getFileForSezione(params[0]);
      }
      else
      {
        urlRemota = params[1];
        fileLocale = new File(params[0]);
      }
    }
    try
    {
      Log.w("FILEFINDER", "Scarico il file: " + urlRemota + " in: " + fileLocale.toString());
      downloadFile(fileLocale, urlRemota);
      // Unlike FileFinder, the hook also runs on the fallback path below, though it is empty here.
      doWhenFileExists(fileLocale);
    }
    catch (Exception e)
    {
      // download failed: fall back to a previously stored copy if there is one
      if (fileLocale.exists())
      {
        Log.w("FILEFINDER", "Preso il file: " + urlRemota + " da: " + fileLocale.toString());
        doWhenFileExists(fileLocale);
      }
      else
      {
        processException(e);
        fileLocale = null;
      }
    }
    return fileLocale;
  }

  @Override
  protected void doWhenFileExists(File fileLocale)
  {
  }
}
