/*
 * Shows one exhibitor's detail sheet, built from an XML node that must be handed in through
 * setSchedaNode before the view is created, followed by a photo gallery loaded in the background.
 * onCreateView reads a fixed set of child tags into label/value/tag triples and renders each
 * non-empty one as a bold header above a body text. Web and description entries open the first
 * link found in their text, either in-app or in an external browser. A HttpConnectionTask then
 * requests the photo list for the sheet's _ID_SCHEDA, downloads each image and posts it into the
 * gallery, and tapping a photo opens PhotoPager2 through the host's OnRowSelectedListener. Between
 * onResume and onPause the fragment listens for section changes and returns to the exhibitor list.
 */
package com.pellaTia.apptc20.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pellaTia.androidAppUtils.HttpConnectionTask;
import com.pellaTia.androidAppUtils.OnRowSelectedListener;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.utils.LinkExtractor;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Suppresses the lint warning for locale-less case conversion, as in the toLowerCase call in
 * apriLink.
 */
@SuppressLint("DefaultLocale")
public class EspositoreDettaglioFragment extends BasicFragment implements SezioneCambiataListener {

    private SharedPreferences prefs;
    /**
     * Event id read in onCreate from the private preferences, defaulting to an empty string.
     */
    private String idEvento;

    /**
     * Base address from R.string.indirizzo, prefixed both to the photo-list request and to every
     * image path.
     */
    private String DATA_URL;
    /**
     * Sheet node set by setSchedaNode; onCreateView reads its children directly, so a null node
     * makes view creation fail.
     */
    private Node schedaNode;

    /**
     * Host activity, stored by onAttach and used to push WebPageFragment and PhotoPager2 in place
     * of this fragment.
     */
    private OnRowSelectedListener mCallback;

