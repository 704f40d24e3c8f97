package com.pellaTia.apptc20.utils.slidinguppanel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Layout with two children: the first is the main content, the second is the panel that slides up
 * from the bottom over it. COLLAPSED shows only the panel's top strip (68dp), EXPANDED the whole
 * panel, HIDDEN nothing. The panel follows the finger and on release settles on COLLAPSED or
 * EXPANDED, whichever is nearer or in the direction of a fling.
 */
public class SlidingUpPanel extends ViewGroup {

	/**
	 * DRAGGING has no position of its own. offsetPerStato maps it to 0, and setPanelState refuses
	 * it.
	 */
	public enum PanelState {
		EXPANDED,
		COLLAPSED,
		HIDDEN,
		DRAGGING
	}

	public interface PanelSlideListener {
		/**
		 * slideOffset is 0 when collapsed, 1 when expanded and -1 when hidden.
		 */
		public void onPanelSlide(View panel, float slideOffset);

		public void onPanelStateChanged(View panel, PanelState previousState,
				PanelState newState);
	}

	// Altezza della striscia visibile a pannello chiuso
	private static final int ALTEZZA_CHIUSO_DP = 68;
	// Velocita' oltre la quale il rilascio segue la direzione del dito
	private static final int VELOCITA_FLING_DP = 500;

	private final int mAltezzaChiuso;
	private final int mTouchSlop;
	private final float mVelocitaFling;

	// Il menu si apre aperto: l'evento mostra le sezioni prima di un contenuto
	private PanelState mStato = PanelState.EXPANDED;
	/**
	 * Ranges from -1 (hidden) through 0 (collapsed) to 1 (expanded). Drags keep it within 0..1.
	 */
	private float mSlideOffset = 1;
	private boolean mCanChangePosition = true;
	private View mScrollableView;
	/**
	 * Copy-on-write iteration lets a listener add listeners while it is being notified.
	 */
	private final CopyOnWriteArrayList<PanelSlideListener> mListeners = new CopyOnWriteArrayList<PanelSlideListener>();

	private float mDownX, mDownY;
	/**
	 * The offset when the drag began, raised to 0 so that a drag from hidden starts at the
	 * collapsed strip.
	 */
	private float mOffsetAllaPressione;
	private boolean mToccoNelPannello = false;
	private boolean mTrascinamento = false;
	private VelocityTracker mVelocityTracker;

	public SlidingUpPanel(Context context) {
		this(context, null);
	}

