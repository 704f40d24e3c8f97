/*
 * Builds a vertical menu of buttons from XML button nodes, packing them left to right into
 * horizontal rows whose widths, heights, corner radii and paddings are percentages of the size of
 * a ScrollView's parent. The constructor fixes the pixel-per-percent factors and the background
 * colour once. creaLayout then walks the button nodes, reads colour, alpha, size, padding and
 * image settings for each, and hands them to personalizzaBottone, which draws the rounded
 * background and places the text and icon. Outside programme mode only nodes carrying a section
 * code become buttons, each tagged with a Sezione whose type comes from getTipoSezione. Icons come
 * from getButtonIcon, tinted with the text colour.
 */
package com.pellaTia.apptc20.programmaNuovo;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.bottomPanel.ButtonWithDrawable;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.drawerLeft.MenuDinamicoParser;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Holds the size factors and colours shared by every button that creaLayout builds, so one
 * instance serves one parent size.
 */
public class MenuProgrammaViewCreator {

	/**
	 * Pixels per one percent of the parent's width, e.g. a 1080 px wide parent gives 10.8; read
	 * once in the constructor, so a parent not yet laid out gives 0 and zero-sized buttons.
	 */
	private final float conversioneL;
	/**
	 * Pixels per one percent of the parent's height, used for row heights, button heights and top
	 * and bottom padding.
	 */
	private final float conversioneH;
	/**
	 * Screen density, used to turn the 5 dp default padding and the 1 dp border into pixels.
	 */
	private final float mDensity;
	private  Context context;
	/**
	 * When true every button node is built; when false only nodes with _COD_SEZIONE are built, and
	 * they get a Sezione tag.
	 */
	private  Boolean isProgramma;
	private  Boolean isInMulti;
	private int colorePrincipale;
	private int coloreSecondario;
	/**
	 * Background of the whole menu layout; stays 0, which is fully transparent, if reading the
	 * colour fails.
	 */
	private int coloreSfondo;
	
	/**
	 * The ScrollView's parent must be a FrameLayout, and when coloriSfondo is null the context
	 * must be an Activity; the parent cast is outside the try, so its failure reaches the caller.
	 */
	public MenuProgrammaViewCreator(Context context, NodeList coloriSfondo, int colorePrincipale, int coloreSecondario, ScrollView sv, Boolean isProgramma, Boolean isInMulti){
		this.isProgramma = isProgramma;
		this.isInMulti = isInMulti;
		this.context = context;
		mDensity = context.getResources().getDisplayMetrics().density;
		this.conversioneH = ((FrameLayout)sv.getParent()).getHeight()/100.0f;
		this.conversioneL = ((FrameLayout)sv.getParent()).getWidth()/100.0f;
		this.colorePrincipale = colorePrincipale;
		this.coloreSecondario = coloreSecondario;
		
		try{
			
			// "_COLORE_SFONDO" holds "P" for the main colour, "S" for the secondary one, or any
			// string Color.parseColor accepts such as "#FF0000"; a bad value throws and is handed
			// to handleException below.
			if(coloriSfondo != null){
				WauXMLDomParser parserColori = new WauXMLDomParser(coloriSfondo, null, null, null);
				Node coloreSfondNode = parserColori.getDirectChild("_COLORE_SFONDO");
				String sColore = coloreSfondNode.getTextContent();
					
				if("P".equals(sColore)){
						
					this.coloreSfondo = colorePrincipale;
				}else if("S".equals(sColore)){
						
					this.coloreSfondo = coloreSecondario;
				}else{
						
					this.coloreSfondo = Color.parseColor(sColore);
				}
			}else{

				coloreSfondo = ((Activity)context).getResources().getColor(android.R.color.transparent);
			}

		}catch(Exception e){
			ContainerActivity.handleException(e);
		}
	}
	
