/*
 * Reads the XML reply of a UrlConnectionTask request, takes the text the parser finds for "action"
 * and "type", passes it to checkRisultato and returns it.
 */
package com.pellaTia.androidAppUtils;

import android.content.Context;

import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.InputStream;

import org.w3c.dom.Node;

public abstract class HttpInsertTask extends UrlConnectionTask<String>
{

  public HttpInsertTask(Context context)
  {
    super(context);
  }

  protected String processResponse(InputStream in)
  {
    String risultatoInviato = null;
    try
    {
      WauXMLDomParser parser = new WauXMLDomParser(in);
      Node attribute = parser.getAttributeWithName("action", "type");
      risultatoInviato = attribute.getTextContent();
      checkRisultato(risultatoInviato);
    }
    catch (Exception e)
    {
      // Errors go to handleException, not processException, so status stays NO_ERROR while the
      // result is null.
      ContainerActivity.handleException(e);
      risultatoInviato = null;
    }
    return risultatoInviato;
  }

  public abstract void checkRisultato(String risultato); 
  
}
