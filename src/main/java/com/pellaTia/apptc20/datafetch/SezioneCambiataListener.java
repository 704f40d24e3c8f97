/*
 * Callback that receives the type of a data section whose content was just refreshed.
 */
package com.pellaTia.apptc20.datafetch;

import com.pellaTia.apptc20.drawerLeft.Sezione;

public interface SezioneCambiataListener {

    public void onSezioneCambiata(Sezione.TipoSezione nomeSezione);

}