	/**
	 * Lays the buttons out in rows: widths are summed in percent and a new row opens once the sum
	 * passes 100. Each row's height is the height percent of its first built button, and every
	 * button in that row takes that height. The size nodes for the current device type are parsed
	 * without a null check.
	 */
	public LinearLayout creaLayout(NodeList nodesBottoni, View.OnClickListener clickListener) throws ParserConfigurationException, SAXException, IOException{
		LinearLayout layout = new LinearLayout(context);
		layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(coloreSfondo);
		// The 10 bottom padding is in raw pixels, not scaled by density.
		layout.setPadding(0, 0, 0, 10);
		
		WauXMLDomParser parserPulsanti = new WauXMLDomParser(nodesBottoni, null, null, null);
		
		float tot = 0; //percentuale corrente totale di larghezza
		float hRiga = 0; //altezza della riga
		
		// Default padding on each side when no per-side value is given, e.g. density 2.0 gives 10
		// px.
		int margin = (int)(5 * mDensity);
		LinearLayout riga = new LinearLayout(context);
		riga.setOrientation(LinearLayout.HORIZONTAL);
		
		for(int i = 0; i < parserPulsanti.items.getLength(); i++){
			
			Node item = parserPulsanti.items.item(i);
			
			Node daAggiungereNode = parserPulsanti.getChildWithName(item, "_COD_SEZIONE");
			boolean isSezione = daAggiungereNode != null;
			
			// In programme mode every node passes; otherwise a node without a section code is
			// skipped and adds nothing to the row width.
			if(!(isProgramma || isSezione))continue;
			
			// Label text comes from _TESTO, else _V_NOME, else stays empty.
			String testoPulsante = "";
			Node nodeTemp = parserPulsanti.getChildWithName(item, "_TESTO");
			if(nodeTemp !=null){
				testoPulsante = nodeTemp.getTextContent();
			}else{
				nodeTemp = parserPulsanti.getChildWithName(item, "_V_NOME");
				if(nodeTemp !=null){
					testoPulsante = nodeTemp.getTextContent();
				}
			}
			
			
			String tag = "";
			nodeTemp = parserPulsanti.getChildWithName(item, "_TIPO");
			if(nodeTemp != null){
				tag = nodeTemp.getTextContent();
			}
			
			int colorePulsante = coloreSecondario;
			nodeTemp = parserPulsanti.getChildWithName(item, "_V_COLORE_PULSANTI");
			if(nodeTemp != null){
				colorePulsante = Color.parseColor(nodeTemp.getTextContent());
			}
			
			nodeTemp = parserPulsanti.getChildWithName(item, "_N_ALPHA_PULSANTE");
			if(nodeTemp != null){
				
				// Alpha is given as a fraction from 0 to 1 and scaled to 0..255, e.g. "0.5" gives
				// round(127.5) = 128; the RGB parts are kept.
				int alpha = Math.round(255*(nodeTemp.getTextContent() != null ? Float.parseFloat(nodeTemp.getTextContent()) : 1));
				colorePulsante = Color.argb(alpha, Color.red(colorePulsante), Color.green(colorePulsante), Color.blue(colorePulsante));
			}
			
			int coloreBordi = colorePrincipale;
			nodeTemp = parserPulsanti.getChildWithName(item, "_V_COLORE_BORDI");
			if(nodeTemp != null){
				coloreBordi = Color.parseColor(nodeTemp.getTextContent());
			}
			
			
			nodeTemp = parserPulsanti.getChildWithName(item, "_N_ALPHA_BORDO");
			if(nodeTemp != null){
				
				int alpha = Math.round(255*(nodeTemp.getTextContent() != null ? Float.parseFloat(nodeTemp.getTextContent()) : 1));
				coloreBordi = Color.argb(alpha, Color.red(coloreBordi), Color.green(coloreBordi), Color.blue(coloreBordi));
			}
			
			Node nodeColoreTag = parserPulsanti.getChildWithName(item, "_F_COLORE_TAG");
			boolean coloreTestoAutomatico = false;
			if(nodeColoreTag != null){
				coloreTestoAutomatico = "1".equals(nodeColoreTag.getTextContent());
			}
			
			// The automatic black or white choice only applies when _V_COLORE_TESTI is present,
			// and it uses the button colour after its alpha was applied; without that node the
			// main colour is used whatever the flag says.
			int coloreTesti = colorePrincipale;
			nodeTemp = parserPulsanti.getChildWithName(item, "_V_COLORE_TESTI");
			if(nodeTemp != null){
				if(coloreTestoAutomatico){

					coloreTesti = getTextColor(colorePulsante);
				}else{

					coloreTesti = Color.parseColor(nodeTemp.getTextContent());
				}
			}

			nodeTemp = parserPulsanti.getChildWithName(item, "_N_ALPHA_TESTO");
			if(nodeTemp != null){
				
				int alpha = Math.round(255*(nodeTemp.getTextContent() != null ? Float.parseFloat(nodeTemp.getTextContent()) : 1));
				coloreTesti = Color.argb(alpha, Color.red(coloreTesti), Color.green(coloreTesti), Color.blue(coloreTesti));
			}
			
			
			Node tagItem = parserPulsanti.getChildWithName(item, "_ID_TAG"); 
			String contenuto = "";
			if(tagItem != null)
				contenuto = tagItem.getTextContent();
			// A missing radius node leaves 0, giving square corners.
			float hPercent, wPercent, raggioPercent = 0;
			
			// The deviceName string resource picks the _PHONE keys when it equals "PHONE", and the
			// _TABLET keys for any other value.
			if("PHONE".equals(context.getResources().getString(R.string.deviceName))){
				
				hPercent = Float.parseFloat(parserPulsanti.getChildWithName(item, "_N_ALTEZZA_PHONE").getTextContent());
				wPercent = Float.parseFloat(parserPulsanti.getChildWithName(item, "_N_LARGHEZZA_PHONE").getTextContent());

				Node nodeRaggio = parserPulsanti.getChildWithName(item, "_N_RAGGIO_PHONE");
				if(nodeRaggio != null)
					raggioPercent = Float.parseFloat(nodeRaggio.getTextContent());

			}else{
				hPercent = Float.parseFloat(parserPulsanti.getChildWithName(item, "_N_ALTEZZA_TABLET").getTextContent());
				wPercent = Float.parseFloat(parserPulsanti.getChildWithName(item, "_N_LARGHEZZA_TABLET").getTextContent());
				
				Node nodeRaggio = parserPulsanti.getChildWithName(item, "_N_RAGGIO_TABLET");
				if(nodeRaggio != null)
					raggioPercent = Float.parseFloat(nodeRaggio.getTextContent());
			}
			
			
			// -1 marks a missing value, and personalizzaBottone then uses the default margin;
			// present values are integer percents.
			int pTop=-1;
			nodeTemp = parserPulsanti.getChildWithName(item, "PHONE".equals(context.getResources().getString(R.string.deviceName)) ? "_N_P_TOP_PHONE" : "_N_P_TOP_TABLET");
			if(nodeTemp !=null){
				
				pTop =  Integer.parseInt(nodeTemp.getTextContent());
			}
			


			int pLeft=-1;
			nodeTemp = parserPulsanti.getChildWithName(item, "PHONE".equals(context.getResources().getString(R.string.deviceName)) ? "_N_P_LEFT_PHONE" : "_N_P_LEFT_TABLET");
			if(nodeTemp !=null){
				
				pLeft =  Integer.parseInt(nodeTemp.getTextContent());
			}
			
			int pRight=-1;
			nodeTemp = parserPulsanti.getChildWithName(item, "PHONE".equals(context.getResources().getString(R.string.deviceName)) ? "_N_P_RIGHT_PHONE" : "_N_P_RIGHT_TABLET");
			if(nodeTemp !=null){
				
				pRight =  Integer.parseInt(nodeTemp.getTextContent());
			}
			
			int pBottom=-1;
			nodeTemp = parserPulsanti.getChildWithName(item, "PHONE".equals(context.getResources().getString(R.string.deviceName)) ? "_N_P_BOTTOM_PHONE" : "_N_P_BOTTOM_TABLET");
			if(nodeTemp !=null){
				
				pBottom =  Integer.parseInt(nodeTemp.getTextContent());
			}
			
			String[] immString;
			
			// immString holds the text position code at index 0 and the icon name, possibly null,
			// at index 1.
			nodeTemp = parserPulsanti.getChildWithName(item, "_POSIZIONE_TESTO");
			if(nodeTemp !=null){
				String posizioneTesto = nodeTemp.getTextContent();
				
				String nomeImmagine = null;
				Node nodeImmagine = parserPulsanti.getChildWithName(item, "_IMMAGINE");
				
				if(nodeImmagine != null){
					nomeImmagine = nodeImmagine.getTextContent();
				}
				
				immString = new String[]{posizioneTesto, nomeImmagine};
			}else{
				//retro compatibilità con vecchia gestione
				
				String nomeImmagine = null;
				Node nodeImmagine = parserPulsanti.getChildWithName(item, "_IMMAGINE");
				
				if(nodeImmagine != null){
					nomeImmagine = nodeImmagine.getTextContent();
				}
				
				// Without _POSIZIONE_TESTO the button is text only, as "T".
				immString = new String[]{"T", nomeImmagine};
			}

			// Widths 40, 40 and 30 give a running sum of 40, then 80, then 110; at 110 the first
			// row is closed with the height of its first button and the third button starts a new
			// row with sum 30.
			tot += wPercent;
			
			// If the very first built button is wider than 100 percent, an empty row of height 0
			// is added before it.
			if(tot > 100){
				
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(this.conversioneH * hRiga));
				riga.setLayoutParams(params);
				layout.addView(riga);
				riga = new LinearLayout(context);
				tot = wPercent;
				hRiga = hPercent;
			}
			
			// The first item placed in the still empty first row sets its height here; later rows
			// get their height when they are opened above. Items skipped by the filter do not
			// count.
			hRiga = (riga.getChildCount()==0)? hPercent:hRiga;
			 
			ButtonWithDrawable toAdd;

			// The "I" flag tells ButtonWithDrawable the button shows only an image.
			if(immString != null && "I".equals(immString[0])){
				toAdd = new ButtonWithDrawable(context, clickListener, true);
			}else{
				toAdd = new ButtonWithDrawable(context, clickListener, false);
			}
			 
			// hRiga is passed instead of hPercent so each button matches its row's height.
			personalizzaBottone(margin, toAdd, testoPulsante, tag, contenuto, wPercent, hRiga, raggioPercent, pTop, pLeft, pRight, pBottom, colorePulsante, coloreTesti, coloreBordi, immString);
			
			 //AGGIUNTA DEL TAG PER SEZIONE
			 if(!isProgramma && isSezione){
				
				 // An unknown section code gives a null type, which the checks below then never
				 // match.
				 Sezione.TipoSezione tipoSezione = getTipoSezione(daAggiungereNode.getTextContent());

				 Node idSezioneNode = parserPulsanti.getChildWithName(item, "_ID_SEZIONE_EVENTO");
				 if(idSezioneNode !=null){
					 
					 String idSezione = idSezioneNode.getTextContent();

					 Node fhelpNode = parserPulsanti.getChildWithName(item, "_F_HELP");
					 // Help and collapsible-category flags default to "0" when their nodes are
					 // absent.
					 String fHelp = "0";
					 if(fhelpNode != null){

						 fHelp = fhelpNode.getTextContent();
					 } 
					 
					 Node fCollasNode = parserPulsanti.getChildWithName(item, "_F_CATEGORIE_COLLASSABILI");
					 String fCollass = "0";
					 if(fCollasNode != null){
						 
						 fCollass = fCollasNode.getTextContent();
					 }
					 
					 // The section icon is tinted with the text colour; it is null when the name
					 // is missing or unknown.
					 Sezione sez = new Sezione(testoPulsante, immString!=null && immString.length > 1 ? getButtonIcon(immString[1], coloreTesti) : null, tipoSezione, idSezione, fHelp, fCollass);

					 Node urlNode = parserPulsanti.getChildWithName(item, "_URL");
					 if(urlNode !=null)
					 sez.setUrl(urlNode.getTextContent());

					//inserisco i link esterni nella sezione
					nodeTemp = parserPulsanti.getChildWithName(item, "_F_LINK_ESTERNI");
					if(nodeTemp != null){

						sez.setF_link_esterni(nodeTemp.getTextContent());
					}

					// For documents, param2 joins the two flags with "#", e.g. "1#0"; it is set
					// only when _V_F_ATTIONLINE exists, and a missing _V_F_EPOSTER leaves "1#".
					if (Sezione.TipoSezione.DOCUMENTI.equals(sez.getTipoSezione())) {
						 nodeTemp = parserPulsanti.getChildWithName(item, "_V_F_ATTIONLINE");
						 if (nodeTemp != null) {

							 String par = nodeTemp == null ? "" : nodeTemp.getTextContent() + "#";
							 nodeTemp = parserPulsanti.getChildWithName(item, "_V_F_EPOSTER");
							 par += (nodeTemp == null ? "" : nodeTemp.getTextContent());

							 sez.setParam2(par);
						 }
					 }

					 // A printed-programme section carries the child nodes of its Colori and
					 // PulsantiProgramma elements, each null when the element is absent.
					 if (Sezione.TipoSezione.PROGRAMMA_CARTACEO.equals(sez.getTipoSezione())) {
						 NodeList coloriBottoni = null;
						 NodeList pulsanti = null;

						 nodeTemp = parserPulsanti.getChildWithName(item,"Colori");
						 if(nodeTemp != null){
						 	coloriBottoni = nodeTemp.getChildNodes();
						 }

						 nodeTemp = parserPulsanti.getChildWithName(item,"PulsantiProgramma");
						 if(nodeTemp != null) {
							 pulsanti = nodeTemp.getChildNodes();
						 }

						 sez.setColoriBottoni(coloriBottoni);
						 sez.setPulsanti(pulsanti);
					 }
					 toAdd.setTag(sez);
				 }
			 }
			 // The wrapping layout from ButtonWithDrawable is added to the row, not the button
			 // itself.
			 riga.addView(toAdd.getLayout());
		}
		 
