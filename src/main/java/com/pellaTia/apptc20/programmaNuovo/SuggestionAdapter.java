/*
 * Supplies search suggestions whose text comes from five lists of ids, read by cursor position,
 * rather than from the cursor's columns. The constructor fixes the list sizes. getTextItem maps a
 * position onto one list using those sizes and looks up its description in ProgrammaParserHandler,
 * and bindView writes the result into a row that newView created with the saved event colours.
 */
package com.pellaTia.apptc20.programmaNuovo;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.pellaTia.apptc20.commons.R;

import java.util.ArrayList;
import java.util.HashMap;

public class SuggestionAdapter extends CursorAdapter {

    Context context;                                        // contesto dell'Adapter
    private TextView text;
    private ArrayList<String>[] items;                      // Cinque array con posizioni distinte che corrispondono rispettivamente agli id di sessioni, relazioni, sale, persone e tag
    private ArrayList<String> idsPersone;                   // Id delle persone che rispondono alle eventuali iniziali inserite
    private ArrayList<String> idsSessioni;                  // Id delle sessioni che rispondono alle eventuali iniziali inserite
    private ArrayList<String> idsRelazioni;                 // Id delle relazioni che rispondono alle eventuali iniziali inserite
    private ArrayList<String> idsTags;                      // Id dei tags che rispondono alle eventuali iniziali inserite
    private ArrayList<String> idsSale;                      // Id delle sale che rispondono alle eventuali iniziali inserite
    ProgrammaParserHandler programma;                       // Classe parser del programma

    /**
     * Lengths of the five lists, fixed at construction; getTextItem uses them as the boundaries
     * between lists, so the lists must not change size while the adapter is in use.
     */
    int sizeSessioni;
    int sizeRelazioni;
    int sizePersone;
    int sizeTags;
    int sizeSale;

    private SharedPreferences prefs;
    private String idEvento;
    private int coloreSfondo;
    private int coloreTesti;

    public SuggestionAdapter(Context context, Cursor cursor,
            ArrayList<String>[] items, ProgrammaParserHandler programma) {

        // The cursor is passed with automatic requery turned off; only its positions are used.
        super(context, cursor, false);

        // Inizializzo le variabili membro

        this.context = context;
        this.items = items;
        // Slots of items are 0 sessions, 1 relations, 2 rooms, 3 people and 4 tags, so the array
        // needs at least five slots. A null slot becomes an empty list, giving it size zero so its
        // range is skipped.
        this.idsPersone = items[3] != null ? items[3] : new ArrayList<String>();
        this.idsSessioni = items[0] != null ? items[0] : new ArrayList<String>();
        this.idsRelazioni = items[1] != null ? items[1] : new ArrayList<String>();
        this.idsTags = items[4] != null ? items[4] : new ArrayList<String>();
        this.idsSale = items[2] != null ? items[2] : new ArrayList<String>();
        this.programma = programma;
        this.sizeSessioni = idsSessioni.size() != 0 ? idsSessioni.size() : 0;
        this.sizeRelazioni = idsRelazioni.size() != 0 ? idsRelazioni.size() : 0;
        this.sizePersone = idsPersone.size() != 0 ? idsPersone.size() : 0;
        this.sizeTags = idsTags.size() != 0 ? idsTags.size() : 0;
        this.sizeSale = idsSale.size() != 0 ? idsSale.size() : 0;

        prefs = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
        idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");

        // Prendo i colori salvati in memoria
        coloreSfondo = prefs.getInt("com.pellaTia.apptc20.SFONDO" + idEvento,
                prefs.getInt("com.pellaTia.apptc20.SFONDOappMULTI",
                        context.getResources()
                                .getColor(android.R.color.background_light)));
        coloreTesti = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + idEvento,
                prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI",
                        context.getResources()
                                .getColor(android.R.color.background_light)));

    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ((TextView) view.findViewById(R.id.text1)).setText(ProgrammaNuovoSessioniAdapter
                .formatString(getTextItem(cursor.getPosition())));
    }

    /**
     * @param position
     * @return Ritorna la stringa in posizione "position"
     */
    public String getTextItem(int position){

        // Prendo il testo in base alla sua posizione
        String testo;
        // Positions run through sessions, relations, people, tags, then rooms. With sizes 2, 1, 3,
        // 0, 2, position 6 reaches this branch (6 ≥ 2+1+3+0) and picks room 0, while position 4
        // falls to people and picks person 1 (4 − 1 − 2).
        if(position >= sizeSessioni + sizeRelazioni + sizePersone + sizeTags){
            String idSala = idsSale.get(position - sizeTags - sizePersone - sizeRelazioni - sizeSessioni);
            String sala = programma.getSale().get(idSala);
            testo = sala;
        }else if (position >= sizeSessioni + sizeRelazioni + sizePersone) {
            String idTag = idsTags.get(position - sizePersone - sizeRelazioni - sizeSessioni);
            // Tag text comes from the tag map's "Description"; the other kinds cast their entry to
            // HashMap to read the same key.
            testo = programma.getTag().get(idTag).get("Description");
        }else if (position >= sizeSessioni + sizeRelazioni){
            String idPers = idsPersone.get(position - sizeRelazioni - sizeSessioni);
            testo = (String) ((HashMap) programma.getPersone().get(idPers)).get("Description");
        }else if (position >= sizeSessioni)     {
            String idRel = idsRelazioni.get(position - sizeSessioni);
            testo = (String) ((HashMap) programma.getRelazioni().get(idRel)).get("Description");
        }else{
            String idSes = idsSessioni.get(position);
            testo = (String) ((HashMap) programma.getSessioni().get(idSes)).get("Description");
        }

        // Html.fromHtml removes markup so suggestions show plain text; a missing description gives
        // an empty string.
        return testo != null ? Html.fromHtml(testo).toString() : "";

    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        // Colours are set once, when a row is created; bindView only changes the text, so reused
        // rows keep their colours.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.list_item_semplice, parent, false);
        // After each call, text holds the TextView of the most recently created row.
        text = (TextView) view.findViewById(R.id.text1);
        text.setTextColor(coloreTesti);
        text.setBackgroundColor(coloreSfondo);

        return view;
    }

}
