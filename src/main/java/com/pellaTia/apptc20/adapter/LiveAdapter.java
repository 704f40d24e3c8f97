/*
 * Builds one list of live items in sections: discussion sessions near the current time from the
 * first XML parser, new-format sessions from the program handler that pass the same time test,
 * then survey items from a second parser, and finally one instruction row. filtraSessioni must run
 * before any row is requested. It sets the discussion filter and creates the new-session list that
 * getCount, getItem, getItemId, getHeaderText and getView all index into.
 */
package com.pellaTia.apptc20.adapter;

import android.content.Context;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.programmaNuovo.ProgrammaParserHandler;
import com.pellaTia.apptc20.xml.WauXMLAdapter;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Node;

public class LiveAdapter extends WauXMLAdapter {
    /**
     * Survey parser; may be null, and can be replaced later through setParserSurvey.
     */
    private WauXMLDomParser domParser2;
    private HashMap<Integer, String> map2;
    /**
     * Source of new-format sessions, read as a map from session key to a field map; may be null.
     */
    private ProgrammaParserHandler parserCartaceo;
    /**
     * The four instruction texts chosen by riempiIstruzioni; each can be set only once.
     */
    private String spiegazioneNulla;
    private String spiegazioneSurv;
    private String spiegazioneDisc;
    private String spiegazioneTutto;
    /**
     * Keys of new-format sessions inside the time window, in the order the handler's session map
     * yields them.
     */
    private ArrayList<String> sessioniNuoveAttive;


    public LiveAdapter(Context context, int layoutRes,
                       HashMap<Integer, String> map1, WauXMLDomParser domParser1,
                       int layoutRes2, HashMap<Integer, String> map2,
                       WauXMLDomParser domParser2, ProgrammaParserHandler parserCartaceo, String[] filterStringsArray, Integer headerId, boolean headerVisibility, String filterKey, String filterValue) {
        super(context, layoutRes, map1, domParser1, filterStringsArray, headerId, headerVisibility, filterKey, filterValue);
        this.domParser2 = domParser2;
        this.map2 = map2;
        this.parserCartaceo = parserCartaceo;
        try {
            // A parse error goes to the activity's handler. If it happens during the discussion
            // scan, the discussion filter stays null and the new-session list stays empty.
            filtraSessioni();
        } catch (ParseException e) {
            ContainerActivity.handleException(e);
        }
    }