    // Container Activity must implement this interface
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails fast at attach time, so a host that lacks the interface is reported
            // here instead of on the first tap.
            mCallback = (OnRowSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnRowSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the private preferences file; a missing ID_EVENTO key yields "".
        prefs = getActivity().getSharedPreferences(
                "com.pellaTia.apptc20", Context.MODE_PRIVATE);
        idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
        DATA_URL=getResources().getString(R.string.indirizzo);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view=inflater.inflate(R.layout.espositori_spec_layout, container,
                false);
        LinearLayout linear=(LinearLayout)view.findViewById(R.id.linear_layout);

        try {
            // Parser over the sheet's direct children; the checked parse exceptions it and the
            // calls below can raise are caught at the end of this method.
            final 	 WauXMLDomParser p = new WauXMLDomParser(
                    this.schedaNode.getChildNodes(), null, null, null);

            final WauXMLDomParser parserScheda=p;
            // Each entry is {header label, value, source tag}, and the order of the adds below is
            // the order of the rows on screen.
            ArrayList<String[]> mappaScheda=new ArrayList<String[]>();

            Node node=null;
            node=p.getDirectChild("_TITOLO");

            String titolo="";
            String value="";

            if (node!=null){
                // The title row gets a single space as its header, so it keeps the grey header
                // strip but shows no label text.
                titolo=" ";
                value=node.getTextContent();
                mappaScheda.add(new String[]{titolo,value,"_TITOLO"});
            }

            // Each field below follows the same rule: the header comes from the matching _V_LABEL_
            // tag when present, otherwise from a fixed word; for example, _PADIGLIONE with no
            // _V_LABEL_PADIGLIONE is shown under "Stand".
            node=p.getDirectChild("_DESCRIZIONE");
            Node labelnode=p.getDirectChild("_V_LABEL_DESCRIZIONE");

            if (node!=null){
                if (labelnode!=null){
                    titolo=labelnode.getTextContent();
                }
                else{
                    titolo="Descrizione";
                }
                value=node.getTextContent();
                mappaScheda.add(new String[]{titolo,value,"_DESCRIZIONE"});
            }

            node=p.getDirectChild("_PADIGLIONE");
            labelnode=p.getDirectChild("_V_LABEL_PADIGLIONE");

            if (node!=null){
                if (labelnode!=null){
                    titolo=labelnode.getTextContent();
                }
                else{
                    titolo="Stand";
                }
                value=node.getTextContent();
                mappaScheda.add(new String[]{titolo,value,"_PADIGLIONE"});
            }

            node=p.getDirectChild("_WEB");
            labelnode=p.getDirectChild("_V_LABEL_WEB");

            if (node!=null){
                if (labelnode!=null){
                    titolo=labelnode.getTextContent();
                }
                else{
                    titolo="Web";
                }
                value=node.getTextContent();
                mappaScheda.add(new String[]{titolo,value,"_WEB"});
            }

            node=p.getDirectChild("_EMAIL");
            labelnode=p.getDirectChild("_V_LABEL_EMAIL");

            if (node!=null){
                if (labelnode!=null){
                    titolo=labelnode.getTextContent();
                }
                else{
                    titolo="Email";
                }
                value=node.getTextContent();
                mappaScheda.add(new String[]{titolo,value,"_EMAIL"});
            }

            node=p.getDirectChild("_TELEFONO");
            labelnode=p.getDirectChild("_V_LABEL_TELEFONO");

            if (node!=null){
                if (labelnode!=null){
                    titolo=labelnode.getTextContent();
                }
                else{
                    titolo="Telefono";
                }
                value=node.getTextContent();
                mappaScheda.add(new String[]{titolo,value,"_TELEFONO"});
            }

            node=p.getDirectChild("_INDIRIZZO");
            labelnode=p.getDirectChild("_V_LABEL_INDIRIZZO");

            if (node!=null){
                if (labelnode!=null){
                    titolo=labelnode.getTextContent();
                }
                else{
                    titolo="Indirizzo";
                }
                value=node.getTextContent();
                mappaScheda.add(new String[]{titolo,value,"_INDIRIZZO"});
            }

            node=p.getDirectChild("_FAX");
            labelnode=p.getDirectChild("_V_LABEL_FAX");

            if (node!=null){
                if (labelnode!=null){
                    titolo=labelnode.getTextContent();
                }
                else{
                    titolo="Fax";
                }
                value=node.getTextContent();
                mappaScheda.add(new String[]{titolo,value,"_FAX"});
            }

            node=p.getDirectChild("_STAND");
            labelnode=p.getDirectChild("_V_LABEL_STAND");

            if (node!=null){
                // Unlike the fields above, _STAND always uses the fixed header "Stand" whether or
                // not a label tag exists.
                titolo="Stand";
                value=node.getTextContent();
                mappaScheda.add(new String[]{titolo,value,"_STAND"});
            }

            node=p.getDirectChild("_ID_SCHEDA");
            // Stays empty when the tag is missing, and the photo request then ends with
            // "_ID_SCHEDA=".
            String idScheda="";
            if (node!=null){
                idScheda=node.getTextContent();
            }

            for (int i=0;i<mappaScheda.size();i++){
                final String valore=mappaScheda.get(i)[1];
                final String name=mappaScheda.get(i)[0];
                final String tipo=mappaScheda.get(i)[2];

                // A tag that is present but empty adds no row, so only filled fields are shown.
                if (valore==null || "".equals(valore)) continue;

                {
                    TextView titoloTV =new TextView(this.getActivity());
                    // Newlines become <br> before HTML parsing, because Html.fromHtml would
                    // otherwise collapse them into spaces.
                    titoloTV.setText(Html.fromHtml(name.replace("\n","<br>")));
                    titoloTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(R.dimen.testo_medio));
                    titoloTV.setTextColor(this.getResources().getColor(R.color.neretto));
                    // Density is truncated to an int, so a density of 1.5 gives a multiplier of 1
                    // and 0.75 gives 0, which removes the padding entirely.
                    int d=(int)this.getResources().getDisplayMetrics().density;

                    titoloTV.setPadding(d*5, d*2, d*2, d*2);
                    titoloTV.setBackgroundColor(this.getResources().getColor(R.color.grigino));
                    titoloTV.setId(5);
                    titoloTV.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    titoloTV.setTypeface(null, Typeface.BOLD);

                    TextView contenuto =new TextView(this.getActivity());

                    contenuto.setText(Html.fromHtml(valore.replace("\n","<br>")));
                    contenuto.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(R.dimen.testo_grande));
                    contenuto.setTextColor(this.getResources().getColor(R.color.neretto));
                    contenuto.setPadding(d*5, d*10, d*5, d*10);

                    // Only the web and description rows are clickable; header and body share one
                    // listener, so a tap on either opens the same link.
                    if (tipo.equals("_WEB")){
                        OnClickListener clickListener=new OnClickListener(){

                            @Override
                            public void onClick(View arg0) {
                                // The flag tag name selects which _F_LINK_ESTERNI_ setting decides
                                // between the in-app page and the external browser.
                                apriLink(parserScheda, valore,"_F_LINK_ESTERNI_WEB");

                            }

                        };

                        contenuto.setOnClickListener(clickListener);
                        titoloTV.setOnClickListener(clickListener);
                    }

                    if (tipo.equals("_DESCRIZIONE")){
                        OnClickListener clickListener=new OnClickListener(){

                            @Override
                            public void onClick(View arg0) {
                                apriLink(parserScheda, valore,"_F_LINK_ESTERNI_DESCRIZIONE");

                            }

                        };

                        contenuto.setOnClickListener(clickListener);
                        titoloTV.setOnClickListener(clickListener);
                    }

                    linear.addView(titoloTV);
                    linear.addView(contenuto);

                }
            }

