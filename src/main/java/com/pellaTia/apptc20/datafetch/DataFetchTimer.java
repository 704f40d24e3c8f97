/*
 * Polls the server every three minutes for a list of per-section modification dates, compares it
 * with the list saved by the previous poll, and downloads again each section whose date changed or
 * that is new. Each download is an updateSection, which saves the file, clears cached images or
 * files tied to that section, and reports the section type to the one registered
 * SezioneCambiataListener. Polling needs a non-empty email: resume and setEmail post a run, and
 * pause cancels the pending one. The next run is scheduled either by the comparison loop when
 * nothing was downloaded or by postUpdate of the last item's download.
 */
package com.pellaTia.apptc20.datafetch;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.pellaTia.androidAppUtils.HttpToFileTask;
import com.pellaTia.apptc20.activities.AppActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.drawerLeft.MenuDinamicoSinistra;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.notifiche_push.GestoreSottoscrizioni;
import com.pellaTia.apptc20.programmaNuovo.MenuProgrammaFragment;
import com.pellaTia.apptc20.utils.XmlUrlCreator;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;
import org.xml.sax.SAXParseException;

public class DataFetchTimer {

    /**
     * Base server address read from string resources; the poll URL is built on it.
     */
    private final String SERVER_URL;
    private String email;
    /**
     * Event id used in the poll URL and as the folder name under the app files directory; a stored
     * "appMULTI" is turned into "0", which selects the multi-event URL form.
     */
    private String idEvento;

    private SezioneCambiataListener sezioneCambiataListener = null;

    private Handler timerHandler;
    private Runnable timerRunnable;
    private SharedPreferences prefs;

    /**
     * 3 * 60 * 1000 = 180000 milliseconds between polls.
     */
    private static final long INTERVALLO_REFRESH = 3 * 60 * 1000;

    /**
     * Set by postUpdate when the last item's download has already posted the next run, so the
     * comparison loop does not post another; cleared at the start of each run.
     */
    private boolean rinviato=false;

