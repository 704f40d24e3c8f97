/*
 * Runs the login step for the event whose id is saved in shared preferences. On creation it reads
 * that event's saved credentials. If both are present, it either opens the next activity at once
 * when offline and retries the login when connectivity returns, or it logs in again. Otherwise it
 * shows the login layout, applies colours and images from a locally found XML file and rotates
 * sponsor bitmaps on a timer. The static faiLogin holds the credential and access-code logic so
 * other contexts can reuse it. Registration may pass through LiberatoriaActivity and always ends
 * by chaining into faiLogin.
 */
package com.pellaTia.apptc20.activities;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.androidAppUtils.HttpConnectionTask;
import com.pellaTia.androidAppUtils.HttpToFileTask;
import com.pellaTia.androidAppUtils.UrlConnectionTask;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.fragments.AccesscodeFragment;
import com.pellaTia.apptc20.fragments.LoginFragment;
import com.pellaTia.apptc20.fragments.RegistraUtenteFragment;
import com.pellaTia.apptc20.interfaces.DopoLoginInterface;
import com.pellaTia.apptc20.notifiche_push.GestoreSottoscrizioni;
import com.pellaTia.apptc20.utils.UtentiUrlGetter;
import com.pellaTia.apptc20.utils.XmlUrlCreator;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * The activity is the callback target for both fragments. LoginFragment reaches onLoginPressed and
 * onRegistramiPressed, and RegistraUtenteFragment reaches onRegisterPressed, which all share the
 * fields below.
 */
