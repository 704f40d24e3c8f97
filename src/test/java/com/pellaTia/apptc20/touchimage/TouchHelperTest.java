/*
 * Drives TouchHelper with synthetic events built by evento and checks what it reports for each
 * finger: how many are down, the current and previous position in each slot, and the step between
 * them. Slots are read by index 0 and 1. The tests expect a finger to keep its slot by pointer id
 * even when the event lists it second. They also expect the finger left after a lift to take slot
 * 0 without a jump.
 */
package com.pellaTia.apptc20.touchimage;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The per-finger tracking that TouchImageView's pan and pinch rest on. */
@RunWith(RobolectricTestRunner.class)
public class TouchHelperTest {

	/** An event with the fingers given as id, x, y triples, in the order the event lists them. */
	private static MotionEvent evento(int azione, float... dita) {
		// The integer division drops one or two trailing values that do not make a full triple.
		int n = dita.length / 3;
		MotionEvent.PointerProperties[] proprieta = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coordinate = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			proprieta[i] = new MotionEvent.PointerProperties();
			proprieta[i].id = (int) dita[3 * i];
			coordinate[i] = new MotionEvent.PointerCoords();
			coordinate[i].x = dita[3 * i + 1];
			coordinate[i].y = dita[3 * i + 2];
		}
		// Times, meta state, buttons, device, edge flags, source and flags are all zero and both
		// precisions are 1, so events differ only in action and fingers.
		return MotionEvent.obtain(0, 0, azione, n, proprieta, coordinate, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void panMovesByTheFingersStepAndIgnoresJumps() {
		TouchHelper helper = new TouchHelper(2, 1);
		helper.processaEvento(evento(MotionEvent.ACTION_DOWN, 0, 100, 100));
		helper.processaEvento(evento(MotionEvent.ACTION_MOVE, 0, 110, 100));
		helper.processaEvento(evento(MotionEvent.ACTION_MOVE, 0, 120, 105));
		assertEquals(1, helper.getDitaPremute());
		// The delta is the last step, 120 - 110 = 10 and 105 - 100 = 5, not the whole travel since
		// the DOWN at 100.
		assertEquals(10, helper.deltaMovimento(0).getX(), 0);
		assertEquals(5, helper.deltaMovimento(0).getY(), 0);

		// A 280-pixel leap in a single MOVE; the position staying at 120 shows it is not followed.
		helper.processaEvento(evento(MotionEvent.ACTION_MOVE, 0, 400, 105));
		assertEquals(120, helper.getPosizione(0).getX(), 0);

		// After the lift the count drops to 0 and the delta reads 0, so nothing carries into a
		// later touch.
		helper.processaEvento(evento(MotionEvent.ACTION_UP, 0, 120, 105));
		assertEquals(0, helper.getDitaPremute());
		assertEquals(0, helper.deltaMovimento(0).getX(), 0);
	}

	@Test
	public void pinchFollowsEachFingerByItsIdWhateverItsIndex() {
		TouchHelper helper = new TouchHelper(2, 1);
		helper.processaEvento(evento(MotionEvent.ACTION_DOWN, 0, 100, 100));
		// The pointer index 1, shifted into the action's index bits, marks the second listed
		// finger, id 1 at x 200, as the one going down.
		helper.processaEvento(evento(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				0, 100, 100, 1, 200, 100));
		assertEquals(2, helper.getDitaPremute());
		// From here id 1 is listed first; slot 0 must still hold id 0's 95 then 90, and slot 1 id
		// 1's 210 then 220.
		helper.processaEvento(evento(MotionEvent.ACTION_MOVE, 1, 210, 100, 0, 95, 100));
		helper.processaEvento(evento(MotionEvent.ACTION_MOVE, 1, 220, 100, 0, 90, 100));

		assertEquals(90, helper.getPosizione(0).getX(), 0);
		assertEquals(220, helper.getPosizione(1).getX(), 0);
		assertEquals(95, helper.getPosizionePrecedente(0).getX(), 0);
		assertEquals(210, helper.getPosizionePrecedente(1).getX(), 0);
	}

	@Test
	public void theFingerLeftAfterAPinchPansOnWithoutAJump() {
		TouchHelper helper = new TouchHelper(2, 1);
		helper.processaEvento(evento(MotionEvent.ACTION_DOWN, 0, 100, 100));
		helper.processaEvento(evento(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				0, 100, 100, 1, 150, 100));
		// No index bits are set, so index 0, finger id 0, is the one lifted, leaving id 1.
		helper.processaEvento(evento(MotionEvent.ACTION_POINTER_UP, 0, 100, 100, 1, 150, 100));
		helper.processaEvento(evento(MotionEvent.ACTION_MOVE, 1, 150, 100));
		assertEquals(1, helper.getDitaPremute());
		// Slot 0 now holds id 1 at its own 150 with zero delta, so the pan does not jump by the 50
		// between the fingers.
		assertEquals(150, helper.getPosizione(0).getX(), 0);
		assertEquals(0, helper.deltaMovimento(0).getX(), 0);

		helper.processaEvento(evento(MotionEvent.ACTION_MOVE, 1, 155, 100));
		helper.processaEvento(evento(MotionEvent.ACTION_MOVE, 1, 165, 100));
		// 165 - 155 = 10: steps count only between MOVEs made after the lift.
		assertEquals(10, helper.deltaMovimento(0).getX(), 0);
	}
}