            // The gallery starts hidden and becomes visible only when the first image slot is
            // added.
            final LinearLayout gallery=(LinearLayout)view.findViewById(R.id.gallerylayout);
            if (gallery!=null){
                gallery.setVisibility(View.GONE);
            }

            HttpConnectionTask<String> task= new HttpConnectionTask<String>(this.getActivity()){

                @Override
                protected String processResponse(HttpResponse response){
                    InputStream is = null;

                    try {
                        is = response.getEntity().getContent();
                        final WauXMLDomParser domParser=new WauXMLDomParser(is);
                        // Each string in this list becomes one gallery slot, in list order, and
                        // its index is the position later passed to PhotoPager2.
                        final ArrayList<String>elenco=domParser.getAllChildsWithNameTagValue("item", "Src");

                        Log.i("ELENCO","dimensione "+elenco.size());
                        // With no photos the gallery stays hidden.
                        if (elenco.size()==0){
                            Activity activity=EspositoreDettaglioFragment.this.getActivity();
                            if (activity!=null){
                                activity.runOnUiThread(new Runnable(){

                                    @Override
                                    public void run() {
                                        gallery.setVisibility(View.GONE);

                                    }

                                });
                            }

                        }

                        for (int i=0;i<elenco.size();i++){
                            final int position=i;
                            String path=elenco.get(i);
                            // The activity is fetched again for every entry because the fragment
                            // can be detached while images download; a null activity skips that
                            // entry.
                            final Activity activity=EspositoreDettaglioFragment.this.getActivity();

                            if (activity!=null){
                                // A spinner holds the slot until its image arrives and is then
                                // swapped out on the UI thread.
                                final ProgressBar tmpProg=new ProgressBar(activity);
                                activity.runOnUiThread(new Runnable(){

                                    @Override
                                    public void run() {
                                        gallery.setVisibility(View.VISIBLE);
                                        gallery.addView(tmpProg);

                                    }

                                });
                                final ImageView tmp=new ImageView(EspositoreDettaglioFragment.this.getActivity());

                                try{
                                    // The Src value of each item is HTML-decoded before being
                                    // appended to the base address from R.string.indirizzo, so
                                    // entities such as &amp; in the path become plain characters
                                    // in the URL.
                                    URL url=new URL(DATA_URL+Html.fromHtml(path));
                                    // Images are downloaded one after another within this loop, so
                                    // each slot waits for all the downloads before it.
                                    Bitmap bmp=BitmapFactory.decodeStream(url.openConnection().getInputStream());

                                    if (bmp!=null){
                                        tmp.setImageBitmap(bmp);
                                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                        tmp.setLayoutParams(layoutParams);
                                        // Each dimension is raised to at least 50 pixels; a 30×80
                                        // bitmap gets height 50 and keeps a wrap-content width.
                                        if (bmp.getHeight()<50){
                                            tmp.getLayoutParams().height=50;
                                        }
                                        if (bmp.getWidth()<50){
                                            tmp.getLayoutParams().width=50;
                                        }
                                    }
                                    // If decoding returns null, the image view is still added,
                                    // just without a bitmap.
                                    tmp.setAdjustViewBounds(true);
                                    tmp.setScaleType(ScaleType.CENTER_CROP);

                                    tmp.setOnClickListener(new OnClickListener(){

                                        public void onClick(View v) {
                                            PhotoPager2 newFrag=new PhotoPager2();
                                            // The pager receives the same parser that holds the
                                            // whole photo list, together with this photo's index,
                                            // so it can open at the tapped image.
                                            newFrag.setParser(domParser);
                                            final Bundle bundle=new Bundle();
                                            bundle.putString("url", "espositori_foto.do?fun=getImg&_ID_ESPOSITORE=");
                                            bundle.putInt("position", position);
                                            newFrag.setArguments(bundle);
                                            mCallback.onFragmentItemSelected(newFrag,EspositoreDettaglioFragment.this.getId());
                                        }
                                    });

                                    // Replaces this slot's spinner with the image, keeping the
                                    // slot in the same place in the gallery.
                                    activity.runOnUiThread(new Runnable(){
                                        @Override
                                        public void run() {
                                            gallery.removeView(tmpProg);
                                            gallery.addView(tmp);	
                                        }
                                    });
                                }
                                catch (Exception e) {
                                    // A failure on one image is handled here and the loop moves
                                    // on, leaving that slot's spinner in place.
                                    ContainerActivity.handleException(e);
                                }}
                        }



                    }
                    catch (IllegalStateException e) {
                        // Failures while reading or parsing the response end the whole gallery
                        // load.
                        ContainerActivity.handleException(e);
                    }
                    catch (IOException e) {
                        ContainerActivity.handleException(e);
                    } catch (ParserConfigurationException e) {
                        ContainerActivity.handleException(e);
                    } catch (SAXException e) {
                        ContainerActivity.handleException(e);
                    }
                    // The result is always null; the gallery is filled as a side effect.
                    return null;
                }

                @Override
                protected void onPostExecute(String result) {

                    // On an error the gallery is hidden only if nothing was added to it; without
                    // an error the base class handles completion.
                    if (notityError){
                        if (gallery.getChildCount()==0) {
                            gallery.setVisibility(View.GONE);
                        }
                    } else {
                        super.onPostExecute(result);
                    }
                }
            };