	public SlidingUpPanel(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlidingUpPanel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		float density = context.getResources().getDisplayMetrics().density;
		// Rounded to the nearest pixel: at density 2.625, 68dp gives 178.5 + 0.5, so 179.
		mAltezzaChiuso = (int) (ALTEZZA_CHIUSO_DP * density + 0.5f);
		mVelocitaFling = VELOCITA_FLING_DP * density;
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/**
	 * When false, the panel stays where it is: setPanelState does nothing and it can't be dragged.
	 */
	public void canChangePosition(boolean canChange) {
		mCanChangePosition = canChange;
	}

	public void addPanelSlideListener(PanelSlideListener listener) {
		mListeners.add(listener);
	}

	/**
	 * The panel's view that scrolls: when the panel is expanded, a drag that starts on it scrolls
	 * it, unless it is at its top and the finger goes down.
	 */
	public void setScrollableView(View scrollableView) {
		mScrollableView = scrollableView;
	}

	public PanelState getPanelState() {
		return mStato;
	}

	/**
	 * Moves the panel to the state and notifies it. Ignored while position changes are disabled,
	 * for DRAGGING and while the panel is being dragged.
	 */
	public void setPanelState(PanelState state) {
		if (!mCanChangePosition || state == null || state == PanelState.DRAGGING
				|| mStato == PanelState.DRAGGING) {
			return;
		}
		// If the state is the same but the offset differs, for example after an interrupted drag,
		// the panel still moves.
		if (state == mStato && mSlideOffset == offsetPerStato(state)) {
			return;
		}
		// Un trascinamento interrotto da qui non riprende fino al prossimo tocco
		mTrascinamento = false;
		mToccoNelPannello = false;
		vaiInStato(state);
	}

	/**
	 * Sets the state and notifies the listeners, without checks and without moving the panel.
	 */
	public void setPanelStateInternal(PanelState state) {
		if (state == null || state == mStato) {
			return;
		}
		PanelState precedente = mStato;
		mStato = state;
		for (PanelSlideListener l : mListeners) {
			l.onPanelStateChanged(getPannello(), precedente, state);
		}
	}

	private View getPrincipale() {
		return getChildCount() > 0 ? getChildAt(0) : null;
	}

	private View getPannello() {
		return getChildCount() > 1 ? getChildAt(1) : null;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Il pannello prende tutti i suoi tocchi, cosi' non arrivano al contenuto sotto
		if (getPannello() != null) {
			getPannello().setClickable(true);
		}
	}

	private static float offsetPerStato(PanelState state) {
		switch (state) {
			case EXPANDED:
				return 1;
			case HIDDEN:
				return -1;
			default:
				return 0;
		}
	}

	private int altezzaChiuso() {
		View pannello = getPannello();
		if (pannello == null) return 0;
		// The strip is never taller than the panel, so the drag travel computed from it can be 0.
		return Math.min(mAltezzaChiuso, pannello.getMeasuredHeight());
	}

	/**
	 * Visible height of the panel: from 0 (hidden, -1) through the strip (collapsed, 0) to the
	 * whole panel (expanded, 1).
	 */
	private int altezzaVisibile(float offset) {
		View pannello = getPannello();
		if (pannello == null) return 0;
		int chiuso = altezzaChiuso();
		if (offset < 0) return Math.round(chiuso * (1 + offset));
		// For example, with a strip of 179 and a panel of 1000, offset -0.5 gives 90 and offset
		// 0.5 gives 179 + 411 = 590.
		return chiuso + Math.round(offset * (pannello.getMeasuredHeight() - chiuso));
	}

	private int topPannello(float offset) {
		return getHeight() - getPaddingBottom() - altezzaVisibile(offset);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int larghezza = MeasureSpec.getSize(widthMeasureSpec);
		int altezza = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(larghezza, altezza);

		int w = Math.max(0, larghezza - getPaddingLeft() - getPaddingRight());
		int h = Math.max(0, altezza - getPaddingTop() - getPaddingBottom());

		View pannello = getPannello();
		if (pannello != null) {
			int altezzaLp = pannello.getLayoutParams().height;
			int hSpec;
			if (altezzaLp == LayoutParams.MATCH_PARENT) {
				hSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
			} else if (altezzaLp == LayoutParams.WRAP_CONTENT) {
				hSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST);
			} else {
				hSpec = MeasureSpec.makeMeasureSpec(Math.min(altezzaLp, h), MeasureSpec.EXACTLY);
			}
			pannello.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), hSpec);
		}

		View principale = getPrincipale();
		if (principale != null) {
			// Il contenuto finisce sopra la striscia del pannello chiuso, tranne se nascosto
			int hPrincipale = mSlideOffset < 0 ? h : h - altezzaChiuso();
			principale.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(Math.max(0, hPrincipale), MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int left = getPaddingLeft();
		int top = getPaddingTop();

		View principale = getPrincipale();
		if (principale != null) {
			principale.layout(left, top, left + principale.getMeasuredWidth(),
					top + principale.getMeasuredHeight());
		}
		View pannello = getPannello();
		if (pannello != null) {
			int topP = topPannello(mSlideOffset);
			pannello.layout(left, topP, left + pannello.getMeasuredWidth(),
					topP + pannello.getMeasuredHeight());
		}
	}

	/**
	 * Moves the panel to the offset and tells the listeners; before the first layout only the
	 * offset is kept.
	 */
	private void applicaOffset(float offset) {
		mSlideOffset = offset;
		View pannello = getPannello();
		// Before the first layout the height is 0. onLayout later places the panel from
		// mSlideOffset, and listeners are not told.
		if (pannello == null || getHeight() == 0) {
			return;
		}
		// Shifts the panel by the difference from its current top, without a new layout pass.
		pannello.offsetTopAndBottom(topPannello(offset) - pannello.getTop());
		invalidate();
		for (PanelSlideListener l : mListeners) {
			l.onPanelSlide(pannello, offset);
		}
	}

	private void vaiInStato(PanelState state) {
		// The offset is applied before the state is set, so state listeners already see the panel
		// in place.
		applicaOffset(offsetPerStato(state));
		requestLayout();
		setPanelStateInternal(state);
	}

	// --- Tocco ---

	private boolean isNelPannello(float x, float y) {
		View pannello = getPannello();
		return pannello != null && pannello.getVisibility() == VISIBLE
				&& x >= pannello.getLeft() && x < pannello.getRight()
				&& y >= pannello.getTop() && y < pannello.getBottom();
	}

	private boolean isSullaScrollable(float x, float y) {
		if (mScrollableView == null || !mScrollableView.isShown()) {
			return false;
		}
		int[] posScroll = new int[2];
		int[] posQui = new int[2];
		mScrollableView.getLocationInWindow(posScroll);
		getLocationInWindow(posQui);
		// The window positions of both views convert the point from this layout's coordinates into
		// the scrollable view's.
		float sx = x + posQui[0] - posScroll[0];
		float sy = y + posQui[1] - posScroll[1];
		return sx >= 0 && sx < mScrollableView.getWidth() && sy >= 0
				&& sy < mScrollableView.getHeight();
	}

	/**
	 * A panel drag starts when the finger has gone past the slop mostly vertically; on the
	 * expanded panel's scrollable view it is left to the view while that can scroll that way.
	 */
	private boolean deveTrascinare(MotionEvent ev) {
		float dx = ev.getX() - mDownX;
		float dy = ev.getY() - mDownY;
		if (Math.abs(dy) <= mTouchSlop || Math.abs(dy) <= Math.abs(dx)) {
			return false;
		}
		// On the expanded panel's scrollable view, an upward move always scrolls the view. A
		// downward move drags the panel only once the view can't scroll further up.
		if (mStato == PanelState.EXPANDED && isSullaScrollable(mDownX, mDownY)
				&& (dy < 0 || mScrollableView.canScrollVertically(-1))) {
			return false;
		}
		return true;
	}

	private void premuto(MotionEvent ev) {
		mDownX = ev.getX();
		mDownY = ev.getY();
		mToccoNelPannello = isNelPannello(mDownX, mDownY);
		mTrascinamento = false;
	}

	private void iniziaTrascinamento(MotionEvent ev) {
		mTrascinamento = true;
		// Riparto da qui, cosi' il pannello non salta della distanza di slop
		mDownY = ev.getY();
		mOffsetAllaPressione = mSlideOffset < 0 ? 0 : mSlideOffset;
		setPanelStateInternal(PanelState.DRAGGING);
	}

	private void trascina(MotionEvent ev) {
		View pannello = getPannello();
		int corsa = pannello.getMeasuredHeight() - altezzaChiuso();
		if (corsa <= 0) {
			return;
		}
		// The offset follows the finger over the travel between the strip and the full panel. With
		// a travel of 821, moving up 410.5 from collapsed gives 0.5. The result is clamped, so a
		// drag never hides the panel.
		float offset = mOffsetAllaPressione + (mDownY - ev.getY()) / corsa;
		applicaOffset(Math.max(0, Math.min(1, offset)));
	}

	private void rilasciato() {
		mTrascinamento = false;
		float velocita = 0;
		if (mVelocityTracker != null) {
			// Velocity is in pixels per second, and negative values are upward.
			mVelocityTracker.computeCurrentVelocity(1000);
			velocita = mVelocityTracker.getYVelocity();
		}
		PanelState destinazione;
		// Past the fling speed (1000 px/s at density 2), the direction of the fling decides
		// instead of the position.
		if (velocita < -mVelocitaFling) {
			destinazione = PanelState.EXPANDED;
		} else if (velocita > mVelocitaFling) {
			destinazione = PanelState.COLLAPSED;
		} else {
			// Exactly halfway settles expanded.
			destinazione = mSlideOffset >= 0.5f ? PanelState.EXPANDED : PanelState.COLLAPSED;
		}
		vaiInStato(destinazione);
	}

	/**
	 * A tap on the strip at the top of the panel opens a collapsed panel and closes an expanded
	 * one.
	 */
	private void toccoBreve(MotionEvent ev) {
		View pannello = getPannello();
		if (!mToccoNelPannello || Math.abs(ev.getY() - mDownY) > mTouchSlop
				|| Math.abs(ev.getX() - mDownX) > mTouchSlop
				|| mDownY - pannello.getTop() >= altezzaChiuso()) {
			return;
		}
		if (mStato == PanelState.COLLAPSED) {
			vaiInStato(PanelState.EXPANDED);
		} else if (mStato == PanelState.EXPANDED) {
			vaiInStato(PanelState.COLLAPSED);
		}
	}

	private void tracciaVelocita(MotionEvent ev) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		// Cleared on each down so that one gesture's speed doesn't carry into the next.
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mVelocityTracker.clear();
		}
		mVelocityTracker.addMovement(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (getPannello() == null || !isEnabled() || !mCanChangePosition) {
			return false;
		}
		// Velocity is tracked here as well, because moves before the interception reach only the
		// child.
		tracciaVelocita(ev);
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				premuto(ev);
				return false;
			case MotionEvent.ACTION_MOVE:
				if (mTrascinamento) {
					return true;
				}
				// Returning true takes the gesture from the child, which receives ACTION_CANCEL.
				// Later events come to onTouchEvent.
				if (mToccoNelPannello && deveTrascinare(ev)) {
					iniziaTrascinamento(ev);
					return true;
				}
				return false;
			case MotionEvent.ACTION_UP:
				// Il figlio riceve comunque il suo tocco
				toccoBreve(ev);
				mToccoNelPannello = false;
				return false;
			case MotionEvent.ACTION_CANCEL:
				mToccoNelPannello = false;
				return false;
			default:
				return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (getPannello() == null || !isEnabled() || !mCanChangePosition) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				tracciaVelocita(ev);
				premuto(ev);
				return mToccoNelPannello;
			case MotionEvent.ACTION_MOVE:
				tracciaVelocita(ev);
				if (!mTrascinamento) {
					if (!mToccoNelPannello) {
						return false;
					}
					if (deveTrascinare(ev)) {
						iniziaTrascinamento(ev);
					}
					// The gesture is kept while the finger is still within the slop, so the drag
					// can still start.
					return true;
				}
				trascina(ev);
				return true;
			case MotionEvent.ACTION_UP:
				tracciaVelocita(ev);
				if (mTrascinamento) {
					rilasciato();
				} else {
					toccoBreve(ev);
				}
				mToccoNelPannello = false;
				return true;
			case MotionEvent.ACTION_CANCEL:
				// A cancelled drag settles like a release, using the speed measured so far.
				if (mTrascinamento) {
					rilasciato();
				}
				mToccoNelPannello = false;
				return true;
			default:
				// Other actions, such as extra fingers, are consumed only while dragging.
				return mTrascinamento;
		}
	}
}
