/*
 * Single-method callback through which an implementer receives a chosen Fragment.
 */
package com.pellaTia.apptc20.drawerLeft;

import android.app.Fragment;

public interface MenuDinamicoSceltaSelezionata {

	void onSceltoFrammento(Fragment f);
}