public class LoginActivity extends Activity
        implements LoginFragment.OnLoginPressedListener, RegistraUtenteFragment.OnRegisterPressedListener {
    private SharedPreferences prefs;
    /**
     * This id suffixes every preference key, so credentials, email and colours are stored per
     * event. It defaults to "appMULTI" when nothing is saved.
     */
    private String idEvento;
    /**
     * This is the launching intent. Its extras are forwarded by lanciaContainterActivity and
     * copied into the LoginFragment arguments.
     */
    private Intent oldIntent;
    /**
     * When true, the target is AppActivity instead of ContainerActivity, and URLs get the package
     * name instead of idEvento.
     */
    private boolean loginAMulti;

    /**
     * These views are only looked up in the branch that shows the login layout, so they stay null
     * when saved credentials skip it.
     */
    private ImageView banner, sponsor;
    /**
     * Set only when saved credentials exist but there is no network. onResume and onPause use it
     * to decide whether to register and unregister ConnectionChangeReceiver.
     */
    private boolean checkconnection=false;
    private BroadcastReceiver receiver;

    /**
     * Filled asynchronously by ContainerActivity.impostaImmaginiBanner. start is the index of the
     * next bitmap the sponsor timer shows.
     */
    private ArrayList<Bitmap> sponsorList=new ArrayList<Bitmap>();
    private int start=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
        idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "appMULTI");
        // The key is a string resource plus idEvento. An empty default means "never logged in" for
        // the check below.
        final String user = prefs.getString(getString(R.string.username_salvato) + idEvento, "");
        final String pass = prefs.getString(getString(R.string.password_salvata) + idEvento, "");

        Log.w("LOGIN","IdEvento: "+idEvento+"user: "+user);

        oldIntent = getIntent();
        loginAMulti = oldIntent.getBooleanExtra("loginAMulti",false);

        // Both values must be non-empty. A saved user with an empty password falls through to the
        // login form.
        if(!user.equals("")&&!pass.equals("")){//ho già effettuato il login con questo evento
            ConnectivityManager connMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
            // With no active network the saved credentials are trusted without a server check, and
            // the container is opened directly.
            if(connMgr.getActiveNetworkInfo() == null||!connMgr.getActiveNetworkInfo().isConnected()){
                lanciaContainterActivity(this,oldIntent,loginAMulti);
                checkconnection=true;
            }else {
                // When online the saved credentials are re-verified. No layout has been set yet,
                // so on rejection faiLogin sets one before showing the form.
                onLoginPressed(user, pass,null,"Inserire e-mail e password o accesscode");
            }
        } else {
            setContentView(R.layout.activity_login_layout);
            banner = (ImageView) findViewById(R.id.header);
            sponsor = (ImageView) findViewById(R.id.sponsor);

            // In multi mode the "MULTIApp" file supplies colours and device-specific banner
            // images. A null result leaves the default layout untouched.
            if(loginAMulti){
                new FileFinder(LoginActivity.this){
                    @Override
                    protected void onPostExecute(File result) {
                        super.onPostExecute(result);
                        if(result!=null){
                            try {
                                WauXMLDomParser wxdp = new WauXMLDomParser(new FileInputStream(result));
                                applicaImpostazioni(wxdp);
                                // Any parse or colour exception from either call is passed to
                                // ContainerActivity.handleException, not propagated.
                                riempiImmagini(wxdp);
                            }catch(Exception e){
                                ContainerActivity.handleException(e);
                            }
                        }
                    }
                }.execute("MULTIApp");

            }else {
                new FileFinder(LoginActivity.this){
                    @Override
                    protected void onPostExecute(File result) {
                        super.onPostExecute(result);
                        if(result!=null){
                            try {
                                WauXMLDomParser wxdp = new WauXMLDomParser(new FileInputStream(result));
                                applicaImpostazioni(wxdp);
                                // Runs after applicaImpostazioni, so the banner ends with
                                // _COLORE_SFONDO even when applicaImpostazioni used
                                // _COLORE_SECONDARIO.
                                int verdino = Color.parseColor(wxdp.getDirectChild("_COLORE_SFONDO")
                                        .getTextContent());
                                banner.setBackgroundColor(verdino);
                                ContainerActivity.impostaImmaginiBanner(wxdp,LoginActivity.this,idEvento,banner,sponsorList);
                            }catch(Exception e){
                                ContainerActivity.handleException(e);
                            }
                        }
                    }
                }.execute("HOME");

                // The handler only exists in this branch. The null checks in onResume and onPause
                // skip the rotation everywhere else.
                timerSponsorHandler = new Handler();
                timerSponsorRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // The runnable wraps the index: with 3 bitmaps, start goes 0, 1, 2, 0. It
                        // reposts itself every 10 seconds even while the list is still empty.
                        int num=sponsorList.size();
                        if(num!=0){
                            sponsor.setImageBitmap(sponsorList.get(start));
                            start=(start+1)%num;
                        }
                        timerSponsorHandler.postDelayed(this, 10 * 1000);
                    }
                };



            }
            Fragment fragment = new LoginFragment();

            Bundle bundle = new Bundle();
            // The three flags come from the launching intent, defaulting to false, and are handed
            // to LoginFragment unchanged.
            boolean isMulti=oldIntent.getBooleanExtra("eventoInMulti",false);
            boolean fAccesscode= oldIntent.getBooleanExtra("fAccesscode",false);
            boolean fRegistrazione= oldIntent.getBooleanExtra("fRegistrazione",false);
            bundle.putBoolean("eventoInMulti",isMulti);
            bundle.putBoolean("fAccesscode",fAccesscode);
            bundle.putBoolean("fRegistrazione",fRegistrazione);
            fragment.setArguments(bundle);

            // Replaces whatever is in fragment_container, without a back-stack entry.
            getFragmentManager().beginTransaction().replace(R.id.fragment_container,fragment).commit();
        }
    }

    @Override
    public void onLoginPressed(String user, String pass,String accessCode, String errore) {
        // Passes this activity as context with apriActivity true and no callback, so success opens
        // the next activity and finishes this one.
        faiLogin(this,idEvento, loginAMulti,oldIntent,user,pass,accessCode,errore, true,null);
    }

    /**
     * The context must be an Activity, because it is cast for fragment transactions and finish.
     * The three cases are: non-empty user and password log in; otherwise a null or empty
     * accessCode only shows a toast; any other accessCode is checked with the server.
     */
    public static void faiLogin(final Context context,final String idEvento, final boolean loginAMulti, final Intent oldIntent, final String user,
                                final String pass, String accessCode,final String errore, final Boolean apriActivity, final DopoLoginInterface dLInt){

        if(!user.equals("") && !pass.equals("")){
            final String password = pass;
            final String username = user;

            SharedPreferences prefs = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // The email is written before the request so doWithFile can read it back for push
            // registration. It is removed again if the login fails.
            editor.putString("com.pellaTia.apptc20.EMAIL" + idEvento, user);
            editor.commit();

            Log.w("LOGIN","Provo a loggare con questo utente: "+username);
            final String eventoId = idEvento;

            // The response is saved as dati_utente.xml under filesDir/idEvento. The URL uses the
            // package name in multi mode and idEvento otherwise.
            new HttpToFileTask(context.getFilesDir().getAbsolutePath() + File.separator + idEvento, "dati_utente.xml"
                    ,context,false){

                @Override
                protected void doWithFile(File file) throws Exception {

                    // A null file means the download produced nothing, and then neither success
                    // nor failure handling runs.
                    if(file!=null) {
                        final SharedPreferences prefs = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
                        final String mail=prefs.getString("com.pellaTia.apptc20.EMAIL" + eventoId, "");

                        // Push registration runs for every downloaded response, before the item
                        // count decides the outcome.
                        new GestoreSottoscrizioni(context).registraIdPush(eventoId,mail);

                        WauXMLDomParser parser = new WauXMLDomParser(new FileInputStream(file));

                        // Success is judged only by the response containing at least one item.
                        if (parser.getItemsLength() > 0) {//login corretto
                            //qui attua la logica per salvare il fatto che il login è corretto, ossia scrivere nella shared pref username e password
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString(context.getString(R.string.username_salvato) + eventoId, username);
                            editor.putString(context.getString(R.string.password_salvata) + eventoId, password);
                            editor.commit();
                            // The callback fires before the activity switch, so a caller passing
                            // apriActivity false relies on it alone.
                            if(dLInt!=null) dLInt.risucito();
                            if(apriActivity) lanciaContainterActivity(context, oldIntent, loginAMulti);
                        } else {
                            // On failure the saved email, username and password for this event are
                            // all removed, so the next onCreate shows the login form instead of
                            // retrying.
                            Toast.makeText(context, errore,Toast.LENGTH_SHORT).show();
                            if(dLInt!=null) dLInt.fallito();
                            SharedPreferences.Editor editor = prefs.edit();
							editor.remove("com.pellaTia.apptc20.EMAIL" + eventoId);
							editor.remove(context.getString(R.string.username_salvato) + eventoId);
							editor.remove(context.getString(R.string.password_salvata) + eventoId);
							editor.commit();

                            //controllo se sto già visualizzando il frammento di login; solo LoginActivity lo ospita,
                            //dal dialogo dei dati personali basta il messaggio
                            Fragment corrente = ((Activity)context).getFragmentManager()
                                    .findFragmentById(R.id.fragment_container);
                            // Only LoginActivity hosts the form, and nothing is replaced when
                            // LoginFragment is already showing. Other activities just get the
                            // toast.
                            if(context instanceof LoginActivity && (corrente == null || !LoginFragment.class.equals(corrente.getClass()))) {
                                // The container can be missing when onCreate took the
                                // saved-credentials path and never set a layout.
                                if(((Activity)context).findViewById(R.id.fragment_container) == null)
                                    ((Activity)context).setContentView(R.layout.activity_login_layout);
                                // Flags are read from the activity's own intent, not the oldIntent
                                // parameter, which registraUtente passes as null.
                                Intent avvio = ((Activity) context).getIntent();
                                Fragment fragment = new LoginFragment();
                                Bundle bundle = new Bundle();
                                boolean isMulti = avvio.getBooleanExtra("eventoInMulti", false);
                                boolean fAccesscode = avvio.getBooleanExtra("fAccesscode", false);
                                boolean fRegistrazione = avvio.getBooleanExtra("fRegistrazione", false);
                                bundle.putBoolean("eventoInMulti", isMulti);
                                bundle.putBoolean("fAccesscode", fAccesscode);
                                bundle.putBoolean("fRegistrazione", fRegistrazione);
                                fragment.setArguments(bundle);
                                ((Activity) context).getFragmentManager().beginTransaction().
                                        replace(R.id.fragment_container, fragment).commit();
                            }

                        }
                    }
                }
            }.execute(UtentiUrlGetter.
                    getLoginUrl(context,loginAMulti,username,password,loginAMulti?context.getPackageName():idEvento));

        } else if(accessCode==null){
            Toast.makeText(context,"Inserire e-mail e password" , Toast.LENGTH_LONG).show();
        } else if(accessCode.equals("")){
            Toast.makeText(context,"Inserire e-mail e password o accesscode" , Toast.LENGTH_LONG).show();
        }else{
            // Final copies for the anonymous task below.
            final String accessCodeCopia = accessCode;
            final String eventoId=idEvento;
            new HttpConnectionTask<String>(context){
                @Override
                protected String processResponse(HttpResponse response) {
                    // The first item id is the answer. Any exception yields "0", which
                    // onPostExecute treats the same as a refused code.
                    try {
                        WauXMLDomParser wxdp = new WauXMLDomParser(response.getEntity().getContent());
                        return wxdp.getItemIdByIndex(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return "0";
                }
                @Override
                protected void onPostExecute(String result) {
                    // An accepted code opens AccesscodeFragment with a back-stack entry, so back
                    // returns to the login form.
                    if(!result.equals("0")) {
                        Bundle bundle = new Bundle();
                        bundle.putString("accesscode", accessCodeCopia);
                        bundle.putString("idEvento", eventoId);
                        bundle.putBoolean("loginAMulti", loginAMulti);
                        AccesscodeFragment access = new AccesscodeFragment();
                        access.setArguments(bundle);
                        ((Activity) context).getFragmentManager().beginTransaction().
                                replace(R.id.fragment_container, access).addToBackStack(null).commit();
                    }else Toast.makeText(context, "Accesscode non autorizzato", Toast.LENGTH_SHORT).show();
                    super.onPostExecute(result);
                }
            }.execute(UtentiUrlGetter.
                    getControllaAccesscodeUrl(context,loginAMulti,accessCode,loginAMulti?context.getPackageName():idEvento));
        }
    }

    /**
     * chiamato dal bottone usato dall'accesscodeFragment
     */
    public void salvaAccessCodeClick(View view){
        // The cast assumes AccesscodeFragment is in the container. The click must only come from
        // views that fragment shows.
        AccesscodeFragment fragment = (AccesscodeFragment) getFragmentManager().findFragmentById(R.id.fragment_container);
        fragment.respondSalvaClick();
    }

    /**
     * Opens AppActivity when loginAMulti is set and ContainerActivity otherwise, forwards selected
     * extras, then finishes the caller. That last step requires an Activity context.
     */
    private static void lanciaContainterActivity(Context context, Intent oldIntent,boolean loginAMulti){
        Intent i;
        if(loginAMulti) i = new Intent(context,AppActivity.class);
        else i = new Intent(context, ContainerActivity.class);
        // With a null oldIntent, as from registraUtente, the new activity gets no extras.
        if(oldIntent!=null){
            i.putExtra("eventoInMulti",oldIntent.getBooleanExtra("eventoInMulti",false));
            i.putExtra("ids",oldIntent.getStringArrayExtra("ids"));
            i.putExtra("_V_CORPO",oldIntent.getStringExtra("_V_CORPO"));
            // These three extras are only copied when present. The others are always put, as null
            // or false when missing.
            if(oldIntent.hasExtra("idInfo")) i.putExtra("idInfo",oldIntent.getStringExtra("idInfo"));
            if(oldIntent.hasExtra("idSurvey")) i.putExtra("idSurvey", oldIntent.getStringExtra("idSurvey"));
            if(oldIntent.hasExtra("mailMittente")) i.putExtra("mailMittente",oldIntent.getStringExtra("mailMittente"));
            i.putExtra("titolo_actionbar",oldIntent.getStringExtra("titolo_actionbar"));
            i.putExtra("url",oldIntent.getStringExtra("url"));
        }
        context.startActivity(i);
        ((Activity)context).finish();
    }

    /**
     * Used only after the offline shortcut. On each connectivity broadcast that reports a
     * connected or connecting network, it re-reads the saved credentials and retries the login.
     */
    private class ConnectionChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            NetworkInfo info = (NetworkInfo) extras.get(ConnectivityManager.EXTRA_NETWORK_INFO);
            if(info.isConnectedOrConnecting()){
                SharedPreferences p =getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
                String user=p.getString(getString(R.string.username_salvato) + idEvento, "");
                String password=p.getString(getString(R.string.password_salvata) + idEvento, "");
                // The literal "NO_LOGIN" as username suppresses the retry. Empty credentials reach
                // faiLogin with a null accessCode, which only shows the "Inserire e-mail e
                // password" toast.
                if(!"NO_LOGIN".equals(user)) onLoginPressed(user,password,null,"Credenziali non più valide");
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration here is paired with unregistration in onPause under the same flag.
        if(checkconnection) {
            receiver=new ConnectionChangeReceiver();
            registerReceiver(receiver,new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        // Each resume restarts the rotation at the first bitmap, shows it immediately and
        // schedules the next change 10 seconds later.
        start=0;
        if(sponsorList.size()!=0) sponsor.setImageBitmap(sponsorList.get(start));
        if(timerSponsorHandler!=null) timerSponsorHandler.postDelayed(timerSponsorRunnable, 10 * 1000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(checkconnection) unregisterReceiver(receiver);
        // Removing the callbacks stops rotation while paused and prevents a second chain of posts
        // after the next onResume.
        if(timerSponsorHandler!=null) timerSponsorHandler.removeCallbacks(timerSponsorRunnable);
    }

    /**
     * applica i colori delle impostazioni scaricate all template corrente
     * e le scrive nelle shared pref
     */
    private void applicaImpostazioni(WauXMLDomParser wxdp){
        // Color.parseColor throws IllegalArgumentException on a malformed value. Both callers
        // catch it through their generic exception handler.
        int coloreTesti = Color.parseColor(wxdp.getDirectChild("_COLORE_PRINCIPALE")
                .getTextContent());
        Node tmpNode=wxdp.getDirectChild("_COLORE_SECONDARIO");
        // _COLORE_SECONDARIO is preferred as background, with _COLORE_SFONDO as fallback. If both
        // are absent, the next line throws a NullPointerException.
        if(tmpNode==null)tmpNode=wxdp.getDirectChild("_COLORE_SFONDO");
        int coloreSfondo = Color.parseColor(tmpNode.getTextContent());

        SharedPreferences prefs = getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Stored per event under the SFONDO and PRINCIPALE keys, with idEvento appended.
        editor.putInt("com.pellaTia.apptc20.SFONDO" + idEvento, coloreSfondo);
        editor.putInt("com.pellaTia.apptc20.PRINCIPALE" + idEvento, coloreTesti);
        editor.commit();
        wxdp.getDirectChild("_NOME").getTextContent();
        new ColorDrawable(coloreSfondo);
        banner.setBackgroundColor(coloreSfondo);
    }

    /**
     * carica nel banner le immagini delle risorse destinate a questo dispositivo
     */
    private void riempiImmagini(WauXMLDomParser parser)
            throws ParserConfigurationException, SAXException, IOException {
        // Builds a parser over the children of the Resources node, so item ids and lookups below
        // refer to resources.
        WauXMLDomParser parserRisorse=new WauXMLDomParser(parser.getDirectChildChildNodes("Resources"),null,null,null);
        String idRisorsa;
        for(int i=0;i<parserRisorse.getItemsLength();i++) {
            idRisorsa=parserRisorse.getItemIdByIndex(i);

            // A resource is used when its id contains either device-name string. Matching is by
            // substring, not equality.
            if (idRisorsa.contains(getResources().getString(R.string.deviceName))
               || idRisorsa.contains(getResources().getString(R.string.deviceName2))){
                // The Src text is HTML-unescaped before being used as the FileFinder argument.
                String url =Html.fromHtml(
                        parserRisorse.getChildWithName(parserRisorse.getItem(idRisorsa), "Src")
                                .getTextContent()).toString();


                // Each matching resource starts its own async lookup. Every decoded bitmap
                // replaces the banner image, so the last to complete is the one shown.
                new FileFinder(LoginActivity.this){

                    @Override
                    protected void onPostExecute(File result) {
                        super.onPostExecute(result);
                        if(result!=null){
                            Bitmap myBitmap = BitmapFactory.decodeFile(result.getAbsolutePath());
                            banner.setImageBitmap(myBitmap);

                        }
                    }
                }.execute(url);
            }
        }

        sponsor=(ImageView) findViewById(R.id.sponsor);
    }

    @Override
    public void onRegistramiPressed() {
        // The registration fragment replaces the login form without a back-stack entry and
        // receives loginAMulti.
        RegistraUtenteFragment frag = new RegistraUtenteFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("loginAMulti",loginAMulti);
        frag.setArguments(bundle);
        getFragmentManager().beginTransaction().replace(R.id.fragment_container,frag).commit();
    }

    @Override
    public void onRegisterPressed(final String nome,final String cognome, final String mail, final String password, final String aggiunta) {
        // The document key is LIBERATORIA_APP in multi mode and LIBERATORIA_EVENTO otherwise.
        String url = new XmlUrlCreator(this,null,idEvento).
                getRemoteUrl(loginAMulti?"LIBERATORIA_APP":"LIBERATORIA_EVENTO");

        new UrlConnectionTask<String>(this){
            @Override
            protected String processResponse(InputStream response) {
                // With a null response or a parse exception, the method returns null and neither
                // the release screen nor registration starts.
                if(response!=null) {
                    try {
                        WauXMLDomParser parser = new WauXMLDomParser(response);
                        if(parser!=null){
                            String id = parser.getDirectChild("Id").getTextContent();
                            // A non-empty Id means a release must be accepted first. An empty Id
                            // registers the user directly.
                            if(!"".equals(id)&&id!=null){
                                HashMap<String, String> liberatoriaMap = new HashMap<String, String>();

                                // Each missing node becomes an empty string, and every value is
                                // HTML-unescaped to plain text.
                                Node tmp = parser.getDirectChild("ContenutoHTML");
                                String testoLiberatoria = Html.fromHtml((tmp==null?"":tmp.getTextContent())).toString();
                                tmp = parser.getDirectChild("TestoAccetto");
                                String accettoLiberatoria = Html.fromHtml((tmp==null?"":tmp.getTextContent())).toString();
                                tmp = parser.getDirectChild("TestoNonAccetto");
                                String nonAccettoLiberatoria = Html.fromHtml((tmp==null?"":tmp.getTextContent())).toString();
                                tmp = parser.getDirectChild("Id");
                                String idPermesso = Html.fromHtml((tmp==null?"":tmp.getTextContent())).toString();

                                liberatoriaMap.put("Id",idPermesso);
                                liberatoriaMap.put("Contenuto",testoLiberatoria);
                                liberatoriaMap.put("TestoAccetto",accettoLiberatoria);
                                liberatoriaMap.put("TestoNonAccetto",nonAccettoLiberatoria);

                                // Each child of the optional Usi node becomes a map with the same
                                // four keys as liberatoriaMap, collected in document order.
                                Node usiNode=parser.getDirectChild("Usi");
                                ArrayList<HashMap<String, String>> usiList = new ArrayList<HashMap<String, String>>();

                                if(usiNode!=null){
                                    WauXMLDomParser parsNodi= new WauXMLDomParser(usiNode.getChildNodes(),null,null,null);

                                    for (int i = 0; i < parsNodi.getItemsLength(); i++) {
                                        HashMap<String, String> usoMap = new HashMap<String, String>();
                                        Node uso = parsNodi.getItem(parsNodi.getItemIdByIndex(i));

                                        tmp = parsNodi.getChildWithName(uso,"Contenuto");
                                        String testoUso = Html.fromHtml((tmp==null?"":tmp.getTextContent())).toString();
                                        tmp = parsNodi.getChildWithName(uso,"TestoAccetto");
                                        String testoAccetto = Html.fromHtml((tmp==null?"":tmp.getTextContent())).toString();
                                        tmp = parsNodi.getChildWithName(uso,"TestoNonAccetto");
                                        String testoNonAccetto = Html.fromHtml((tmp==null?"":tmp.getTextContent())).toString();
                                        tmp = parsNodi.getChildWithName(uso,"Id");
                                        idPermesso = Html.fromHtml((tmp==null?"":tmp.getTextContent())).toString();

                                        usoMap.put("Id", idPermesso);
                                        usoMap.put("Contenuto", testoUso);
                                        usoMap.put("TestoAccetto", testoAccetto);
                                        usoMap.put("TestoNonAccetto", testoNonAccetto);
                                        usiList.add(usoMap);
                                    }
                                }

                                // The form fields travel through LiberatoriaActivity so
                                // onActivityResult can rebuild the registraUtente call from the
                                // returned data.
                                Intent liberatoriaIntent = new Intent(LoginActivity.this,LiberatoriaActivity.class);
                                liberatoriaIntent.putExtra("liberatoria",liberatoriaMap);
                                liberatoriaIntent.putExtra("usi",usiList);
                                liberatoriaIntent.putExtra("nome",nome);
                                liberatoriaIntent.putExtra("cognome",cognome);
                                liberatoriaIntent.putExtra("mail", mail);
                                liberatoriaIntent.putExtra("password", password);
                                liberatoriaIntent.putExtra("aggiunta", aggiunta);
                                startActivityForResult(liberatoriaIntent, 0);

                            } else registraUtente(nome,cognome, mail, password, aggiunta);
                        }

                    } catch (ParserConfigurationException e) {
                        e.printStackTrace();
                    } catch (SAXException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }
        }.execute(url);
    }

    @Override
  	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
  		super.onActivityResult(requestCode, resultCode, data);
  		// Registration proceeds whenever data comes back. Neither requestCode nor resultCode is
  		// consulted.
  		if(data!=null){
            String nome = data.getStringExtra("nome");
            String cognome=data.getStringExtra("cognome");
  			String mail = data.getStringExtra("mail");
  			String  password= data.getStringExtra("password");
            String aggiunta= data.getStringExtra("aggiunta");
            registraUtente(nome,cognome,mail,password,aggiunta);
  		}
  	}

    private void registraUtente(String nome,String cognome,final String mail,final String password,String aggiunta){
        // The argument after password is an empty string. The event argument is the package name
        // in multi mode and idEvento otherwise.
        String url = UtentiUrlGetter.getRegistraUtenteUrl(LoginActivity.this,loginAMulti,nome,
                cognome,mail,password,"",loginAMulti?getPackageName():idEvento,aggiunta);
        new HttpConnectionTask<String>(LoginActivity.this){

            @Override
            protected String processResponse(HttpResponse response) {
                String tipo;
                try {
                    WauXMLDomParser wxdp= new WauXMLDomParser(response.getEntity().getContent());
                    // The outcome is the type attribute of the action node. Any exception,
                    // including a missing node, maps to "error".
                    Node n = wxdp.getDirectChildAttribute("action","type");
                    tipo=n.getTextContent();
                } catch (Exception e) {
                    e.printStackTrace();
                    tipo="error";
                }
                return tipo;
            }

            @Override
            protected void onPostExecute(String result) {
                // Any value other than "error" counts as success.
                if(!result.equals("error")) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("com.pellaTia.apptc20.EMAIL" + idEvento, mail);
                    editor.commit();
                    // The new email is stored per event and also passed to
                    // CentraleNotificheDatiCambiati.
                    CentraleNotificheDatiCambiati.getInstance(context).setEmail(mail);

                    // The new account is logged in straight away with a null oldIntent, so the
                    // next activity starts without forwarded extras.
                    faiLogin(context, idEvento, loginAMulti, null, mail, password, null,
                            "Errore nell'inserimento delle credenziali",true,null);

                }else{
                    Toast.makeText(context, "Errore nel programma, impossibile inserire l'utente", Toast.LENGTH_LONG).show();
                }
                super.onPostExecute(result);
            }
        }.execute(url);
    }

    /**
     * Assigned only in onCreate's login-form branch, and null otherwise.
     */
    private Handler timerSponsorHandler;
    private Runnable timerSponsorRunnable;
}
