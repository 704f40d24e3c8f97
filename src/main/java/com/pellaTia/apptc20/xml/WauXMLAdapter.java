/*
 * Binds the item nodes held by a WauXMLDomParser to list rows. Each row's TextViews get the text
 * of the XML child tags named in map, keyed by view id. Every lookup by position goes through
 * getItem, which reads the parser's sorted map first, then its filtered id list, then the raw
 * NodeList; getCount follows the same order. The parser can be built from a stream or NodeList, or
 * passed in already made. The constructors may filter and sort it before the list is shown. Row
 * headers come from the first sorting field, and a lazily filled cache maps the letters a–z to row
 * positions for fast scrolling.
 */
package com.pellaTia.apptc20.xml;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

@SuppressLint("DefaultLocale")
public class WauXMLAdapter extends BaseAdapter implements SectionIndexer {
    protected Context context;
    protected int resource;
    //chiave id vista scrittura, valore tag xml
    protected HashMap<Integer, String> map, imgMap;
    /**
     * When null, getView skips all header handling; when set, it must be the id of a TextView
     * inside the row layout.
     */
    protected Integer headerId;
    protected WauXMLDomParser domParser;
    protected boolean headerVisibility = false;
    //CAmpo da cercare diverso dalla prima occorrenza
    protected String nonRipetere;
    protected String idEvento;

    /**
     * The 26 lowercase letters are both the section labels and the indexes into intArray.
     */
    private static String sections = "abcdefghijklmnopqrstuvwxyz";
    /**
     * One cached row position per letter of sections; -1 means not yet computed.
     */
    private ArrayList<Integer> intArray;
    /**
     * When true, getHeaderText returns only the uppercased first character of the sort field, so
     * rows are grouped by letter.
     */
    private boolean iniziale = false;

    /**
     * When true, a mapped tag missing from an item shows "-" instead of an empty string.
     */
    protected boolean nullText = false;

    /**
     * While false, the SectionIndexer methods return 0 or null without touching the cache.
     */
    private boolean indexingActive = false;

    /**
     * @param context
     * @param resource     Id della custom view usata per la lista
     * @param map          una mappa <id delle viste in custom view della lista, nome del nodo xml di cui scrivere il valore>
     * @param domParser
     * @param sortingField campo per il sorting della lista
     * @param headerId     id del campo header
     * @param visibility   se l'header è visibile o no
     * @param filterField  campo da filtrare
     * @param filterValue  valore del campo da filtrare
     */
    public WauXMLAdapter(Context context, int resource,
                         HashMap<Integer, String> map,
                         WauXMLDomParser domParser, String[] sortingField,
                         Integer headerId, boolean visibility, String filterField, String filterValue) {

        this.domParser = domParser;
        this.context = context;
        this.resource = resource;

        this.map = map;

        setHeaderId(headerId);
        this.headerVisibility = visibility;
        // The sorting fields are passed on even when null.
        this.domParser.setSortingFields(sortingField);
        // Filtering runs before sorting, and only when a filter field is given; sort runs only
        // when sorting fields are given.
        if (filterField != null) {
            this.domParser.setFilter(filterField, filterValue);
            this.domParser.filter();
        }
        if (sortingField != null) {
            this.domParser.sort();
        }
        // Every entry starts at -1 so getPositionForSection can index any of the 26 letters
        // without going out of range.
        intArray = new ArrayList<>(sections.length());

        for (int i = 0; i < sections.length(); i++) {
            intArray.add(i, -1);
        }

    }

    /**
     * Like {@link WauXMLAdapter#WauXMLAdapter(Context, int, HashMap, WauXMLDomParser, String[], Integer, boolean, String, String)}, but without filtering performed right away
     */
    public WauXMLAdapter(Context context, int resource,
                         HashMap<Integer, String> map,
                         WauXMLDomParser domParser) {
        // headerId is left null here, so getView shows no headers until setHeaderId is called.
        this.domParser = domParser;
        this.context = context;
        this.resource = resource;

        this.map = map;

        intArray = new ArrayList<>(sections.length());

        for (int i = 0; i < sections.length(); i++) {
            intArray.add(i, -1);
        }
    }

    public void setSorting(String[] sortingField) {
        // This only stores the fields; the constructors call sort() separately after setting them.
        this.domParser.setSortingFields(sortingField);
    }

    public void sort() {
        this.domParser.sort();
    }

    public void setHeaderId(Integer headerId) {
        this.headerId = headerId;
    }

    /**
     * Set filter settings. The filter is applied by {@link #filter() }
     */
    public void setFilter(String tagName, String filter) {
        domParser.setFilter(tagName, filter);
    }

    /**
     * @param filterValues one or more filter values. Those allowed are those equal to any of thesese
     */
    public void setFilter(String tagName, Set<String> filterValues) {
        domParser.setFilter(tagName, filterValues);
    }

