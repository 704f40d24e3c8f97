package com.pellaTia.apptc20.utils;

import android.app.ActionBar;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;

/**
 * Disegna una stella al click che cambia stato di selezione
 */
public class StarWidget {
	private ImageView img;	
	/**
	 * La stella è selezionata
	 */
	private boolean selected = false;
	
	/**
	 * Costruisce l'oggetto. Setta l'immagine e il comportamento del click
	 */
	public StarWidget(Context context) {
		img = new ImageView(context);
		// A star starts unselected with the "off" image, consistent with selected = false.
		img.setBackgroundResource(android.R.drawable.btn_star_big_off);
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
		img.setLayoutParams(lp);
		// click
		setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				starClick();
				
			}
		});
	}
	
	/**
	 * Imposta l'aspetto del bottone in base alla selezione
	 */
	public void starClick() {
		// Every call flips the state, so callers must check getSelected to avoid undoing a
		// selection.
		selected = !selected;
		// disegna 
		if (selected) {
			img.setBackgroundResource(android.R.drawable.btn_star_big_on);
		} else {
			img.setBackgroundResource(android.R.drawable.btn_star_big_off);
		}
	}
	
	/**
	 * Restituisce l'oggetto da disegnare sulla vista
	 * @return ImageView
	 */
	public ImageView getImageView() {
		return img;
	}
	
	/**
	 * Imposta il click
	 * @param l
	 */
	public void setOnClickListener(View.OnClickListener l) {
		img.setOnClickListener(l);
	}
	
	
	public boolean getSelected() {
		return selected;
	}
}
