package com.pellaTia.apptc20.sinottico;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.TextView;

import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.touchimage.Vettore2D;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SinotticoView extends View implements View.OnTouchListener {

	private final int ALTEZZA_CELLE = 100; // in dp
	private final int LARGHEZZA_CELLE = 200; // in dp

	private final int LARGHEZZA_ORE = 80; // larghezza della colonna ore in dp;
	private final int ALTEZZA_SALE = 50; // altezza della riga con i nomi delle
											// sale in dp;

	private final int COLORE_BARRA_SALE = Color.DKGRAY;
	private final int COLORE_TXT_SALE = Color.WHITE;

	private int colorePrincipale = Color.BLUE;
	private int coloreTesti = Color.YELLOW;

	private final int COLORE_SFONDO = getContext().getResources().getColor(
			android.R.color.background_light);

	private ArrayList<String[]> sessioni; // elenco delle sessioni da mostrare
											// nel
	// sinottico; ogni sessione e' rappresentata da un array di stringhe cosi'
	// strutturato: [id,nome,inizio(h:m),fine(h:m),sala,tipo] es:
	// [id42,Bla...,15:30,18:00,sala,11]

	private ArrayList<String> sale; // elenco dei nomi delle sale di
									// destinazione delle sessioni

	private int[] ore; // array che contiene le ore effettivamente utilizzate
						// per le sessioni

	private Paint mPaint;
	private Paint mPaintTick;
	private Paint mPaintRect;
	private TextView txtVSessioni; // textview usata per visualizzare le
									// sessioni nelle corrispettive celle
	private TextView txtVSale; // textview usata per di volta in volta per
								// disegnare i nomi delle sale
	private TextView txtVOre; // textview usata di volta in volta per disegnare
								// le ore
	private TextView txtVFillSale; // textview usata per riempiere la barra con
									// i nomi delle sale
	private TextView txtVFillOre; // textview usata per riempire l'area della
									// colonna delle ore

	private float screenHeight; // altezza disponibile dello schermo
	private float screenWidth; // larghezza disponibile dello schermo
	private final float mDensity; // densita' dello schermo

	// coordinate del punto da cui iniziare a disegnare il sinottico; sono
	// modificate dal movimento della vista
	private Vettore2D mPosizione;

	private HashMap<String, int[]> sezioniPosizionate; // hashmap che contiene i
														// 4 punti (x1,y1,x2,y2)
														// indicanti la
														// posizione di ogni
														// sessione sullo
														// schermo

	private SimpleTouchHelper mTouchHelper;

	public interface OnSessioneClick {
		public void onSessioneClick(String idSessione);
	}

	private OnSessioneClick mOnSessioneClick; // callback da settare nella
												// Activity del sinottico per
												// gestire il click su una
												// sessione

	@SuppressLint("ClickableViewAccessibility")
	public SinotticoView(Context context, AttributeSet setAttributi) {
		super(context, setAttributi);
		
		mPaint = new Paint();
		mPaintTick = new Paint();
		mPaintRect = new Paint();
		mPaintRect.setColor(Color.BLUE);
		mPaintRect.setStyle(Style.FILL);
		
		
		mDensity = getContext().getResources().getDisplayMetrics().density;
		// Full display size, not the size of the view, is used as the visible area for clipping
		// and scroll limits.
		screenHeight = getContext().getResources().getDisplayMetrics().heightPixels;
		screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
		mPaint.setStrokeWidth(mDensity);
		mPaintTick.setStrokeWidth(2 * mDensity);

		mTouchHelper = new SimpleTouchHelper(mDensity);
		sezioniPosizionate = new HashMap<String, int[]>();

		// =========INIZIO inizializzazione componenti grafici========

		// textview delle sessioni
		txtVSessioni = new TextView(getContext());
		txtVSessioni.setBackgroundResource(R.drawable.rounded_corners);
		// The cast requires rounded_corners to be a shape drawable.
		GradientDrawable sfondo = (GradientDrawable) txtVSessioni
				.getBackground();
		sfondo.setStroke((int) (1 * mDensity), coloreTesti);

		sfondo.setColor(colorePrincipale);

		txtVSessioni.setTextColor(coloreTesti);
		txtVSessioni.setTextSize(18);

		// textview delle sale
		// larghezza colonna
		txtVSale = new TextView(getContext());
		txtVSale.setLayoutParams(new LayoutParams((int) mDensity
				* LARGHEZZA_CELLE, (int) mDensity * ALTEZZA_SALE));
		// layout() is called by hand because these TextViews are never attached to a window; they
		// are only drawn onto the canvas.
		txtVSale.layout(0, 0, (int) mDensity * LARGHEZZA_CELLE, (int) mDensity
				* ALTEZZA_SALE);
		txtVSale.setGravity(Gravity.CENTER);
		txtVSale.setTextSize(18);
		txtVSale.setTextColor(COLORE_TXT_SALE);
		txtVSale.setBackgroundColor(COLORE_BARRA_SALE); //Color.DKGRAY

		// textview delle ore
		// altezza colonna
		txtVOre = new TextView(getContext());
		// The height uses LARGHEZZA_CELLE (200 dp), which is one hour, or two cell heights.
		txtVOre.setLayoutParams(new LayoutParams((int) mDensity
				* LARGHEZZA_ORE, (int) mDensity * LARGHEZZA_CELLE));
		txtVOre.layout(0, 0, (int) mDensity * LARGHEZZA_ORE, (int) mDensity
				* LARGHEZZA_CELLE);
		txtVOre.setTextSize(18);
		txtVOre.setBackgroundColor(COLORE_SFONDO);

		// textview per riempire l'angolo della barra delle sale sopra la
		// colonna delle ore
		txtVFillSale = new TextView(getContext());
		txtVFillSale.setLayoutParams(new LayoutParams((int) mDensity
				* LARGHEZZA_ORE, (int) mDensity * ALTEZZA_SALE));
		txtVFillSale.layout(0, 0, (int) mDensity * LARGHEZZA_ORE, (int) mDensity
				* ALTEZZA_SALE);
		txtVFillSale.setGravity(Gravity.CENTER);
		txtVFillSale.setBackgroundColor(COLORE_BARRA_SALE); //Color.DKGRAY
		
		// textview per riempiere l'area ore al di fuori del sinottico
		txtVFillOre = new TextView(getContext());
		// 85 dp covers the part of the hours column from under the room bar down to the first hour
		// label.
		txtVFillOre.setLayoutParams(new LayoutParams((int) mDensity
				* LARGHEZZA_ORE, (int) mDensity * 85));
		txtVFillOre.layout(0, 0, (int) mDensity * LARGHEZZA_ORE, (int) mDensity
				* 85);
		txtVFillOre.setGravity(Gravity.CENTER);
		txtVFillOre.setBackgroundColor(COLORE_SFONDO);
		
		// =========FINE inizializzazione componenti grafici========
		
		setOnTouchListener(this);

	}

	public void setColori(Integer colorePrincipale, Integer coloreTesto) {
		// A null argument keeps the current color, so either color can be changed alone.
		if(colorePrincipale!=null) this.colorePrincipale = colorePrincipale;
		if(coloreTesto!=null) coloreTesti = coloreTesto;
		
		// The shared session background must be re-tinted here because the constructor applied the
		// colors once.
		GradientDrawable sfondo = (GradientDrawable) txtVSessioni
		.getBackground();
		sfondo.setStroke((int) (1 * mDensity), coloreTesti);
		sfondo.setColor(this.colorePrincipale);
		txtVSessioni.setTextColor(coloreTesti);
	}
	/**
	 * Imposta l'istanza della callback nella classe del sinottico
	 * 
	 * @param value
	 */
	public void setOnSessioneClick(OnSessioneClick value) {
		mOnSessioneClick = value;
	}

	/**
	 * Returns the view to the top-left corner; it also creates the offset that onDraw and onTouch
	 * rely on.
	 */
	public void reset() {
		mPosizione = new Vettore2D(0, 0);
		invalidate();
	}

	@Override
	public void onDraw(Canvas canvas) {
		canvas.drawColor(COLORE_SFONDO);

		if (sale != null) {

			// Everything drawn after this is in content coordinates; mPosizione must have been set
			// by reset() before the first draw with rooms, and sessioni must be non-null whenever
			// sale is.
			canvas.translate(mPosizione.getX(), mPosizione.getY());
			// GRIGLIA
			drawGrid(canvas);
			// SESSIONI
			if (sessioni.size() > 0)
				drawSessioni(canvas);
			// ORE
			drawOre(canvas);
			// SALE
			this.drawSale(canvas);

		}

	}

	private void drawGrid(Canvas canvas) {

		for (int i = 0; i < sale.size(); i++) {
			// The starting y subtracts the vertical scroll so the line begins at the visible top
			// edge of the translated canvas.
			canvas.drawLine(mDensity * (LARGHEZZA_ORE + LARGHEZZA_CELLE * i
					+ LARGHEZZA_CELLE), mDensity * ALTEZZA_SALE
					- mPosizione.getY(),
					mDensity
							* (LARGHEZZA_ORE + LARGHEZZA_CELLE * i
									+ LARGHEZZA_CELLE),
					Math.min(
							(ALTEZZA_CELLE * 2 * ore.length + ALTEZZA_SALE + ALTEZZA_CELLE)
									* mDensity,
							mDensity * ALTEZZA_SALE - mPosizione.getY()
									+ screenHeight), // Math.min() per evitare di disegnare la griglia anche fuori dallo schermo
					mPaintTick);
		}

		// Two horizontal lines per hour plus a closing one, 100 dp apart, starting 150 dp from the
		// top; odd indices (half hours) use the thin paint, even ones the thick paint.
		for (int i = 0; i < ore.length * 2 + 1; i++) {
			canvas.drawLine(
					mDensity * LARGHEZZA_ORE - mPosizione.getX(),
					i * ALTEZZA_CELLE * mDensity + mDensity * ALTEZZA_SALE
							+ mDensity * ALTEZZA_CELLE,
					Math.min(mDensity * LARGHEZZA_ORE
							+ sale.size() * LARGHEZZA_CELLE * mDensity,
							mDensity * LARGHEZZA_ORE - mPosizione.getX()
									+ screenWidth),
					i * ALTEZZA_CELLE * mDensity + mDensity * ALTEZZA_SALE
							+ mDensity * ALTEZZA_CELLE,
					i % 2 == 1 ? mPaint : mPaintTick);

		}

	}

	private void drawSale(Canvas canvas) {

		canvas.save();
		// Undoing the vertical scroll keeps the room bar pinned to the top while it still follows
		// horizontal scrolling.
		canvas.translate(0, -mPosizione.getY());
		txtVFillSale.draw(canvas);
		canvas.translate((int) mDensity * LARGHEZZA_ORE, 0);
		for (String sala : sale) {
			txtVSale.setText(Html.fromHtml(sala).toString());
			txtVSale.draw(canvas);
			canvas.translate((int) mDensity * LARGHEZZA_CELLE, 0);
		}

		canvas.restore();
	}

	private void drawOre(Canvas canvas) {
		canvas.save();

		// Undoing the horizontal scroll keeps the hours column pinned to the left; it is drawn
		// after the sessions so it covers them.
		canvas.translate(-mPosizione.getX(), (int) mDensity * ALTEZZA_SALE);
		txtVFillOre.draw(canvas);

		// The 85 dp filler plus 200 dp per hour (two cells) lines the hour labels up with the grid
		// rows.
		canvas.translate(0, (int) mDensity * 85);
		for (int i = 0; i < ore.length; i++) {
			txtVOre.setText(Integer.toString(ore[i]) + ":00");
			txtVOre.draw(canvas);
			canvas.translate(0, (int) mDensity * LARGHEZZA_CELLE);
		}
		// One blank label after the last hour covers the area below the final row.
		txtVOre.setText(" ");
		txtVOre.draw(canvas);
		canvas.restore();

	}

	/**
	 * funzione che disegna tutte le sessioni all'interno del sinottico;
	 * l'array contenente i 4 punti delle coordinate di una sessione ha struttura
	 * x1,y1,x2,y2 dove il punto 1 ha coordinate x1,y1 e indica la cella in alto
	 * a sinistra della singola sessione, mentre il punto 2 ha coordinate x2,y2
	 * e indica la cella in basso a destra della singola sessione
	 * 
	 * @param canvas
	 */
	private void drawSessioni(Canvas canvas) {
		for (String[] sessione : sessioni) {

			// indexOf gives -1 for a room not in sale, which places the session one column to the
			// left of the first room column.
			int posizioneXInizio = (int) mDensity * LARGHEZZA_ORE
					+ (int) (sale.indexOf(sessione[4]) * LARGHEZZA_CELLE * mDensity);
			int posizioneXFine = (int) (posizioneXInizio + LARGHEZZA_CELLE * mDensity);
			String[] inizio = sessione[2].split(":"); // formato -> h:m
			int oraInizio = Integer.parseInt(inizio[0]);
			int minInizio = Integer.parseInt(inizio[1]);
			// A 30-minute cell is ALTEZZA_CELLE tall and an hour is two cells; the +.5 shifts
			// every time down by half an hour below the room bar. Example at density 1 with
			// ore[0]=9: 10:30 gives (50 + 200*1.5 + 100*1) = 450 px.
			int posizioneYInizio = (int) ((ALTEZZA_SALE
					+ 2 * ALTEZZA_CELLE * (oraInizio - ore[0] + .5) + ALTEZZA_CELLE * (minInizio / 30f)) * mDensity);
			String[] fine = sessione[3].split(":"); // formato -> h:m
			int oraFine = Integer.parseInt(fine[0]);
			int minFine = Integer.parseInt(fine[1]);
			// Same scale as the start, so a 10:30-11:00 session is exactly one cell (100 dp) tall.
			int posizioneYFine = (int) ((ALTEZZA_SALE + 2 * ALTEZZA_CELLE
					* (oraFine - ore[0] + .5) + ALTEZZA_CELLE * (minFine / 30f)) * mDensity);

			if ((posizioneXInizio > mPosizione.getX() || posizioneXFine < mPosizione
					.getX() + screenWidth)
					&& (posizioneYInizio > mPosizione.getY() || posizioneYFine < mPosizione
							.getY() + screenHeight)) {
				
				canvas.save();
				
				canvas.translate(posizioneXInizio, posizioneYInizio);
				txtVSessioni
						.setLayoutParams(new LayoutParams((int) (posizioneXFine
								- posizioneXInizio),
								(int) (posizioneYFine - posizioneYInizio)));
				txtVSessioni.layout((int) posizioneXInizio, (int) posizioneYInizio,
						(int) posizioneXFine, (int) posizioneYFine);
				
				
				// The first character of the type field selects the "easy" variant and the last
				// one the abstract variant; a type matching neither keeps whatever icon the
				// previous session left set.
				if (sessione[5].startsWith("1"))
					if (sessione[5].endsWith("1"))
						txtVSessioni.setCompoundDrawablesWithIntrinsicBounds(0,
								R.drawable.sinottico_easyabstract, 0, 0);
					else
						txtVSessioni.setCompoundDrawablesWithIntrinsicBounds(0,
								R.drawable.sinottico_easyrec, 0, 0);
				else if (sessione[5].endsWith("1"))
					txtVSessioni.setCompoundDrawablesWithIntrinsicBounds(0,
							R.drawable.sinottico_abstract, 0, 0);


				// Lines that fit the cell height once the top icon, if any, is removed; the cast
				// truncates, so a partial line is never shown.
				float lines = (txtVSessioni.getHeight() - (txtVSessioni
						.getCompoundDrawables()[1] != null ? txtVSessioni
						.getCompoundDrawables()[1].getIntrinsicHeight() : 0))
						/ (float) txtVSessioni.getLineHeight();

				txtVSessioni.setMaxLines((int) lines); //cosi disegna sintantoche gli viene concesso (tagliando il testo) ma non espandendosi oltre il necessario
				txtVSessioni.setEllipsize(TextUtils.TruncateAt.END); 
				txtVSessioni.setText(Html.fromHtml(sessione[1]));
				txtVSessioni.draw(canvas);
			}


			// Stored in view coordinates (content position plus current scroll), so touch
			// coordinates can be compared directly. Recomputed on every draw, so after scrolling
			// the map matches what is on screen; a repeated id overwrites the earlier entry.
			int[] posizione = {
					(int)(posizioneXInizio+mPosizione.getX()), 
					(int)(posizioneYInizio+mPosizione.getY()),
					(int)(posizioneXFine+mPosizione.getX()),
					(int)(posizioneYFine+mPosizione.getY())
			};
			sezioniPosizionate.put(sessione[0],posizione);
			
			
			canvas.restore();
		}

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		Log.w("MOVE", "Evento: " + event.toString());
		mTouchHelper.processaEvento(event);

		// A tap is reported only on release, and only when the helper judged the gesture a click
		// rather than a drag.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (mTouchHelper.wasClick()) {
				Vettore2D posizione = new Vettore2D(event.getX(0),
						event.getY(0));

				String idSessione = getSessione(posizione);
				// Cleared here so the same click is not reported again on a later release.
				mTouchHelper.setClick(false);
				if (mOnSessioneClick != null
						&& idSessione != null) {
					mOnSessioneClick.onSessioneClick(idSessione);
				}
			}
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// Only pointer 0 drives scrolling.
			Vettore2D deltaMovimento = mTouchHelper.deltaMovimento(0);
			mPosizione.aggiungi(deltaMovimento); 
			//reset dello scorrimento per tenere entro i bordi la griglia
			if (mPosizione.getX() > 0)
				mPosizione.set(0, mPosizione.getY());
			if (mPosizione.getY() > 0)
				mPosizione.set(mPosizione.getX(), 0);
			// The lower bounds come after the checks against 0, so when the content is smaller
			// than the screen the lower bound wins and the offset can become positive.
			if (mPosizione.getX() < -(mDensity * LARGHEZZA_ORE + sale.size() * LARGHEZZA_CELLE * mDensity)
					+ screenWidth)
				mPosizione.set(-(mDensity * LARGHEZZA_ORE + sale.size() * LARGHEZZA_CELLE * mDensity)
						+ screenWidth, mPosizione.getY());
			// The usable height excludes the action bar and status bar; this needs the context to
			// be an Activity with an action bar.
			if (mPosizione.getY() < -((ALTEZZA_CELLE * 2 * ore.length + ALTEZZA_SALE + ALTEZZA_CELLE) * mDensity)
							+ screenHeight
							- ((Activity) getContext()).getActionBar().getHeight() - getStatusBarHeight())
				mPosizione
						.set(mPosizione.getX(),
								-((ALTEZZA_CELLE * 2 * ore.length + ALTEZZA_SALE + ALTEZZA_CELLE) * mDensity)
										+ screenHeight
										- ((Activity) getContext())
												.getActionBar().getHeight()
										- getStatusBarHeight());

			invalidate();
		}

		return true;

	}


	private String getSessione(Vettore2D posizione) {

		int posizioneX = (int) posizione.getX();
		int posizioneY = (int) posizione.getY();
		for(Map.Entry<String, int[]> sessione : sezioniPosizionate.entrySet()){
			//indici di posizioneSessione: [0]==X1 [1]==Y1 [2]==X2 [3]==Y2 
			int[] posizioneSessione = sessione.getValue();
			// Strict comparisons, so a tap exactly on a border matches no session; with
			// overlapping sessions the first match in HashMap order is returned.
			if(posizioneSessione[0] < posizioneX && 
					posizioneSessione[1] < posizioneY && 
					posizioneSessione[2] > posizioneX &&
					posizioneSessione[3] > posizioneY){
				Log.w("SESSIONE","trovata la sessione"+sessione.getKey());
				return sessione.getKey();

			}
			
		}
		Log.w("SESSIONE","non trovata la sessione");
		return null;
	}

	public int getStatusBarHeight() {
		Rect r = new Rect();
		Window w = ((Activity) getContext()).getWindow();
		w.getDecorView().getWindowVisibleDisplayFrame(r);
		// The top of the visible window frame equals the height of whatever the system draws above
		// the window, taken here as the status bar.
		return r.top;
	}


}