    /**
     * Perform filtering, using the field and values set using {@link #setFilter(String, String)}
     */
    public void filter() {
        // The values come from whichever setFilter overload was called last on the parser.
        domParser.filter();
    }

    public void filterFieldContains() {
        domParser.filterFieldContains();
    }

	public WauXMLAdapter(Context context, int resource,
			HashMap<Integer, String> map, HashMap<Integer, String> imgMap,
			String idEvento, WauXMLDomParser domParser) throws ParserConfigurationException,
			SAXException, IOException {

		// imgMap and idEvento are only stored here and are not read by any method of this class.
		this(context, resource, map, domParser);
        this.imgMap = imgMap;
        this.idEvento = idEvento;

    }
    
    public WauXMLAdapter(Context context, int resource,
			HashMap<Integer, String> map, HashMap<Integer, String> imgMap,
			String idEvento, WauXMLDomParser domParser, String[] sortingField,
			Integer headerId, boolean visibility) throws ParserConfigurationException,
			SAXException, IOException{
    	this(context, resource, map, domParser, sortingField, headerId,
				visibility, null, null);
    	this.imgMap = imgMap;
    	this.idEvento = idEvento;
    }

    /**
     *
     * @param map la HashMap avrà come chiave un id di un componente della xml view resource, come valore
     *            l'etichetta tag dell'xml che verrà come valore di quella componente
     * @param sortingField
     * @param filterField
     * @param filterValue
     * @param headerId
     * @throws IOException
     * @throws SAXException
     * @throws ParserConfigurationException
     */
    public WauXMLAdapter(Context context, int resource,
                         HashMap<Integer, String> map, 
                         InputStream is, String[] sortingField,
                         Integer headerId, String filterField, String filterValue)
            throws ParserConfigurationException, SAXException, IOException {
        // The delegated constructor must come first, so it builds the parser from the stream;
        // context, map and header are set only after it returns.
        this(is, sortingField, filterField, filterValue);
        this.setHeaderId(headerId);
        this.map = map;
        this.context = context;
        this.resource = resource;
    }
    
    public WauXMLAdapter(Context context, int resource,
			HashMap<Integer, String> map,
			NodeList is, String[] sortingField, Integer headerId,
				String filterField, String filterValue)
			throws ParserConfigurationException, SAXException, IOException {
    	this(is, sortingField, filterField, filterValue);
    	this.setHeaderId(headerId);
    	this.map = map;
    	this.context = context;
    	this.resource = resource;
    }

    /**
     *
     * @param context
     * @param resource id della custom view usata per la lista
     * @param map la HashMap avrà come chiave un id di un componente della xml view resource, come valore
     *            l'etichetta tag dell'xml che verrà come valore di quella componente
     * @param is inputstream della rappresentazione XML in binario
     * @param sortingField array di attributi usati per il sorting
     * @param headerId id dell'header della vista, ossia quella riga che ripete l'iniziale
     */
    public WauXMLAdapter(Context context, int resource, HashMap<Integer, String> map,
                         InputStream is,
                         String[] sortingField, Integer headerId)
            throws ParserConfigurationException, SAXException, IOException {
        // Same as the full stream constructor with no filter.
        this(context, resource, map, is, sortingField, headerId, null, null);

    }

    public WauXMLAdapter(Context context, int resource, HashMap<Integer, String> map, InputStream is)
            throws ParserConfigurationException, SAXException, IOException {
        // No sorting, header or filter: rows follow the raw node order.
        this(context, resource, map, is, null, null, null, null);
    }

    public WauXMLAdapter(Context context, int resource, HashMap<Integer, String> map,
                         InputStream is, String filterField, String filterValue)
            throws ParserConfigurationException, SAXException, IOException {
        // Filters without sorting, so getItem resolves positions through the filtered id list.
        this(context, resource, map, is, null, null, filterField, filterValue);
    }
    
    private WauXMLAdapter(InputStream is,
			String[] sortingField, String filterField, String filterValue)
			throws ParserConfigurationException, SAXException, IOException {
		// These private constructors set up only the parser and the section cache; the public
		// constructors that call them then set context, resource and map.
		domParser = new WauXMLDomParser(sortingField, is, filterField, filterValue);

        intArray = new ArrayList<>(sections.length());

        for (int i = 0; i < sections.length(); i++) {
            intArray.add(i, -1);
        }
	}

	private WauXMLAdapter(NodeList is, String[] sortingField,
                          String filterField, String filterValue)
            throws ParserConfigurationException, SAXException, IOException {
        domParser = new WauXMLDomParser(is, sortingField, filterField, filterValue);

        intArray = new ArrayList<>(sections.length());

        for (int i = 0; i < sections.length(); i++) {
            intArray.add(i, -1);
        }
    }