            // Requests every photo record of the FOTO_SCHEDE_ESPOSITORI model that belongs to this
            // sheet.
            String url=DATA_URL+"model.do?model=FOTO_SCHEDE_ESPOSITORI&fun=getAll&_ID_SCHEDA="+idScheda;
            task.execute(url);

        } catch (ParserConfigurationException e1) {
            // These parse errors are only printed; the view is still returned with whatever rows
            // were already added.
            e1.printStackTrace();
        } catch (SAXException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered in onResume and removed in onPause, so section-change notifications arrive
        // only while the fragment is in the foreground.
        CentraleNotificheDatiCambiati.getInstance(getActivity()).addListener(this);
    }

    private void apriLink(final WauXMLDomParser parserScheda, String value, String nomeFLink) {
        // Only the first link found in the text is used; text with no link does nothing when
        // tapped.
        List<String> elenco=LinkExtractor.extractLinks(value);
        String[] elencoStrings=elenco.toArray(new String[]{});
        if (elencoStrings.length>0) {
            String url=elencoStrings[0];
            if (url.toLowerCase().startsWith("http")==false){
                url="http://"+url;
            }
            Node node=parserScheda.getDirectChild(nomeFLink);
            // Only the value "0" opens the page inside the app; a missing flag or any other value
            // hands the URL to an external ACTION_VIEW activity.
            if (node!=null && "0".equals(node.getTextContent())){
                WebPageFragment newFrag=new WebPageFragment(url);
                mCallback.onFragmentItemSelected(newFrag,EspositoreDettaglioFragment.this.getId());
            }
            else{
                Intent intent= new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            }

        }
    }

    @Override
    public void onPause() {
        super.onPause();
        CentraleNotificheDatiCambiati.getInstance(getActivity()).removeListener(this);
    }

    @Override
    public void onSezioneCambiata(Sezione.TipoSezione tipo) {
        try {
            // With flags 0, this pops every back-stack state above the one recorded under
            // EspositoriListaFragment's class name and keeps that state.
            getActivity().getFragmentManager().popBackStack(EspositoriListaFragment.class.getName(),0);

        } catch (Exception e) {
            // Also covers a detached fragment, where getActivity returns null and the call above
            // throws.
            ContainerActivity.handleException(e);
        }
    }

    /**
     * Must be called before the fragment's view is created, because onCreateView reads this node.
     */
    public void setSchedaNode(Node scheda) {
        this.schedaNode=scheda;
    }

    public Node getSchedaNode() {
        return this.schedaNode;
    }
}
