/*
 * Builds the detail list for one person: a header row with photo and name, then the sessions
 * grouped by person type, each group under a type heading, then a heading and the person's talks
 * (relazioni). The constructor reads the person's map from the ProgrammaParserHandler and
 * precomputes which rows are type headings; getCount and getView use that layout to turn a row
 * position into a heading or an item, and the fill methods turn that item into views. Photos are
 * found through FileFinder, and talk stars read and write favourites through
 * GestoreRelazioniPreferite. Row and star colours come from shared preferences keyed by the
 * current event id.
 */
package com.pellaTia.apptc20.programmaNuovo;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.preferiti.GestoreRelazioniPreferite;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;

public class PersonaDettaglioAdapter extends BaseAdapter {
    /**
     * Rows taken by the sessions block, type headings included, not counting row 0; it stays 0
     * when the person has no "tipipersone" map.
     */
    private int listaSesSize = 0;
    private Context context;
    private ProgrammaParserHandler programma;
    private ArrayList<String> listaRel;
    private HashMap<String, ArrayList<String>> listaSes;
    /**
     * Maps the absolute row position of each type heading to its type name, in the order the
     * headings were laid out; it stays null when there is no "tipipersone" map.
     */
    private LinkedHashMap<Integer, String> mappaSesSize;
    private String idPersona;
    private final GestoreRelazioniPreferite gestoreRelazioniPreferite;
    private final SharedPreferences prefs;
    private final String idEvento;
    private final int coloreTesti;
    private DateFormat timeFormat, dateFormat;
    private SimpleDateFormat parseFormat;

    public PersonaDettaglioAdapter(Context c, ProgrammaParserHandler p, String idPersona) {

        context = c;
        programma = p;
        // The person id must be a key of getPersone, and getCount reads the size of this list, so
        // each person is expected to carry a "relazioni" list.
        listaRel = (ArrayList<String>) p.getPersone().get(idPersona).get("relazioni");
        listaSes = (HashMap<String, ArrayList<String>>) p.getPersone().get(idPersona).get("tipipersone");

        if(listaSes != null) {
            // Counting starts at 1 because row 0 is the person header. Each type takes one heading
            // row plus one row per session. With type A holding 2 sessions and type B holding 1, A
            // goes at row 1, count becomes 4, B goes at row 4, and count becomes 6.
            int count = 1;
            mappaSesSize = new LinkedHashMap<Integer, String>();
            for (String tipo : listaSes.keySet()) {
                mappaSesSize.put(count, tipo);
                //spostamento per nome tipo
                count = count + 1;
                //spostamento per sessioni di quel tipo
                count = count + listaSes.get(tipo).size();
            }
            // One less than the next free row, so in the example above it is 5 (rows 1 to 5).
            listaSesSize = count -1;
        }

        this.idPersona = idPersona;

        gestoreRelazioniPreferite = new GestoreRelazioniPreferite(context);
        prefs = context.getSharedPreferences(
                "com.pellaTia.apptc20", Context.MODE_PRIVATE);
        idEvento = prefs.getString("com.pellaTia.apptc20"
                + ".ID_EVENTO", "");
        // The colour for the current event wins, then the shared "appMULTI" colour, then 0.
        coloreTesti = prefs.getInt("com.pellaTia.apptc20"
                + ".PRINCIPALE" + idEvento, prefs
                .getInt("com.pellaTia.apptc20" + ".PRINCIPALE"
                        + "appMULTI", 0));

        timeFormat = android.text.format.DateFormat.getTimeFormat(c);
        dateFormat = android.text.format.DateFormat.getDateFormat(c);

        parseFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    }

