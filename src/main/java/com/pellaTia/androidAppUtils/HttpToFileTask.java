package com.pellaTia.androidAppUtils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Writes the response body to fileName inside dirPath and then hands the file to doWithFile on the
 * UI thread.
 */
public abstract class HttpToFileTask extends UrlConnectionTask<File>
{
  protected final String dirPath;
  protected final String fileName;

  public HttpToFileTask(String dirPath, String fileName, Context context, boolean notityError)
  {
    super(context);
    this.fileName = fileName;
    this.dirPath = dirPath;
    this.notityError = notityError;
    Log.i("DOWNLOAD","inizializzato " + fileName);
  }

  
  
  protected File processResponse(InputStream in)
  {
    Log.i("DOWNLOAD","processResponse " + this.fileName);
    FileOutputStream fos = null;
    // If the file cannot be created or written, df may still be non-null and point to a missing
    // file or to the earlier copy.
    File df = null;
    try
    {
      File dir = new File(dirPath);
      // Creates missing folders so the output stream can open the file.
      dir.mkdirs();
      df = new File(dir, fileName);
      // Written aside and then put in place, so that whoever reads the earlier copy meanwhile (a
      // FileFinder's caller) never meets a partial file.
      File parziale = new File(dir, fileName + ".part");
      fos = new FileOutputStream(parziale);
      byte[] buffer = new byte[1024];
      int numRead;
      while ((numRead = in.read(buffer)) != -1)
      {
        fos.write(buffer, 0, numRead);
      }
      fos.close();
      parziale.renameTo(df);
    }
    catch (FileNotFoundException e)
    {
      processException(e);
    }
    catch (IOException e)
    {
      processException(e);
    }
    finally
    {
      // The input stream is always closed here, even though the caller's connection is
      // disconnected separately.
      if (in != null)
        try
        {
          in.close();
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
    }
    return df;
  }

  @Override
  protected void onPostExecute(File file)
  {
    super.onPostExecute(file);
    try
    {
      // Errors from the subclass are logged and recorded through processException instead of
      // reaching the UI thread.
      doWithFile(file);
    }
    catch (Exception e)
    {
      processException(e);
    }
  }

  protected abstract void doWithFile(File file) throws Exception;
}
