/*
 * Process-wide singleton that owns one DataFetchTimer and passes each section-changed callback
 * from that timer to every registered listener. Callers get it through getInstance, set an email
 * so polling can start, and call pause or resume to follow the host lifecycle.
 */
package com.pellaTia.apptc20.datafetch;

import android.content.Context;

import com.pellaTia.apptc20.drawerLeft.Sezione;

import java.util.LinkedList;
import java.util.List;

public class CentraleNotificheDatiCambiati implements SezioneCambiataListener {

    private List<SezioneCambiataListener> ascoltatori;

    private DataFetchTimer timer;

    private static CentraleNotificheDatiCambiati my=null;

    /**
     * Only the first call uses the context, to build the timer from its application context. Each
     * later call just rereads the event id from preferences.
     */
    public static synchronized CentraleNotificheDatiCambiati getInstance(Context context) {
        if(my==null) {
            my = new CentraleNotificheDatiCambiati(context);
        }else{
            my.timer.renewIdEvento();
        }
        return my;
    }

    private CentraleNotificheDatiCambiati(Context context) {
        timer=new DataFetchTimer(context.getApplicationContext());
        timer.setSezioneCambiataListener(this);
        ascoltatori=new LinkedList<>();
    }

    public void setEmail(String email){
        timer.setEmail(email);
    }

    public void pause(){
        timer.pause();
    }

    public void resume(){
        timer.resume();
        // Rereading the event id here makes the run just posted fetch for whichever event is
        // currently stored in preferences.
        timer.renewIdEvento();
    }

    public void addListener(SezioneCambiataListener listener) {
        ascoltatori.add(listener);
    }

    public void removeListener(SezioneCambiataListener listener) {
        ascoltatori.remove(listener);
    }

    protected void notificaSezioneCambiata(Sezione.TipoSezione sezione){
        for(SezioneCambiataListener listener:ascoltatori){
            listener.onSezioneCambiata(sezione);
        }
    }

    /**
     * The timer reports to this single object, and this object forwards the report to its own list
     * of listeners.
     */
    @Override
    public void onSezioneCambiata(Sezione.TipoSezione sezione) {
        notificaSezioneCambiata(sezione);
    }


}
