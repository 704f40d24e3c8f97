package com.pellaTia.apptc20.touchimage;

import android.view.MotionEvent;

/**
 * Tracks up to maxDita fingers, each by its pointer id: current and previous position of every
 * finger, for TouchImageView's pan (one finger) and pinch (two fingers). Same logic as
 * sinottico/SimpleTouchHelper, one slot per finger.
 */
public class TouchHelper {

	private final int mMaxDita;

	/**
	 * Holds the pointer id for each slot. It is meaningful only while that slot's point is
	 * non-null, because slots are refilled in pointer-index order.
	 */
	private int[] mIdDita;
	private Vettore2D[] mPunti;
	private Vettore2D[] mPuntiPrecedenti;

	/**
	 * The density is accepted like SimpleTouchHelper's, but no click is measured here, so it is
	 * not used.
	 */
	public TouchHelper(int maxDita, float density) {
		mMaxDita = maxDita;
		mIdDita = new int[maxDita];
		mPunti = new Vettore2D[maxDita];
		mPuntiPrecedenti = new Vettore2D[maxDita];
	}

	/**
	 * Fingers currently tracked; 0 on the event where a finger is lifted.
	 */
	public int getDitaPremute() {
		int n = 0;
		for (int i = 0; i < mMaxDita; i++) {
			if (mPunti[i] != null) n++;
		}
		return n;
	}

	private boolean isPremuto(int dito) {
		return dito >= 0 && dito < mMaxDita && mPunti[dito] != null;
	}

	/**
	 * Movement of finger dito since the previous event; zero when it is not pressed.
	 */
	public Vettore2D deltaMovimento(int dito) {
		Vettore2D returnVector;
		if (isPremuto(dito)) {
			Vettore2D puntiPrecedenti;
			// A finger that has not moved yet has no previous point, so its delta is zero.
			if (mPuntiPrecedenti[dito] != null) puntiPrecedenti = mPuntiPrecedenti[dito];
			else puntiPrecedenti = mPunti[dito];
			returnVector = Vettore2D.sottrai(mPunti[dito], puntiPrecedenti);
		}
		else returnVector = new Vettore2D(0, 0);
		return returnVector;
	}

	public Vettore2D getPosizione(int dito) {
		// Returns the tracked vector itself, not a copy. A new zero vector is returned only when
		// the finger is not pressed.
		Vettore2D vReturn = isPremuto(dito) ? mPunti[dito] : null;
		if (vReturn == null) vReturn = new Vettore2D(0, 0);
		return vReturn;
	}

	/**
	 * (0,0) until the finger has moved once after being pressed.
	 */
	public Vettore2D getPosizionePrecedente(int dito) {
		Vettore2D vReturn = isPremuto(dito) ? mPuntiPrecedenti[dito] : null;
		if (vReturn == null) vReturn = new Vettore2D(0, 0);
		return vReturn;
	}

	public void processaEvento(MotionEvent event) {
		final int action = event.getAction();
		// Masking drops the pointer index that ACTION_POINTER_DOWN and ACTION_POINTER_UP carry in
		// the high bits.
		switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_POINTER_UP: {
				// Rilascio tutte le dita: quelle rimaste vengono riprese al prossimo evento,
				// senza salti dovuti al cambio di indice
				gestisciDitoRilasciato(event);
				break;
			}
			case MotionEvent.ACTION_POINTER_DOWN: {
				// Un dito in piu': riparto da zero con tutte le dita, cosi' il primo delta e'
				// nullo e la distanza precedente del pinch e' (0,0)
				gestisciDitoRilasciato(event);
				gestisciDitoPremuto(event);
				break;
			}
			default: {
				gestisciDitoPremuto(event);
				break;
			}
		}
	}

	private void gestisciDitoRilasciato(MotionEvent event) {
		for (int i = 0; i < mMaxDita; i++) {
			mPuntiPrecedenti[i] = null;
			mPunti[i] = null;
		}
	}

	private void gestisciDitoPremuto(MotionEvent event) {
		// Dita nuove: prendo i primi maxDita puntatori dell'evento
		if (getDitaPremute() == 0) {
			// Pointers beyond maxDita are ignored. Previous points stay null, so the first move
			// gives a zero delta.
			int n = Math.min(event.getPointerCount(), mMaxDita);
			for (int i = 0; i < n; i++) {
				mIdDita[i] = event.getPointerId(i);
				mPunti[i] = new Vettore2D(event.getX(i), event.getY(i));
			}
			return;
		}
		for (int i = 0; i < mMaxDita; i++) {
			if (mPunti[i] == null) continue;
			// Pointer indices can change between events while ids stay the same, so each slot
			// finds its finger by id.
			final int pointerIndex = event.findPointerIndex(mIdDita[i]);
			if (pointerIndex < 0) continue;  // Puntatore non presente in questo evento
			Vettore2D vNuovaPosizione = new Vettore2D(event.getX(pointerIndex), event.getY(pointerIndex));

			// On the first move both points start equal, so the first delta is zero rather than
			// the distance from the press.
			if (mPuntiPrecedenti[i] != null) mPuntiPrecedenti[i] = mPunti[i];
			else mPuntiPrecedenti[i] = new Vettore2D(vNuovaPosizione);
			Vettore2D vDelta = Vettore2D.sottrai(mPunti[i], vNuovaPosizione);

			// Jumps of 64 pixels or more are dropped, as in SimpleTouchHelper.
			if (vDelta.getLength() < 64) mPunti[i] = vNuovaPosizione;
		}
	}
}
