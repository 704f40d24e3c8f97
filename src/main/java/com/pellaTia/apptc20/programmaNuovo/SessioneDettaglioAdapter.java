/*
 * Feeds a list of talks ("relazioni") to a ListView in one of two modes. With a session id, row 0
 * is a session header and the remaining rows are that session's talks. With a null session id
 * (agenda mode), the caller's list of talk ids is sorted by start time and shown without a header.
 * The header shows the date and time, tag labels and people grouped by type; clicking a person
 * calls back into the hosting SessioneDettaglioFragment, and a rating button opens
 * ValutationActivity. Each talk row shows its title, icons, a favourite star backed by
 * GestoreRelazioniPreferite, the main speaker's photo loaded through FileFinder, tag colour
 * strips, and a time header that appears only when the time differs from the previous row.
 */
package com.pellaTia.apptc20.programmaNuovo;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.activities.ValutationActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.preferiti.GestoreRelazioniPreferite;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Set;

public class SessioneDettaglioAdapter extends BaseAdapter {
	/**
	 * Null means agenda mode. Whether it is null decides if row 0 is the header and how every
	 * later position maps to a talk index.
	 */
	private String idSessione;
	private Context context;
	private final SharedPreferences prefs;
	private final String idEvento;
	private DateFormat timeFormat;
	private DateFormat dateFormat;
	private SimpleDateFormat parseFormat;
	/**
	 * In session mode this is the session's own "relazioni" list taken from the program map. In
	 * agenda mode it is the list the caller passed in, which gets sorted in place.
	 */
	private ArrayList<String> listaRel;
	/**
	 * Event main colour. It tints the header details row, the rating button and the favourite
	 * star.
	 */
	private final int coloreTesti;
	private final GestoreRelazioniPreferite gestoreRelazioniPreferite;
	private ProgrammaParserHandler programma;
	/**
	 * Set only when no session id is given. It makes the time headers also show the date.
	 */
	private boolean inAgenda=false;
	/**
	 * People clicks cast this to SessioneDettaglioFragment, so header rows need a caller of that
	 * type.
	 */
	Fragment caller;
	/**
	 * Computes perceived brightness as the square root of the weighted sum of squared channels.
	 * Pure red gives sqrt(65025*.299)≈139, so it counts as bright and gets black text. Pure blue
	 * gives ≈86, so it counts as dark and gets white text.
	 */
	public static Boolean isBright(int c){
	    int temp = (int)Math.sqrt(Color.red(c) * Color.red(c) * .299 + Color.green(c) 
	      * Color.green(c) * .587 + Color.blue(c) * Color.blue(c) * .114);
	    return (temp >= 130);
	}
	
	
	/**
	 * 
	 * @param c Context
	 * @param p ProgrammaParserHandler contenente il programma da visualizzare
	 * @param idSessione  id della sessione da visualizzare
	 * @param listaRel lista degli id delle relazioni (se valorizzata idSessione deve essere null)
	 * @param caller fragment che ospita la lista
	 */
	public SessioneDettaglioAdapter(Context c, ProgrammaParserHandler p,
			String idSessione, ArrayList<String> listaRel, Fragment caller) {
		context=c;
		this.caller=caller;
		this.listaRel=listaRel;
		programma=p;
		// Given a session id, the listaRel argument is replaced by the session's own list, and
		// that list is left in its stored order.
		if(idSessione!=null) //se passo la sessione, prendo la lista delle sue relazioni e il titolo viene gestito in questo adapter
			this.listaRel=(ArrayList<String>) programma.getSessioni().get(idSessione).get("relazioni");
		else{ //questo caso sara' quello della "mia agenda"
			this.inAgenda=true;
			// In agenda mode listaRel must not be null. Collections.sort reorders the caller's
			// list itself, by the talks' "_D_ORA_RELAZIONE" timestamps.
			Collections.sort(this.listaRel,new RelazioniComparator());
		}
		this.idSessione=idSessione;
		gestoreRelazioniPreferite = new GestoreRelazioniPreferite(context);
		//recupero dettagli e settaggi evento
		prefs = context.getSharedPreferences("com.pellaTia.apptc20",Context.MODE_PRIVATE);
		// An empty event id only changes which colour and photo-folder keys are looked up.
		idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
		// The colour falls back in two steps: first the event-specific key, then the app-wide key,
		// then Color.TRANSPARENT.
		coloreTesti=prefs.getInt("com.pellaTia.apptc20.PRINCIPALE"+idEvento, prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", Color.TRANSPARENT));
		timeFormat=new SimpleDateFormat("HH:mm");
		dateFormat=new SimpleDateFormat("dd/MM/yy");
		// Source timestamps look like "05/03/2015 09:30:00". dateFormat and timeFormat turn them
		// into "05/03/15" and "09:30".
		parseFormat= new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	}
	/**
	 * 	
	 * @param c Context
	 * @param p ProgrammaParserHandler contenente il programma da visualizzare
	 * @param listaRel lista degli id delle relazioni
	 */
	public SessioneDettaglioAdapter(Context c, ProgrammaParserHandler p,	ArrayList<String> listaRel, Fragment caller) {
		// Agenda mode: a null session id makes the main constructor sort the given list and skip
		// the header.
		this(c,p,(String) null,listaRel, caller);
	}
	/**
	 * 	 *
	 * @param c Context
	 * @param p ProgrammaParserHandler contenente il programma da visualizzare
	 * @param idSessione  id della sessione da visualizzare
	 */
	public SessioneDettaglioAdapter(Context c, ProgrammaParserHandler p, String idSessione, Fragment caller) {
		// Session mode: the null list is replaced by the session's "relazioni" list.
		this(c,p,idSessione,null, caller);
	}

	@Override
	public int getCount() {		
		// The header adds one row in session mode. Three talks in a session give 4 rows, five
		// agenda talks give 5. A null list gives 1, which in session mode is just the header.
		return listaRel!=null?listaRel.size()+(idSessione!=null?1:0):1;
	}

	@Override
	public Object getItem(int position) {
		// Items carry no objects or ids. Clicks read the talk id from the row view's tag instead.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
    	// convertView is never reused. Rows get tag and person views appended to them, so a
    	// recycled view would still hold the previous row's children.
    	LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v;
		if (position==0 && idSessione!=null){
			v=li.inflate(R.layout.sessione_intestazione, parent, false);
			riempiIntestazione(v);
		}
		else{
			v=li.inflate(R.layout.relazione_nuova_list_item, parent, false);
			// Shifts past the header. In session mode position 2 maps to talk index 1, while in
			// agenda mode positions map directly.
			riempiElemento(v, position-(idSessione!=null?1:0));
		}
		return v;
	}
	/**	
	 * 	 
	 * @param v View corrispondente all'header
	 */
	private void riempiIntestazione (View v){
		
		final HashMap<String, Object> sessione = programma.getSessioni().get(idSessione);
		
		try {
			// Each stored timestamp is parsed with parseFormat and re-rendered. If any of the
			// three fails to parse, the date and time views keep their layout text and the
			// exception goes to handleException.
			String dSessione = dateFormat.format(parseFormat.parse((String) sessione.get("_D_SESSIONE")));
			String dInizio = (timeFormat.format(parseFormat.parse((String) sessione.get("_D_ORA_INIZIO"))));
			String dFine = (timeFormat.format(parseFormat.parse((String) sessione.get("_D_ORA_FINE"))));
			((TextView) v.findViewById(R.id.relazione_data)).setText(ProgrammaNuovoSessioniAdapter.formatString(dSessione));
			String s;
			// format never returns null, so this always yields start-end, for example
			// "09:30-11:00".
			s=(dInizio!=null?dInizio+(dFine!=null?"-"+dFine:""):dFine);
			((TextView) v.findViewById(R.id.relazione_orario)).setText(ProgrammaNuovoSessioniAdapter.formatString(s));
		} catch (ParseException e) {
			ContainerActivity.handleException(e);
		}
		((TextView) v.findViewById(R.id.sessione_titolo)).setText(ProgrammaNuovoSessioniAdapter.formatString((String) sessione.get("_TITOLO")));
		((TextView) v.findViewById(R.id.relazione_sala)).setText(ProgrammaNuovoSessioniAdapter.formatString((String) sessione.get("_V_NOME_SALA")));
		LinearLayout tagLayout=((LinearLayout)v.findViewById(R.id.tag_container));
		// The session's "tags" list must be present. Only ids found in programma.getTag() get a
		// label: the background is the parsed "_COLORE" or white, and the text is black or white
		// from isBright.
		for (String s:(ArrayList<String>) sessione.get("tags")){			
			HashMap<String,String> tagDetail=this.programma.getTag().get(s);
			if(tagDetail!=null){
				TextView tv=new TextView(context);
				tv.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.testo_piccolo));
				tv.setText(ProgrammaNuovoSessioniAdapter.formatString(tagDetail.get("Description")));
				int color=(tagDetail.get("_COLORE")!=null?Color.parseColor(tagDetail.get("_COLORE")):Color.WHITE);
				int tColor=(isBright(color)?Color.BLACK:Color.WHITE);
				tv.setBackgroundColor(color);
				tv.setTextColor(tColor);
				tagLayout.addView(tv);
			}
		}
		HashMap<String, HashMap<String, Object>> persone = programma.getPersone();
		float scale = context.getResources().getDisplayMetrics().density;
		// Each key of "tipipersone" becomes a vertical block: a bold grey heading with the type
		// name, then one clickable row per person id in that type's list.
		for (String idTipo:(Set<String>) ((HashMap<String, ArrayList<String>>) sessione.get("tipipersone")).keySet()){
			LinearLayout tipoLayout=new LinearLayout(context);
			tipoLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
			tipoLayout.setOrientation(LinearLayout.VERTICAL);
			
			TextView tv=new TextView(context);
			tv.setText(ProgrammaNuovoSessioniAdapter.formatString(idTipo));
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.testo_grande));
			tv.setTextColor(context.getResources().getColor(R.color.neretto));
			tv.setBackgroundColor(context.getResources().getColor(R.color.grigino));
			// The padding dimension is multiplied by display density, and so is the fixed 10-unit
			// vertical padding on person rows.
			tv.setPadding((int) (context.getResources().getDimension(R.dimen.double_item_padding)*scale), 0,0,0);
			tv.setTypeface(Typeface.DEFAULT_BOLD);
			tipoLayout.addView(tv);
			for(String idPers : ((HashMap<String, ArrayList<String>>) sessione.get("tipipersone")).get(idTipo)){
				// Only the part before "#" is used as the person key, so "123#2" looks up person
				// "123".
				HashMap <String,Object> persDetail=persone.get(idPers.split("#")[0]);
				String testo=(String) persDetail.get("DescriptionExtended");
				TextView tvPers = new TextView(context);
				tvPers.setPadding((int) (context.getResources().getDimension(R.dimen.double_item_padding)*scale), (int)(10*scale), 0, (int)(10*scale));
				tvPers.setText(ProgrammaNuovoSessioniAdapter.formatString(testo));
				tvPers.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.testo_medio));
				tvPers.setTextColor(context.getResources().getColor(R.color.neretto));
				// The person's Id stored as the tag is what apriPersona reads to open that
				// person's page.
				tvPers.setTag(persDetail.get("Id"));
				tipoLayout.addView(tvPers);
				tvPers.setOnClickListener(new OnClickListener() {				
					@Override
					public void onClick(View v) {
						((SessioneDettaglioFragment )caller).apriPersona(v);
						
					}
				});
			}
			LinearLayout persLayout=(LinearLayout) v.findViewById(R.id.persone_sessione);
			persLayout.addView(tipoLayout);	
		}
		// The details row takes the event colour. Only direct children whose class is exactly
		// TextView get the contrasting text colour; subclasses such as Button don't match
		// getClass().equals.
		final LinearLayout riga=((LinearLayout)v.findViewById(R.id.relazione_details));
        int color=coloreTesti;
        riga.setBackgroundColor(color);        
        for(int i=0;i<riga.getChildCount();i++){
        	View textView=riga.getChildAt(i);
        	if(textView.getClass().equals(TextView.class) ){
        		int tColor=(isBright(color)?Color.BLACK:Color.WHITE);
        		((TextView)textView).setTextColor(tColor);
        	}
        }
        final Button btn_val=(Button)v.findViewById(R.id.btn_val);
        // The button appears only when the program defines at least one rating criterion, and
        // otherwise it is removed from the layout with GONE.
        if(this.programma.getValutazioni()!=null && this.programma.getValutazioni().size()>0){
        	btn_val.setVisibility(View.VISIBLE);
        	btn_val.getBackground().setColorFilter(coloreTesti, PorterDuff.Mode.SRC_ATOP);
            btn_val.setOnClickListener(new OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				Intent intent=new Intent(SessioneDettaglioAdapter.this.context,ValutationActivity.class);
    				intent.putExtra("titolo", (String) sessione.get("_TITOLO"));
    				ArrayList<String>criteri=new ArrayList<String>();
    				ArrayList<String> idCriteri=new ArrayList<String>();
    				// The two lists are filled in the same loop, so criteri.get(i) is the
    				// description of idCriteri.get(i), in the map's iteration order.
    				for(String idVal : SessioneDettaglioAdapter.this.programma.getValutazioni().keySet()){
    					HashMap<String,String> valutazione=SessioneDettaglioAdapter.this.programma.getValutazioni().get(idVal);
    					criteri.add(valutazione.get("Description"));
    					idCriteri.add(valutazione.get("_ID_CRITERIO"));
    				}
    				intent.putExtra("criteri", criteri);
    				intent.putExtra("idCriteri", idCriteri);
    				intent.putExtra("idSessione", (String) sessione.get("Id"));
    				SessioneDettaglioAdapter.this.context.startActivity(intent);
    				
    			}
    		});
        }
        else btn_val.setVisibility(View.GONE);

		
	}
	/**		
	 * 
	 * @param v View corrispondente alla relazione
	 * @param positionRel posizione della relazione nella lista
	 */
	private void riempiElemento(View v,final int positionRel){
		
		// Stored as the row's tag because the fragment's onListItemClick reads it to open the
		// talk's details.
		final String idRelazione = listaRel.get(positionRel);
		final HashMap<String, Object> relazione = programma.getRelazioni().get(idRelazione);
    	v.setTag(idRelazione);
		String titolo = (String) relazione.get("_TITOLO");
		((TextView) v.findViewById(R.id.titolo_relazione)).setText(ProgrammaNuovoSessioniAdapter.formatString(titolo));
		// The online-proceedings icon needs a non-empty URL, but the abstract icon only needs the
		// key to be non-null.
		if ((relazione.get("_URL_ATTIONLINE") != null) && (! "".equals((String) relazione.get("_URL_ATTIONLINE"))))
			((View) v.findViewById(R.id.icona_attionline)).setVisibility(View.VISIBLE);
		
		if ((relazione.get("_URL_ABSTRACT") != null))
			((View) v.findViewById(R.id.icona_abstract)).setVisibility(View.VISIBLE);
		
		final CheckBox cbStar = (CheckBox) v.findViewById(R.id.cb_star);
		// Each row builds its own drawables from the platform star images: grey for non-favourite,
		// event colour for favourite.
		final Drawable grayStar = context.getResources().getDrawable(android.R.drawable.star_off).getConstantState().newDrawable(); 
		grayStar.setColorFilter(context.getResources().getColor(android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
		final Drawable colorStar = context.getResources().getDrawable(android.R.drawable.star_on).getConstantState().newDrawable();
		colorStar.setColorFilter(coloreTesti, PorterDuff.Mode.SRC_ATOP);
		
		
		// Layouts without a cb_star view skip the favourite handling.
		if(cbStar!=null)
        {        	        	
                if(gestoreRelazioniPreferite.isRelazionePreferita(idRelazione)){
                	cbStar.setChecked(true);
                	// setBackground exists from API 16. Older versions use setBackgroundDrawable.
                	if (Build.VERSION.SDK_INT >= 16)
	               		cbStar.setBackground(colorStar);
	               	else
	               		cbStar.setBackgroundDrawable(colorStar);
                     
                }else{
                	cbStar.setChecked(false);
                	if (Build.VERSION.SDK_INT >= 16)
                		cbStar.setBackground(grayStar);
                	else
                		cbStar.setBackgroundDrawable(grayStar);
                }
                             
                // A focusable CheckBox inside a ListView row keeps the row itself from receiving
                // item clicks.
                cbStar.setFocusable(false);
                cbStar.setOnClickListener(new OnClickListener(){
                        
                        @Override
                        public void onClick(View v) {
                                // The toggle reads the stored favourite state, not the checkbox,
                                // then flips both the store and the star image.
                                if(gestoreRelazioniPreferite.isRelazionePreferita(idRelazione)){
                                        gestoreRelazioniPreferite.impostaComeNonPreferita(idRelazione);
                                        cbStar.setChecked(false);
                                        if (Build.VERSION.SDK_INT >= 16)
            	               			 cbStar.setBackground(grayStar);
                                	   else
                                		   cbStar.setBackgroundDrawable(grayStar);
                                }else{
                                        gestoreRelazioniPreferite.impostaComePreferita(idRelazione);
                                        cbStar.setChecked(true);
                                        if (Build.VERSION.SDK_INT >= 16)
       	               			 		cbStar.setBackground(colorStar);
                                	    else
                                	    	cbStar.setBackgroundDrawable(colorStar);
                                }
                               
                        }
                });
        }

		String idRelatore = (String) relazione.get("_V_MAIN_SPEAKER");
		// Without a main speaker the photo is hidden. With an id that has no person entry, the
		// name and photo views are left as inflated.
		if(idRelatore != null ){
			
			HashMap<String, HashMap<String, Object>> persone = programma.getPersone();
			HashMap <String,Object> persDetail=persone.get(idRelatore);
			if (persDetail!=null){
				String descRel = (String) persDetail.get("DescriptionExtended");
				((TextView) v.findViewById(R.id.relatore)).setText(ProgrammaNuovoSessioniAdapter.formatString(descRel));
				String url = (String) persDetail.get("_URL_FOTO");
				String nome = "img_"+persDetail.get("Id");
				// The photo path is <filesDir>/<idEvento>/PROGRAMMA/img_<Id>.
				String path = context.getFilesDir().getAbsolutePath()+File.separator+idEvento+File.separator+"PROGRAMMA"+ File.separator + nome;
				final ImageView img = (ImageView) v.findViewById(R.id.img_relatore);
				// A null result hides the photo; otherwise the file is decoded and shown.
				FileFinder ff = new FileFinder(context){
					@Override
					protected void onPostExecute(File result) {
						super.onPostExecute(result);
						if (result!= null){
							Bitmap myBitmap = BitmapFactory.decodeFile(result.getAbsolutePath());
							img.setVisibility(View.VISIBLE);
							img.setImageBitmap(myBitmap);
						}
						else{
							img.setVisibility(View.GONE);
						}
					}
				};
				// Parameters are passed as {local path, remote URL}.
				ff.execute(new String[]{path, url});
	
			}
		}
		else
			((ImageView) v.findViewById(R.id.img_relatore)).setVisibility(View.GONE);
	//TAGS
		ArrayList<String> tags = (ArrayList<String>) relazione.get("tags");
		// The "tags" list must be non-null, and every id in it must exist in programma.getTag().
		if (tags.size()>0){
			LinearLayout lIn = (LinearLayout) v.findViewById(R.id.tags);
			TextView  tv = null;
			HashMap<String ,HashMap<String,String>> listaTag = programma.getTag();
			for (String idTag: tags){
				 tv = new TextView(context);
				 // One strip per tag, with weight 1 so the strips split the row width evenly. A
				 // missing "_COLORE" leaves the strip transparent.
				 tv.setBackgroundColor((listaTag.get(idTag).get("_COLORE")!=null)?Color.parseColor(listaTag.get(idTag).get("_COLORE")):Color.TRANSPARENT);
				 tv.setPadding(15, 0, 0, 0);
				 tv.setLayoutParams(new LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1));
				lIn.addView(tv);
			}
		}
		//intestazione
		View header = (View) v.findViewById(R.id.relazione_header);
		// Headers are compared on the raw timestamp string. Two consecutive talks at "05/03/2015
		// 09:30:00" show "09:30" once, and the second header is hidden with GONE.
		if(positionRel != 0){
			//se non e' la prima relazione controllo se dve o meno apparire l'orario
			String idVecchio= listaRel.get(positionRel-1);
			final HashMap<String, Object> elementoVecchio = programma.getRelazioni().get(idVecchio);
			if(!( relazione.get("_D_ORA_RELAZIONE").equals(elementoVecchio.get("_D_ORA_RELAZIONE")))){
				if(header != null){
					header.setVisibility(View.VISIBLE);

					try {
						String dRel = timeFormat.format(parseFormat.parse((String) relazione.get("_D_ORA_RELAZIONE")));
						((TextView) header).setText(dRel);

						// In the agenda a day change prefixes the date. A talk on 06/03 after one
						// on 05/03 shows "06/03/15 \n 09:30".
						if(inAgenda){
							String dataNuovaRel =dateFormat.format(parseFormat.parseObject((String) relazione.get("_D_ORA_RELAZIONE")));
							String dataVecchiaRel = dateFormat.format(parseFormat.parseObject((String) elementoVecchio.get("_D_ORA_RELAZIONE")));
							if (!dataNuovaRel.equals(dataVecchiaRel)){
								((TextView) header).setText(dataNuovaRel+" \n "+dRel);
							}
						}
					
					} catch (ParseException e) {
						ContainerActivity.handleException(e);
					}					
				}
			}
			else
				if(header != null)
					header.setVisibility(View.GONE);
		}
		else {
			// The first talk always shows its time, and in agenda mode always with its date, since
			// there is no previous row to compare with.
			if(header != null){
				header.setVisibility(View.VISIBLE);

				try {
					String dRel = timeFormat.format(parseFormat.parse((String) relazione.get("_D_ORA_RELAZIONE")));
					((TextView) header).setText(dRel);

					if(inAgenda){
						String dataNuovaRel =dateFormat.format(parseFormat.parseObject((String) relazione.get("_D_ORA_RELAZIONE")));
						((TextView) header).setText(dataNuovaRel+" \n "+dRel);
					}
				
				} catch (ParseException e) {
					ContainerActivity.handleException(e);
				}					
			}
		}
	}

	/**
	 * Orders talk ids by their "dd/MM/yyyy HH:mm:ss" timestamps, comparing year, month, day, hour
	 * and minute in turn as strings, and ignores seconds. String comparison matches numeric order
	 * only for zero-padded fields: "09" sorts before "10".
	 */
	private class RelazioniComparator implements Comparator<String> {

		@Override
		public int compare(String lhs, String rhs) {			
			HashMap<String, Object> relazione1 = programma.getRelazioni().get(lhs);
			HashMap<String, Object> relazione2 = programma.getRelazioni().get(rhs);
			int i;
			String[] time1 = ((String) relazione1.get("_D_ORA_RELAZIONE")).split(" ");
			String[] time2=((String) relazione2.get("_D_ORA_RELAZIONE")).split(" ");
			String[] giorno1=time1[0].split("/");
			String[] giorno2=time2[0].split("/");
			if(giorno1[2].equals(giorno2[2])){//anno
				if(giorno1[1].equals(giorno2[1])){//mese
					if(giorno1[0].equals(giorno2[0])){//giorno
						String[] orario1=time1[1].split(":");
						String[] orario2=time2[1].split(":");
						if(orario1[0].equals(orario2[0])){//ore
							if(orario1[1].equals(orario2[1]))//minuti
								i= 0;
							else
								i=orario1[1].compareTo(orario2[1]);
						}
						else
							i=orario1[0].compareTo(orario2[0]);
					}
					else
						i= giorno1[0].compareTo(giorno2[0]);
					
				}
				else 
					i=giorno1[1].compareTo(giorno2[1]);
			}
			else
				i= giorno1[2].compareTo(giorno2[2]);
			
			// The result is 0 when both talks share the same minute, so Collections.sort keeps
			// their original relative order.
			return i;
		}
		
	}
}