    /**
     * The email key is suffixed with the raw stored id, read before "appMULTI" becomes "0".
     * Nothing is posted here, so polling waits for resume or setEmail.
     */
    public DataFetchTimer(Context context) {
        SERVER_URL=context.getResources().getString(R.string.indirizzo);
        prefs = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
        idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
        email = prefs.getString("com.pellaTia.apptc20.EMAIL"+idEvento, "");
        if ("appMULTI".equals(idEvento)) {
            idEvento = "0";
        }
        // A Handler built with no arguments uses the looper of the constructing thread, so every
        // run of timerRunnable happens on that thread.
        timerHandler = new Handler();

        timerRunnable = new Runnable() {
            @Override
            public void run() {
                Log.w("TIMER","RUN");
                // Without an email the run only posts itself again, so it keeps retrying every
                // three minutes until setEmail supplies one.
                if (!sonoConfigurato()) {
                    Log.w("TIMER","Non sono ancora configurato");
                    // riprovo più tardi
                    timerHandler.postDelayed(timerRunnable, INTERVALLO_REFRESH);
                    return;
                }
                rinviato=false;
                String url;
                // In multi-event mode the request carries the email and the package name; for a
                // single event it carries the event id instead.
                if ("0".equals(idEvento) || "appMULTI".equals(idEvento)) {
                    url = SERVER_URL + "modifiche.do?" + "fun=getAll" + "&_V_EMAIL=" + email + "&_V_ID_ANDROID=" + context.getPackageName();
                } else {
                    url = SERVER_URL + "modifiche.do?" + "fun=getAll" + "&_ID_EVENTO=" + idEvento + "&_V_EMAIL=" + email + "&_V_ID_ANDROID=";
                }
                Log.w("TIMER", "Scarico: "+ url);
                // The new dates list is saved under files/<idEvento>; for id "12" it goes to
                // files/12/xml_dates12.xml, while f2 below is files/12/udpate_dates12.xml, the
                // list kept from the previous poll.
                new HttpToFileTask(context.getFilesDir().getAbsolutePath() + File.separator + idEvento, "xml_dates" + idEvento + ".xml", context, false) {
                    @Override
                    protected void doWithFile(File file) throws Exception {
                        WauXMLDomParser newParser=new WauXMLDomParser(new FileInputStream(file));
                        File f2 = new File(this.context.getFilesDir().getAbsolutePath()+File.separator+idEvento,"udpate_dates"+idEvento+".xml");
                        if(f2.exists()){
                            try {
                                WauXMLDomParser oldParser = new WauXMLDomParser(new FileInputStream(f2));
                                // Items are matched by id against the saved list, and an item
                                // whose _D_MODIFICA text differs, or that is absent from the saved
                                // list, starts a download.
                                for(int i=0;i<newParser.getItemsLength();i++){
                                    String id=newParser.getItemIdByIndex(i);
                                    String newDate=newParser.getChildWithName(newParser.getItem(id),"_D_MODIFICA").getTextContent();
                                    Node oldItem=oldParser.getItem(id);
                                    // Reset for every item, and only the last item's value is read
                                    // below. If the last item is downloaded, its postUpdate posts
                                    // the next run; otherwise this loop must. Example: with three
                                    // items where only item 0 changed, i=2 ends with aggiornato
                                    // false, so the loop posts the run.
                                    boolean aggiornato=false;
                                    if(oldItem!=null){
                                        String oldDate=oldParser.getChildWithName(oldItem,"_D_MODIFICA").getTextContent();
                                        if(!oldDate.equals(newDate)){
                                            // c'è stato un cambiamento
                                            aggiornato=true;
                                            // The empty subclass adds nothing; constructing the
                                            // object starts the download.
                                            new updateSection(this.context,false,newParser,idEvento,i){
                                            };
                                        }
                                    }else{
                                        //E' tutta roba nuova
                                        aggiornato=true;
                                        new updateSection(this.context,false,newParser,idEvento,i){
                                        };
                                    }
                                    if(i==newParser.getItemsLength()-1 && !aggiornato && !rinviato){
                                        //L'ultimo controllo ci permette di rilanciare il timer se non ci sono state modifiche
                                        timerHandler.postDelayed(timerRunnable, INTERVALLO_REFRESH);
                                    }
                                }
                            } catch (SAXParseException e) {
                                //Se il file salvato è corrotto, lo cancello e rilancio tra 3 minuti
                                f2.delete();
                                timerHandler.postDelayed(timerRunnable, INTERVALLO_REFRESH);
                            }
                        }else{
                            //E' necessario scaricare tutto
                            for(int i=0;i<newParser.getItemsLength();i++){
                                new updateSection(this.context,false,newParser,idEvento,i){
                                    @Override
                                    protected void postUpdate(int i){
                                        if(i==((WauXMLDomParser) newParser).getItemsLength()-1){
                                            timerHandler.postDelayed(timerRunnable, INTERVALLO_REFRESH);
                                        }
                                    }
                                };
                            }
                            // An empty list starts no download, so nothing else would post the
                            // next run.
                            if(newParser.getItemsLength()==0){
                                timerHandler.postDelayed(timerRunnable, INTERVALLO_REFRESH);
                            }
                        }
                        // The new list becomes the baseline that the next poll compares against.
                        copy(file,f2);
                    }
                }.execute(url);
            }
        };
    }

    /**
     * Downloads the section named by item indice of the dates list and, once the file is saved,
     * runs that section's cleanup and then postUpdate. All the work starts in the constructor, so
     * subclasses only override postUpdate.
     */
    public abstract class updateSection{

        private WauXMLDomParser parser;
        private String sezione;
        private String idCartella;


