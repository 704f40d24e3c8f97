/*
 * Builds a clickable tile from two nested LinearLayouts. The inner layout holds either an
 * ImageView or a TextView, chosen by isImage, and carries the click listener. Text setters act
 * only in the text variant and setImageDrawable only in the image variant. getLayout returns the
 * outer layout for adding to a parent. setLayoutParams also shrinks the text so it fits half of
 * the given pixel size.
 */
package com.pellaTia.apptc20.bottomPanel;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.pellaTia.apptc20.commons.R;

public class ButtonWithDrawable {

	private LinearLayout innerLayout;
	private LinearLayout extLayout;
	private ImageView iv;
	private TextView tv;
	Context context;

	public ButtonWithDrawable(Context context, OnClickListener click,
			boolean isImage) {
		this.context = context;
		extLayout = new LinearLayout(context);
		innerLayout = new LinearLayout(context);
		final float scale = context.getResources().getDisplayMetrics().density;

		// 5 dp in pixels, rounded: density 2 gives 10 px, and density 1.5 gives 7.5 + 0.5 = 8 px.
		int padding = (int) (5 * scale + 0.5f);

		if (isImage) {
			iv = new ImageView(context);
			LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			iv.setLayoutParams(lp);
			innerLayout.addView(iv);
		} else {
			tv = new TextView(context);
			LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			tv.setLayoutParams(lp);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
					.getDimension(R.dimen.testo_molto_grande));
			tv.setCompoundDrawablePadding(padding);
			innerLayout.addView(tv);
		}

		innerLayout.setGravity(Gravity.CENTER);
		LayoutParams p = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		// Margins are half the padding (5 px at density 2) on each side, leaving the outer layout
		// visible around the inner one.
		p.setMargins(padding / 2, padding / 2, padding / 2, padding / 2);
		innerLayout.setLayoutParams(p);
		// Only the inner layout gets the listener, so it is the view passed to onClick.
		innerLayout.setOnClickListener(click);

		extLayout.addView(innerLayout);
	}

	public void setLayoutParams(final LayoutParams lp) {
		extLayout.setLayoutParams(lp);
		if (tv != null) {
			// Only explicit pixel sizes give a fit: for 200x100 px the bounds become 100x50.
			// MATCH_PARENT (-1) and WRAP_CONTENT (-2) turn into 0 or -1, which findTextSize
			// ignores.
			int widthL = lp.width;
			int heightL = lp.height;

			widthL = (int) (widthL * 0.5f); // must find the "real" width
			heightL = (int) (heightL * 0.5f); // height

			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					findTextSize(heightL, widthL));
		}
	}

	public void setPadding(int left, int top, int right, int bottom) {
		extLayout.setPadding(left, top, right, bottom);
	}

	// shrinks the text size until the text fits the given bounds or the minimum size is reached
	private int findTextSize(int yourHeight, int yourWidth) {
		Paint text_paint = new Paint();
		Rect bounds = new Rect();

		// Starts from the current size and steps down 1 px at a time. For example, with a 50 px
		// height bound it tries 40, 39 and so on until the measured text height is at most 50. It
		// stops at testo_molto_piccolo even if the text still does not fit.
		int decr_text_size = (int) tv.getTextSize();

		boolean found_desired_size = true;
		String text = tv.getText().toString();
		while (found_desired_size) {
			text_paint.setTextSize(decr_text_size);
			text_paint.getTextBounds(text, 0, text.length(), bounds);

			int text_check_h = bounds.height();
			int text_check_w = bounds.width();

			// A bound of zero or below does not limit its axis.
			if (yourHeight < text_check_h && yourHeight > 0
					|| yourWidth < text_check_w && yourWidth > 0) {

				if (decr_text_size <= context.getResources().getDimension(
						R.dimen.testo_molto_piccolo)) {
					found_desired_size = false;
				} else {

					decr_text_size--;
				}
			} else {

				found_desired_size = false;
			}
		}

		return decr_text_size;
	}

	public void setBackgroundResource(Drawable d) {

		// View.setBackground exists only from API 16; older versions use the deprecated setter.
		if (android.os.Build.VERSION.SDK_INT >= 16) {
			innerLayout.setBackground(d);
		} else {
			innerLayout.setBackgroundDrawable(d);
		}

	}

	public Drawable getBackground() {
		return innerLayout.getBackground();
	}

	public void setText(String s) {
		if (tv != null) {
			tv.setText(s);
		}
	}

	public void setTextColor(int coloreTesti) {
		if (tv != null) {
			tv.setTextColor(coloreTesti);
		}
	}

	public void setImageDrawable(Drawable dr) {
		if (iv != null)
			iv.setImageDrawable(dr);
	}

	public void setCompoundDrawable(Drawable start,
			Drawable top, Drawable end, Drawable bottom) {
		if (tv != null) {
			// Relative drawables require API 17. Before that, the non-relative variant sets
			// each drawable's bounds to its intrinsic size.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
				tv.setCompoundDrawablesWithIntrinsicBounds(start, top,
						end, bottom);
			} else {
				tv.setCompoundDrawablesRelativeWithIntrinsicBounds(
						start, top, end,
						bottom);
			}
		}
	}

	/**
	 * Tagged on both layouts so the Sezione is found whichever one a caller reads; the click
	 * listener receives the inner layout.
	 */
	public void setTag(Object sez) {
		extLayout.setTag(sez);
		innerLayout.setTag(sez);
	}

	public LinearLayout getLayout() {
		return extLayout;
	}

}
