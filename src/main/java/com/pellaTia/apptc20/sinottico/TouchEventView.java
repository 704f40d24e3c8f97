/*
 * Draws a pannable, zoomable timetable with one column per room and two rows per hour, places each
 * session as a box by its start and end time, and reports a tap on a box by the session's id.
 * setDati must run before any content is drawn: it stores the rooms and sessions, works out the
 * hour labels and the minimum zoom, and resets the pan offset. onDraw scales and then translates
 * by the pan offset, and the hour column and room header undo part of that translation so they
 * stay pinned while the grid scrolls beneath them. Touch handling feeds the scale detector, clamps
 * the pan on each move, and on a short tap looks up the rectangles that the last drawSessioni
 * recorded. Detached TextViews and a LinearLayout are reused as stamps: they are sized by hand
 * with layout() and drawn straight onto the canvas.
 */
package com.pellaTia.apptc20.sinottico;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.touchimage.Vettore2D;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/*
 * CUSTOM VIEW PER VISUALIZZARE TUTTE LE SESSIONI
 */
public class TouchEventView extends View {
	/**
	 * Sizes in dp, multiplied by mDensity wherever they are used; each hour spans two
	 * ALTEZZA_CELLE rows, so one hour is LARGHEZZA_CELLE (200) tall.
	 */
	private final int ALTEZZA_CELLE=100, LARGHEZZA_CELLE=200, LARGHEZZA_ORE=80, ALTEZZA_SALE=50;
	private final int COLORE_BARRA_SALE = 0xFF444444, COLORE_TXT_SALE = 0xFFFFFFFF;
	private int colorePrincipale=0xFF0000FF, coloreTesti =0xFFFFFF00;	
	
	/**
	 * minScaleFactor is set by setDati so that the whole grid fits on screen, and it is the lower
	 * bound for pinch zoom.
	 */
	private float mScaleFactor = 1.f, minScaleFactor;															//FATTORE DI SCALA (ZOOM)
	private ScaleGestureDetector mScaleDetector; 															//DETECTOR X IL MULTITOUCH (ZOOM)
	
	private ArrayList<String[]> sessioni;																	//ARRAY DELLE SESSIONI
	private ArrayList<String> sale;
	/**
	 * Hour labels, consecutive integers from setDati; ore[0] is the reference hour for every
	 * vertical position.
	 */
	private int[] ore;
	private final int COLORE_SFONDO;
	private Paint mPaint, mPaintTick, mPaintRect;
	private final float mDensity;
	/**
	 * Last touch coordinates, used to turn each ACTION_MOVE into a delta.
	 */
	private float xPrecedente, yPrecedente;
	private float screenHeight, screenWidth;
	
	private OnSessioneClick mOnSessioneClick;
	
	/**
	 * mPosizione is the pan offset applied to the canvas, kept at or below zero on both axes by
	 * the move clamps; posizioneClick is where the current touch went down.
	 */
	private Vettore2D mPosizione, posizioneClick;
	private static final int MAX_CLICK_DURATION = 300;														//DURATA MASSIMA DI UN CLICK SCREEN
	/**
	 * Maximum finger travel for a tap, 20 dp converted to pixels in the constructor.
	 */
	private float MAX_CLICK_DISTANCE;
	private long momentoClick;
	
	/**
	 * Session id to on-screen rectangle {left, top, right, bottom}, filled while sessions are
	 * drawn and searched on tap.
	 */
	private HashMap<String, int[]> sezioniPosizionate;
	
	
	/*VIEWS DA DISEGNARE*/
	private final TextView txtVSessioni;
	private final TextView txtVSale;
	private final TextView txtVOre;
	private final TextView txtVFillSale;
	private final TextView txtVFillOre;
	private final LinearLayout tagLayout;
	