    public void filtraSessioni() throws ParseException {
        domParser.getFilteredItems();
        // Drops the previous filter before the scan; the new one is set only after the scan
        // finishes.
        domParser.setFilteredItems(null);
        Node discussione;
        ArrayList<String> dafiltrare = new ArrayList<String>();
        sessioniNuoveAttive = new ArrayList<String>();
        // The window runs from 30 minutes before now to 30 minutes after now.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, 30);
        Date suff = c.getTime();
        c = Calendar.getInstance();
        c.add(Calendar.MINUTE, -30);
        Date antec = c.getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        for (int i = 0; i < domParser.getItemsLength(); i++) {
            discussione = domParser.getChildWithName(domParser.getItem(domParser.getItemIdByIndex(i)), "_F_DISCUSSIONE");
            if (discussione != null && "1".equals(discussione.getTextContent())) {
                String giornoadeso = domParser.getChildWithName(domParser.getItem(domParser.getItemIdByIndex(i)), "_V_D_GIORNO").getTextContent();
                // Hours may be written with a dot, as 9.30, and become 9:30 so day and time parse
                // with dd/MM/yyyy HH:mm. Each discussion item needs day, start and end nodes.
                String vai = domParser.getChildWithName(domParser.getItem(domParser.getItemIdByIndex(i)), "_ORA_INIZIO").getTextContent().replace(".", ":");
                String fino = domParser.getChildWithName(domParser.getItem(domParser.getItemIdByIndex(i)), "_ORA_FINE").getTextContent().replace(".", ":");
                String id = domParser.getItemIdByIndex(i);
                Date inizio = sdf.parse(giornoadeso + " " + vai);
                Date fine = sdf.parse(giornoadeso + " " + fino);
                // An item is kept if it began before the window start and is still running then,
                // or if it begins inside the window. At 10:00 the window is 9:30 to 10:30:
                // 9:00-9:45 and 10:15-11:00 are kept, while 8:00-9:15 and 10:45-11:30 are not. A
                // start of exactly 9:30 passes neither test and is dropped.
                if ((inizio.before(antec) && fine.after(antec)) || (inizio.after(antec) && inizio.before(suff))) {
                    dafiltrare.add(id);
                }
            }
        }
        domParser.setFilteredItems(dafiltrare);

        // New sessions carry full timestamps with seconds in _D_ORA_INIZIO and _D_ORA_FINE and go
        // through the same window test. Only those whose discussion flag is "1" are considered.
        if (parserCartaceo != null && parserCartaceo.getSessioni() != null) {
            for (String sn : parserCartaceo.getSessioni().keySet()) {
                @SuppressWarnings("unchecked")
                HashMap<String, Object> sessioneNuova = parserCartaceo.getSessioni().get(sn);
                String fDiscussione = (String) sessioneNuova.get("_F_DISCUSSIONE");
                SimpleDateFormat sdf2 = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                if ("1".equals(fDiscussione)) {
                    Date inizio = sdf2.parse((String) sessioneNuova.get("_D_ORA_INIZIO"));
                    Date fine = sdf2.parse((String) sessioneNuova.get("_D_ORA_FINE"));
                    if ((inizio.before(antec) && fine.after(antec)) || (inizio.after(antec) && inizio.before(suff))) {
                        sessioniNuoveAttive.add(sn);
                    }
                }
            }
        }
    }

    public WauXMLDomParser getParserSessioni() {
        return domParser;
    }

    public WauXMLDomParser getParserSurvey() {
        return domParser2;
    }

    /**
     * Returns the adapter's own list, so changes made by the caller change the rows.
     */
    public ArrayList<String> getSessioniNuoveAttive() {
        return sessioniNuoveAttive;
    }

    @Override
    public int getCount() {
        int conta = super.getCount();
        // With an unsorted, unfiltered survey parser, the total is the parent count plus survey
        // items plus new sessions plus one instruction row: 2 + 3 + 1 + 1 = 7, with index 6 the
        // instruction row. A sorted or filtered survey parser sets the count to that list's size
        // alone. Without a survey parser, the total is the parent count plus new sessions plus
        // one.
        if (domParser2 != null) {
            if (domParser2.getSortedItems() != null) {
                conta = domParser2.getSortedItems().size();
            } else if (domParser2.getFilteredItems() != null) {
                conta = domParser2.getFilteredItems().size();
            } else {
                conta += domParser2.getItems().getLength();
                if (sessioniNuoveAttive != null) {
                    conta += sessioniNuoveAttive.size();
                    conta += 1;
                } else {
                    conta += 1;
                }
            }
        } else {
            if (sessioniNuoveAttive != null) {
                conta += sessioniNuoveAttive.size();
                conta += 1;
            } else {
                conta += 1;
            }
        }
        return conta;
    }