    @Override
    public int getCount() {
        // With the example above and 3 talks: 5 + 1 session rows and 3 + 1 talk rows give 10 rows.
        // Row 6 is the talks heading and rows 7 to 9 are talks.
        if (programma != null) {
            //riga intestazione relatore + presiedo sessioni/eventi
            int righeSessioni = listaSesSize + 1;

            //mostrare la relazioni
            int righeRelazioni;
            // The talks heading is counted only when there is at least one talk, so with no talks
            // the heading position is never requested.
            if(listaRel.size()>0) {
                righeRelazioni = listaRel.size() + 1;
            }
            else {
                righeRelazioni = listaRel.size();
            }

            return righeSessioni
                    + righeRelazioni; //raccolta riga intestazione e relazioni
        } else
            return 1;

    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Every row is inflated or created anew and convertView is ignored, so the tag strips
        // added by the fill methods never pile up on a reused view.
        View view = null;

        LayoutInflater li = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (position == 0) {
            view = li.inflate(R.layout.relatore_intestazione, parent, false);
            riempiIntestazione(view);
        }
        else if(listaSesSize > 0 && mappaSesSize.get(position) != null) {
            // Only heading rows are keys of mappaSesSize, so a hit is a type name. The
            // listaSesSize > 0 check stops a null mappaSesSize from being read.
            view = new TextView(context);
            ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.testo_medio));
            ((TextView) view).setTypeface(Typeface.DEFAULT_BOLD);
            ((TextView) view).setText(Html.fromHtml(mappaSesSize.get(position)).toString());
            ((TextView) view).setTextColor(context.getResources().getColor(R.color.neretto));
        }
        else if (position < (listaSesSize +1)){
            // Any other row up to listaSesSize is a session. The absolute position is passed, and
            // riempiSessione finds its group from it.
            view = li.inflate(R.layout.programma_nuovo_sessione_item_view, parent, false);
            riempiElemento(view, position, "sessione");
        }
        else if (position == (listaSesSize +1)) {
            // The row right after the sessions block is the talks heading.
            view = new TextView(context);
            ((TextView)view).setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.testo_medio));
            ((TextView)view).setTypeface(Typeface.DEFAULT_BOLD);
            ((TextView)view).setText(Html.fromHtml(context.getResources().getString(R.string.relatore)).toString());
            ((TextView)view).setTextColor(context.getResources().getColor(R.color.neretto));
        }
        else if (position > (listaSesSize +1)) {
            view = li.inflate(R.layout.relazione_nuova_list_item, parent, false);
            // Subtracting the header, the sessions block and the talks heading gives the index in
            // listaRel: row 7 with listaSesSize 5 gives 7 - 2 - 5 = 0.
            riempiElemento(view, position - 2 - listaSesSize, "relazione");
        }

        return view;

    }

    private void riempiIntestazione(View v) {
        // Fills the header row: name, photo and a band in coloreTesti whose plain text gets black
        // or white for contrast.
        HashMap<String, Object> persona = programma.getPersone().get(idPersona);

        TextView titolo = (TextView) v.findViewById(R.id.sessione_titolo);
        titolo.setText(Html.fromHtml(
                ProgrammaNuovoSessioniAdapter.formatString((String) persona
                        .get("Description"))).toString());
        String url = (String) persona.get("_URL_FOTO");
        String filename = "img_"+persona.get("Id");
        // Local photo path: app files dir, event id, then "PROGRAMMA" and "img_" plus the person
        // Id.
        String path = context.getFilesDir().getAbsolutePath()
                + File.separator + idEvento + File.separator
                + "PROGRAMMA" + filename;

        final ImageView img = (ImageView) v.findViewById(R.id.rel_foto);
        if (img != null) {
            // FileFinder gets the local path and the remote URL. Its callback gets a File or null,
            // and shows the decoded bitmap or hides the image.
            new FileFinder(context) {
                @Override
                protected void onPostExecute(File file) {
                    super.onPostExecute(file);
                    if (file != null) {
                        Bitmap myBitmap = BitmapFactory.decodeFile(file
                                .getAbsolutePath());
                        img.setVisibility(View.VISIBLE);
                        img.setImageBitmap(myBitmap);
                    } else {
                        img.setVisibility(View.GONE);
                    }
                }
            }.execute(path, url);
        }

        LinearLayout riga = (LinearLayout) v.findViewById(R.id.relazione_details);
        //coloriamo la riga con il colore principale

        int bColor = coloreTesti;

        riga.setBackgroundColor(bColor);

        int indice;

        for (indice = 0; indice < riga.getChildCount(); indice++) {
            View vista = riga.getChildAt(indice);
            // The class is compared exactly, so only plain TextView children are recoloured;
            // subclasses such as Button or CheckBox keep their colours.
            if (vista.getClass().equals(TextView.class)) {
                int tColor;
                if (isBright(bColor)) {
                    tColor = Color.BLACK;
                } else {
                    tColor = Color.WHITE;
                }
                ((TextView) vista).setTextColor(tColor);
            }
        }
    }

    private void riempiElemento(View view, int positionRel, String tipoItem) {

        if ("relazione".equals(tipoItem)) {


            riempiRelazione(view, positionRel);

        }
        if ("sessione".equals(tipoItem)) {

            riempiSessione(view,positionRel);
        }

    }

    private void riempiSessione(View view, int positionRel) {

        int posTipo = positionRel;
        // Heading rows, in the order they were laid out; each session row comes after the heading
        // of its group.
        Set<Integer> posizioniInizio = mappaSesSize.keySet();
        //risalgo fino alla riga del nome del tipo a cui appartiene la sessione
        while (!posizioniInizio.contains(posTipo)) {
            // Walks back until it reaches a heading row. Row 3 with headings {1, 4} steps to 2,
            // then 1. Session rows are never before row 1, and row 1 is always a heading, so the
            // loop stops.
            posTipo = posTipo - 1;
        }
        String tipo = mappaSesSize.get(posTipo);
        ArrayList<String> listaSessioni = listaSes.get(tipo);
        // Offset inside the group, counting the heading: row 3 under heading 1 gives 3 - 1 - 1 =
        // 1, the group's second session.
        int posizioneNelTipo = positionRel - posTipo -1;

        String idSes = listaSessioni.get(posizioneNelTipo);

        // The tag holds the row kind and the session id, separated by a space.
        view.setTag("sessioni " + idSes);

        HashMap<String, Object> sessione = (HashMap<String, Object>) programma
                .getSessioni().get(idSes);

        if (sessione != null) {
            String titolo = (String) sessione.get("_TITOLO");

            TextView titoloView = (TextView) view
                    .findViewById(R.id.titolo_sessione);

            titoloView.setText(Html.fromHtml(
                    ProgrammaNuovoSessioniAdapter.formatString(titolo)).toString());

            TextView infoSessione = (TextView) view
                    .findViewById(R.id.info_sessione);

            String sala;
            sala = (String) sessione.get("_V_NOME_SALA");

            infoSessione.setText(Html.fromHtml(
                    ProgrammaNuovoSessioniAdapter.formatString(sala)).toString());

            ImageView IconaAttionline = (ImageView) view
                    .findViewById(R.id.icona_attionline);

            // The online documents and abstract icons are shown only when the flag is the string
            // "1", and hidden otherwise.
            if (sessione.get("_V_F_DOCUMENTI") != null
                    && sessione.get("_V_F_DOCUMENTI").equals("1"))
                IconaAttionline.setVisibility(View.VISIBLE);
            else
                IconaAttionline.setVisibility(View.GONE);

            // abstract
            ImageView IconaAbstract = (ImageView) view
                    .findViewById(R.id.icona_abstract);

            if (sessione.get("_V_F_ABSTRACT") != null
                    && sessione.get("_V_F_ABSTRACT").equals("1"))
                IconaAbstract.setVisibility(View.VISIBLE);
            else
                IconaAbstract.setVisibility(View.GONE);

        }

        // The session map must hold a "tags" list, possibly empty.
        ArrayList<String> tags = (ArrayList<String>) sessione.get("tags");
        if (tags.size() > 0) {
            LinearLayout tagContainer = (LinearLayout) view
                    .findViewById(R.id.tags);

            HashMap<String, HashMap<String, String>> listaTag = programma
                    .getTag();

            // One coloured strip is added per tag of the session; a tag without "_COLORE" gives a
            // transparent strip.
            for (String idTag : tags) {
                TextView tv = new TextView(context);
                tv.setBackgroundColor(listaTag.get(idTag).get("_COLORE") != null ? Color
                        .parseColor(listaTag.get(idTag).get("_COLORE"))
                        : Color.TRANSPARENT);
                tv.setPadding(15, 0, 0, 0);
                // Weight 1 with MATCH_PARENT makes the strips share the container.
                tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                tagContainer.addView(tv);
            }
        }
    }

    /**
     * Fills one talk row: title, the documents and abstract icons, favourite star, main speaker
     * with photo, and tag strips.
     */
    private void riempiRelazione(View view, int positionRel) {

        int posRel=positionRel;

        // positionRel is already an index into listaRel, worked out in getView.
        final String idrel = listaRel.get(posRel);
        final String idRelazione = idrel;
        HashMap<String, Object> relazione = (HashMap<String, Object>) programma
                .getRelazioni().get(idRelazione);

        view.setTag("relazioni " + idRelazione);

        String titolo = (String) relazione.get("_TITOLO");

        TextView titoloView = (TextView) view
                .findViewById(R.id.titolo_relazione);

        titoloView.setText(Html.fromHtml(
                ProgrammaNuovoSessioniAdapter.formatString(titolo)).toString());

        // Both icons are only ever made visible here; otherwise the inflated layout's own
        // visibility applies.
        if ("30".equals((String) relazione.get("_F_ATTOONLINE"))) {
            view.findViewById(R.id.icona_attionline).setVisibility(View.VISIBLE);
        }

        if (relazione.get("_URL_ABSTRACT") != null) {
            view.findViewById(R.id.icona_abstract).setVisibility(View.VISIBLE);
        }

        CheckBox cbStar = (CheckBox) view.findViewById(R.id.cb_star);
        // Two star drawables are built per row: star_off tinted gray for "not favourite" and
        // star_on tinted with coloreTesti for "favourite".
        final Drawable grayStar = context.getResources().getDrawable(android.R.drawable.star_off).getConstantState()
                .newDrawable();
        grayStar.setColorFilter(context.getResources().getColor(android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
        final Drawable colorStar = context.getResources().getDrawable(android.R.drawable.star_on).getConstantState()
                .newDrawable();
        colorStar.setColorFilter(coloreTesti, PorterDuff.Mode.SRC_ATOP);
        if (cbStar != null) {
            // The stored favourite state, not the checkbox's own state, decides how the star
            // starts.
            if (gestoreRelazioniPreferite.isRelazionePreferita(idRelazione)) {
                cbStar.setChecked(true);
                // setBackground exists from API 16; older versions use setBackgroundDrawable.
                if (Build.VERSION.SDK_INT >= 16) {
                    cbStar.setBackground(colorStar);
                } else {
                    //noinspection deprecation
                    cbStar.setBackgroundDrawable(colorStar);
                }
            } else {
                cbStar.setChecked(false);
                if (Build.VERSION.SDK_INT >= 16) {
                    cbStar.setBackground(grayStar);
                } else {
                    //noinspection deprecation
                    cbStar.setBackgroundDrawable(grayStar);
                }
            }
            // A focusable child inside a ListView row keeps the row from receiving item clicks, so
            // the star gives up focus.
            cbStar.setFocusable(false);
            cbStar.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Each click flips the stored favourite state and then sets the checkbox and
                    // star to match.
                    if (gestoreRelazioniPreferite
                            .isRelazionePreferita(idRelazione)) {
                        gestoreRelazioniPreferite
                                .impostaComeNonPreferita(idRelazione);
                        ((CheckBox) v).setChecked(false);
                        if (Build.VERSION.SDK_INT >= 16) {
                            ((CheckBox) v).setBackground(grayStar);
                        } else {
                            //noinspection deprecation
                            ((CheckBox) v).setBackgroundDrawable(grayStar);
                        }
                    } else {
                        gestoreRelazioniPreferite
                                .impostaComePreferita(idRelazione);
                        ((CheckBox) v).setChecked(true);
                        if (Build.VERSION.SDK_INT >= 16) {
                            ((CheckBox) v).setBackground(colorStar);
                        } else {
                            //noinspection deprecation
                            ((CheckBox) v).setBackgroundDrawable(colorStar);
                        }
                    }

                }
            });

        }

        // Person id of the talk's main speaker; without one the speaker image is hidden.
        String idRelatore = (String) relazione
                .get("_V_MAIN_SPEAKER");

        if (idRelatore != null) {

            HashMap<String, HashMap<String, Object>> persone = programma
                    .getPersone();
            HashMap<String, Object> persDetail = persone.get(idRelatore);
            // The speaker id must be a key of getPersone.
            String descRel = (String) persDetail.get("DescriptionExtended");


            TextView relatore = (TextView) view.findViewById(R.id.relatore);

            relatore.setText(Html.fromHtml(
                    ProgrammaNuovoSessioniAdapter.formatString(descRel)).toString());


            // recupero l'immagine del relatore

            String url = (String) persDetail.get("_URL_FOTO");
            String nome = "img_"+persDetail.get("Id");

            // Same layout as the header photo path, with a separator before the file name.
            String path = context.getFilesDir().getAbsolutePath()
                    + File.separator + idEvento + File.separator
                    + "PROGRAMMA" + File.separator + nome;



            final ImageView img = (ImageView) view.findViewById(R.id.img_relatore);

            new FileFinder(context) {
                @Override
                protected void onPostExecute(File file) {
                    super.onPostExecute(file);
                    if (file != null) {
                        Bitmap myBitmap = BitmapFactory.decodeFile(file
                                .getAbsolutePath());
                        img.setVisibility(View.VISIBLE);
                        img.setImageBitmap(myBitmap);
                    } else {
                        img.setVisibility(View.GONE);
                    }
                }
            }.execute(path, url);

        } else {
            view.findViewById(R.id.img_relatore).setVisibility(View.GONE);
        }

        // The talk map must hold a "tags" list, possibly empty.
        ArrayList<String> tags = (ArrayList<String>) relazione.get("tags");
        if (tags.size() > 0) {
            LinearLayout tagContainer = (LinearLayout) view
                    .findViewById(R.id.tags);
            HashMap<String, HashMap<String, String>> listaTag = programma
                    .getTag();
            for (String idTag : tags) {
                // Tag ids missing from getTag are skipped here, so they add no strip.
                if ((listaTag.get(idTag) != null)) {
                    TextView tv = new TextView(context);
                    tv.setBackgroundColor(listaTag.get(idTag).get("_COLORE") != null ? Color
                            .parseColor(listaTag.get(idTag).get("_COLORE"))
                            : Color.TRANSPARENT);
                    tv.setPadding(15, 0, 0, 0);
                    tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                    tagContainer.addView(tv);
                }
            }
        }

    }

    /**
     * Estimates how light a colour is as sqrt(0.299 r² + 0.587 g² + 0.114 b²), which weights green
     * most and blue least. Pure red gives about 139 (bright, so black text), pure blue about 86
     * and mid gray 128 give white text, and pure green gives about 195.
     */
    public static Boolean isBright(int colore) {
        int r = Color.red(colore);
        int g = Color.green(colore);
        int b = Color.blue(colore);

        int brightness = (int) Math.sqrt(r * r * .299 + g * g * .587 + b * b
                * .114);

        // Colours at 130 or above count as bright, and callers then put black text on them.
        return brightness >= 130;

    }
}
