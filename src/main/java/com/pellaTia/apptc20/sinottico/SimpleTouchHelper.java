/*
 * Tracks one pointer from the MotionEvents passed to processaEvento, and reports its current and
 * previous positions, the movement between them, and whether a release counts as a click. A down
 * event records the click time and position, then falls through to the default case, which updates
 * the tracked position. An up event decides the click flag and clears both positions, so isPremuto
 * turns false until the next event.
 */
package com.pellaTia.apptc20.sinottico;

import android.view.MotionEvent;

import com.pellaTia.apptc20.touchimage.Vettore2D;

public class SimpleTouchHelper {
	
	private long momentoClick;
	private Vettore2D posizioneClick;
	
	private boolean isClick = false;

	private static final int MAX_CLICK_DURATION = 1000;
	private float MAX_CLICK_DISTANCE;

	private Vettore2D mPunti = null;
	private Vettore2D mPuntiPrecedenti = null;
	
	public SimpleTouchHelper(float density) {
		// The click radius is 20 units scaled by density; at density 2 it becomes 40 pixels.
		MAX_CLICK_DISTANCE = 20 * density;
	}

	public boolean isPremuto() {
		return mPunti != null;
	}
	
	public Vettore2D deltaMovimento(int direzione) {
		Vettore2D returnVector;
		if (isPremuto()) {
			Vettore2D puntiPrecedenti;
			// Before a second position exists, the current point is subtracted from itself, so the
			// delta is (0,0).
			if (mPuntiPrecedenti != null) puntiPrecedenti = mPuntiPrecedenti;
			else puntiPrecedenti = mPunti;
			returnVector = Vettore2D.sottrai(mPunti, puntiPrecedenti);
		} 
		else returnVector = new Vettore2D(0, 0);
		return returnVector;
	}

	public Vettore2D deltaFineMovimento() {
		Vettore2D vLastDelta;
		// The delta is non-zero only within 100 ms of the last down event.
		if (System.currentTimeMillis() - momentoClick < 100) vLastDelta = Vettore2D.sottrai(mPunti, posizioneClick); // Sottraggo vector2 a vector1
		else vLastDelta = new Vettore2D(0, 0);
		return vLastDelta;
	}
	
	public Vettore2D getPosizione() {
		Vettore2D vReturn = mPunti;
		if (vReturn == null) vReturn = new Vettore2D(0, 0);
		return vReturn;
	}

	public Vettore2D getPosizionePrecedente() {
		Vettore2D vReturn = mPuntiPrecedenti;
		if (vReturn == null) vReturn = new Vettore2D(0, 0);
		return vReturn;
	}

	public void processaEvento(MotionEvent event) {
		final int action = event.getAction();
		switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_UP: {
				// Gestisci click
				long tDelta = System.currentTimeMillis() - momentoClick;
				Vettore2D vDelta = new Vettore2D(event.getX(0), event.getY(0)); // Prendo le coordinate di tocco
				vDelta = Vettore2D.sottrai(vDelta, posizioneClick); // Le sottraggo all'eventuale vector2 per la valutazione del click
				// At density 2, a release 300 ms and 10 px from the down point counts as a click;
				// 1200 ms or 50 px does not.
				if (tDelta < MAX_CLICK_DURATION && vDelta.getLength() < MAX_CLICK_DISTANCE) setClick(true); // Se la stessa non saltella troppo e dura poco viene contata come click
				else setClick(false);

				gestisciDitoRilasciato(event);
				break;
			}
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_DOWN: {
				momentoClick = System.currentTimeMillis();
				posizioneClick = new Vettore2D(event.getX(0), event.getY(0));
			}
			default: {
				gestisciDitoPremuto(event);
				break;
			}
		}
	}

	private void gestisciDitoRilasciato(MotionEvent event) {
		mPuntiPrecedenti = null;
		mPunti = null;
	}

	private void gestisciDitoPremuto(MotionEvent event) {
		Vettore2D vNuovaPosizione;
		try {
			final int activePointerIndex = event.getPointerId(0);
			vNuovaPosizione = new Vettore2D(event.getX(activePointerIndex), event.getY(activePointerIndex));
		} catch (IllegalArgumentException e) {
			// E' successo un errore durante il recupero del puntatore
			return;
		}
		if (mPunti == null) mPunti = vNuovaPosizione;
		else {
			// On the first move, the previous point is a copy of the new position rather than the
			// current one.
			if (mPuntiPrecedenti != null) mPuntiPrecedenti = mPunti;
			else mPuntiPrecedenti = new Vettore2D(vNuovaPosizione);
			Vettore2D vDelta = Vettore2D.sottrai(mPunti, vNuovaPosizione);

			// A jump of 64 px or more is ignored: from (0,0), a move to (100,0) leaves mPunti at
			// (0,0).
			if (vDelta.getLength() < 64) mPunti = vNuovaPosizione;
		}
	}

	public boolean wasClick() {
		// The flag is cleared on read, so each click is reported once.
		boolean res = isClick;
		isClick = false;
		return res;
	}

	public void setClick(boolean isClick) {
		this.isClick = isClick;
	}
}