    public String getItemAttributeValue(int attrPosition, String tagName) {
        // getItem resolves the position, so the value follows the current sorted or filtered
        // order, and a missing child gives "".
        Node node = domParser.getChildWithName((Node) this.getItem(attrPosition), tagName);

        if (node != null) {
            return node.getTextContent();
        } else {
            return "";
        }
    }

    public ArrayList<String> getAllFilteredItemsAttributeValue(String tagName,
                                                               String filterTag,
                                                               String filterValue) {
        ArrayList<String> res = new ArrayList<>();
        // The length is the filtered count, or the raw count when there is no filter, even when a
        // sorted map exists; positions are still resolved through getItem.
        int length=domParser.filteredItems != null ? domParser.filteredItems.size() : domParser.items.getLength();
        for (int i = 0; i < length; i++) {
            // An item is kept only when its filterTag text equals filterValue and its tagName text
            // is not empty.
            if (getItemAttributeValue(i, filterTag).equals(filterValue)) {
                String tmp = getItemAttributeValue(i, tagName);
                if (!"".equals(tmp)){
                    res.add(tmp);
                }
            }
        }
        return res;
    }

    /**
     * It returns the ArrayList of all the values for a specified xml field
     *
     * @param tagName name of the tag/field/node
     * @return the list of all the values in the items for the specified field
     */
    public ArrayList<String> getAllItemAttributeValue(String tagName) {
        ArrayList<String> res = new ArrayList<>();
        // Unlike the filtered variant, items without the tag add an empty string, so the result
        // has one entry per position.
        int length=domParser.filteredItems != null ? domParser.filteredItems.size() : domParser.items.getLength();

        for (int i = 0; i < length; i++) {
            res.add(getItemAttributeValue(i, tagName));
        }
        return res;
    }
    
    public void fillHeader ( View vi,int position) {
    	// The header view is cast to TextView, so headerId must point to one.
    	TextView tv = (TextView) vi
				.findViewById(getHeaderId());
		tv.setText(getHeaderText(position));
    }

    protected CharSequence getHeaderText(int position) {
        // The first sorting field is always used. For example, a value "mario" with iniziale gives
        // "M". If that value is empty, substring(0, 1) throws StringIndexOutOfBoundsException.
        return ( iniziale) ?
                Html.fromHtml(
                        domParser.getChildWithName((Node)this.getItem(position), domParser.sortingFields[0])
                                .getTextContent()
                        .substring(0, 1).toUpperCase()).toString() :
                Html.fromHtml(
                        domParser.getChildWithName((Node)this.getItem(position),
                                domParser.sortingFields[0]).getTextContent()).toString();

    }
    protected CharSequence getFieldText(String tag,int position) {
        // Unlike getItemAttributeValue, there is no fallback here when the item lacks the tag.
        return domParser
				.getChildWithName((Node) this.getItem(position),
				tag).getTextContent();

    }
    
    public void setIniziale (boolean ini ) {
    	iniziale= ini;
    }

    
    public void setNonRipetere (String tag) {
    	nonRipetere=tag;
    }

    @Override
    public int getCount() {
        // The precedence is sorted map, then filtered list, then all items, and getItem must use
        // the same order.
        return domParser.getSortedItems() !=null ? domParser.getSortedItems().size() :
                domParser.filteredItems != null? domParser.filteredItems.size() :domParser.items.getLength();
    }

    @Override
    public Object getItem(int position) {

        // The sorted map's entry set is turned into an array on each call, and its key is an item
        // id that the parser turns back into a node index. Each lookup therefore costs time in
        // proportion to the number of sorted items, and row order follows the map's iteration
        // order.
        return domParser.getSortedItems() != null ?
                domParser.items.item(domParser.getItemIndexById(
                        ((Map.Entry<String, String>) domParser.getSortedItems().entrySet().toArray()[position])
                                .getKey())) :
                domParser.filteredItems != null ?
                        domParser.items.item(domParser.getItemIndexById(domParser.filteredItems.get(position))) :
                        domParser.items.item(position);
    }