	public TouchEventView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());							//AGGIUNGO IL LISTENER DI SCALE (ZOOM)
		// Read once, and used both as the canvas fill and as the background of the hour column, so
		// the column hides grid lines scrolled under it.
		COLORE_SFONDO=getContext().getResources().getColor(android.R.color.background_light);
		mPaint = new Paint();
		mPaintTick = new Paint();
		mPaintRect = new Paint();
		mPaintRect.setColor(Color.BLUE);
		mPaintRect.setStyle(Paint.Style.FILL);
		mDensity = getContext().getResources().getDisplayMetrics().density;
		MAX_CLICK_DISTANCE=20*mDensity;
		
		screenHeight = getContext().getResources().getDisplayMetrics().heightPixels;
		screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
		mPaint.setStrokeWidth(1*mDensity);
		mPaintTick.setStrokeWidth(2*mDensity);
	
		sezioniPosizionate = new HashMap<String, int[]>();
		
		/* TXTVIEW SESSIONI */
		txtVSessioni = new TextView(getContext());
		// The cast below needs R.drawable.rectangle to inflate as a GradientDrawable, because its
		// stroke and fill are recoloured here and in setColori.
		txtVSessioni.setBackgroundResource(R.drawable.rectangle);
		GradientDrawable drawable = (GradientDrawable) txtVSessioni.getBackground();
		drawable.setStroke((int) (1*mDensity), coloreTesti);
		drawable.setColor(colorePrincipale);
		txtVSessioni.setTextColor(coloreTesti);
		txtVSessioni.setTextSize(18);
		
		/* TXTVIEW SALE */
		txtVSale = new TextView(getContext());
		// These views never get a parent, so the framework never measures them; layout() gives
		// them the bounds that draw() uses.
		txtVSale.setLayoutParams(new ViewGroup.LayoutParams((int) (LARGHEZZA_CELLE*mDensity), (int) (ALTEZZA_SALE*mDensity)));
		txtVSale.layout(0,  0, (int) (LARGHEZZA_CELLE*mDensity), (int) (ALTEZZA_SALE*mDensity));
		txtVSale.setGravity(Gravity.CENTER);
		txtVSale.setTextSize(18);
		txtVSale.setTextColor(COLORE_TXT_SALE);
		txtVSale.setBackgroundColor(COLORE_BARRA_SALE);
		/* FINE TXTVIEW SALE */
		
		/* TXTVIEW ORE */
		txtVOre = new TextView(getContext());
		txtVOre.setLayoutParams(new ViewGroup.LayoutParams((int) (LARGHEZZA_ORE*mDensity), (int) (LARGHEZZA_CELLE*mDensity)));
		txtVOre.layout(0,  0, (int) (LARGHEZZA_ORE*mDensity), (int) (LARGHEZZA_CELLE*mDensity));
		txtVOre.setTextSize(18);
		txtVOre.setBackgroundColor(COLORE_SFONDO);
		/* FINE TXTVIEW ORE */
		
		/* TXTVIEW FILL SALE */
		txtVFillSale = new TextView(getContext());
		txtVFillSale.setLayoutParams(new ViewGroup.LayoutParams((int) (LARGHEZZA_ORE*mDensity), (int) (ALTEZZA_SALE*mDensity)));
		txtVFillSale.layout(0,  0, (int) (LARGHEZZA_ORE*mDensity), (int) (ALTEZZA_SALE*mDensity));
		txtVFillSale.setGravity(Gravity.CENTER);
		txtVFillSale.setBackgroundColor(COLORE_BARRA_SALE);
		/* FINE TXTVIEW FILL SALE */
		
		/* TXTVIEW FILL ORE */
		txtVFillOre = new TextView(getContext());
		txtVFillOre.setLayoutParams(new ViewGroup.LayoutParams((int) (LARGHEZZA_ORE*mDensity), (int) (ALTEZZA_CELLE*mDensity)));
		txtVFillOre.layout(0,  0, (int) (LARGHEZZA_ORE*mDensity), (int) (ALTEZZA_CELLE*mDensity));
		txtVFillOre.setGravity(Gravity.CENTER);
		txtVFillOre.setBackgroundColor(COLORE_SFONDO);
		/* FINE TXTVIEW FILL ORE */
		
		/* LAYOUT TAG*/
		tagLayout = new LinearLayout(getContext());
		tagLayout.setBackgroundColor(Color.BLUE);
		tagLayout.setOrientation(LinearLayout.VERTICAL);
	}
	
	/**
	 * A null argument keeps the current colour; the drawable and text colour are applied again
	 * because the constructor already set them with the defaults.
	 */
	public void setColori(Integer colorePrincipale, Integer coloreTesto) {
		if(colorePrincipale != null)
			this.colorePrincipale = colorePrincipale;
		if(coloreTesto != null)
			this.coloreTesti = coloreTesto;
		
		GradientDrawable drawable = (GradientDrawable) txtVSessioni.getBackground();
		drawable.setStroke((int) (1*mDensity), this.coloreTesti);
		drawable.setColor(this.colorePrincipale);
		txtVSessioni.setTextColor(this.coloreTesti);
	}
	
	/**
	 * True once setDati has supplied both lists.
	 */
	public boolean isDatiSetted() {
		return sessioni != null && sale != null;
	}
	
	/**
	 * Both times must be "H:MM" strings. An exact hour start gains an hour before it and minutes
	 * past 30 at the end gain an hour after it, so for "09:00" and "18:45" hInizio becomes 8,
	 * hFine becomes 19 and ore holds 8..19 (12 labels).
	 */
	public void setDati(ArrayList<String> sale, String oraInizio, String oraFine, ArrayList<String[]> sessioni) {
		this.sale = sale;
		this.sessioni = sessioni;
		sezioniPosizionate.clear();
		String[] inizio = oraInizio.split(":");
		String[] fine = oraFine.split(":");
		int hInizio = Integer.parseInt(inizio[0]);
		int minInizio = Integer.parseInt(inizio[1]);
		int hFine = Integer.parseInt(fine[0]);
		int minFine = Integer.parseInt(fine[1]);
		if(minInizio == 0) 
			hInizio--;
		if(minFine > 30) 
			hFine++;
		int[] orari = new int[hFine-hInizio+1]; 
		for(int i=0; i<orari.length; i++) {
			orari[i] = i+hInizio;
		}
		ore = orari;
		
		// Total grid size in pixels, the hour column plus one column per room; the height adds the
		// header and (2·hours+3) rows, e.g. 50+27·100 = 2750 dp for 12 hours.
		float larghezza = sale.size()*LARGHEZZA_CELLE*mDensity+LARGHEZZA_ORE*mDensity;
		float altezza = (ALTEZZA_SALE+((ore.length*2)+3)*ALTEZZA_CELLE)*mDensity;
		float rapportoL = screenWidth/larghezza;
		float rappoprtoH = screenHeight/altezza;
		// The smaller ratio is taken so that both dimensions fit, and zoom starts there.
		minScaleFactor = Math.min(rapportoL, rappoprtoH);
		mScaleFactor = minScaleFactor;
		
		reset();
	}
	
	public void setOnSessioneClick(OnSessioneClick value) {
		mOnSessioneClick = value;
	}
	
	/**
	 * Moves the view back to the top-left corner of the grid and asks for a redraw.
	 */
	public void reset() {
		mPosizione = new Vettore2D(0,0);
		invalidate();
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		canvas.scale(mScaleFactor, mScaleFactor);
        canvas.drawColor(COLORE_SFONDO);
        
        if(mPosizione != null) {
        	Log.d("POSIZIONE SCHERMATA", "X: "+Float.toString(mPosizione.getX())+" Y: "+Float.toString(mPosizione.getY()));
        }
        
        // sale is null until setDati runs, and setDati sets sessioni in the same call, so the size
        // check below never sees sessioni unset once sale is set.
        if(sale != null) {
        	/* PER DISEGNARE IN BASE ALLA POSIZIONE SALVATA TRASLO IL CANVAS */
        	canvas.translate(mPosizione.getX(), mPosizione.getY());
            // Order matters: the hour column and room header are drawn last so they cover the grid
            // and any session boxes scrolled beneath them.
            drawGrid(canvas);
            if(sessioni.size()>0) {
            	drawSessioni(canvas);
            }
            drawOre(canvas);
            drawSale(canvas);
        }
    }
	/**
	 * Vertical lines start at ALTEZZA_SALE minus the pan Y, which cancels the canvas translation
	 * so they always begin just below the pinned header.
	 */
	private void drawGrid(Canvas canvas) {
		for(int i=0; i<sale.size(); i++) {
			//LINEE VERTICALI DELLA SEZIONE
			canvas.drawLine(mDensity*(LARGHEZZA_ORE+LARGHEZZA_CELLE+i*LARGHEZZA_CELLE), mDensity*ALTEZZA_SALE-mPosizione.getY(), mDensity*(LARGHEZZA_ORE+LARGHEZZA_CELLE+i*LARGHEZZA_CELLE), mDensity*(ALTEZZA_SALE+ore.length*2*ALTEZZA_CELLE+ALTEZZA_CELLE), mPaintTick);
		}
		
		// Horizontal lines sit at 150+100·i dp; even i (whole hours) use the thicker mPaintTick
		// and odd i (half hours) the thin mPaint. The start X subtracts the pan X so each line
		// begins at the pinned hour column.
		for(int i=0; i<ore.length*2+1; i++) {
			//LINEE ORIZZONTALI DELLA SEZIONE
			canvas.drawLine(mDensity*LARGHEZZA_ORE-mPosizione.getX(), mDensity*ALTEZZA_SALE+mDensity*ALTEZZA_CELLE+i*ALTEZZA_CELLE*mDensity, mDensity*LARGHEZZA_ORE+sale.size()*LARGHEZZA_CELLE*mDensity, mDensity*ALTEZZA_SALE+mDensity*ALTEZZA_CELLE+i*ALTEZZA_CELLE*mDensity, i%2==1 ? mPaint : mPaintTick);
		}
	}
	
	/**
	 * Translating by -pan Y pins the header to the top while it still follows horizontal pans; the
	 * filler box covers the corner above the hour column.
	 */
	private void drawSale(Canvas canvas) {
		canvas.save();
		//disegno riquadro fill x sale
		canvas.translate(0, -mPosizione.getY());
		txtVFillSale.draw(canvas);
		//muovo a dx di LARGHEZZA_ORE*mDensity
		canvas.translate((int) (LARGHEZZA_ORE*mDensity), 0);
		//disegno il riquardo delle sale
		for(String sala : sale) {
			// Room names may hold HTML, and only the plain text is shown.
			txtVSale.setText(Html.fromHtml(sala).toString());
			txtVSale.draw(canvas);
			canvas.translate((int) (LARGHEZZA_CELLE*mDensity), 0);
		}
		canvas.restore();
	}
	
	/**
	 * Translating by -pan X pins the column to the left. The extra offset of one row minus half
	 * the text height lines each label up with its whole-hour grid line, e.g. hour ore[0] at 150
	 * dp and the next at 350 dp.
	 */
	private void drawOre(Canvas canvas) {
		canvas.save();
		canvas.translate(-mPosizione.getX(), (int) (ALTEZZA_SALE*mDensity));
		//disegno riquadro fill x ore
		txtVFillOre.draw(canvas);
		canvas.translate(0, (int) (ALTEZZA_CELLE*mDensity-txtVOre.getTextSize()/2-txtVOre.getPaddingTop()));
		for(int i=0; i<ore.length; i++) {
			txtVOre.setText(Integer.toString(ore[i])+":00");
			txtVOre.draw(canvas);
			//muovo di 2*ALTEZZA_CELLE*mDensity x ogni ciclo del for
			canvas.translate(0, (int) (LARGHEZZA_CELLE*mDensity));
		}
		//Scrivo nella riga dopo l'ultima
		txtVOre.setText(" ");
		// A blank label stamped after the last hour extends the background fill below it.
		txtVOre.draw(canvas);
		canvas.restore();
	}
	
    //Funzione per il disegno delle sessioni
    private void drawSessioni(Canvas canvas) {
		for(String[] sessione : sessioni) {			
			
			// The column comes from an exact match of sessione[4] against the room list; a name
			// not found gives index -1, one column to the left of the first room.
			int posizioneXInizio =(int)(LARGHEZZA_ORE*mDensity) + (int)(sale.indexOf(sessione[4])*LARGHEZZA_CELLE*mDensity);
			int posizioneXFine = (int)(posizioneXInizio + LARGHEZZA_CELLE*mDensity);
			
			// A "." is accepted as the separator. Without a separator, the last three characters
			// are parsed as minutes and the rest as the hour.
			String[] inizio = sessione[2].replace(".", ":").split(":");
			String[] fine = sessione[3].replace(".", ":").split(":");
			int oraInizio, minInizio;
			if(inizio.length == 2) {
				oraInizio = Integer.parseInt(inizio[0]);
				minInizio = Integer.parseInt(inizio[1]);
			}
			else {
				oraInizio = Integer.parseInt(inizio[0].substring(0,inizio[0].length()-3));
				minInizio = Integer.parseInt(inizio[0].substring(inizio[0].length()-3, inizio[0].length()));
			}
			int oraFine, minFine;
			if(fine.length == 2) {
				oraFine = Integer.parseInt(fine[0]);
				minFine = Integer.parseInt(fine[1]);
			}
			else {
				oraFine = Integer.parseInt(fine[0].substring(0,fine[0].length()-3));
				minFine = Integer.parseInt(fine[0].substring(fine[0].length()-3, fine[0].length()));
			}
			// Y = header + 200·(hour − ore[0] + 0.5) + 100·minutes/30 dp. With ore[0]=8 a 9:30
			// start gives 50+300+100 = 450 dp, matching the grid's half-hour lines.
			int posizioneYInizio = (int)((ALTEZZA_SALE+ 2*ALTEZZA_CELLE*(oraInizio-ore[0]+0.5) + ALTEZZA_CELLE*((float)minInizio/30))*mDensity);
			int posizioneYFine = (int)((ALTEZZA_SALE + 2*ALTEZZA_CELLE*(oraFine-ore[0]+0.5) + ALTEZZA_CELLE*((float)minFine/30))*mDensity);
            
			/* sessioni sullo schermo anche parziale */
			if((posizioneXInizio > mPosizione.getX() || posizioneXFine < mPosizione.getX() + screenWidth) && (posizioneYInizio > mPosizione.getY() || posizioneYFine < mPosizione.getY() + screenHeight)) {
				canvas.save();
				canvas.translate(posizioneXInizio, posizioneYInizio);
				// Setting the params and calling layout() resizes the shared view to this
				// session's box, so getHeight() below already returns this box's height.
				txtVSessioni.setLayoutParams(new ViewGroup.LayoutParams(posizioneXFine - posizioneXInizio, posizioneYFine - posizioneYInizio));
				txtVSessioni.layout(posizioneXInizio, posizioneYInizio, posizioneXFine, posizioneYFine);
				/*IMPOSTO L'ICONA*/
				if(sessione[5].startsWith("1")) {
					if(sessione[5].endsWith("1")) {
			            txtVSessioni.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.sinottico_easyabstract, 0, 0);
					}
					else {
			            txtVSessioni.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.sinottico_easyrec, 0, 0);
					}
				}
				else {
					if(sessione[5].endsWith("1")) {
			            txtVSessioni.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.sinottico_abstract, 0, 0);
					}
					else {
			            txtVSessioni.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					}
				}
				// Integer division truncates, e.g. height 300, icon 48, line height 50 gives
				// 252/50 = 5 lines, the most that fit under the icon.
				float lines = (txtVSessioni.getHeight() - ((txtVSessioni.getCompoundDrawables()[1]!=null) ? txtVSessioni.getCompoundDrawables()[1].getIntrinsicHeight() : 0 ))/txtVSessioni.getLineHeight();
				
				txtVSessioni.setMaxLines((int)lines);
				txtVSessioni.setEllipsize(TextUtils.TruncateAt.END);
				
				txtVSessioni.setText(sessione[1] != null ? Html.fromHtml(sessione[1]): "");
				//Padding sx dipendente dall'ampiezza della casella
				txtVSessioni.setPadding((posizioneXFine - posizioneXInizio)/10, 0,0,0);
				// A failing draw is only logged, and the session's rectangle is still recorded so
				// it stays tappable.
				try {
					txtVSessioni.draw(canvas);
				} catch(Exception e) {
					Log.d("ERRORE SESSIONE", "Sessione "+sessione[1] + " errore " + e.getStackTrace());
				}
	            
				// The rectangle is stored in pan-adjusted, unscaled coordinates keyed by id.
				// getSessione multiplies it by mScaleFactor to compare with raw touch pixels.
				// setDati empties them, so only the shown day's sessions can be touched.
				int[] posizione = { (int)(posizioneXInizio + mPosizione.getX()), (int)(posizioneYInizio + mPosizione.getY()), (int)(posizioneXFine + mPosizione.getX()),  (int)(posizioneYFine + mPosizione.getY())};
				// Entries are rewritten on every frame; sessions sharing an id keep the rectangle
				// drawn last.
				sezioniPosizionate.put(sessione[0], posizione); 			
				
				/* AGGIUNTA TAGS SE CI SONO */
				if(sessione.length > 6 && sessione[6] != null && !"".equals(sessione[6])) {
					//tag bar
					String[] tags = sessione[6].split(",");
					int tagHeight = (posizioneYFine - posizioneYInizio)/tags.length;
					
					for(int i=0;i<tags.length;i++) {
						// The canvas already sits at the box's top-left corner, so each slice
						// after the first moves down one tagHeight.
						if(i != 0)
							canvas.translate(0, tagHeight);
						tagLayout.setLayoutParams(new LinearLayout.LayoutParams((posizioneXFine - posizioneXInizio)/10, posizioneYFine - posizioneYInizio));
						tagLayout.layout(posizioneXInizio, i*tagHeight, (posizioneXFine - posizioneXInizio)/10 + posizioneXInizio, (i+1)*tagHeight);
						tagLayout.setBackgroundColor(Color.parseColor(tags[i]));
						tagLayout.draw(canvas);
					}
				}
				// Undoes the per-session translate so the next box is placed from the panned
				// origin.
				canvas.restore();
			}
		}
    	
    }
    /*Metodo onTouchEvent*/
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	// Every event goes to the scale detector first, including multi-touch events that fall to
    	// the default branch below.
    	mScaleDetector.onTouchEvent(event);
    	float eventX = event.getX();
        float eventY = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                xPrecedente = eventX;
                yPrecedente = eventY;
                momentoClick = System.currentTimeMillis();
                posizioneClick = new Vettore2D(eventX, eventY);
                return true;

            case MotionEvent.ACTION_MOVE:
            	// The raw finger delta is added to the pan, then clamped: at most 0 on both axes,
            	// at least minus all room columns in X, and in Y at least minus the grid rows, the
            	// action bar and the status bar.
            	mPosizione.aggiungi(new Vettore2D(eventX-xPrecedente, eventY-yPrecedente));
            	if(mPosizione.getX() > 0)
            		mPosizione.set(0, mPosizione.getY());
            	if(mPosizione.getY() >0)
            		mPosizione.set(mPosizione.getX(), 0);
            	if(mPosizione.getX() < -(sale.size()*LARGHEZZA_CELLE)*mDensity)
            		mPosizione.set(-(sale.size()*LARGHEZZA_CELLE)*mDensity, mPosizione.getY());
            	if(mPosizione.getY() < -((ore.length*2*ALTEZZA_CELLE+ALTEZZA_CELLE)*mDensity)-((Activity)getContext()).getActionBar().getHeight() - getStatusBarHeight())
            		mPosizione.set(mPosizione.getX(), -((ore.length*2*ALTEZZA_CELLE+ALTEZZA_CELLE)*mDensity)-((Activity)getContext()).getActionBar().getHeight() - getStatusBarHeight());
            	xPrecedente = eventX;
                yPrecedente = eventY;
            	break;
            case MotionEvent.ACTION_UP:
            	Vettore2D posizione = new Vettore2D(eventX, eventY);
                // A tap must stay within MAX_CLICK_DISTANCE of the down point and end within 300
                // ms; longer or farther gestures count only as pans.
                if ((Vettore2D.sottrai(posizione, posizioneClick)).getLength() < MAX_CLICK_DISTANCE && (System.currentTimeMillis() - momentoClick) < MAX_CLICK_DURATION) {
                	//Click sulla sessione
                	String idSessione = getSessione(posizione);
                	if(mOnSessioneClick!=null && idSessione!=null)
                		mOnSessioneClick.onSessioneClick(idSessione);
                }
            	break;
            default:
                // Other actions are not consumed and cause no redraw.
                return false;
        }
        invalidate();
        return true;
    }
    
    /**
     * Stored rectangles are scaled by the current zoom and compared with raw touch pixels using
     * strict bounds. The first match in the map's iteration order is returned, or null if none
     * contains the point.
     */
    private String getSessione(Vettore2D posizione) {
    	int posizioneX = (int)(posizione.getX());
    	int posizioneY = (int)(posizione.getY());
    	
    	for(Map.Entry<String, int[]> sessione : sezioniPosizionate.entrySet()) {
    		int[] posizioneSessione = sessione.getValue();
    		if(posizioneSessione[0]*mScaleFactor < posizioneX && posizioneSessione[1]*mScaleFactor < posizioneY &&
    				posizioneSessione[2]*mScaleFactor > posizioneX && posizioneSessione[3]*mScaleFactor > posizioneY) {
    			Log.w("SESSIONE", "trovata la sessione"+ sessione.getKey());
    			return sessione.getKey();
    		}
    	}
    	
    	Log.w("SESSIONE", "non trovata la sessione");
    	return null;
    }
    
 // Altezza della status bar
    public int getStatusBarHeight() {
        Rect r = new Rect();
        Window w = ((Activity)getContext()).getWindow();
        w.getDecorView().getWindowVisibleDisplayFrame(r);

        return r.top;

    }
    
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Zoom is multiplicative per gesture step and clamped between the fit-to-screen
            // minimum and 2×.
            mScaleFactor *= detector.getScaleFactor();

            // Don't let the object get too small or too large.
            mScaleFactor = Math.max(minScaleFactor, Math.min(mScaleFactor, 2.0f));

            invalidate();
            return true;
        }
    }
    
    /*Listener del click sulla sessione*/
    public interface OnSessioneClick {
    	void onSessioneClick(String idSessione);
    }
}
