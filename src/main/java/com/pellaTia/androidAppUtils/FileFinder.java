/*
 * Fetches a file on a background thread, returning a stored local copy when one exists and
 * otherwise downloading it over HTTP to that place. doInBackground resolves the URL and the file,
 * then calls the protected downloadFile, doWhenFileExists and processException, which subclasses
 * override. The task yields the File, or null on failure.
 */
package com.pellaTia.androidAppUtils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.pellaTia.apptc20.utils.UrlCreator;
import com.pellaTia.apptc20.utils.XmlUrlCreator;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileFinder extends AsyncTask<String, Void, File>
{

  /**
   * Resolves section names to remote URLs and local files; the last constructor lets a caller
   * supply its own.
   */
  protected UrlCreator urlCreator;
  protected Context context;

  public FileFinder(Context context)
  {
    this.context = context;
    urlCreator = new XmlUrlCreator(context);
  }
  
  public FileFinder(Context context, String pass)
  {
    this.context = context;
    urlCreator = new XmlUrlCreator(context,pass);
  }
  
  public FileFinder(Context context, UrlCreator urlCreator)
  {
    this.context = context;
    this.urlCreator = urlCreator;
  }
  
  @Override
  protected File doInBackground(String... params)
  {
    String urlRemota;
    File fileLocale;
    // One parameter is a section name, resolved through urlCreator; two parameters are a local
    // path then a URL, so params must hold at least one value.
    if (params.length<=1)
    {
      urlRemota = urlCreator.getRemoteUrl(params[0]);
      fileLocale = urlCreator.getFileForSezione(params[0]);
    }
    else
    {
      urlRemota = params[1];
      fileLocale = new File(params[0]);
    }
    // A file already on disk is returned as is, with no download and no doWhenFileExists call.
    if ((fileLocale != null) && fileLocale.exists())
    {
      Log.w("FILEFINDER", "Preso il file: " + urlRemota + " da: " + fileLocale.toString());
    }
    else
    {
      try
      {
        Log.w("FILEFINDER", "Scarico il file: " + urlRemota + " in: " + fileLocale.toString());
        downloadFile(fileLocale, urlRemota);
        doWhenFileExists(fileLocale);
      }
      catch (Exception e)
      {
        processException(e);
        // A null file from urlCreator also ends here, since the log line before the download
        // throws on it.
        fileLocale = null;
      }
    }
    return fileLocale;
  }

  /**
   * Hook run only after a fresh download succeeds; empty here.
   */
  protected void doWhenFileExists(File fileLocale)
  {

  }

  protected void downloadFile(File fileLocale, String urlRemota) throws Exception
  {
    URL url = new URL(urlRemota);
    Log.w(this.getClass().toString(), "connessione a url: " + urlRemota);
    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

    try
    {
      InputStream in = new BufferedInputStream(urlConnection.getInputStream());
      File dir = fileLocale.getParentFile();
      dir.mkdirs();
      // Written beside the file and put in its place once whole, so a failed download leaves an
      // earlier copy as it was.
      File parziale = new File(fileLocale.getPath() + ".part");
      FileOutputStream fos = new FileOutputStream(parziale);
      try
      {
        byte[] buffer = new byte[1024];
        int numRead;
        while ((numRead = in.read(buffer)) != -1)
        {
          fos.write(buffer, 0, numRead);
        }
        fos.close();
        parziale.renameTo(fileLocale);
      }
      catch (Exception e)
      {
        // If reading or closing fails, the partial file is removed so it is not reused as a
        // cached copy.
        try
        {
          fos.close();
        }
        finally
        {
          parziale.delete();
        }
        throw e;
      }
    }
    finally
    {
      // Runs whether the copy succeeded or threw, freeing the connection before any exception
      // reaches doInBackground.
      urlConnection.disconnect();
    }
  }

  protected void processException(Exception e)
  {
    Log.e(getClass().getName(), e.getMessage(), e);
  }

}
