/*
 * Builds logo locations for a subject id: a remote URL looked up in XML parsers, and a local PNG
 * path. getRemoteUrl picks a lookup key based on whether idEvento names a real event (not null,
 * "appMULTI" or "0"). trovaurl then searches the primary parser, and falls back to the secondary
 * parser with a different key only when the primary has no item and a secondary exists. A found
 * Src is appended to the base address resource.
 */
package com.pellaTia.apptc20.utils;

import android.content.Context;
import android.text.Html;

import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;

import org.w3c.dom.Node;

/**
 * Classe deputata a gestire gli url dei loghi.
 */
public class LogoUrlCreator implements UrlCreator {
	private String idEvento;
	private String codApp;
	private WauXMLDomParser parserPrimario;
	private WauXMLDomParser parserSecondario;
	
	private Context context;

	public LogoUrlCreator(Context context, String idEvento, String codApp, WauXMLDomParser parserPrimario, WauXMLDomParser parserSecondario) {
		super();
		this.context = context;
		this.idEvento = idEvento;
		this.codApp = codApp;
		this.parserPrimario = parserPrimario;
		this.parserSecondario = parserSecondario;
	}

	@Override
	public String getRemoteUrl(String idSoggetto) {
		// For example, idEvento "12" and idSoggetto "5" give "LOGO_SPONSOR5#12", while a null
		// idEvento gives "LOGO_SOGGETTO_SESSION_FILE_NAME#" + codApp + "#5".
		String chiave = (idEvento != null && !"appMULTI".equals(idEvento) && !"0".equals(idEvento  )) ? "LOGO_SPONSOR"+idSoggetto+"#"+idEvento :  "LOGO_SOGGETTO_SESSION_FILE_NAME"+"#"+codApp+"#"+idSoggetto; 
		
		return trovaurl(idSoggetto, chiave);
	}
	
	/**
	 * Cerca un url nei parser
	 */
	private String trovaurl(String idSoggetto, String tag) {
		String url = null;
		String src;
		// Without a primary parser the result is null, even if a secondary parser exists.
		if (parserPrimario != null) {
			Node item = parserPrimario.getItem(tag);
			//Cerco l'url
			//Prima vedo dove cercare....
			if (item != null || parserSecondario == null) {
				src = (parserPrimario.getChildWithName(item, "Src") != null) ? parserPrimario.getChildWithName(item, "Src").getTextContent() : null;
			} else {
				//Sono in secondario 
				//Ottengo la chiave
				if (idEvento != null && !"appMULTI".equals(idEvento) && !"0".equals(idEvento)) {
					tag = idSoggetto;
				} else {
					tag = "LOGO_SPONSOR_SESSION_NAME"+codApp+"#"+idSoggetto;
				}
				item = parserSecondario.getItem(tag);
				src = (item != null) ? parserSecondario.getChildWithName(item, "Src").getTextContent() : null;
			}
			// Modifica l'url base solo se ce n'è uno, altrimenti resta null
			if (src != null) {
				url = context.getResources().getString(R.string.indirizzo) + Html.fromHtml(src).toString();
			}
		}
		return url;
	}

	@Override
	public File getFileForSezione(String idSoggetto) {
		// A null idEvento maps to the appMULTI folder, for example files/appMULTI/Logo_5.png.
		String localPath = context.getFilesDir().getAbsolutePath() + File.separator + ((idEvento == null) ? "appMULTI" : idEvento) + File.separator + "Logo_"+idSoggetto+ ".png";
		return new File(localPath);
	}


}
