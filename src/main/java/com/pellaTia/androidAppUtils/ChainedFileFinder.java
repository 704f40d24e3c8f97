/*
 * FileFinder that also carries a previous File, set and read through plain accessors; its download
 * behaviour is unchanged.
 */
package com.pellaTia.androidAppUtils;

import android.content.Context;

import java.io.File;

public class ChainedFileFinder extends FileFinder
{
  private File prevFile;

  public ChainedFileFinder(Context context)
  {
    super(context);
  }
  
  public void setPrevFile(File prevFile)
  {
    this.prevFile = prevFile;
  }
  
  public File getPrevFile()
  {
    return prevFile;
  }
  
}
