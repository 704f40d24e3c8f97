package com.pellaTia.apptc20.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.dialogs.GestoreHelp;
import com.pellaTia.apptc20.utils.SendQueue;
import com.pellaTia.apptc20.utils.UtentiUrlGetter;
import com.pellaTia.apptc20.xml.WauXMLAdapter;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class SurveyDomandeContainerFragment extends BasicFragment
{

    /**
     * Created on the first completed submission and reused afterwards, so every URL from this
     * fragment goes through one SendQueue bound to idSurvey.
     */
    private SendQueue invioCoda;
    private String mail;
    /**
     * Whole content of statoSurvey.json: one entry per survey id, each mapping question ids to
     * comma-joined answer ids and, once finished, a STATO key.
     */
    private JSONObject statoJSon;
    /**
     * This survey's entry in statoJSon; it is put back into statoJSon after each answer so
     * saveJson writes the latest answers.
     */
    private JSONObject domandeJson;
    /**
     * True once the survey entry holds a STATO key (any value) or the last answer has been saved;
     * riempiCampi then shows only the completed message.
     */
    private boolean giaFatto;
    /**
     * Number of answers already stored for an unfinished survey; onResume resumes at question
     * domandeRisposte + 1.
     */
    private int domandeRisposte;
    private String idEvento;
    /**
     * Answer ids ticked for the question on screen, in tap order; riempiCampi resets it each time
     * it draws a new question.
     */
    ArrayList<String> risposteSelezionate;
    /**
     * Event main color, used for the enabled button fill and to tint the tick drawable.
     */
    private int verdone;
    private String idSurvey;
    private String statoFilePath;
    private SharedPreferences prefs;
    /**
     * Empty JSON state and zero answers are the starting point when no state file exists or it
     * holds nothing for this survey; help starts hidden.
     */
    public SurveyDomandeContainerFragment ()
    {
        statoJSon = new JSONObject();
        domandeJson = new JSONObject();
        giaFatto = false;
        domandeRisposte = 0;
        risposteSelezionate = new ArrayList<String>();
        mostraHelp = false;
    }

    /**
     * Boxed Boolean set by the constructor and setMostraHelp; onCreateOptionsMenu unboxes it, so
     * passing null to the setter makes that unboxing throw a NullPointerException.
     */
    private Boolean mostraHelp;

    @Override
    public void onCreate ( Bundle savedInstanceState )
    {
        super.onCreate(savedInstanceState);
        // Most lookups append idEvento to the key, so each event keeps its own color and login
        // email.
        prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
        idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO","");

        // Falls back first to the app-wide PRINCIPALEappMULTI color and then to the platform light
        // background color.
        verdone = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + idEvento, prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI",getResources().getColor(android.R.color.background_light)));
        // NO_LOGIN is used when no email is stored for this event, and it goes unchanged into the
        // send URL.
        mail = prefs.getString("com.pellaTia.apptc20.EMAIL" + idEvento, "NO_LOGIN");
        // State lives in a per-event folder under the app's private files dir, e.g.
        // files/<idEvento>/statoSurvey.json, and one file holds every survey of that event.
        statoFilePath = getActivity().getFilesDir().getAbsolutePath() + File.separator + idEvento + File.separator + "statoSurvey.json";
        // The caller must supply "idSurvey" in the arguments; getArguments() is dereferenced
        // directly.
        idSurvey = this.getArguments().getString("idSurvey");
        // Without this, onCreateOptionsMenu would not be called for this fragment.
        this.setHasOptionsMenu(true);
    }

    public void onPause()
    {
        // Saving here keeps the answers given so far when the fragment stops; onResume reads them
        // back.
        super.onPause();
        //quando il fragment si ferma salvo il json
        saveJson();
    }

    /**
     * Overwrites the whole state file with statoJSon. The idEvento folder must already exist,
     * otherwise FileOutputStream throws FileNotFoundException, which is only printed.
     */
    private void saveJson ()
    {
        File statoFile = new File(statoFilePath);
        String toPrint = statoJSon.toString();
        try
        {
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(statoFile));
            outputStreamWriter.write(toPrint);
            outputStreamWriter.close();
        }
        catch ( FileNotFoundException e )
        {
            e.printStackTrace();
        }
        catch ( IOException e )
        {
            e.printStackTrace();
        }
    }

    public void onResume()
    {
        super.onResume();
        //quando la pagina ricomincia a rispondere legge il file json se esiste e ne recupera i dati
        File statoFile = new File(statoFilePath);
        if(statoFile.exists())
        {
            try
            {
                FileInputStream fin = new FileInputStream(statoFile);
                BufferedReader reader = new BufferedReader(new InputStreamReader(fin));
                String line = null;
                StringBuilder sb = new StringBuilder();
                // Lines are concatenated without separators, which is harmless for JSON because
                // newlines there are only whitespace.
                while ( (line = reader.readLine()) != null )
                {
                    sb.append(line);
                }
                reader.close();
                String statoString = sb.toString();
                statoJSon = new JSONObject(statoString);
                try
                {
                    // Throws when idSurvey has no entry, leaving domandeJson, giaFatto and
                    // domandeRisposte as they were.
                    domandeJson = statoJSon.getJSONObject(idSurvey);

                    try
                    {
                        // Only the presence of STATO matters: both C (completed locally) and I
                        // (set after sending) count as done.
                        domandeJson.getString("STATO");
                        giaFatto = true;
                    }
                    catch(JSONException e)
                    {//questi era il caso nella quale la survey ha delle risposte ma non è stata completata
                        // In this branch every key is a question id, so length() is the number of
                        // answered questions; e.g. two stored answers make the next call show
                        // question 3.
                        domandeRisposte = domandeJson.length();
                    }
                }
                catch(JSONException ex)
                {
                    //nessuna risposta salvata per questa survey
                }
            }
            catch ( FileNotFoundException e )
            {
                e.printStackTrace();
            }
            catch ( IOException e )
            {
                e.printStackTrace();
            }
            catch ( JSONException e )
            {
                e.printStackTrace();
            }
        }
        // numeroViste is 1-based, so with no saved state this draws the first question; getView()
        // is available because onCreateView has run by now.
        riempiCampi(this.getView(),domandeRisposte + 1);
        
    }

    @SuppressLint ( "InflateParams" )
    public View onCreateView ( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        // Inflated with a null parent, hence the InflateParams suppression; the fragment framework
        // attaches the returned view.
        return inflater.inflate(R.layout.survey_domande_layout, null);
    }

    public void onViewCreated ( View view, Bundle savedInstanceState )
    {
        super.onViewCreated(view, savedInstanceState);

    }
    
    /**
     * Draws question numeroViste (item index numeroViste - 1) or the completion message, and wires
     * the button so each tap stores the selection and calls riempiCampi again with numeroViste +
     * 1. The recursion happens only through clicks, so the call stack does not grow.
     */
    private void riempiCampi(final View view,final int numeroViste)
    {
        if(giaFatto)
        {
            ((TextView) view.findViewById(R.id.domande_testo)).setText(getActivity().getResources().getString(R.string.surveycompleta));
            Button domandaButton = (Button) view.findViewById(R.id.domande_button);
            domandaButton.setVisibility(View.INVISIBLE);
        }
        else
        {
            // Cleared so ticks from the previous question are not stored under the new one.
            risposteSelezionate = new ArrayList<String>();
            final Button domandaButton = (Button) view.findViewById(R.id.domande_button);
            // The button starts disabled, with a grey outline and transparent fill, and the row
            // handlers enable it once the tick count is within the min/max range.
            domandaButton.setEnabled(false);
            domandaButton.setTextColor(getActivity().getResources().getColor(R.color.grigione));
            domandaButton.setBackgroundResource(R.drawable.rounded_corners);
            GradientDrawable sfondoBottone = (GradientDrawable) domandaButton.getBackground();
            sfondoBottone.setStroke(1, getResources().getColor(R.color.grigione));
            sfondoBottone.setColor(getActivity().getResources().getColor(
                        android.R.color.transparent));
            String idDomanda = "";
            // Converts the 1-based counter to the parser's 0-based item order before reading
            // _ID_DOMANDA.
            Node idDomandaNode = domParser.getChildWithName(domParser.getItem(domParser.getItemIdByIndex(numeroViste -1)),"_ID_DOMANDA" );
            if(idDomandaNode != null)
            {    
                idDomanda = idDomandaNode.getTextContent();
            }
            else
            {
                
                ((TextView) view.findViewById(R.id.domande_contatore)).setText(getActivity().getResources().getString(R.string.noDomanda)); 
                // With no id, the counter shows noDomanda and the button is hidden, but the hint,
                // text and answers below are still looked up for the same index.
                domandaButton.setVisibility(View.GONE);
            }
            if(!"".equals(idDomanda))
            {        
                
                //ho idomanda e sono tranquillo domande_contatore e bottone
              
                int numeroDomande = domParser.getItemsLength();
                
                ((TextView) view.findViewById(R.id.domande_contatore)).setText(getActivity().getResources().getString(R.string.domanda) + " " + Integer.toString(numeroViste) + " " + getActivity().getResources().getString(R.string.di) + " " + Integer.toString(numeroDomande));
               
                //faccio un check per vedere se ho già terminato 
                if(numeroViste < numeroDomande )
                {    
                    // Not the last question: with 3 questions, views 1 and 2 get the next button
                    // and view 3 falls into the save branch.
                    domandaButton.setText(R.string.prossima);
                    // Copied into a final local so the anonymous listener can capture it.
                    final String idDomandaToMap = idDomanda;
                    domandaButton.setOnClickListener(new View.OnClickListener(){

                    public void onClick ( View arg0 )
                    {
                        //per prima cosa creiamo la stringa delle risposte
                    
                        String risposte = "";
                        for(String id :risposteSelezionate)
                        {
                            // Joins ticked ids with ", ", e.g. ["12", "15"] gives "12, 15"; with
                            // no ticks the stored answer is "".
                            risposte += ("".equals(risposte)?"":", ") + id;
                        }
                    
                        //mettiamo la riposta dentro la mappa
                        try
                        {
                            // put overwrites any earlier answer for the same question id, so
                            // answering a question again adds no key.
                            domandeJson.put(idDomandaToMap,risposte);
                            //mettiamo i dati di questa survey dentro la mappa 
                            statoJSon.remove(idSurvey);
                            // Replacing the survey entry keeps statoJSon, which saveJson writes,
                            // in step with domandeJson; the file itself is written on pause or on
                            // the final save.
                            statoJSon.put(idSurvey,domandeJson);
                        }
                        catch ( JSONException e )
                        {
                            e.printStackTrace();
                        }
                        
                        riempiCampi(view, numeroViste + 1);
                        
                    }});
                }
                else
                {     
                    // Last question: the button stores the answer, marks the survey complete,
                    // queues the send and then redraws in the completed state.
                    domandaButton.setText(R.string.save_button);
                    final String idDomandaToMap = idDomanda;
                    domandaButton.setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick ( View arg0 )
                    {
                        // On this path saveJson runs after the try/catch, so whatever was stored
                        // before any JSONException still reaches the file.
                        String risposte = "";
                       for(String id :risposteSelezionate )
                       {
                            risposte += ("".equals(risposte)?"":", ") + id;
                       }
                       //mttiamo la riposta dentro la mappa
                        try
                        {
                            domandeJson.put(idDomandaToMap,risposte);
                            //metto il carattere di completato
                            domandeJson.put("STATO", "C");
                            //mettiamo i dati di questa survey dentro la mappa 
                            statoJSon.remove(idSurvey);
                            statoJSon.put(idSurvey,domandeJson);
                            //in questo momento invio le richieste 
                            
                            //raccogliamo le risposte in un'unica stringa separata da virgole
                            Iterator<String> iter = domandeJson.keys();
                            // Builds the submission from every stored answer except STATO, joined
                            // with ", " in the order keys() returns; e.g. answers "12" and "15,
                            // 16" give "12, 15, 16", so question boundaries are not kept.
                            String elencoRisposte = "";
                            while(iter.hasNext())
                            {
                                String nome = iter.next();
                                if(!"STATO".equals(nome))
                                {
                                    String risp = (String) domandeJson.get(nome);
                                    elencoRisposte += ("".equals(elencoRisposte)?"":", ") + risp;
                                }
                            }
                            
                            // The URL carries the event id, the login email (or NO_LOGIN) and the
                            // joined answers.
                            String url = UtentiUrlGetter.getInvioSurvey(getActivity(),idEvento , mail ,elencoRisposte) ;
                            if(invioCoda == null)
                            {    
                                // One queue per fragment, tied to idSurvey; its seRiesce override
                                // is what later rewrites STATO.
                                invioCoda = new SendQueue(getActivity(), idSurvey)
                                {  

                                  //quindi senza guardare la risposta mettiamo lo stato a I 
                                public void seRiesce ( String survey )
                                { 
                                    File statoFile = new File(statoFilePath);
                                    if(statoFile.exists())
                                    {
                                        try
                                        {
                                            FileInputStream fin = new FileInputStream(statoFile);
                                            BufferedReader reader = new BufferedReader(new InputStreamReader(fin));
                                            String line = null;
                                            StringBuilder sb = new StringBuilder();
                                            while ( (line = reader.readLine()) != null )
                                            {
                                                sb.append(line);
                                            }
                                            reader.close();
                                            String statoString = sb.toString();
                                            JSONObject jsonStato = new JSONObject(statoString);
                                            JSONObject jsonSurvey = jsonStato.getJSONObject(survey);
                                            
                                            jsonSurvey.remove("STATO");
                                            // The remove before put gives the same result as a
                                            // plain put, which already replaces the value.
                                            jsonSurvey.put("STATO", "I");
                                            jsonStato.remove(survey);
                                            jsonStato.put(survey,jsonSurvey);
                                            String toPrint = jsonStato.toString();
                                            try
                                            {
                                                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(statoFile));
                                                outputStreamWriter.write(toPrint);
                                                outputStreamWriter.close();
                                            }
                                            catch ( FileNotFoundException e )
                                            {
                                                e.printStackTrace();
                                            }
                                            catch ( IOException e )
                                            {
                                                e.printStackTrace();
                                            }
                                        }
                                        catch ( FileNotFoundException e )
                                        {
                                            e.printStackTrace();
                                        }
                                        catch ( IOException e )
                                        {
                                            e.printStackTrace();
                                        }
                                        catch ( JSONException e )
                                        {
                                            e.printStackTrace();
                                        }
                                    }

                                }};
                               
                            }
                            // Each completed submission adds one URL to the queue.
                            invioCoda.addUrl(url);
                            
                            // Set before the redraw so the following riempiCampi call takes the
                            // completed branch, showing surveycompleta and hiding the button.
                            giaFatto = true;
                            ((TextView) view.findViewById(R.id.domande_contatore)).setText("");
                            ((TextView) view.findViewById(R.id.domande_numero_risposte)).setText("");
                            ((ListView) view.findViewById(R.id.domande_lista)).setAdapter(null);;
                            
                            
                            // With giaFatto set, no question is read at this index, so going past
                            // the last question is harmless here.
                            riempiCampi(view, numeroViste + 1);
                            
                          }
                          catch ( JSONException e )
                          {
                             e.printStackTrace();
                          }
                          //indipendentemente cerco di salvare il tutto 
                          saveJson();
                }});
                }
            }    
            
            // Min and max answer counts for this question; the row handlers parse both node texts
            // as integers on every tap.
            final Node minRispNode = domParser.getChildWithName(domParser.getItem(domParser.getItemIdByIndex(numeroViste - 1)),"_N_MIN_RISPOSTE" );
            final Node maxRispNode = domParser.getChildWithName(domParser.getItem(domParser.getItemIdByIndex(numeroViste - 1)),"_N_MAX_RISPOSTE" );
            
            // The range hint appears only when both bounds exist.
            if(minRispNode != null && maxRispNode != null )
            {    
                ((TextView) view.findViewById(R.id.domande_numero_risposte)).setText("Puoi dare da " + minRispNode.getTextContent() + " a " + maxRispNode.getTextContent() + " risposte");
            }
            //cambio testo
            Node testoDomandaNode = domParser.getChildWithName(domParser.getItem(domParser.getItemIdByIndex(numeroViste - 1)),"_TESTO" );
            // A missing _TESTO leaves the question text empty.
            String testoDomanda = "";
            if(testoDomandaNode != null)
            {
                testoDomanda = testoDomandaNode.getTextContent();
            }
            ((TextView) view.findViewById(R.id.domande_testo)).setText(testoDomanda);
        
            //riempio la lista di risposte 
            ListView risposteList = (ListView) view.findViewById(R.id.domande_lista);
            // The answer options are the child nodes of the question's Risposte element.
            Node risposteNode = domParser.getChildWithName(domParser.getItem(domParser.getItemIdByIndex(numeroViste - 1)),"Risposte" );
           
            if(risposteNode != null)
            {
                final NodeList risposteNodeList = risposteNode.getChildNodes();
                if(risposteNodeList != null)
                {    
                    // _N_ORDINE is passed as the parser's single-element key array, and the map
                    // binds each answer's _TESTO to the row's risposta_radiobutton.
                    String[] ordine = new String[1];
                    ordine[0] = "_N_ORDINE";
                    HashMap<Integer, String> map = new HashMap<Integer, String>();
                    map.put(R.id.risposta_radiobutton, "_TESTO");
                
                    try
                    {
                        
                        // Final so each row's getView can turn its position into an answer id.
                        final WauXMLDomParser parsRisposteDom = new WauXMLDomParser(risposteNodeList, ordine, null, null);
                        WauXMLAdapter surveyDomandeAdapterNode = new WauXMLAdapter(getActivity(),   R.layout.surevy_risposte_list_item, map, parsRisposteDom  )
                        {  
                             public View getView(int position, View convertView, ViewGroup parent) 
                             {
                                 View v = super.getView(position, convertView, parent);
                                 CheckBox radioRep = (CheckBox) v.findViewById(R.id.risposta_radiobutton);
                                 // The CheckBox ignores its own taps, so the row listener below
                                 // decides selection and swaps the drawable by hand.
                                 radioRep.setClickable(false);
                                 // The tag is the item id of the answer list at this row's
                                 // position, and that same tag is what gets stored in
                                 // risposteSelezionate and later joined into the saved answer.
                                 v.setTag(parsRisposteDom.getItemIdByIndex(position));
                                 v.setOnClickListener(new View.OnClickListener(){
                                        public void onClick (final View v)
                                        {
                                            // The row view itself is cast to CheckBox, so the root
                                            // of surevy_risposte_list_item must be that CheckBox.
                                            CheckBox vButton = (CheckBox) v;
                                            // Selection comes from risposteSelezionate, not from
                                            // the CheckBox checked state.
                                            boolean selezionato = risposteSelezionate.contains(v.getTag());
                                            if(selezionato)
                                            {
                                                vButton.setButtonDrawable(getResources().getDrawable(R.drawable.box));
                                                // The String cast picks remove(Object), so the id is
                                                // removed rather than an element at an index.
                                                risposteSelezionate.remove((String)v.getTag());
                                                
                                                // Untick with min 1, max 2: going from 3 ticks to 2
                                                // enables (2 <= 2); going from 1 to 0 first enables
                                                // (0 <= 2) and then the min check disables again (0
                                                // < 1), so the later check wins.
                                                if(risposteSelezionate.size() <= Integer.parseInt(maxRispNode.getTextContent()))
                                                {
                                                    domandaButton.setEnabled(true);
                                                    domandaButton.setTextColor(getResources().getColor(R.color.grigino));
                                                    domandaButton.setBackgroundResource(R.drawable.rounded_corners);
                                                    GradientDrawable sfondoBottone = (GradientDrawable) domandaButton.getBackground();
                                                    sfondoBottone.setColor(verdone);
                                                }
                                                if(risposteSelezionate.size() < Integer.parseInt(minRispNode.getTextContent()))
                                                {
                                                    domandaButton.setEnabled(false);
                                                    domandaButton.setTextColor(getResources().getColor(R.color.grigione));
                                                    domandaButton.setBackgroundResource(R.drawable.rounded_corners);
                                                    GradientDrawable sfondoBottone = (GradientDrawable) domandaButton.getBackground();
                                                    sfondoBottone.setStroke(
                                                            1,
                                                             getResources().getColor(R.color.grigione));
                                                        sfondoBottone.setColor(getActivity().getResources().getColor(
                                                                android.R.color.transparent));
                                                }
                                                
                                            }
                                            else
                                            {
                                                Drawable dr = getResources().getDrawable( R.drawable.tick);
                                                // MULTIPLY tints the tick with the event color.
                                                dr.setColorFilter(verdone, PorterDuff.Mode.MULTIPLY);
                                                ((CheckBox) v).setButtonDrawable(dr);
                                                
                                                //check quanttità
                                                risposteSelezionate.add((String)v.getTag());
                                                // Tick with min 1, max 2: the first tick enables (1
                                                // >= 1), the second keeps it enabled, the third
                                                // disables (3 > 2); the max check runs second, so it
                                                // overrides.
                                                if(risposteSelezionate.size() >= Integer.parseInt(minRispNode.getTextContent()))
                                                {
                                                    domandaButton.setEnabled(true);
                                                    domandaButton.setTextColor(getResources().getColor(R.color.grigino));
                                                    domandaButton.setBackgroundResource(R.drawable.rounded_corners);
                                                    GradientDrawable sfondoBottone = (GradientDrawable) domandaButton.getBackground();
                                                    sfondoBottone.setColor(verdone);
                                                }
                                                if(risposteSelezionate.size() > Integer.parseInt(maxRispNode.getTextContent()))
                                                {
                                                    domandaButton.setEnabled(false);
                                                    domandaButton.setTextColor(getResources().getColor(R.color.grigione));
                                                    domandaButton.setBackgroundResource(R.drawable.rounded_corners);
                                                    GradientDrawable sfondoBottone = (GradientDrawable) domandaButton.getBackground();
                                                    sfondoBottone.setStroke(
                                                            1,
                                                             getResources().getColor(R.color.grigione));
                                                        sfondoBottone.setColor(getActivity().getResources().getColor(
                                                                android.R.color.transparent));
                                                }
                                            }
                                            
                                        }
                                    }); 
                                 return v;
                             }
                        };
                        // Replaces the list adapter with this question's answers.
                        risposteList.setAdapter(surveyDomandeAdapterNode);
                   }
                   catch ( ParserConfigurationException e )
                   {
                        e.printStackTrace();
                   }
                   catch ( SAXException e )
                   {
                        e.printStackTrace();
                   }
                   catch ( IOException e )
                   {
                        e.printStackTrace();
                   }
                }
            }
        }
        
    }
    
    public void onCreateOptionsMenu ( Menu menu, MenuInflater inflater )
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.actionbar_menu, menu);
        
        
        // Preferences are read again here into locals, independently of the fields set in
        // onCreate.
        SharedPreferences prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
        final String idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO","");
        prefs.getInt("com.pellaTia.apptc20.SFONDO" + idEvento, prefs.getInt("com.pellaTia.apptc20.SFONDOappMULTI",getResources().getColor(android.R.color.background_light)));
        // Same lookup as the verdone field: event color, then PRINCIPALEappMULTI, then the light
        // background.
        int verdone = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + idEvento, prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI",getResources().getColor(android.R.color.background_light)));
        final String hashtag = prefs.getString("com.pellaTia.apptc20.HASHTAG" + idEvento,"");
        MenuItem twitter = menu.findItem(R.id.btn_twitter);
        // The Twitter item is shown only when the event has a non-empty hashtag; a tap opens its
        // public hashtag page through an ACTION_VIEW intent.
        if(!"".equals(hashtag) && hashtag != null)
        {
            twitter.setVisible(true);
            twitter.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
                
                public boolean onMenuItemClick ( MenuItem item )
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/hashtag/" + hashtag));
                    startActivity(intent);
                    return false;
                }});
        }
        else
        {
            twitter.setVisible(false);
        }
        
        MenuItem help = menu.findItem(R.id.btn_help);
        Drawable drH = getResources().getDrawable(R.drawable.help);
        // mutate() lets the color filter change only this icon, not other drawables loaded from
        // the same resource.
        drH = drH.mutate();
        drH.setColorFilter(verdone, PorterDuff.Mode.SRC_IN);
        help.setIcon(drH);
        
        // Help shows only when mostraHelp is true and the HAHELP preference is true.
        if(mostraHelp && prefs.getBoolean("com.pellaTia.apptc20.HAHELP", false))
        {
            help.setVisible(true);
            help.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
                
                public boolean onMenuItemClick ( MenuItem item )
                {
                    // Opens the help dialog for this event with the fixed arguments "LIVE" and
                    // "2".
                    GestoreHelp.creaDialogHelp(idEvento, SurveyDomandeContainerFragment.this.getActivity(), "LIVE","2");
                    return false;
                }});
        }
        else
        {
            help.setVisible(false);
        }
        
        super.onCreateOptionsMenu(menu, inflater);
}

    public Boolean getMostraHelp ()
    {
        return mostraHelp;
    }

    public void setMostraHelp ( Boolean mostraHelp )
    {
        this.mostraHelp = mostraHelp;
    }
    


}