        /**
         * s picks the folder: "0" maps to files/appMULTI, and any other value to files/<s>; for
         * example, "7" gives files/7. notify is passed through to HttpToFileTask.
         */
        public updateSection(final Context context, boolean notify, WauXMLDomParser newParser, String s, int indice){
            idCartella=s;
            sezione=newParser.getChildWithName(newParser.getItem(newParser.getItemIdByIndex(indice)),"_SEZIONE").getTextContent();
            parser=newParser;
            String idEventoModificato=newParser.getChildWithName(newParser.getItem(newParser.getItemIdByIndex(indice)),"_ID_EVENTO").getTextContent();
            // URLs are built for the event that changed, not for the folder's event.
            XmlUrlCreator url=new XmlUrlCreator(context,null,idEventoModificato);
            String folder=context.getFilesDir().getAbsolutePath()+File.separator;
            if (s.equals("0")) {
                folder += "appMULTI";
            } else {
                folder += s;
            }

            //idEventoModificato è l'id dell'evento in cui è avvenuta la modifica, mentre idCartella è "0" (multi evento) o l'id dell'evento attualmente attivo sul dispositivo
            if ("PROGRAMMA_CARTACEO".equals(sezione)){
                // The paper programme is fetched as its ZIP variant, and every check below tests
                // the renamed value.
                sezione="PROGRAMMA_CARTACEO_ZIP";
            }

            new HttpToFileTask(folder, url.getLocalUrl(sezione), context, notify){
                @Override
                protected void doWithFile(File file) throws Exception {
                    // Copies eleven fields of the downloaded event into its entry in the saved
                    // event list, writes that list back, then empties the logo folder.
                    if ("ITEM_EVENTO".equals(sezione)) {
                        try {
                            Log.w("TIMER", "Aggiorno ITEM_EVENTO: ");
                            WauXMLDomParser newEventParser=new WauXMLDomParser(new FileInputStream(file));
                            // Only the first item of the downloaded event file is read.
                            Node newDomAsNode = newEventParser.getItems().item(0);

                            //La LISTA_EVENTI viene aggiornata solo se esiste già
                            File f = new File(context.getFilesDir().getAbsolutePath() + File.separator + "appMULTI" + File.separator + url.getLocalUrl("LISTA_EVENTI"));
                            if (f.exists()){
                                WauXMLDomParser listaEventiParser=new WauXMLDomParser(new FileInputStream(f));
                                Node nodeFromEventiList=listaEventiParser.getItem(idEventoModificato);

                                listaEventiParser.getChildWithName(nodeFromEventiList, "_V_SEDE_EVENTO").setTextContent(newEventParser.getChildWithName(newDomAsNode, "_V_SEDE_EVENTO").getTextContent());
                                listaEventiParser.getChildWithName(nodeFromEventiList, "_D_INIZIO").setTextContent(newEventParser.getChildWithName(newDomAsNode, "_D_INIZIO").getTextContent());
                                listaEventiParser.getChildWithName(nodeFromEventiList, "_D_FINE").setTextContent(newEventParser.getChildWithName(newDomAsNode, "_D_FINE").getTextContent());
                                listaEventiParser.getChildWithName(nodeFromEventiList, "_TITOLO_EVENTO").setTextContent(newEventParser.getChildWithName(newDomAsNode, "_TITOLO_EVENTO").getTextContent());
                                listaEventiParser.getChildWithName(nodeFromEventiList, "LogoURL").setTextContent(newEventParser.getChildWithName(newDomAsNode, "LogoURL").getTextContent());
                                listaEventiParser.getChildWithName(nodeFromEventiList, "_V_F_FOTO").setTextContent(newEventParser.getChildWithName(newDomAsNode, "_V_F_FOTO").getTextContent());
                                listaEventiParser.getChildWithName(nodeFromEventiList, "_V_F_PROGRAMMA").setTextContent(newEventParser.getChildWithName(newDomAsNode, "_V_F_PROGRAMMA").getTextContent());
                                listaEventiParser.getChildWithName(nodeFromEventiList, "_V_F_WEBCAST").setTextContent(newEventParser.getChildWithName(newDomAsNode, "_V_F_WEBCAST").getTextContent());
                                listaEventiParser.getChildWithName(nodeFromEventiList, "_V_F_ATTOONLINE").setTextContent(newEventParser.getChildWithName(newDomAsNode, "_V_F_ATTOONLINE").getTextContent());
                                listaEventiParser.getChildWithName(nodeFromEventiList, "_V_F_VIDEO").setTextContent(newEventParser.getChildWithName(newDomAsNode, "_V_F_VIDEO").getTextContent());
                                listaEventiParser.getChildWithName(nodeFromEventiList, "_V_F_ABSTRACT").setTextContent(newEventParser.getChildWithName(newDomAsNode, "_V_F_ABSTRACT").getTextContent());

                                // The edited DOM is written back over the same LISTA_EVENTI file
                                // it was read from.
                                Transformer t = TransformerFactory.newInstance().newTransformer();
                                DOMSource ds = new DOMSource(listaEventiParser.getDom());
                                StreamResult sr = new StreamResult(f);
                                t.transform(ds, sr);
                                Log.w("TIMER", "Fatta trasformazione :" + listaEventiParser.getChildWithName(nodeFromEventiList, "_V_F_FOTO").getTextContent());
                            }
                            //Cancello tutte le immagini dei loghi
                            File deletingFolder = new File(context.getFilesDir().getAbsolutePath() + File.separator + "appMULTI" + File.separator + "loghiEventi");
                            // The files are deleted first because File.delete only removes a
                            // directory that is empty.
                            if (deletingFolder.isDirectory()) {
                                File[] deletingFiles = deletingFolder.listFiles();
                                for (File deletingFile : deletingFiles) {
                                    deletingFile.delete();
                                }
                            }
                            deletingFolder.delete();
                        }catch (Exception e){
                            // A failure anywhere in this branch is passed to the handler and does
                            // not stop the later checks or postUpdate.
                            com.pellaTia.apptc20.activities.ContainerActivity.handleException(e);
                        }
                    }
                    // HOME clears the immaginiEvento folder of idCartella and deletes the file
                    // XmlUrlCreator gives for "EVENTI".
                    if ("HOME".equals(sezione)) {
                        File deletingFolder = new File(context.getFilesDir().getAbsolutePath() + File.separator + idCartella + File.separator + "immaginiEvento");
                        if (deletingFolder.isDirectory()) {
                            File[] deletingFiles = deletingFolder.listFiles();
                            for (File deletingFile : deletingFiles) {
                                deletingFile.delete();
                            }
                        }
                        deletingFolder.delete();
                        XmlUrlCreator urlCreator = new XmlUrlCreator(context);
                        File homeXml = urlCreator.getFileForSezione("EVENTI");
                        homeXml.delete();
                    }
                    if ("MENU_EVENTO".equals(sezione)) {
                        try {
                            // Rebuilds the left menu from the downloaded file; the log treats a
                            // NullPointerException as there being no drawer.
                            MenuDinamicoSinistra.getNewInstance(false, null, file);
                        }catch(NullPointerException e){
                            Log.i("TIMER","non c'è il drawer");
                        }
                    }
                    // MENU_APP and INFORMAZIONI share one cleanup: the multi-event menu images and
                    // the MENU_APP file.
                    if ("MENU_APP".equals(sezione) || "INFORMAZIONI".equals(sezione)) {
                        File deletingFolder = new File(context.getFilesDir().getAbsolutePath() + File.separator + "appMULTI" + File.separator + "immaginiMenu");
                        if (deletingFolder.isDirectory()) {
                            File[] deletingFiles = deletingFolder.listFiles();
                            for (File deletingFile : deletingFiles) {
                                deletingFile.delete();
                            }
                        }
                        deletingFolder.delete();
                        XmlUrlCreator urlCreator = new XmlUrlCreator(context);
                        File homeXml = urlCreator.getFileForSezione("MENU_APP");
                        homeXml.delete();
                    }
                    // Deletes the banner and poster files whose paths AppActivity keeps in static
                    // fields, skipping any that are null.
                    if ("DATI_APP".equals(sezione)) {
                        if(AppActivity.bannerLocation!=null){
                            File f=new File(AppActivity.bannerLocation);
                            f.delete();
                        }
                        if(AppActivity.locandinaLocation!=null){
                            File f=new File(AppActivity.locandinaLocation);
                            f.delete();
                        }
                    }
                    // Re-registers for push on a background thread with the event id and email
                    // read fresh from preferences, not from this timer's fields, turning
                    // "appMULTI" into "0" as the constructor does.
                    if ("LISTA_EVENTI".equals(sezione)){
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                GestoreSottoscrizioni gestoreSottoscrizioni = new GestoreSottoscrizioni(context);
                                SharedPreferences prefs = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
                                String idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
                                String email = prefs.getString("com.pellaTia.apptc20.EMAIL" + idEvento, "");
                                if (idEvento.equals("appMULTI")) {
                                    idEvento = "0";
                                }
                                gestoreSottoscrizioni.registraIdPush(idEvento, email);
                            }
                        }).start();
                    }
                    if("PROGRAMMA_CARTACEO_ZIP".equals(sezione)){
                        // The ZIP lookup runs before the old PROGRAMMA folder of idCartella is
                        // cleared.
                        MenuProgrammaFragment.lookForProgrammaZip(new XmlUrlCreator(context));
                        File deletingFolder = new File(context.getFilesDir().getAbsolutePath() + File.separator + idCartella + File.separator + "PROGRAMMA");
                        if (deletingFolder.isDirectory()) {
                            File[] deletingFiles = deletingFolder.listFiles();
                            for (File deletingFile : deletingFiles) {
                                deletingFile.delete();
                            }
                        }
                        deletingFolder.delete();
                    }
                    // Runs after whichever branch applied, including when the ITEM_EVENTO handling
                    // failed.
                    postUpdate(indice);
                }
            }.execute(url.getRemoteUrl(sezione));

        }

        /**
         * For the last item in the list, this marks the run as already posted and posts the next
         * one. Every item then reports its section type to the listener; any exception from the
         * mapping or the callback is logged, not rethrown.
         */
        protected void postUpdate(int i){
            if(i==parser.getItemsLength()-1){
                rinviato=true;
                timerHandler.postDelayed(timerRunnable, INTERVALLO_REFRESH);
                Log.w("TIMER","Rinviato dopo aver scorso tutto");
            }
            try {
                segnalaSezioneAggiornata(com.pellaTia.apptc20.drawerLeft.Sezione.getTipoSezionePerCodice(sezione));
            }catch(Exception ex){
                Log.e(DataFetchTimer.class.getName(),ex.getMessage(),ex);
            }

        }
    }

    public void pause() {
        // Removes only a pending post; a download already in flight can still post the next run
        // when it finishes.
        timerHandler.removeCallbacks(timerRunnable);
    }

    public void resume() {
        // Posts a run with no delay without clearing pending ones, so each call adds one run.
        timerHandler.postDelayed(timerRunnable, 0);
    }

    public void setEmail(String email) {
        // Cancels the pending run first, then restarts at once only for a non-empty email; a null
        // or empty email leaves no run pending.
        this.pause();
        this.email = email;
        if (sonoConfigurato()) {
            this.resume();
        }
    }

    public String getEmail() {
        return email;
    }

    //controlla solo che l'email non sia vuota
    private boolean sonoConfigurato() {
        return email != null && !email.isEmpty();
    }

    /**
     * Copies src file to dst file.
     * If the dst file does not exist, it is created
     */
    public void copy(File src, File dst) throws IOException {
        // Copies in 1 KB chunks; FileOutputStream without append truncates an existing dst before
        // writing.
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);

        // Transfer bytes from in to out
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }

    /**
     * A DataFetcher that saves into files/<idEvento> and does nothing with the file afterwards.
     */
    public class JustDataFetcher extends DataFetcher {


        public JustDataFetcher(String fileName, Context context, String DATA_URL) {
            // Uses the outer timer's idEvento as it stands when this fetcher is constructed.
            super(context.getFilesDir().getAbsolutePath() + File.separator + idEvento, fileName, context, false, DATA_URL);
        }

        @Override
        protected void doWithFile(File file) throws Exception {

        }

    }

    /**
     * Only one listener is held; a later call replaces the earlier one.
     */
    public void setSezioneCambiataListener(SezioneCambiataListener oggetto) {
        this.sezioneCambiataListener = oggetto;
    }

    private void segnalaSezioneAggiornata(Sezione.TipoSezione nomeSezione) {
        if (sezioneCambiataListener != null) {
            sezioneCambiataListener.onSezioneCambiata(nomeSezione);
        }
    }

    public void renewIdEvento(){
        // Unlike the constructor, this defaults to "0" when no id is stored. The email is not
        // reread, so it stays the previous event's until setEmail is called.
        idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "0");
        if ("appMULTI".equals(idEvento)) {
            idEvento="0";
        }
        // Logs the single-event URL form whatever the mode.
        Log.w("TIMER","Rinnovo ID : url = " + SERVER_URL + "modifiche.do?" + "fun=getAll" + "&_ID_EVENTO=" + idEvento + "&_V_EMAIL=" + email + "&_V_ID_ANDROID=");
    }

}
