package com.pellaTia.apptc20.datafetch;

import android.content.Context;
import android.content.SharedPreferences;

import com.pellaTia.androidAppUtils.HttpToFileTask;
import com.pellaTia.apptc20.activities.ContainerActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Download task that asks only for records newer than the last saved date of the current event,
 * then saves the new date from the response.
 */
public abstract class DataFetcher extends HttpToFileTask {

    protected String DATA_URL;

    public DataFetcher(String directoryName, String fileName, Context context, boolean notifyError, String DATA_URL) {
        super(directoryName, fileName, context, notifyError);
        this.prefs = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
        this.DATA_URL = DATA_URL;
    }

    private SharedPreferences prefs;

    public void fetchData(String extraParams) {
        try {
            // Unlike the timer, this keeps the raw id, defaulting to "appMULTI", as the date key
            // suffix.
            String idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "appMULTI");
            String update_date = prefs.getString("com.pellaTia.apptc20.UPDATE_DATE" + idEvento, null);
            // With a saved date, appends &_V_D_MODIFICA= and the encoded filter
            // "#_COMP_#{*#>#<date>}". With no saved date, everything is fetched. DATA_URL must
            // already hold "?", and extraParams is appended as given, so it must start with "&".
            execute(
                DATA_URL +
                    // nel caso in cui esiste una data del server ne uso una articolata che prevede l'interrogazione delle date maggiori
                    //ottengo così solo le modifiche, altrimenti scarico tutto
                    (update_date != null ? "&" + UPDATE_DATE_FIELD_NAME + "=" + encodeURIComponent("#_COMP_#{*#>#" + update_date + "}") : "") +
                    extraParams
            );
        } catch (UnsupportedEncodingException e) {
            ContainerActivity.handleException(e);
        }
    }

    @Override
    protected File processResponse(InputStream result) {
        try {
            File file = super.processResponse(result);

            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document doc = builder.parse(new FileInputStream(file));
            Node data = doc.getDocumentElement();

            // validate the response

            NodeList dataItems = ((Element) data).getElementsByTagName("item");
            // With no <item> elements, the root's direct children are used. Whitespace text nodes
            // count among them.
            if (dataItems.getLength() == 0) {
                dataItems = data.getChildNodes();
            }

            if (dataItems.getLength() > 0) {
                // save data update date
                storeUpdateDate(dataItems);
                return file;
            } else {
                // An empty response keeps the old date and returns null.
                file.delete();
            }
        } catch (Exception e) {
            processException(e);
        }
        return null;
    }

    /**
     * The date is saved under the event id read at this moment. commit() writes synchronously.
     */
    private void storeUpdateDate(NodeList programmaItems) {
        // stores the modification date found in the first item, or an empty string if it has none
        String dateLastUpdate = "";
        NodeList items = programmaItems.item(0).getChildNodes();
        for (int j = 0; j < items.getLength(); j++) {
            if (items.item(j).getNodeName().equals(UPDATE_DATE_FIELD_NAME)) {
                dateLastUpdate = items.item(j).getTextContent();
                break;
            }
        }
        prefs.edit().putString("com.pellaTia.apptc20.UPDATE_DATE" + prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "appMULTI"), dateLastUpdate).commit();
    }

    /**
     * Ottieni un valore compatibile con encodeURIComponent() di JavaScript.
     * <p/>
     * Caratteri come gli spazi vengono percent-encoded così: {@literal %20}
     * <p/>
     * Escapa tutti i caratteri a parte le lettere ASCII, i digit e i caratteri {@literal -_.!~*'()}.
     *
     * @param s La stringa da convertire.
     * @return La versione compatibile di {@code s}.
     * @throws UnsupportedEncodingException
     */
    public static String encodeURIComponent(String s) throws UnsupportedEncodingException {
        // converte in una codifica che usi %20 per gli spazi
        return URLEncoder.encode(s, "UTF-8")
            .replaceAll("\\%28", "(")
            .replaceAll("\\%29", ")")
            .replaceAll("\\+", "%20")
            .replaceAll("\\%27", "'")
            .replaceAll("\\%21", "!")
            .replaceAll("\\%7E", "~");
    }

    /**
     * Also the child name looked up in the first item when storing the date.
     */
    public static final String UPDATE_DATE_FIELD_NAME = "_V_D_MODIFICA";
}