    @Override
    public long getItemId(int position) {
        // The parser's id for the node must be a decimal number, or Long.parseLong throws
        // NumberFormatException.
        return Long.parseLong(domParser.getItemId((Node) this.getItem(position)));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;

        // A recycled convertView is reused; a new row is inflated only when none is given.
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (convertView == null) {
            vi = inflater.inflate(resource, parent, false);
        }

        //se il campo da non ripetere è uguale al precedente non metto nulla
        if (nonRipetere != null && position != 0 &&
                getFieldText(nonRipetere,position).equals(
                        getFieldText(nonRipetere,position - 1))) {
            // A row whose nonRipetere value equals the previous row's is returned as null instead
            // of a view.
            vi = null;
        } else {
            if (headerId!= null) {
                if (headerVisibility) {
                    // A header is shown only where the header text changes. With iniziale and the
                    // values "Anna", "Alberto", "Bruno", the header "A" shows at 0, is hidden at
                    // 1, and "B" shows at 2.
                    if (position != 0) {
                        if (!getHeaderText(position).equals(
                                getHeaderText(position - 1))) {
                            View v = vi.findViewById(getHeaderId());
                            if (v != null) {
                                v.setVisibility(View.VISIBLE);
                            }
                            fillHeader(vi, position);

                        } else {
                            View v = vi.findViewById(getHeaderId());
                            if (v != null) {
                                v.setVisibility(View.GONE);
                            }
                        }
                    } else {
                        // Position 0 has no previous row, so its header is always shown and
                        // filled.
                        View v = vi.findViewById(getHeaderId());
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                            fillHeader(vi,position);
                        }
                    }
                } else {
                    // With headers off, the header view is hidden on every row so recycled rows do
                    // not keep a visible header.
                    vi.findViewById(getHeaderId()).setVisibility(View.GONE);
                }
            }

            for (Map.Entry<Integer, String> e : map.entrySet()) {

                // Each map entry pairs a view id with a tag name, and getItem is called again for
                // every entry.
                Node tmpNode = domParser.getChildWithName((Node) this.getItem(position), e.getValue());
                if (tmpNode != null){
                	
                	TextView tv=	(TextView) vi.findViewById(e.getKey());
               	 if (tv!=null) {
               		
                    // The tag text is parsed as HTML, so markup inside the XML value is rendered,
                    // not shown literally.
                    tv.setText(Html.fromHtml(tmpNode.getTextContent()));
            } 
        }
                     else {
                	if (nullText) {
                		TextView tv=	(TextView) vi.findViewById(e.getKey());
                		if (tv!=null) {
                        	tv.setText("-");
                    }
                } else {
                	// Clearing the text stops a recycled row from keeping the previous item's
                	// value.
                	TextView tv=	(TextView) vi.findViewById(e.getKey());
               	 if (tv!=null) {
                    tv.setText("");
                }
                }
            }
        }
        }
        
        return vi;
    }

    /**
     * Set header occurrences visibility
     *
     * @param headerVisibility
     */
    public void setHeaderVisibility(boolean headerVisibility) {
        this.headerVisibility = headerVisibility;
    }

    /**
     * Return the parser object
     */
    public WauXMLDomParser getParser() {
        return domParser;
    }

    public Context getContext() {
        return context;
    }

    public Integer getHeaderId() {
        return headerId;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // The indexer is opt-in through setIndexingActive.
        if(!isIndexingActive()){
            return 0;
        }
        if (sectionIndex < sections.length()) {
            // The first call for a letter scans rows in order for the first header whose lowercase
            // first character matches. The result is cached in intArray, which is written only
            // here, so cached positions stay the same after a later sort or filter.
            if (intArray.get(sectionIndex) == -1) {

                for (int i = 0; i < getCount(); i++) {
                    String item = (String) getHeaderText(i);
                    if (item.toLowerCase().charAt(0) == sections.charAt(sectionIndex)) {
                        intArray.set(sectionIndex, i);
                        return intArray.get(sectionIndex);
                    }
                }
                sections.replaceFirst(String.valueOf(sections.charAt(sectionIndex)), " ");

                if (sectionIndex == sections.length()) {
                    intArray.set(sectionIndex, sections.length() - 1);
                }
                // A letter with no rows takes the position of the next letter through recursion.
                // For example, with no "b" rows and the first "c" row at 5, section 1 caches 5.
                // Past 'z' the call returns 0.
                intArray.set(sectionIndex, getPositionForSection(sectionIndex + 1));
            }
            return intArray.get(sectionIndex);

        }
        return 0;
    }

    @Override
    public int getSectionForPosition(int position) {
        if(!isIndexingActive()){
            return 0;
        }
        String item = getHeaderText(position).toString().toLowerCase();
        sections.indexOf(item);
        return 0;
    }

    @Override
    public Object[] getSections() {
        if(!isIndexingActive()){
            return null;
        }
        // One single-character string per letter, in the same order as the indexes used by
        // getPositionForSection.
        String[] sectionsArr = new String[sections.length()];
        for (int i = 0; i < sections.length(); i++)
            sectionsArr[i] = "" + sections.charAt(i);
        return sectionsArr;
    }

    public boolean isIndexingActive() {
        return indexingActive;
    }

    public void setIndexingActive(boolean indexingActive) {
        // Enable this only when header text is non-empty for every row, because
        // getPositionForSection reads its first character.
        this.indexingActive = indexingActive;
    }
}
