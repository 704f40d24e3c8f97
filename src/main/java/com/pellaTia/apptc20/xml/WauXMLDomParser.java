package com.pellaTia.apptc20.xml;

import android.annotation.SuppressLint;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class WauXMLDomParser {
	protected Set<String> filterValue = new HashSet<String>();
	protected String filterField;

	protected Document dom;// XML document
	public NodeList items; // elements to sort/filter
	public ArrayList<String> filteredItems; // filtered ids corresponding to
											// items
	protected String[] sortingFields; // fields labels of items to sort by
	protected final String ITEM_NAME; // Elements to sort/filter

	// mappa di ordinamento
	protected TreeMap<String, String[]> sortedItems; // Mappa di ordinamento
														// secondo i campi di
														// sorting
	private boolean ordineInverso = false; // swap del criterio di ordinameto

	/** Costruttore: si appoggia al costruttore più completo passando valori
	 * nulli come default
	 * @param inXML inputStream che rappresenta il file da leggere
	 * @throws ParserConfigurationException 
	 * @throws SAXException 
	 * @throws IOException */
	public WauXMLDomParser(InputStream inXML) throws ParserConfigurationException, SAXException, IOException {
		this(inXML, null);
	}

	/** costruttore più completo a cui si delegano gli altri costruttori
	 * @param is flusso di input contente il file XML da analizzare
	 * @param itemName nomi di tag definiti come elementi di searching o sorting
	 * @param sortingFields nomi di tag definiti come elementi di searching o
	 *            sorting
	 * @param filterField nome di tag contenitore di dati da confrontare ai fini
	 *            del filtraggio
	 * @param filterValue dato da confrontare ai fini del filtraggio
	 * @throws ParserConfigurationException 
	 * @throws SAXException 
	 * @throws IOException */
	public WauXMLDomParser(InputStream is, String itemName, String[] sortingFields, String filterField,
			String filterValue) throws ParserConfigurationException, SAXException, IOException {

		ITEM_NAME = itemName;
		this.sortingFields = sortingFields;
		this.filterField = filterField;
		this.filterValue.clear();
		this.filterValue.add(filterValue);
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Coalescing merges CDATA sections into adjacent text, so getTextContent on a field
		// returns one unbroken value.
		dbf.setCoalescing(true);
		dbf.setExpandEntityReferences(true);
		dom = dbf.newDocumentBuilder().parse(is);

		if (ITEM_NAME != null) {
			// Matches elements at any depth below the root, not just direct children.
			items = dom.getDocumentElement().getElementsByTagName(ITEM_NAME);
		} else {
			// Without an item name, items are the root's direct children, whitespace text nodes
			// included; those have no attributes, so getItemId fails on them while
			// getItemIdByIndex returns "0".
			items = dom.getDocumentElement().getChildNodes();
		}

		// filterValue is never null here (it holds a null element when none was given), so
		// filtering runs whenever filterField is set. It must run before sort(), which sorts only
		// filteredItems when that list exists.
		if (this.filterField != null && this.filterValue != null) {
			filter();
		}

		if (this.sortingFields != null) {
			sort();
		}
	}

	/** costruttore che riceve un NodeList originario di unaltro dom
	 * @param inputElements elementi da wrappare
	 * @param sortingFields nomi di tag definiti come elementi di searching o
	 *            sorting
	 * @param filterField nome di tag contenitore di dati da confrontare ai fini
	 *            del filtraggio
	 * @param filterValue dato da confrontare ai fini del filtraggio
	 * @throws ParserConfigurationException 
	 * @throws SAXException 
	 * @throws IOException */
	public WauXMLDomParser(NodeList inputElements, String[] sortingFields, String filterField,
			String filterValue) throws ParserConfigurationException, SAXException, IOException {

		ITEM_NAME = null;
		this.sortingFields = sortingFields;
		this.filterField = filterField;
		this.filterValue.clear();
		this.filterValue.add(filterValue);
		// No document is parsed on this path, so dom stays null.
		this.items = inputElements;

		if (this.filterField != null && this.filterValue != null) {
			filter();
		}

		if (this.sortingFields != null) {
			sort();
		}
	}

	/** costruttore che accodla filtro di criterio di ordinamento
	 * @param sortingField campo secondo cui ordinare
	 * @param is flusso di input contente il file XML da analizzare
	 * @throws ParserConfigurationException 
	 * @throws SAXException 
	 * @throws IOException */
	public WauXMLDomParser(String[] sortingField, InputStream is) throws ParserConfigurationException, SAXException, IOException {
		this(is, null, sortingField, null, null);
	}

	/** costruttore con accodamento di criterio di ordinamento
	 * @param sortingField campo secondo cui ordinare
	 * @param is flusso di input contente il file XML da analizzare
	 * @param ordineInverso swappa il criterio di ordinazione
	 * @throws ParserConfigurationException 
	 * @throws SAXException 
	 * @throws IOException */
	public WauXMLDomParser(String[] sortingField, InputStream is, boolean ordineInverso) throws ParserConfigurationException, SAXException, IOException {
		this(is, null, sortingField, null, null);
		// Set after the delegated constructor returns, so the sort run there used normal order;
		// the flag only affects comparisons made from now on.
		this.ordineInverso=ordineInverso;
	}

	/** costruttore che accodla filtro
	 * @param sortingFilter campo secondo cui ordinare
	 * @param is flusso di input contente il file XML da analizzare
	 * @param filterField nome di tag contenitore di dati da confrontare ai fini
	 *            del filtraggio
	 * @param filterValue dato da confrontare ai fini del filtraggio
	 * @throws ParserConfigurationException 
	 * @throws SAXException 
	 * @throws IOException */
	public WauXMLDomParser(String[] sortingFilter, InputStream is, String filterField, String filterValue) throws ParserConfigurationException, SAXException, IOException {
		this(is, null, sortingFilter, filterField, filterValue);
	}

	/** costruttore con il nome degli elementi da considerare
	 * @param is flusso di input contente il file XML da analizzare
	 * @param itemName nomi di tag definiti come elementi di searching o sorting
	 * @throws ParserConfigurationException 
	 * @throws SAXException 
	 * @throws IOException */
	public WauXMLDomParser(InputStream is, String itemName) throws ParserConfigurationException, SAXException, IOException {
		this(is, itemName, null, null);
	}

	/** costruttore che accoda un filtro
	 * @param is flusso di input contente il file XML da analizzare
	 * @param filterField nome di tag contenitore di dati da confrontare ai fini
	 *            del filtraggio
	 * @param filterValue dato da confrontare ai fini del filtraggio
	 * @throws ParserConfigurationException 
	 * @throws SAXException 
	 * @throws IOException */
	public WauXMLDomParser(InputStream is, String filterField, String filterValue) throws ParserConfigurationException, SAXException, IOException {
		this(is, null, null, filterField, filterValue);
	}

	public WauXMLDomParser(InputStream is, String itemName, String filterField, String filterValue) throws ParserConfigurationException, SAXException, IOException {
		this(is, itemName, null, filterField, filterValue);
	}

	/** Imposta il filtro
	 * @param filterField nome di tag contenitore di dati da confrontare ai fini
	 *            del filtraggio
	 * @param filterValue Insieme di dati da confrontare ai fini del
	 *            filtraggio */
	
	public void setFilter(String filterField, Set<String> filterValue) {
		// Neither setter runs a filter; call one of the filter methods afterwards to update
		// filteredItems.
		this.filterField = filterField;
		this.filterValue.clear();
		this.filterValue.addAll(filterValue);		
	}
	/** Imposta il filtro
	 * @param filterField nome di tag contenitore di dati da confrontare ai fini
	 *            del filtraggio
	 * @param filterValue dato da confrontare ai fini del filtraggio */
	public void setFilter(String filterField, String filterValue) {
		this.filterField = filterField;
		this.filterValue.clear();
		this.filterValue.add(filterValue);
	}

	/** Imposta nuovi tags di ordinamento
	 * @param sortingFields nuovi elementi di diamento */
	public void setSortingFields(String[] sortingFields) {
		// Does not re-sort; call sort() to rebuild sortedItems.
		this.sortingFields = sortingFields;
	}

	/** @return stringa di ordinamento */
	public String[] getSortingFields() {
		return sortingFields;
	}

	/** Esegue un filtraggio in base al campo FilterField confrontando il
	 * contenuto con filterValue.<br>
	 * Esegue un confronto completo e case sensitive tra la stringa di filtro e
	 * ciascun item ricevuto. */
	public void filter() {
		// Each filter call replaces the previous result instead of narrowing it.
		filteredItems = new ArrayList<String>();
		for (int i = 0; i < items.getLength(); i++) {
			Node tmp = getChildWithName(items.item(i), filterField);
			if (tmp != null) {
				String daConfrontare = getChildWithName(items.item(i), filterField).getTextContent();

				// Exact, case-sensitive match against any value in the set; items without the
				// field are skipped.
				if (filterValue.contains(daConfrontare)) {
					filteredItems.add(getItemId(items.item(i)));
				}
			}
		}
	}

	/** Esegue un filtraggio in base al campo FilterField confrontando il
	 * contenuto con filterValue.<br>
	 * Esegue un confronto CONTAINS e NON case sensitive tra la stringa di
	 * filtro e ciascun item ricevuto; ogni item viene aggiunto al massimo una volta.
	 */
	@SuppressLint("DefaultLocale")
	public void filterFieldContains(){ 
		filteredItems = new ArrayList<String>();
		for (int i = 0; i < items.getLength(); i++) {
			Node tmp = getChildWithName(items.item(i), filterField);
			if (tmp != null) {
				String daConfrontare = getChildWithName(items.item(i), filterField).getTextContent();
				for (String valore:filterValue)
					if (daConfrontare.toLowerCase().contains(valore.toLowerCase())) {
					filteredItems.add(getItemId(items.item(i)));
					// Stops at the first matching value so the item is added only once.
					break;
				}
			}
		}
	}

	/** Esegue un filtraggio in base alla data considerata.<br>
	 * Mantiene gli item la cui data è strettamente compresa tra minDate e
	 * maxDate; un estremo nullo non viene considerato.<br>
	 * Il campo sul quale viene fatta il filtraggio è filterFiled
	 * @param minDate data minima da filtrare
	 * @param maxDate data massima da filtrare
	 * @throws DOMException 
	 * @throws ParseException 
	 * 
	 * */
	public void filterDate(Date minDate, Date maxDate) throws DOMException, ParseException { 
		filteredItems = new ArrayList<String>();
		// With both bounds null nothing is kept, so filteredItems ends up empty rather than
		// listing every item.
		if (minDate != null || maxDate != null) {
			for (int i = 0; i < items.getLength(); i++) {
				Node tmp = getChildWithName(items.item(i), filterField);
				if (tmp != null) {
					// When parsing, the single "d" still accepts two-digit days. An unparseable
					// date throws and stops the loop, leaving filteredItems only partly filled.
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-d");
					Date date = format.parse(getChildWithName(items.item(i), filterField).getTextContent());
					// Both bounds are exclusive: a date equal to minDate or maxDate is dropped.
					if (maxDate == null || date.before(maxDate))
						if (minDate == null || date.after(minDate)) {
							filteredItems.add(getItemId(items.item(i)));
						}

				}
			}
		}
	}

	/** Esegue un filtraggio in base alla data considerata.<br>
	 * Mantiene gli item per i quali la data attuale è compresa tra le due
	 * date indicate.
	 * 
	 * @param pastDateField Nome del field corrispondente ad una data passata.
	 *            Di solito la data di inizio scadenza.
	 * @param futureDateField Nome del field corrispondente ad una data future.
	 *            Di solito la data di fine scadenza
	 * */
	public void filterTwoDates(String pastDateField, String futureDateField) {
		filterTwoDates(pastDateField, futureDateField, null, null);
	}

	/** Esegue un filtraggio in base alla data considerata.<br>
	 * Mantiene gli item per i quali la data attuale è compresa tra le due
	 * date indicate e il cui campo field vale value.
	 * 
	 * @param pastDateField Nome del field corrispondente ad una data passata.
	 *            Di solito la data di inizio scadenza.
	 * @param futureDateField Nome del field corrispondente ad una data future.
	 *            Di solito la data di fine scadenza
	 * */
	public void filterTwoDates(String pastDateField, String futureDateField, String field, String value) {
		filteredItems = new ArrayList<String>();
		for (int i = 0; i < items.getLength(); i++) {
			String fieldValueString = "";
			Node tmpNode = null;
			if (field != null) {
				tmpNode = getChildWithName(items.item(i), field);
				if (tmpNode != null)
					fieldValueString = tmpNode.getTextContent();
			}
			// Accepts an item when no field is given, when its field text equals value, or when
			// value is null or empty and the item lacks the field. A missing field reads as "", so
			// value "" matches it either way.
			if (field == null || fieldValueString.equals(value)
					|| field != null && (value == null || "".equals(value)) && tmpNode == null) {
				// Both date fields must exist on every accepted item, or getTextContent is called
				// on null.
				Node pastDateNode = getChildWithName(items.item(i), pastDateField);
				String pastDateString = pastDateNode.getTextContent();
				Node futureDateNode = getChildWithName(items.item(i), futureDateField);
				String futureDateString = futureDateNode.getTextContent();

				// Creazione di date e formati
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-d HH:mm:ss");
				Date pastDate = null;
				try {
					pastDate = format.parse(pastDateString);
				} catch (ParseException e) {
				}
				Date futureDate = null;
				try {
					futureDate = format.parse(futureDateString);
				} catch (ParseException e) {
				}
				Date today = new Date();
				// Both comparisons are strict: an item is kept only while now lies strictly
				// between the two dates.
				if (pastDate != null || futureDate != null)
					if (pastDate == null || pastDate.before(today))
						if (futureDate == null || futureDate.after(today))
							filteredItems.add(getItemId(items.item(i)));
			}
		}
	}

	/** Metodo che esegue l'ordinamento della nodelist a partire dai parametri
	 * sortingField definiti nell'istanza. */
	public void sort() {
		if (sortingFields != null) {
			String[] ss = new String[sortingFields.length];
			HashMap<String, String[]> tmp = new HashMap<String, String[]>();
			ValueComparator bvc = new ValueComparator(tmp);
			setSortedItems(new TreeMap<String, String[]>(bvc));
			String[] temp;
			// Controllo della presenza di elementi filtrati
			if (filteredItems != null) {
				// With a filter in place only the filtered ids are sorted; a missing field stays
				// null and goes last. If ids repeat, the HashMap keeps one entry per id and its
				// values are the last written.
				for (int i = 0; i < filteredItems.size(); i++) {
					temp = new String[sortingFields.length];
					for (int j = 0; j < sortingFields.length; j++) {
						String item = filteredItems.get(i);
						String field = sortingFields[j];
						// Linear search through items for each id and each field.
						Node itemNode = getItem(item);
						Node child = getChildWithName(itemNode, field);
						if (child == null)
							temp[j] = null;
						else
							temp[j] = child.getTextContent();

					}
					tmp.put(filteredItems.get(i), temp);
				}
			} else {
				for (int i = 0; i < items.getLength(); i++) {
					temp = new String[sortingFields.length];
					for (int j = 0; j < sortingFields.length; j++) {
						Node node = getChildWithName(items.item(i), sortingFields[j]);
						if (node != null) {
							temp[j] = node.getTextContent();
						}
					}
					tmp.put(getItemId(items.item(i)), temp);
				}
			}
			// Must follow filling tmp, because the comparator reads field values from tmp while
			// the TreeMap places each key.
			getSortedItems().putAll(tmp);
		}

	}

	/** Cerca all'interno del dom, a partire da item come nodo padre
	 * @param item nodo padre
	 * @param name nome del nodo di cui ricercare la presenza
	 * @return nodo riscontrato */
	public Node getChildWithName(Node item, String name) {
		if (item != null) {
			NodeList list = item.getChildNodes();

			for (int i = 0; i < list.getLength(); i++) {
				// Only direct children are searched and the first match wins; a null item gives
				// null.
				if (list.item(i).getNodeName().equals(name))
					return list.item(i);
			}
		}
		return null;

	}

	/** Per ogni item con nome getTag ritorna il valore del suo figlio value,
	 * in un'array list di stringe
	 * @param getTag nome degli item da considerare
	 * @param value nome del figlio di cui si elencano i valori
	 * @return array di stringhe riscontrate */
	public ArrayList<String> getAllChildsWithNameTagValue(String getTag, String value) {
		ArrayList<String> values = new ArrayList<String>();
		for (int i = 0; i < items.getLength(); i++) {
			if (items.item(i).getNodeName().equals(getTag)) {
				values.add(getChildWithName(items.item(i), value).getTextContent());
			}
		}
		return values;
	}

	/** Cerca ogni item con nome getTag e lo ritorna in un'array list di nodi
	 * @param getTag nome dei nodi da cercare
	 * @return array di nodi riscontrati */
	public ArrayList<Node> getAllChildsWithName(String getTag) {
		ArrayList<Node> values = new ArrayList<Node>();
		for (int i = 0; i < items.getLength(); i++) {
			if (items.item(i).getNodeName().equals(getTag)) {
				values.add(items.item(i));
			}
		}
		return values;
	}

	/** Data la cartella, ritorna un XML ridotto a contenere solo figli con
	 * getTag
	 * @param getTag nome dei tag che sopravvivranno
	 * @param item cartella di cui tenere i figli
	 * @return il nuovo xml
	 * */
	public NodeList getAllChildsWithName(Node item, String getTag) {
		// Works on a deep copy, so the document itself is unchanged.
		Node clone = item.cloneNode(true);
		NodeList childs = clone.getChildNodes();
		for (int i = 0; i < childs.getLength(); i++) {

			if (!childs.item(i).getNodeName().equals(getTag)) {
				clone.removeChild(childs.item(i));
				// la lista è live: dopo la rimozione il nodo seguente scala all'indice corrente
				i--;
			}
		}
		return clone.getChildNodes();
	}

	/** @param item elemento dal quale prendere ogni figlio
	 * @param tag padre dei figli da ottenere
	 * @return lista di nodi figli */
	public NodeList getChilds(Node item, String tag) {
		// Throws if item has no child named tag.
		return getChildWithName(item, tag).getChildNodes();
	}

	/** @param index ascissa dell'elemento di cui estrarre l'id
	 * @return returns item id number */
	public String getItemIdByIndex(int index) {
		// Returns null when index is out of range.
		String s = null;
		if (items.item(index) != null) {
			NamedNodeMap list = items.item(index).getAttributes();
			if (list != null) {
				s = list.item(0).getTextContent();
			} else {
				s = "0";
			}
		}
		return s;
	}

	/** @param index ascissa dell'elemento di cui estrarre l'id
	 * @return returns item id number */
	public String getItemIdByFilteredIndex(int index) {
		String s;
		// The index counts positions in filteredItems when a filter result exists, otherwise
		// positions in items.
		if (filteredItems != null)
			s = filteredItems.get(index);
		else {
			NamedNodeMap list = items.item(index).getAttributes();
			if (list != null) {
				s = list.item(0).getTextContent();
			} else {
				s = "0";
			}
		}
		return s;
	}

	/** Cerca in items e ritorna l'indice del nodo con id specificato
	 * @param id id dell'elemento da cercare
	 * @return returns item index or -1 if not found */
	public int getItemIndexById(String id) {
		// The index returned is a position in items, not in filteredItems.
		for (int i = 0; i < items.getLength(); i++)
			if (getItemIdByIndex(i).equals(id))
				return i;
		return -1;
	}

	/** @return returns number of items */
	public int getItemsLength() {
		// A filter result takes precedence, so an empty result gives 0 even when items is not
		// empty.
		return filteredItems != null ? filteredItems.size() : items != null ? items.getLength() : 0;
	}

	/** @param filteredItems filtered items */
	public void setFilteredItems(ArrayList<String> filteredItems) {
		this.filteredItems = filteredItems;
	}

	/** @return returns filtered items */
	public ArrayList<String> getFilteredItems() {
		return filteredItems;
	}

	/** @param item nodo del quale estrarre l'id
	 * @return stirnga contenete l'id del nodo cui si era interessati */
	public String getItemId(Node item) {
		// The id is the first entry of the node's attribute map, so every item must be an element
		// with at least one attribute.
		return item.getAttributes().item(0).getTextContent();
	}

	/** Ricerca e restituisce il nodo i cui attributi contengano l'id voluto.
	 * @param itemId identificativo di nodo alla quale si cerca
	 * @return il nodo stesso se trovato, altrimenti null */
	public Node getItem(String itemId) {
		
		for (int i = 0; i < items.getLength(); i++)
			if (getItemId(items.item(i)).equals(itemId))
				return items.item(i);
		return null;
	}

	/** Se items contiene elementi cerca il tag richiesto nel primo di essi,
	 * altrimenti lo cerca nel primo figlio di dom.
	 * @param tag nodo di cui estrarre l'info
	 * @return il nodo trovato o null */
	public org.w3c.dom.Node getTagWithName(String tag) {
		// Looks only at the first item; with no items it looks at the first child of the document,
		// which needs dom to be set.
		return items.getLength() > 0 ? getChildWithName(items.item(0), tag)
				: getChildWithName(dom.getChildNodes().item(0), tag);
	}

	/** @param tag nodo in cui cercare
	 * @param attribute attributo di tag da estrarre
	 * @return l'attributo di tag */
	public Node getAttributeWithName(String tag, String attribute) {
		// Throws if no item has the given name.
		Node action = getDirectChild(tag);
		NamedNodeMap list = action.getAttributes();
		return list.getNamedItem(attribute);
	}

	/** @param name nome del nodo di cui estrare l'attributo
	 * @param attribute attributo noto del quale si sta cercando il valore
	 * @return il nodo cercato o un nullo in caso il nodo non sia stato trovato */
	public Node getDirectChildAttribute(String name, String attribute) {
		NamedNodeMap list;
		for (int i = 0; i < items.getLength(); i++) {
			if (items.item(i).getNodeName().equals(name)) {
				list = items.item(i).getAttributes();
				return list.getNamedItem(attribute);
			}
		}
		return null;
	}

	/** @param name nome del ramo del quale si cerca il nodo riscontrante
	 * @return un nodo figlio di quello passato. */
	public Node getDirectChild(String name) {
		for (int i = 0; i < items.getLength(); i++) {
			// The checks on items come after items.getLength() has already been called, so items
			// must be non-null to get this far.
			if (items != null && items.item(i) != null) {
				if (items.item(i).getNodeName().equals(name))
					return items.item(i);
			}

		}
		return null;

	}

	/** @param name nome del ramo del quale si cerca i nodi figli
	 * @return una NodeList del ramo specificato complanare a quello análizzato. */
	public NodeList getDirectChildChildNodes(String name) {
		for (int i = 0; i < items.getLength(); i++) {
			if (items.item(i).getNodeName().equals(name))
				return items.item(i).getChildNodes();
		}
		return null;
	}

	/** Confronta i valori dei campi di ordinamento di due item, campo per
	 * campo, senza distinzione tra maiuscole e minuscole. I valori nulli
	 * vanno in fondo.
	 * @param tmp valori dei campi del primo item
	 * @param tmp2 valori dei campi del secondo item
	 * @return il primo confronto diverso da 0; in caso di uguaglianza -1
	 *         (1 se ordineInverso), così da non restituire mai 0 */
	protected int parserCompareItems(String[] tmp, String[] tmp2) {
		// Never returns 0, so items whose sort fields are all equal still count as distinct
		// TreeMap keys and none is dropped; the tie goes to the earlier argument (the later one
		// when reversed). Null values sort after non-null ones before the reversal is applied.
		int res = 0;
		for (int k = 0; k < tmp.length; k++) {
			if (tmp[k] == null && tmp2[k] == null)
				res = 0;
			else if (tmp[k] == null)
				res = 1;
			else if (tmp2[k] == null)
				res = -1;
			else
				res = tmp[k].compareToIgnoreCase(tmp2[k]);
			if (ordineInverso)
				res *= -1;
			if (res != 0)
				return res;
		}
		return ordineInverso ? 1 : -1;
	}

	/** Metodo che ritorna l'insieme dei valori assunti da un dato tag
	 * @param tag nodo da cercare
	 * @return elenco di contenuti nel nodo cercato */
	public ArrayList<String> getAllValueInTag(String tag) {
		String contenuto;
		ArrayList<String> elenco = new ArrayList<String>();
		for (int i = 0; i < items.getLength(); i++) {
			// Every item must have the tag. Values are returned once each, in the order first
			// seen.
			contenuto = getChildWithName(items.item(i), tag).getTextContent();
			if (!elenco.contains(contenuto))
				elenco.add(contenuto);
		}
		return elenco;

	}

	/** @return items estratti dal nodo d'origine */
	public NodeList getItems() {
		return items;
	}

	/** @return lista vuota */
	public ArrayList<HashMap<String, String>> getAllItemsRequestedChildren(String[] campi) {
		ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
		return result;
	}

	/** Ritorna in caso contrario nessuna modifica.
	 * @param name nome del entita' da tradurre
	 * @return stringa tradotta */
	public static String resolvePredefinedEntity(String name) {
		// Null gives "", and a name that is not recognised comes back in its original "&name;"
		// form.
		if (name == null)
			return "";
		if ("lt".equals(name))
			return "<";
		else if ("gt".equals(name))
			return ">";
		else if ("amp".equals(name))
			return "&";
		else if ("apos".equals(name))
			return "'";
		else if ("quot".equals(name))
			return "\"";
		else if (name.startsWith("#x")) {
			// The cast to char keeps only the low 16 bits of the number. A name such as "#zz"
			// throws NumberFormatException.
			return String.valueOf((char) Integer.parseInt(name.substring(2), 16));
		} else if (name.startsWith("#")) {
			// For example "#65" gives "A".
			return String.valueOf((char) Integer.parseInt(name.substring(1), 10));
		} else {
			return "&" + name + ";";
		}
	}

	/** Ritorna in caso contrario nessuna modifica.
	 * @param value stringa di cui si ricerca e converte le eventuali entita'
	 * @return stringa tradotta */
	public static String escapePredefinedEntities(String value) {
		// Despite the name, entities are decoded, not escaped: "a&lt;b" becomes "a<b".
		String result = "";
		int idx;
		while ((idx = value.indexOf('&')) >= 0) {
			result += value.substring(0, idx);
			value = value.substring(idx);
			idx = value.indexOf(';');
			// An '&' with no later ';' ends decoding, and the rest of the text is appended
			// unchanged.
			if (idx < 0)
				break;
			// The name is everything between '&' and the next ';', so "a & b;" yields the name "
			// b", which is put back unchanged.
			String entityName = value.substring(1, idx);
			result += resolvePredefinedEntity(entityName);
			value = value.substring(idx + 1);
		}
		return result + value;
	}

	/** @return primo nodo figlio del dom */
	public Node getParentNode() {
		// dom is null for instances built from a NodeList.
		return dom.getChildNodes().item(0);
	}

	/** @return dom corrente */
	public Document getDom() {
		return dom;
	}

	/** Classe ernete utlizzata per il comprare i valori necessari
	 * all'osservazioni dei valori */
	public class ValueComparator implements Comparator<String> {
		private Map<String, String[]> base;

		public ValueComparator(Map<String, String[]> passedMap) {
			this.base = passedMap;
		}

		@Override
		/** Centro del comparator. Prende i
		 * valori della base di ogni parametro e ritorna il risultato integer del
		 * comparatore */
		public int compare(String a, String b) {
			// Both keys must already be in base, or the arrays are null and the comparison throws;
			// sort() fills the map before inserting any key into the TreeMap.
			String[] tmp = base.get(a);
			String[] tmp2 = base.get(b);
			return parserCompareItems(tmp, tmp2);
		}

	}
	public TreeMap<String, String[]> getSortedItems() {
		return sortedItems;
	}

	public void setSortedItems(TreeMap<String, String[]> sortedItems) {
		this.sortedItems = sortedItems;
	}
}
