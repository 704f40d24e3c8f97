package com.pellaTia.apptc20.utils;

import android.app.ActionBar;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Questa classe incollerà insieme {@link StarWidget}
 * 
 * @see StarWidget
 */
public class MoreStarWidget {
	/**
	 * Exactly five stars, and every loop below assumes this length.
	 */
	private StarWidget[] stars = new StarWidget[5];
	private Context context;
	// E' il voto finale
	private int voto = 0;
	
	
	 
	public MoreStarWidget(Context context) {
		// Crea gli oggetti
		for (int i = 0; i < 5; i++) {
			final int index = i;
			stars[i] = new StarWidget(context);
			// prova ad aggiungere il comportamento di selezione
			stars[i].setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Clicking star n selects stars 0..n and deselects the rest, so voto becomes
					// n+1. Clicking the same star again does not clear it.
					for (int j = 0; j <= index; j++) {
						if (!stars[j].getSelected()) {
							stars[j].starClick();
						}
						// il voto dipende dalla stella cliccata
						voto = index+1;
					}
					for (int k = index+1; k < 5; k++) {
						if (stars[k].getSelected()) {
							stars[k].starClick();
						}
					}
					
				}
			});
		}
		this.context = context;
	}
	
	
	/**
	 * Genera il layout da utilizzare
	 * @return
	 */
	public LinearLayout getLayout() {
		 LinearLayout layout = new LinearLayout(context);
		 layout.setGravity(Gravity.RIGHT);
		 // Inizia il look
		for (int i = 0; i < 5; i++) {
			ImageView view = stars[i].getImageView();
			ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.END);
			view.setLayoutParams(lp);
			layout.addView(view);
		}
		return layout;
	}


	
	/**
	 * @return the voto
	 */
	public int getVoto() {
		return voto;
	}


	
	/**
	 * 
	 * @param voto il voto
	 */
	public void setVoto(int voto) {
		// This only toggles stars and does not clear them first, so it is correct only on stars
		// that are all unselected. A voto above 5 overruns the array.
		this.voto = voto;
		if (stars != null) {
			for (int i = 0; i < voto; i++) {
				stars[i].starClick();
			}
		}
	}
}