    @Override
    protected CharSequence getHeaderText(int position) {
        // Discussions and new sessions share one header text and surveys use another;
        // setHeaderVisibility compares these texts between neighbouring rows.
        if (position < domParser.getItemsLength() + sessioniNuoveAttive.size()) {
            return context.getResources().getString(R.string.Discussioni);
        } else {
            return context.getResources().getString(R.string.Survey);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v;
        final LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (position < domParser.getItemsLength()) {
            // Only a view whose class is exactly LinearLayout is reused. The instruction row is a
            // plain TextView, so any other view is replaced by a fresh inflate.
            v = super.getView(position, convertView == null || !convertView.getClass().equals(LinearLayout.class) ? li.inflate(resource, parent, false) : convertView, parent);
        } else if (position == getCount() - 1) {
            v = riempiIstruzioni();
        }
        else if (position < domParser.getItemsLength() + sessioniNuoveAttive.size()){
            // New-session rows use the same layout but are filled from the session's field map,
            // keyed by the node names in map. A missing field shows "-" or empty text, depending
            // on nullText. Every view id in map must exist in this layout, because the view found
            // is not null-checked here.
            v = convertView != null && convertView.getClass().equals(LinearLayout.class) ? convertView : li.inflate(resource, parent, false);
            setHeaderVisibility(position, v);
            for (Map.Entry<Integer, String> aMap : map.entrySet()) {
                @SuppressWarnings("unchecked")
                HashMap<String, Object> sessioneNuova = parserCartaceo.getSessioni().get(sessioniNuoveAttive.get(position - domParser.getItemsLength()));
                TextView tempTv = (TextView) v.findViewById(aMap.getKey());
                String nomeNodo = aMap.getValue();
                String content = (String) sessioneNuova.get(nomeNodo);
                if (content != null) {
                    tempTv.setText(Html.fromHtml(content));
                } else {
                    if (nullText) {
                        tempTv.setText("-");
                    } else {
                        tempTv.setText("");
                    }
                }
            }
        }
        else {
            v = convertView != null && convertView.getClass().equals(LinearLayout.class) ? convertView : li.inflate(resource, parent, false);
            setHeaderVisibility(position, v);
            for (Map.Entry<Integer, String> aMap : this.map2.entrySet()) {
                // Survey rows are filled from the survey parser through map2; view ids absent from
                // the layout are skipped.
                Node tmpNode = domParser2.getChildWithName(
                        (Node) getItem(position), aMap.getValue());
                TextView tempTv = (TextView) v.findViewById(aMap.getKey());
                if (tempTv != null) {
                    if (tmpNode != null) {
                        tempTv.setText(Html.fromHtml(tmpNode.getTextContent()));
                    } else {
                        if (nullText) {
                            tempTv.setText("-");
                        } else {
                            tempTv.setText("");
                        }
                    }
                }

            }
        }
        return v;
    }

    /**
     * Shows the header only where the header text differs from the previous row's, so it appears
     * at the start of the discussion block and at the first survey row. Row 0 shows it whenever
     * the view has a header. With no header id, nothing changes.
     */
    private void setHeaderVisibility(int position, View convertView) {
        if (getHeaderId() != null) {
            if (headerVisibility) {
                if (position != 0) {
                    if (!this.getHeaderText(position).equals(this.getHeaderText(position - 1))) {
                        convertView.findViewById(getHeaderId())
                                .setVisibility(View.VISIBLE);
                        this.fillHeader(convertView, position);
                    } else {
                        convertView.findViewById(getHeaderId())
                                .setVisibility(View.GONE);
                    }
                } else {
                    View header = convertView.findViewById(getHeaderId());
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                        this.fillHeader(convertView, position);
                    }
                }
            } else {
                convertView.findViewById(getHeaderId()).setVisibility(View.GONE);
            }
        }
    }

