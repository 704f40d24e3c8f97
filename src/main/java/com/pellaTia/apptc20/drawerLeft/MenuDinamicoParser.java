/*
 * Builds the drawer-menu entries from the XML menu items held by a WauXMLDomParser.
 * interpretaXMLMenu asks the parser to sort the items on _N_ORD and then reads each item's child
 * elements as text. It maps the _IMMAGINE keyword to a bundled drawable and the _COD_SEZIONE
 * keyword to a TipoSezione, then creates one Sezione for each recognised code. The Context given
 * at construction is the only shared state and serves every string and drawable lookup. Items with
 * an unknown section code are logged and dropped, while an unknown icon keyword is only logged.
 */
package com.pellaTia.apptc20.drawerLeft;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.Log;

import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.drawerLeft.Sezione.TipoSezione;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MenuDinamicoParser {

	/**
	 * Dereferenced on every resource lookup, so it must be non-null whenever a lookup is reached.
	 */
	private Context context;
	
	public MenuDinamicoParser(Context context) {
		super();
		this.context = context;
	}

	
	/**
	 * Returns the optional back entry first, then one Sezione per item with a known code, in the
	 * order the items are read. Example: with isMulti true and items coded HOME, FOO and WEB, the
	 * list holds back, HOME and WEB, which is three entries. The sort settings are applied to the
	 * caller's parser, so they persist on it after the call.
	 */
	public List<Sezione> interpretaXMLMenu(WauXMLDomParser domParser, boolean isMulti){
		
		List<Sezione> sezioni=new ArrayList<Sezione>();
		
		// In multi mode a fixed INDIETRO entry is added before any item is read, with id, help and
		// collapse values all "0", so it stays at index 0.
		if (isMulti)
			sezioni.add(new Sezione(context.getResources().getString(R.string.tornaApp), 
					context.getResources().getDrawable(R.drawable.back_pieno), 
					TipoSezione.INDIETRO, "0","0","0"));
		
		// Sorting is requested before the items are read by index, so the menu order is driven by
		// _N_ORD.
		domParser.setSortingFields(new String[] { "_N_ORD" });
		domParser.sort();
		
		for (int i=0; i<domParser.getItemsLength(); i++){
			Node n=domParser.getItems().item(i);
			
			// elementTextContent turns an absent child into "", so none of these strings is null.
			String codiceSezione=elementTextContent(domParser.getChildWithName(n,"_COD_SEZIONE")); 
			// The name is HTML-decoded, so entities become plain characters. An absent or empty
			// _V_NOME gives "", which triggers the default-name fallbacks further down.
			String nome= Html.fromHtml(elementTextContent(domParser.getChildWithName(n,"_V_NOME"))).toString(); 
			String immagine=elementTextContent(domParser.getChildWithName(n,"_IMMAGINE")); 
			String idSezioneEvento=elementTextContent(domParser.getChildWithName(n,"_ID_SEZIONE_EVENTO")); 
			String url= elementTextContent(domParser.getChildWithName(n,"_URL"));
			
			String f_link_esterni=elementTextContent(domParser.getChildWithName(n,"_F_LINK_ESTERNI"));
			String f_collass=elementTextContent(domParser.getChildWithName(n,"_F_CATEGORIE_COLLASSABILI"));
			String f_help=elementTextContent(domParser.getChildWithName(n,"_F_HELP"));
			// Joins the two flags with '#'. For example, "S" and "N" give "S#N", and two absent
			// elements give "#". Only DOCUMENTI sections receive this value.
			String paramDocumenti = elementTextContent(domParser.getChildWithName(n,"_V_F_ATTIONLINE"))+"#"+
									elementTextContent(domParser.getChildWithName(n,"_V_F_EPOSTER"));
			
			//xml programma cartaceo (colori dei pulsanti e pulsanti della sezione)
			NodeList coloriBottoni=null;
			// Each of the Colori and PulsantiProgramma child lists stays null when its element is
			// absent. Only PROGRAMMA_CARTACEO sections use them.
			Node node=domParser.getChildWithName(n,"Colori");
			if (node!=null)
				coloriBottoni=node.getChildNodes();
			
			NodeList pulstanti=null;
			node=domParser.getChildWithName(n,"PulsantiProgramma");
			if (node!=null)
				pulstanti=node.getChildNodes();

			// The icon keyword is matched case-insensitively, and the first matching branch wins.
			// FOTO_MANAGER alone is compared with exact case. Several keywords share one drawable,
			// for example ESPOSITORI resolves to documenti. An unknown or empty keyword leaves
			// icona null, logs an error, and processing continues, so a section-specific fallback
			// below may still supply an icon.
			Drawable icona=null;
			
			if ("HOME".equalsIgnoreCase(immagine))
				icona=context.getResources().getDrawable(R.drawable.home);
			else
			if ("BACK".equalsIgnoreCase(immagine))
				icona=context.getResources().getDrawable(R.drawable.back_pieno);
			else
			if ("C2C".equalsIgnoreCase(immagine))
				icona=context.getResources().getDrawable(R.drawable.c2c);
			else
			if ("CUFFIE".equalsIgnoreCase(immagine))
				icona=context.getResources().getDrawable(R.drawable.cuffie);
			else
			if ("DOCUMENTI".equalsIgnoreCase(immagine))
				icona=context.getResources().getDrawable(R.drawable.documenti);
			else
			if ("EPOSTER".equalsIgnoreCase(immagine))
				icona=context.getResources().getDrawable(R.drawable.eposter);
			else
			if ("ESPOSITORI".equalsIgnoreCase(immagine))
				icona=context.getResources().getDrawable(R.drawable.documenti);
			else
			if ("INFORMAZIONI".equalsIgnoreCase(immagine))
				icona=context.getResources().getDrawable(R.drawable.informazioni);
			else
			if ("LIBRO".equalsIgnoreCase(immagine))
				icona=context.getResources().getDrawable(R.drawable.libro);
			else
			if ("LIVE".equalsIgnoreCase(immagine))
				icona=context.getResources().getDrawable(R.drawable.live);
			else
			if ("LUOGHI".equalsIgnoreCase(immagine))
				icona=context.getResources().getDrawable(R.drawable.luoghi);
			else
			if ("MICROFONO".equalsIgnoreCase(immagine))
				icona=context.getResources().getDrawable(R.drawable.microfono);
			else
			if ("OROLOGIO".equalsIgnoreCase(immagine))
				icona=context.getResources().getDrawable(R.drawable.orologio);
			else
			if ("PROGRAMMA".equalsIgnoreCase(immagine))
				icona=context.getResources().getDrawable(R.drawable.programma);
			else
			if ("STAND".equalsIgnoreCase(immagine))
				icona=context.getResources().getDrawable(R.drawable.stand);
			else
			if ("STELLA".equalsIgnoreCase(immagine))
				icona=context.getResources().getDrawable(R.drawable.stella);
			else
			if ("TELECAMERA".equalsIgnoreCase(immagine))
				icona=context.getResources().getDrawable(R.drawable.telecamera);
			else
			if ("CHAT".equalsIgnoreCase(immagine))
				icona=context.getResources().getDrawable(R.drawable.chat);
			else
			if ("HELP".equalsIgnoreCase(immagine))
				icona=context.getResources().getDrawable(R.drawable.help);
			else
			if ("FOTOCAMERA".equalsIgnoreCase(immagine)||("FOTO_MANAGER".equals(immagine)))
				icona=context.getResources().getDrawable(R.drawable.fotocamera);
			else
			if ("UTENTE".equalsIgnoreCase(immagine))
				icona=context.getResources().getDrawable(R.drawable.utente);
			else
			if ("ALLEGATO".equalsIgnoreCase(immagine))
				icona=context.getResources().getDrawable(R.drawable.allegato);
			else
			if ("CALENDARIO".equalsIgnoreCase(immagine))
				icona=context.getResources().getDrawable(R.drawable.calendar);
			else
			if ("CARRELLO".equalsIgnoreCase(immagine))
				icona=context.getResources().getDrawable(R.drawable.carrello);
			else
			if ("CONFERENZA".equalsIgnoreCase(immagine))
				icona=context.getResources().getDrawable(R.drawable.conference);
			else
			if ("EDITA".equalsIgnoreCase(immagine))
				icona=context.getResources().getDrawable(R.drawable.document);
			else
			if ("FORMAZIONE".equalsIgnoreCase(immagine))
				icona=context.getResources().getDrawable(R.drawable.formazione);
			else
			if ("INGRANAGGI".equalsIgnoreCase(immagine))
				icona=context.getResources().getDrawable(R.drawable.gear);
			else
			if ("GRAFFETTA".equalsIgnoreCase(immagine))
				icona=context.getResources().getDrawable(R.drawable.graffetta);
			else
			if ("IDEA".equalsIgnoreCase(immagine))
				icona=context.getResources().getDrawable(R.drawable.idea);
			else
			if ("IMPOSTAZIONI".equalsIgnoreCase(immagine))
				icona=context.getResources().getDrawable(R.drawable.impostazioni);
			else
			if ("INTERNET".equalsIgnoreCase(immagine))
				icona=context.getResources().getDrawable(R.drawable.internet);
			else
			if ("LUCCHETTO".equalsIgnoreCase(immagine))
				icona=context.getResources().getDrawable(R.drawable.lucchetto);
			else
			if ("MEMBRO".equalsIgnoreCase(immagine))
				icona=context.getResources().getDrawable(R.drawable.member);
			else
			if ("MUSEO".equalsIgnoreCase(immagine))
				icona=context.getResources().getDrawable(R.drawable.musei);
			else
			if ("IMPOSTAZIONI".equalsIgnoreCase(immagine))
				icona=context.getResources().getDrawable(R.drawable.impostazioni);
			else
			if ("GENTE".equalsIgnoreCase(immagine))
				icona=context.getResources().getDrawable(R.drawable.people);
			else
			if ("PRESENTAZIONE".equalsIgnoreCase(immagine))
				icona=context.getResources().getDrawable(R.drawable.presentazione);
			else
			if ("PIN".equalsIgnoreCase(immagine))
				icona=context.getResources().getDrawable(R.drawable.pushpin);
			else
			if ("QRCODE".equalsIgnoreCase(immagine))
				icona=context.getResources().getDrawable(R.drawable.qrcode);
			else
			if ("STRUMENTI".equalsIgnoreCase(immagine))
				icona=context.getResources().getDrawable(R.drawable.strumenti);
			else
			if ("PELLICOLA".equalsIgnoreCase(immagine))
				icona=context.getResources().getDrawable(R.drawable.video);
			else
			if ("CIAK".equalsIgnoreCase(immagine))
				icona=context.getResources().getDrawable(R.drawable.video2);
			else
			if ("BANDIERA".equalsIgnoreCase(immagine))
				icona=context.getResources().getDrawable(R.drawable.bandiera);
			else
			if ("TELEVOTER".equalsIgnoreCase(immagine))
				icona=context.getResources().getDrawable(R.drawable.televoter);
			else
				Log.e(getClass().getName(),"Tipo icona non conosciuto: "+immagine);

			// s stays null only on the unknown-code branch, which skips the add with continue, so
			// a null is never added to sezioni.
			Sezione s = null;
			
			// HOME always takes the localized Home string and ignores _V_NOME. The other known
			// codes keep the XML name unless it is empty, and most of them fall back to a per-type
			// icon when none was resolved.
			if ("HOME".equalsIgnoreCase(codiceSezione)) {
				nome=context.getResources().getString(R.string.Home); 
				if (icona==null) icona=context.getResources().getDrawable(R.drawable.home);
				s=new Sezione(nome, icona, TipoSezione.HOME, idSezioneEvento,f_help,f_collass);
			}
			else
			if ("DOCUMENTI".equalsIgnoreCase(codiceSezione)) {
				// Besides name and icon, DOCUMENTI carries the URL and the '#'-joined document
				// flags as param2.
				if (nome.equals("")) nome=context.getResources().getString(R.string.Documenti);
				if (icona==null) icona=context.getResources().getDrawable(R.drawable.documenti);
				s=new Sezione(nome, icona,TipoSezione.DOCUMENTI, idSezioneEvento,f_help,f_collass);
				s.setUrl(url);
				s.setParam2(paramDocumenti);
			}
			else
			if ("INFORMAZIONI".equalsIgnoreCase(codiceSezione)) {
				if (nome.equals("")) nome=context.getResources().getString(R.string.Informazioni);
				if (icona==null) icona=context.getResources().getDrawable(R.drawable.informazioni);
				s=new Sezione(nome,icona,TipoSezione.INFORMAZIONI, idSezioneEvento,f_help,f_collass);
			}
			else
			if ("LUOGHI".equalsIgnoreCase(codiceSezione)) {
				if (nome.equals("")) nome=context.getResources().getString(R.string.Luoghi); 
				if (icona==null) icona=context.getResources().getDrawable(R.drawable.luoghi);
				s=new Sezione(nome,icona,TipoSezione.LUOGHI, idSezioneEvento,f_help,f_collass);
			}
			else
			if ("PROGRAMMA".equalsIgnoreCase(codiceSezione)) {
				if (nome.equals("")) nome=context.getResources().getString(R.string.Programma);
				if (icona==null) icona=context.getResources().getDrawable(R.drawable.programma);
				s=new Sezione(nome,icona,TipoSezione.PROGRAMMA, idSezioneEvento,f_help,f_collass);
			}
			else 
			if ("ESPOSITORI".equalsIgnoreCase(codiceSezione)) {
				if (nome.equals("")) nome=context.getResources().getString(R.string.Espositori);
				if (icona==null) icona=context.getResources().getDrawable(R.drawable.espositori);
				s=new Sezione(nome,icona,TipoSezione.ESPOSITORI, idSezioneEvento,f_help,f_collass);
				// The fallback here is the espositori drawable, whereas the ESPOSITORI icon
				// keyword resolves to documenti. An entry with an explicit keyword therefore shows
				// a different image from one relying on the fallback.
				s.setUrl(url);
			}
			else 
			if ("EPOSTER".equalsIgnoreCase(codiceSezione)) {
				if (nome.equals("")) nome=context.getResources().getString(R.string.Eposter);
				if (icona==null) icona=context.getResources().getDrawable(R.drawable.eposter);
				s=new Sezione(nome,icona,TipoSezione.EPOSTER, idSezioneEvento,f_help,f_collass);
			}
			else 
			if ("LIVE".equalsIgnoreCase(codiceSezione)) {
				if (nome.equals("")) nome=context.getResources().getString(R.string.Live);
				if (icona==null) icona=context.getResources().getDrawable(R.drawable.live);
				s=new Sezione(nome,icona,TipoSezione.LIVE, idSezioneEvento,f_help,f_collass);
			}
			else 
			if ("FOTO_MANAGER".equalsIgnoreCase(codiceSezione)) {
				if (nome.equals("")) nome=context.getResources().getString(R.string.FotoManager);
				// FOTO_MANAGER and CHAT both fall back to the live drawable when no icon keyword
				// matched.
				if (icona==null) icona=context.getResources().getDrawable(R.drawable.live);
				s=new Sezione(nome,icona,TipoSezione.FOTO_MANAGER, idSezioneEvento,f_help,f_collass);
			}
			else 
			if ("CHAT".equalsIgnoreCase(codiceSezione)) {
				if (nome.equals("")) nome=context.getResources().getString(R.string.Chat);
				if (icona==null) icona=context.getResources().getDrawable(R.drawable.live);
				s=new Sezione(nome,icona,TipoSezione.CHAT, idSezioneEvento,f_help,f_collass);
			}
			else 
			if ("TELEVOTER".equalsIgnoreCase(codiceSezione)) {
				if (nome.equals("")) nome=context.getResources().getString(R.string.televoter);
				if (icona==null) icona=context.getResources().getDrawable(R.drawable.televoter);
				s=new Sezione(nome,icona,TipoSezione.TELEVOTER, idSezioneEvento,f_help,f_collass);
			}
			else
			if ("WEB".equalsIgnoreCase(codiceSezione)) {
				// WEB has no name or icon fallback, so it can end up with an empty name and a null
				// icon. It carries the URL and the external-link flag.
				s=new Sezione(nome,icona,TipoSezione.WEB, idSezioneEvento,f_help,f_collass);
				s.setUrl(url);
				s.setF_link_esterni(f_link_esterni);
			}
			else
			if ("PROGRAMMA_CARTACEO".equalsIgnoreCase(codiceSezione)) {
	
				// This type also has no fallbacks. It receives the colour and button node lists,
				// either of which may be null, plus the URL.
				s=new Sezione(nome,icona,TipoSezione.PROGRAMMA_CARTACEO, idSezioneEvento,f_help,f_collass);
				s.setColoriBottoni(coloriBottoni);
				s.setPulsanti(pulstanti);
				s.setUrl(url);
				s.setF_help(f_help);
			}
			else{
				// Any other code, including an empty or absent one, is logged, and continue skips
				// the add.
				Log.e(MenuDinamicoParser.class.getName(),"Codice sezione non conosciuto: "+codiceSezione);
				continue;
			}
			
			sezioni.add(s);
		}
		return sezioni;
	}
	
	/**
	 * Turns an absent child into "". Otherwise it returns getTextContent, which joins the text of
	 * all descendant nodes.
	 */
	private String elementTextContent(Node n){
		return n==null?"":n.getTextContent();  
	}
}
