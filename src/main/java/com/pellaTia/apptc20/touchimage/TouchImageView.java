/*
 * Draws a bitmap that the user drags with one finger and pinch-zooms with two, optionally centred
 * on a marker point with a pin icon and a text balloon. onTouch passes each MotionEvent to a
 * TouchHelper, then adds the one-finger movement to mPosizione or multiplies mScale by the change
 * in finger spread, and calls invalidate. onDraw rebuilds mTrasformazione from those values. It
 * also stores the marker's screen point in mMarcatoreDest and the balloon rectangle in mTempRect,
 * and onTouch hit-tests against those, so clicks match where things were last painted.
 */
package com.pellaTia.apptc20.touchimage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.pellaTia.apptc20.commons.R;

@SuppressLint("ClickableViewAccessibility") public class TouchImageView extends View implements View.OnTouchListener {

    private Bitmap mBitmap;
    private Matrix mTrasformazione;
    /**
     * Translation in view pixels applied after scaling; onDraw treats (0,0) as unset and replaces
     * it with the bitmap centre.
     */
    private Vettore2D mPosizione;
    private TouchHelper mTouchHelper;
    private float mScale;
    /**
     * Marker in bitmap coordinates, null until setMarcatore; onDraw chooses its centring step by
     * whether this is null.
     */
    private float[] mMarcatore;
    /**
     * Marker position in view coordinates, written by onDraw and read by onTouch for the marker
     * hit test.
     */
    private float[] mMarcatoreDest;
    private String mDescrizioneMarcatore = null;
    private Paint mPaint, mPaint2;
    private final float mDensity;
    private Bitmap mBitmapMarcatore;
    private OnMarkerClick mOnMarkerClick;
    /**
     * Touch tolerance, used as raw pixels around the balloon but multiplied by density for the
     * marker radius.
     */
    private static float DELTA_MARCATORE = 20f;
    /**
     * Balloon rectangle from the last onDraw, reused by onTouch as the balloon hit area.
     */
    private Rect mTempRect;
    private Rect mTempRect2;
    private Bitmap mBitmapbaloon;
    /**
     * Only while true are touches inside the balloon area reported through onBalloonClick.
     */
    private boolean balloonOpen = false;
    private Bitmap mBitmapI;
    private int coloreTesto;