		//aggiungo eventuale riga corrente
		
		LinearLayout.LayoutParams params = (new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(this.conversioneH * hRiga)));
		riga.setLayoutParams(params);
		layout.addView(riga);
		
		return layout;
	}
	
	/**
	 * Converts the percent sizes to pixels and styles one button: rounded background, border, text
	 * and icon placement, size and padding.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void personalizzaBottone(int margin, ButtonWithDrawable toAdd, String testoPulsante, String tag, String contenuto, float wPercent, float hPercent, float raggioPercent, int pTop, int pLeft, int pRight, int pBottom, int colorePulsante, int coloreTesti, int coloreBordi, String[] immString){
		
		// Default tag is the type and the ID joined by a space, e.g. "LINK" and "12" give "LINK
		// 12"; an absent value leaves an empty part.
		toAdd.setTag(tag + " " + contenuto);
		 
		int wPx = (int)(this.conversioneL * wPercent);
		int hPx = (int)(this.conversioneH * hPercent);
		
		// The radius uses the width factor, and the same value is given for both axes of all four
		// corners, as setCornerRadii takes eight values.
		float radius = this.conversioneL * raggioPercent;
		GradientDrawable shape = new GradientDrawable();

		shape.setShape(GradientDrawable.RECTANGLE);
		shape.setCornerRadii(new float[] { radius, radius, radius, radius, radius, radius,radius, radius });
		// The border is 1 dp wide in the border colour, drawn over the fill colour.
		shape.setStroke((int)(1 * mDensity), coloreBordi);
		shape.setColor(colorePulsante);
		
		toAdd.setBackgroundResource(shape);
		
		if(immString != null){
			 
			// Position codes: "T" text only, "I" icon only, and "R", "L", "U", "D" put the icon in
			// the first, third, fourth and second compound slot beside the text; any other code
			// sets neither text nor icon.
			if("T".equals(immString[0])){
				 
				// Html.fromHtml drops markup, so "<b>Info</b>" shows as "Info".
				toAdd.setText(Html.fromHtml(testoPulsante).toString());
				toAdd.setTextColor((coloreTesti));
			
			}else if("I".equals(immString[0])){
			 
				// crea il drawable
				Drawable dr =getButtonIcon(immString[1], coloreTesti);
				toAdd.setImageDrawable(dr);
			 
			}else if("R".equals(immString[0])){
				 
				Drawable dr =getButtonIcon(immString[1], coloreTesti);
				toAdd.setCompoundDrawable(dr, null, null, null);
				toAdd.setText(Html.fromHtml(testoPulsante).toString());
				toAdd.setTextColor((coloreTesti));
				
			}else if("L".equals(immString[0])){
				 
				Drawable dr =getButtonIcon(immString[1], coloreTesti);
				toAdd.setCompoundDrawable(null, null, dr, null);
				toAdd.setText(Html.fromHtml(testoPulsante).toString());
				toAdd.setTextColor((coloreTesti));
				
			}else if("U".equals(immString[0])){
				 
				Drawable dr =getButtonIcon(immString[1], coloreTesti);
				toAdd.setCompoundDrawable(null, null, null, dr);
				toAdd.setText(Html.fromHtml(testoPulsante).toString());
				toAdd.setTextColor((coloreTesti));
				
			}else if("D".equals(immString[0])){
				 
				Drawable dr =getButtonIcon(immString[1], coloreTesti);
				toAdd.setCompoundDrawable(null, dr, null, null);
				toAdd.setText(Html.fromHtml(testoPulsante).toString());
				toAdd.setTextColor((coloreTesti));
			}
		}else{
			
			toAdd.setText(Html.fromHtml(testoPulsante).toString());
			toAdd.setTextColor((coloreTesti));
		}
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(wPx, hPx);
		toAdd.setLayoutParams(lp);

		// Left and right padding are percents of the parent width, top and bottom of its height,
		// e.g. pLeft 2 on a 1080 px width gives round(21.6) = 22 px.
		toAdd.setPadding(
				pLeft == -1 ? margin : Math.round(pLeft * this.conversioneL),
				pTop == -1 ? margin : Math.round(pTop * this.conversioneH),
				pRight == -1 ? margin : Math.round(pRight * this.conversioneL),
				pBottom == -1 ? margin : Math.round(pBottom * this.conversioneH)
		);
	}

	/**
	 * Maps an icon name to a drawable, matched ignoring case except "FOTO_MANAGER", which must
	 * match exactly; a null or unknown name is logged and gives null.
	 */
	private Drawable getButtonIcon(String immagine, int coloreTesti){

		Drawable icona;
		
		if("HOME".equalsIgnoreCase(immagine)){
			
			icona = context.getResources().getDrawable(R.drawable.home);
		}else if("BACK".equalsIgnoreCase(immagine)){
			
			icona = context.getResources().getDrawable(R.drawable.back_pieno);
		}else if("C2C".equalsIgnoreCase(immagine)){
			
			icona = context.getResources().getDrawable(R.drawable.c2c);
		}else if("CUFFIE".equalsIgnoreCase(immagine)){
			
			icona = context.getResources().getDrawable(R.drawable.cuffie);
		}else if("DOCUMENTI".equalsIgnoreCase(immagine)){
			
			icona = context.getResources().getDrawable(R.drawable.documenti);
		}else if("EPOSTER".equalsIgnoreCase(immagine)){
			
			icona = context.getResources().getDrawable(R.drawable.eposter);
		}else if("ESPOSITORI".equalsIgnoreCase(immagine)){
			
			icona = context.getResources().getDrawable(R.drawable.espositori);
		}else if("INFORMAZIONI".equalsIgnoreCase(immagine)){
			
			icona = context.getResources().getDrawable(R.drawable.informazioni);
		}else if("LIBRO".equalsIgnoreCase(immagine)){
			
			icona = context.getResources().getDrawable(R.drawable.libro);
		}else if("LIVE".equalsIgnoreCase(immagine)){
			
			icona = context.getResources().getDrawable(R.drawable.live);
		}else if("LUOGHI".equalsIgnoreCase(immagine)){
			
			icona = context.getResources().getDrawable(R.drawable.luoghi);
		}else if("MICROFONO".equalsIgnoreCase(immagine)){
			
			icona = context.getResources().getDrawable(R.drawable.microfono);
		}else if("OROLOGIO".equalsIgnoreCase(immagine)){
			
			icona = context.getResources().getDrawable(R.drawable.orologio);
		}else if("PROGRAMMA".equalsIgnoreCase(immagine)){
			
			icona = context.getResources().getDrawable(R.drawable.programma);
		}else if("STAND".equalsIgnoreCase(immagine)){
			
			icona = context.getResources().getDrawable(R.drawable.stand);
		}else if("STELLA".equalsIgnoreCase(immagine)){
			
			icona = context.getResources().getDrawable(R.drawable.stella);
		}else if("TELECAMERA".equalsIgnoreCase(immagine)){
			
			icona = context.getResources().getDrawable(R.drawable.telecamera);
		}else if("CHAT".equalsIgnoreCase(immagine)){
			
			icona = context.getResources().getDrawable(R.drawable.chat);
		}else if("HELP".equalsIgnoreCase(immagine)){
			
			icona = context.getResources().getDrawable(R.drawable.help);
		}else if("FOTOCAMERA".equalsIgnoreCase(immagine) || "FOTO_MANAGER".equals(immagine)){
			
			icona = context.getResources().getDrawable(R.drawable.fotocamera);
		}else if("UTENTE".equalsIgnoreCase(immagine)){
			
			icona = context.getResources().getDrawable(R.drawable.utente);
		}else if("ALLEGATO".equalsIgnoreCase(immagine)){
			
			icona = context.getResources().getDrawable(R.drawable.allegato);
		}else if("CALENDARIO".equalsIgnoreCase(immagine)){
			
			icona = context.getResources().getDrawable(R.drawable.calendar);
		}else if("CARRELLO".equalsIgnoreCase(immagine)){
			
			icona = context.getResources().getDrawable(R.drawable.carrello);
		}else if("CONFERENZA".equalsIgnoreCase(immagine)){
			
			icona = context.getResources().getDrawable(R.drawable.conference);
		}else if("EDITA".equalsIgnoreCase(immagine)){
			
			icona = context.getResources().getDrawable(R.drawable.document);
		}else if("FORMAZIONE".equalsIgnoreCase(immagine)){
			
			icona = context.getResources().getDrawable(R.drawable.formazione);
		}else if("INGRANAGGI".equalsIgnoreCase(immagine)){
			
			icona = context.getResources().getDrawable(R.drawable.gear);
		}else if("GRAFFETTA".equalsIgnoreCase(immagine)){
			
			icona = context.getResources().getDrawable(R.drawable.graffetta);
		}else if("IDEA".equalsIgnoreCase(immagine)){
			
			icona = context.getResources().getDrawable(R.drawable.idea);
		}else if("IMPOSTAZIONI".equalsIgnoreCase(immagine)){
			
			icona = context.getResources().getDrawable(R.drawable.impostazioni);
		}else if("INTERNET".equalsIgnoreCase(immagine)){
			
			icona = context.getResources().getDrawable(R.drawable.internet);
		}else if("WEB".equalsIgnoreCase(immagine)){
			
			icona = context.getResources().getDrawable(R.drawable.internet);
		}else if("LUCCHETTO".equalsIgnoreCase(immagine)){
			
			icona = context.getResources().getDrawable(R.drawable.lucchetto);
		}else if("MEMBRO".equalsIgnoreCase(immagine)){
			
			icona = context.getResources().getDrawable(R.drawable.member);
		}else if("MUSEO".equalsIgnoreCase(immagine)){
			
			icona = context.getResources().getDrawable(R.drawable.musei);
		}else if("IMPOSTAZIONI".equalsIgnoreCase(immagine)){
			
			icona = context.getResources().getDrawable(R.drawable.impostazioni);
		}else if("GENTE".equalsIgnoreCase(immagine)){
			
			icona = context.getResources().getDrawable(R.drawable.people);
		}else if("PRESENTAZIONE".equalsIgnoreCase(immagine)){
			
			icona = context.getResources().getDrawable(R.drawable.presentazione);
		}else if("PIN".equalsIgnoreCase(immagine)){
			
			icona = context.getResources().getDrawable(R.drawable.pushpin);
		}else if("QRCODE".equalsIgnoreCase(immagine)){
			
			icona = context.getResources().getDrawable(R.drawable.qrcode);
		}else if("STRUMENTI".equalsIgnoreCase(immagine)){
			
			icona = context.getResources().getDrawable(R.drawable.strumenti);
		}else if("PELLICOLA".equalsIgnoreCase(immagine)){
			
			icona = context.getResources().getDrawable(R.drawable.video);
		}else if("CIAK".equalsIgnoreCase(immagine)){
			
			icona = context.getResources().getDrawable(R.drawable.video2);
		}else if("BANDIERA".equalsIgnoreCase(immagine)){
			
			icona = context.getResources().getDrawable(R.drawable.bandiera);
		}else if("TELEVOTER".equalsIgnoreCase(immagine)){
			
			icona = context.getResources().getDrawable(R.drawable.televoter);
		}else{
			Log.e(getClass().getName(), "Tipo icona non conosciuto: " + immagine);
			return null;
		}
		
		// mutate gives this drawable its own state, so tinting it does not change other uses of
		// the same resource; SRC_ATOP keeps the icon's shape and fills it with the text colour.
		Drawable drawable1 = icona.mutate();
		drawable1.setColorFilter(coloreTesti,PorterDuff.Mode.SRC_ATOP);
		return drawable1;
	}
	
	/**
	 * Turns a section code, matched ignoring case, into its Sezione type; an unknown code is
	 * logged under MenuDinamicoParser's class name and gives null.
	 */
	private Sezione.TipoSezione getTipoSezione(String codiceSezione){
	
		Sezione.TipoSezione sezione = null;
		
		if("HOME".equalsIgnoreCase(codiceSezione))
			sezione = Sezione.TipoSezione.HOME;
		else if("DOCUMENTI".equalsIgnoreCase(codiceSezione))
			sezione = Sezione.TipoSezione.DOCUMENTI;
		else if("INFORMAZIONI".equalsIgnoreCase(codiceSezione))
			sezione = Sezione.TipoSezione.INFORMAZIONI;
		else if("LUOGHI".equalsIgnoreCase(codiceSezione))
			sezione = Sezione.TipoSezione.LUOGHI;
		else if("PROGRAMMA".equalsIgnoreCase(codiceSezione))
			sezione = Sezione.TipoSezione.PROGRAMMA;
		else if("ESPOSITORI".equalsIgnoreCase(codiceSezione))
			sezione = Sezione.TipoSezione.ESPOSITORI;
		else if("EPOSTER".equalsIgnoreCase(codiceSezione))
			sezione = Sezione.TipoSezione.EPOSTER;
		else if("LIVE".equalsIgnoreCase(codiceSezione))
			sezione = Sezione.TipoSezione.LIVE;
		else if("FOTO_MANAGER".equalsIgnoreCase(codiceSezione))
			sezione = Sezione.TipoSezione.FOTO_MANAGER;
		else if("CHAT".equalsIgnoreCase(codiceSezione))
			sezione = Sezione.TipoSezione.CHAT;
		else if("TELEVOTER".equalsIgnoreCase(codiceSezione))
			sezione = Sezione.TipoSezione.TELEVOTER;
		else if("WEB".equalsIgnoreCase(codiceSezione))
			sezione = Sezione.TipoSezione.WEB;
		else if("PROGRAMMA_CARTACEO".equalsIgnoreCase(codiceSezione))
			sezione = Sezione.TipoSezione.PROGRAMMA_CARTACEO;
		else
			Log.e(MenuDinamicoParser.class.getName(), "Codice sezione non conosciuto: " + codiceSezione);
		
		return sezione;
	}
	
	/**
	 * Black text on a background SessioneDettaglioAdapter.isBright judges bright, white on any
	 * other.
	 */
	private int getTextColor(int bColor){

		return SessioneDettaglioAdapter.isBright(bColor) ? Color.BLACK : Color.WHITE;
	}
	
	

}