    private View riempiIstruzioni() {
        TextView temp = new TextView(context);
        // With no discussions and no new sessions, the survey text is used if surveys exist, else
        // the empty-list text. Otherwise the all-items text is used if surveys exist, else the
        // discussion text.
        if (domParser.getItemsLength() <= 0 && sessioniNuoveAttive.size() <= 0) {
            if (domParser2 != null && domParser2.getItemsLength() > 0) {
                temp.setText(spiegazioneSurv);
            } else {
                temp.setText(spiegazioneNulla);
            }
        } else {
            if (domParser2 != null && domParser2.getItemsLength() > 0) {
                temp.setText(spiegazioneTutto);
            } else {
                temp.setText(spiegazioneDisc);
            }
        }
        temp.setPadding(
                (int) context.getResources().getDimension(R.dimen.normal_item_padding)
                , 0,
                (int) context.getResources().getDimension(R.dimen.normal_item_padding),
                0);
        temp.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.testo_medio));
        temp.setEnabled(false);
        temp.setOnClickListener(null);
        return temp;
    }

    @Override
    public Object getItem(int index) {
        // Stays null for positions past getCount, and for survey positions when no survey parser
        // is set.
        Object aux = null;
        Map.Entry<String, String> entry = null;
        if (index < domParser.getItemsLength()) {
            aux = super.getItem(index);
        } else if (index < domParser.getItemsLength() + sessioniNuoveAttive.size()) {
            aux = parserCartaceo.getSessioni().get(sessioniNuoveAttive.get(index - domParser.getItemsLength()));
        } else if (index < this.getCount()) {
            if (domParser2 != null) {
                // A sorted or filtered survey parser is indexed by the row position itself, not by
                // the position within the survey block.
                if (domParser2.getSortedItems() != null) {
                    @SuppressWarnings("unchecked")
                    Map.Entry<String, String> e = (Map.Entry<String, String>) domParser2.getSortedItems().entrySet().toArray()[index];
                    entry = e;
                    aux = domParser2.getItems().item(domParser.getItemIndexById(entry.getKey()));
                } else if (domParser2.getFilteredItems() != null) {
                    aux = domParser2.getItems().item(domParser.getItemIndexById(domParser2.getFilteredItems().get(index)));
                } else {
                    // Unsorted, unfiltered survey items come after the discussions and the new
                    // sessions.
                    aux = domParser2.getItems().item(index - domParser.getItemsLength() - sessioniNuoveAttive.size());

                }
            }

        }
        return aux;
    }

    @Override
    public long getItemId(int index) {
        // Stays 0 past getCount, without a survey parser, or when a survey lookup throws a
        // NullPointerException.
        long aux = 0;
        Object id = 0;
        if (index < domParser.getItemsLength()) {
            aux = super.getItemId(index);
        } else if (index < domParser.getItemsLength() + sessioniNuoveAttive.size()) {
            id = sessioniNuoveAttive.get(index - domParser.getItemsLength());
            // Session keys may carry a suffix after "#", and only the part before the first "#" is
            // parsed, so "412#2" yields 412. That part must be a decimal number.
            if (((String)id).contains("#")) {
                id = ((String)id).split("#")[0];
            }
            aux = Long.parseLong((String) id);
        } else if (index < this.getCount()) {
            if (domParser2 != null) {
                try {
                    if (domParser2.getSortedItems() != null) {
                        id = ((Map.Entry<?, ?>) domParser2.getSortedItems().entrySet().toArray()[index]).getKey();

                    } else if (domParser2.getFilteredItems() != null) {
                        id = domParser2.getFilteredItems().get(index);
                    } else {
                        id = domParser2.getItemId(domParser2.getItems().item(index - domParser.getItemsLength() - sessioniNuoveAttive.size()));
                    }
                    aux = Long.parseLong((String) id);
                } catch (NullPointerException e) {
                    ContainerActivity.handleException(e);
                }

            }
        }
        return aux;
    }

    /**
     * Later calls to getCount and survey rows read this parser; the discussion filter and the
     * new-session list are not recomputed.
     */
    public void setParserSurvey(WauXMLDomParser parserSurvey) {
        domParser2 = parserSurvey;
    }

    /**
     * Each of these setters keeps the first value it receives and ignores later calls.
     */
    public void setSpiegazioneNulla(String spiegazioneNulla) {
        if (this.spiegazioneNulla == null) {
            this.spiegazioneNulla = spiegazioneNulla;
        }
    }

    public void setSpiegazioneSurv(String spiegazioneSurv) {
        if (this.spiegazioneSurv == null) {
            this.spiegazioneSurv = spiegazioneSurv;
        }
    }

    public void setSpiegazioneDisc(String spiegazioneDisc) {
        if (this.spiegazioneDisc == null) {
            this.spiegazioneDisc = spiegazioneDisc;
        }
    }

    public void setSpiegazioneTutto(String spiegazioneTutto) {
        if (this.spiegazioneTutto == null) {
            this.spiegazioneTutto = spiegazioneTutto;
        }
    }
}