    @SuppressLint("ClickableViewAccessibility")
    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mTrasformazione = new Matrix();
        mPaint = new Paint();
        mPaint2 = new Paint();
        // Converts dp to pixels, so at density 2 the text size is 40 px.
        mDensity = getContext().getResources().getDisplayMetrics().density;
        mPaint.setTextSize(mDensity * 20);
        mBitmap = null;
        mTouchHelper = new TouchHelper(2, mDensity);
        mMarcatoreDest = new float[2];
        mBitmapMarcatore = BitmapFactory.decodeResource(getResources(), R.drawable.plan_marker);
        mOnMarkerClick = null;
        mTempRect = new Rect();
        mTempRect2 = new Rect();
        mBitmapbaloon = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.bal2x);
        mBitmapI = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.icon_info);
        // The icon colour comes from a key suffixed with the current event id, then a shared key,
        // then the platform dark background colour.
        SharedPreferences prefs = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
        final String idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
        coloreTesto = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + idEvento,
                prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", context.getResources().getColor(android.R.color.background_dark)));
        // mPosizione must be non-null before the first onDraw or onTouch, which both dereference
        // it.
        reset();

        setOnTouchListener(this);
    }

    /**
     * Zoom back to 1 and position to (0,0), which the next onDraw turns into a centred view.
     */
    public void reset() {
        mScale = 1;
        mPosizione = new Vettore2D(0, 0);
        invalidate();  // Ridisegna al prossimo giro, tramite la onDraw
    }

    /**
     * Only the scale is reset; the previous pan offset is kept.
     */
    public void setBitmap(Bitmap v) {
        mBitmap = v;
        mScale = 1;
        invalidate();  // Ridisegna al prossimo giro, tramite la onDraw
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public void setMarcatore(float x, float y) {
        mMarcatore = new float[2];
        mMarcatore[0] = x;
        mMarcatore[1] = y;
        invalidate();  // Ridisegna al prossimo giro, tramite la onDraw
    }

    /**
     * No invalidate, because this flag only affects touch hit-testing, not drawing.
     */
    public void setBalloonOpen(Boolean value) {
        balloonOpen = value;
    }

    /**
     * Passing null hides the balloon and its info icon on the next draw.
     */
    public void setDescrizioneMarcatore(String descrizioneMarcatore) {
        mDescrizioneMarcatore = descrizioneMarcatore;
        invalidate();  // Ridisegna al prossimo giro, tramite la onDraw
    }

    public void setOnMarkerClick(OnMarkerClick v) {
        mOnMarkerClick = v;
    }

    @Override
    public void onDraw(Canvas canvas) {

        if (mBitmap != null) {

            // Posizione iniziale al centro della bitmap
            if ((mPosizione.getX() == 0) && (mPosizione.getY() == 0)) {
                // Because (0,0) doubles as "unset", dragging back to exactly (0,0) re-centres the
                // bitmap.
                mPosizione.set(mBitmap.getWidth() / 2, mBitmap.getHeight() / 2);
            }

            // Trasformazioni di scalatura e spostamento.
            mTrasformazione.reset();
            // Order matters: move the bitmap centre to the origin, scale about it, then pan.
            mTrasformazione.postTranslate(-mBitmap.getWidth() / 2, -mBitmap.getHeight() / 2);
            mTrasformazione.postScale(mScale, mScale);
            mTrasformazione.postTranslate(mPosizione.getX(), mPosizione.getY());
            if (mMarcatore != null) {
                // Puts the marker at the view centre: bitmap 400x300, view 1000x800, marker
                // (100,50), scale 1, position (200,150) maps the marker to (500,400).
                mTrasformazione.postTranslate(-mMarcatore[0] + getWidth() / 2, -mMarcatore[1] + getHeight() / 2);
            } else {
                // With scale 1 and the default position, this puts the bitmap centre at the view
                // centre.
                mTrasformazione.postTranslate(getWidth() / 2 - mBitmap.getWidth() / 2, getHeight() / 2 - mBitmap.getHeight() / 2);
            }

            canvas.drawBitmap(mBitmap, mTrasformazione, mPaint);

            if (mMarcatore != null) {
                // Mapped before reset, since the same matrix is then reused for the pin icon.
                mTrasformazione.mapPoints(mMarcatoreDest, mMarcatore);
                mTrasformazione.reset();
                // Anchors the pin's bottom-centre on the marker point.
                mTrasformazione.postTranslate(-mBitmapMarcatore.getWidth() / 2, -mBitmapMarcatore.getHeight());
                mTrasformazione.postTranslate(mMarcatoreDest[0], mMarcatoreDest[1]);
                canvas.drawBitmap(mBitmapMarcatore, mTrasformazione, mPaint);

                if (mDescrizioneMarcatore != null) {
                    mPaint.getTextBounds(mDescrizioneMarcatore, 0, mDescrizioneMarcatore.length(), mTempRect);
                    // Moves the text bounds to the right of the pin and above it, then pads them
                    // by 30 dp and 19 dp and shifts them left by half their width less 20 dp.
                    mTempRect.offset(
                            (int) (mMarcatoreDest[0] + mBitmapMarcatore.getWidth() / 4),
                            (int) (mMarcatoreDest[1] - mTempRect.height() * 2 - mTempRect.height() * 0.3));
                    mTempRect.inset((int) (-30 * mDensity), (int) (-19 * mDensity));
                    mTempRect.offset(-mTempRect.width() / 2 + (int) (20 * mDensity), 0);
                    canvas.drawBitmap(mBitmapbaloon, null, mTempRect, mPaint);
                    canvas.drawText(mDescrizioneMarcatore,
                            mTempRect.left + (int) (5 * mDensity),
                            mTempRect.bottom - mTempRect.height()/3 - (int) (11 * mDensity),
                            mPaint);

                    //INFO iconcina nel baloon

                    mTempRect2.set((int)(mTempRect.right-40*mDensity), mTempRect.top, mTempRect.right, (int)(mTempRect.top+40*mDensity));

                    // SRC_IN keeps the icon's alpha and fills it with coloreTesto.
                    ColorFilter cf = new PorterDuffColorFilter(coloreTesto, PorterDuff.Mode.SRC_IN);
                    mPaint2.setColorFilter(cf);
                    canvas.drawBitmap(mBitmapI, null, mTempRect2, mPaint2);
                }
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent e) {

        // Must run first so finger count and positions describe this event.
        mTouchHelper.processaEvento(e);
        boolean xcheck;
        boolean ycheck;

        if (mTouchHelper.getDitaPremute() == 1) {

            mPosizione.aggiungi(mTouchHelper.deltaMovimento(0));

            if (mOnMarkerClick != null) {
                Vettore2D posizioneDito = mTouchHelper.getPosizione(0);
                Vettore2D posizioneMarcatore = new Vettore2D(mMarcatoreDest[0], mMarcatoreDest[1]);

                if (balloonOpen) {
                    // Inclusive check that the finger lies within DELTA_MARCATORE pixels of
                    // mTempRect on every side.
                    ycheck = (mTempRect.top - DELTA_MARCATORE < posizioneDito.getY()) ? true : false;
                    ycheck = (ycheck && (posizioneDito.getY() < mTempRect.bottom + DELTA_MARCATORE)) ? true : false;
                    xcheck = (mTempRect.left - DELTA_MARCATORE < posizioneDito.getX()) ? true : false;
                    xcheck = (xcheck && (posizioneDito.getX() < mTempRect.right + DELTA_MARCATORE)) ? true : false;

                    if (ycheck && xcheck) {
                        // Dito dentro il baloon
                        mOnMarkerClick.onBalloonClick(posizioneMarcatore.getX(), posizioneMarcatore.getY());
                        balloonOpen = true;
                    }
                }

                // At density 2 the finger must be within 40 px of the marker. Both callbacks can
                // fire on one event, and both receive screen coordinates.
                if (Vettore2D.sottrai(posizioneDito, posizioneMarcatore).getLength() < (DELTA_MARCATORE * mDensity)) {
                    // Dito vicino al marcatore
                    mOnMarkerClick.onMarkerClick(posizioneMarcatore.getX(), posizioneMarcatore.getY());
                    balloonOpen = true;
                }
            }
            invalidate();  // Ridisegna al prossimo giro, tramite la onDraw
        } else if (mTouchHelper.getDitaPremute() == 2) {
            float distanzaCorrente = Vettore2D.sottrai(mTouchHelper.getPosizione(1), mTouchHelper.getPosizione(0)).getLength();
            float distanzaPrecedente = Vettore2D.sottrai(mTouchHelper.getPosizionePrecedente(1), mTouchHelper.getPosizionePrecedente(0)).getLength();
            float delta = distanzaCorrente - distanzaPrecedente;
            // Going from 200 px to 210 px apart multiplies the scale by 1.05. Spread changes of 64
            // px or more, or a previous distance of zero, leave the scale unchanged.
            if ((distanzaPrecedente != 0) && (Math.abs(delta) < 64)) { // Scaling limitato
                mScale *= distanzaCorrente / distanzaPrecedente;
            }
            invalidate();  // Ridisegna al prossimo giro, tramite la onDraw
        }

        // Always consumes the event, so the view keeps receiving the rest of the gesture.
        return true;
    }

    /**
     * Both methods receive the marker's view coordinates, not its bitmap coordinates.
     */
    public interface OnMarkerClick {
        public void onMarkerClick(float x, float y);

        public void onBalloonClick(float x, float y);
    }
}
