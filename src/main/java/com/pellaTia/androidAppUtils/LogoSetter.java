/*
 * Loads a logo image into an ImageView through two chained downloads. The first FileFinder gets a
 * section XML file; its onPostExecute, on the main thread, parses resource lists out of it, builds
 * a LogoUrlCreator from them and starts a second FileFinder that fetches the image for idSoggetto
 * and decodes it into the view.
 */
package com.pellaTia.androidAppUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.utils.LogoUrlCreator;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.FileInputStream;

import org.w3c.dom.NodeList;

public class LogoSetter
{
  private Context context;
  private String  idEvento;
  private String  codApp;
  
  /**
   * Shared by every set call on this instance and overwritten by each completed first stage.
   */
  private WauXMLDomParser     parserPrimario = null;
  private WauXMLDomParser     parserSecondario = null;

  public LogoSetter(Context context, String idEvento, String codApp)
  {
    super();
    this.context = context;
    this.idEvento = idEvento;
    this.codApp = codApp;
  }

  public void set(final String idSoggetto, final ImageView img)
  {
    String sectionName; 
    // A set idEvento other than "appMULTI" or "0" selects HOME; null or either of those two values
    // selects MULTIApp.
    if ((idEvento != null) && !"appMULTI".equals(idEvento) && !"0".equals(idEvento))
    {
      sectionName = "HOME";
    }
    else
    {
      sectionName = "MULTIApp";
    }
    final String sezione=sectionName;
    (new FileFinder(context)
    {

      @Override
      protected void onPostExecute(File result)
      {
        super.onPostExecute(result);
        try
        {
          if (result != null)
          {
            WauXMLDomParser parser = new WauXMLDomParser(new FileInputStream(result));
            if (sezione.equals("MULTIApp"))
            {
              // MULTIApp has a single Resources list, so both parsers read the same nodes.
              NodeList risorseSponsor = parser.getDirectChildChildNodes("Resources");
              WauXMLDomParser parserRisorse = new WauXMLDomParser(risorseSponsor, null, null, null);
              parserPrimario = parserRisorse;
              parserSecondario = parserRisorse;
            }
            else
            {
              NodeList risorseEvento = parser.getDirectChildChildNodes("RisorseEvento");
              parserSecondario = new WauXMLDomParser(risorseEvento, null, null, null);
              NodeList risorseSponsor = parser.getDirectChildChildNodes("RisorseSponsor");
              parserPrimario = new WauXMLDomParser(risorseSponsor, null, null, null);
            }
            
            // Assigns the outer task's inherited urlCreator field, then hands it to the inner
            // task's constructor.
            urlCreator = new LogoUrlCreator(context, idEvento,codApp, parserPrimario, parserSecondario);
            (new FileFinder(context, urlCreator)
            {
              @Override
              protected void onPostExecute(File result)
              {
                super.onPostExecute(result);
                // A null file leaves the image as it was; a file BitmapFactory cannot decode gives
                // a null bitmap, which is still set on the view.
                if (result != null)
                {
                  Bitmap bmp = BitmapFactory.decodeFile(result.getAbsolutePath());
                  img.setImageBitmap(bmp);
                }

              }
            }).execute(idSoggetto);
          }
        }
        catch (Exception e)
        {
          ContainerActivity.handleException(e);
        }

      }
    }).execute(sectionName);

  }

}
