package com.pellaTia.androidAppUtils;

import android.content.Context;
import android.widget.Toast;

import com.pellaTia.apptc20.utils.Constants;

/**
 * Tells the user how a background download ended, with the message that Constants.messagesMap
 * gives for the status; a status without a message (NO_ERROR) shows nothing.
 */
public class DisplayBackgroundErrorMessage
{

  public static void displayErrorMessage(Context context, Constants.Status status)
  {
    if (context == null || status == null)
      return;
    Integer messaggio = Constants.messagesMap.get(status);
    if (messaggio != null)
      Toast.makeText(context, messaggio, Toast.LENGTH_LONG).show();
  }

}
