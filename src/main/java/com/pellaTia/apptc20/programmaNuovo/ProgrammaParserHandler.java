/*
 * Turns the program XML, through SAX callbacks, into nested maps of sessions, relations, people,
 * tags, ratings, rooms and structures, which callers then read through the getters. Container
 * elements such as Sessioni, Tags or Rels only switch in_* flags. Each item element either opens a
 * new record or adds its id to a list in the current record, depending on which flags are set. Any
 * other element name is kept in tagName, and characters() appends its text under that key in the
 * current record. The current-record ids are state shared by the callbacks, so child items need
 * their parent item to come first. Session and relation ids get "#" plus the event id only after a
 * _ID_EVENTO value has been read.
 */
package com.pellaTia.apptc20.programmaNuovo;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ProgrammaParserHandler extends DefaultHandler implements Serializable {
	/**
	 * Starts null and is changed only through setErrore; the parsing callbacks never touch it.
	 */
	private Boolean errore = null;
	/**
	 * Each in_* flag is true between the start and end tags of the container with the same name;
	 * nested containers are told apart by testing several flags together.
	 */
	private boolean in_Sessioni = false;
	private boolean in_Relazioni = false;
	private boolean in_Persone = false;
	private boolean in_Giorni = false;
	private boolean in_Valutazioni = false;
	private boolean in_Sale = false;
	private boolean in_Struttura = false;
	private boolean in_Tag = false;
	private boolean in_Tags = false;
	private boolean in_TipiPers;
	private boolean in_Peoples;
	private boolean in_Rels;
	private boolean in_Sessions;
	/**
	 * Id attribute of the item being read, reset to "" when any item ends.
	 */
	private String id_item = "";
	/**
	 * Name of the latest element that is neither a container nor an item; characters() stores text
	 * under this key.
	 */
	private String tagName = "";
	private String id_struttura = "";
	private String id_giorno = "";
	private String id_sala = "";
	private String id_sessione = "";
	private String id_relazione = "";
	private String id_persona = "";
	private String id_tipo_persona = "";
	/**
	 * Event id taken from the last _ID_EVENTO text; while it is empty, no "#" suffix is added to
	 * ids.
	 */
	private String idEvento = "";
	
	// Liste elementi
	private final HashMap<String, HashMap<String, Object>> sessioni = new HashMap<String, HashMap<String,Object>>();
	/**
	 * Each relation has a "tags" list and a "persone" map, in document order, from person id to
	 * main-speaker flag text, which starts as "0".
	 */
	private final HashMap<String, HashMap<String, Object>> relazioni = new HashMap<String, HashMap<String,Object>>();
	private final HashMap<String, HashMap<String, Object>> persone = new HashMap<String, HashMap<String,Object>>();
	/**
	 * Field text per tag id, such as the _COLORE value that the session adapter reads.
	 */
	private final HashMap<String, HashMap<String, String>> tag = new HashMap<String, HashMap<String,String>>();
	private final HashMap<String, HashMap<String, String>> valutazioni = new HashMap<String, HashMap<String,String>>();
	/**
	 * Room id to the text of its Description element.
	 */
	private final HashMap<String, String> sale = new HashMap<String, String>();
	/**
	 * Linked so that structures stay in document order; each one has a "persone" id list and a
	 * "giorni" map from day id to "sessioni", "sale" and "IdEvento".
	 */
	private final LinkedHashMap<String, HashMap<String, Object>> struttura = new LinkedHashMap<String, HashMap<String,Object>>();
	
	
	public void setErrore(Boolean errore) {
	   this.errore = errore;
	}

	public Boolean getErrore() {
	   return errore;
	}
	
	@Override
	public void startDocument() throws SAXException {
		Log.i("PARSER", "inizio parsing");
	}
	
	@Override
	public void endDocument() throws SAXException {
		Log.i("PARSER", "fine parsing");
	}
	
	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		if (localName.equals("Sessioni")) {
			in_Sessioni = true;
		} else 
		if (localName.equals("Relazioni")) {
			in_Relazioni = true;
		} else 
		if (localName.equals("Giorni")) {
			in_Giorni = true;
		} else 
		if (localName.equals("Valutazioni")) {
			in_Valutazioni = true;
		} else 
		if (localName.equals("Sale")) {
			in_Sale = true;
		} else 
		if (localName.equals("Persone")) {
			in_Persone = true;
		} else 
		if (localName.equals("Struttura")) {
			in_Struttura = true;
		} else 
		if (localName.equals("Tag")) {
			in_Tag = true;
		} else 
		if (localName.equals("Tags")) {
			in_Tags = true;
		} else
		if (localName.equals("Peoples")) {
			in_Peoples = true;
		} else
		if (localName.equals("TipiPers")) {
			in_TipiPers = true;
		} else
		if (localName.equals("Rels")) {
			in_Rels = true;
		} else
		if (localName.equals("Sessions")) {
			in_Sessions = true;
		} else
		if (localName.equals("item")) {
			// The id attribute is read before branching; an item without one yields null.
			id_item = atts.getValue("id");
			// Inside Sessioni but outside Struttura, an item is a new session unless a child-list
			// flag is set, in which case it belongs to the last session opened.
			if (in_Sessioni && !in_Struttura) {
				if (in_Tags) {
					((ArrayList<String>)sessioni.get(id_sessione).get("tags")).add(id_item);
				} else
				if (in_Rels) {
					// With idEvento "7", relation item "15" is stored as "15#7"; an id that
					// already contains "#" is kept unchanged.
					String id = id_item;
					if ( id != null &&
							!id.contains("#") &&
							id != null &&
							!id.contains("#") &&
							!"".equals(idEvento) ) {
						id += "#"+idEvento;
					}
					((ArrayList<String>)sessioni.get(id_sessione).get("relazioni")).add(id);
				} else
				if (in_TipiPers) {
					// Under TipiPers, an item outside Peoples opens a person type named by its
					// desc attribute, and each item inside Peoples joins the list of the latest
					// type.
					if (in_Peoples) {
						((ArrayList<String>)((HashMap<String, ArrayList<String>>)sessioni.get(id_sessione).get("tipipersone")).get(id_tipo_persona)).add(id_item);
					} else {
						id_tipo_persona = atts.getValue("desc");
						((HashMap<String, ArrayList<String>>)(sessioni.get(id_sessione).get("tipipersone"))).put(atts.getValue("desc"), new ArrayList<String>());
					}
				} else {
					// A new session starts with empty lists, so its later child items and field
					// text have somewhere to go.
					id_sessione = atts.getValue("id");
					HashMap<String, Object> mappaDentro = new HashMap<String, Object>();
					mappaDentro.put("tags", new ArrayList<String>());
					mappaDentro.put("relazioni", new ArrayList<String>());
					mappaDentro.put("tipipersone", new HashMap<String, ArrayList<String>>());
					sessioni.put(id_sessione, mappaDentro);
				}
			} else
			if (in_Relazioni) {
				// Relation items follow the same pattern: tag ids and person ids join the current
				// relation, and any other item opens a new relation.
				if (in_Tags) {
					((ArrayList<String>)relazioni.get(id_relazione).get("tags")).add(id_item);
				} else 
				if (in_Peoples) {
					((LinkedHashMap<String,String>)relazioni.get(id_relazione).get("persone")).put(id_item,"0");
				} else {
					id_relazione = atts.getValue("id");
					HashMap<String, Object> mappaDentro = new HashMap<String, Object>();
					mappaDentro.put("tags", new ArrayList<String>());
					mappaDentro.put("persone", new LinkedHashMap<String, String>());
					relazioni.put(id_relazione, mappaDentro);
				}
			} else
			if (in_Persone && !in_Struttura) {
				if (in_Tags) {
					((ArrayList<String>)persone.get(id_persona).get("tags")).add(id_item);
				} else
				if (in_Rels) {
					// Only the second "#"-separated part is kept, so "A#15" becomes "15", which
					// then gets the event suffix.
					String id = id_item.split("#")[1];
					if ( id != null &&
							!id.contains("#") &&
							id != null &&
							!id.contains("#") &&
							!"".equals(idEvento) ) {
						id += "#"+idEvento;
					}
					((ArrayList<String>)persone.get(id_persona).get("relazioni")).add(id);
				} else
				if (in_TipiPers) {
					if (in_Sessions) {
						// Session ids listed under a person type are cut and suffixed the same way
						// as the person's relation ids.
						String id = id_item.split("#")[1];
						if ( id != null &&
								!id.contains("#") &&
								id != null &&
								!id.contains("#") &&
								!"".equals(idEvento) ) {
							id += "#"+idEvento;
						}
						((ArrayList<String>)((LinkedHashMap<String,ArrayList<String>>)persone.get(id_persona).get("tipipersone")).get(id_tipo_persona)).add(id);
					} else {
						id_tipo_persona = atts.getValue("desc");
						((LinkedHashMap<String, ArrayList<String>>)persone.get(id_persona).get("tipipersone")).put(atts.getValue("desc"), new ArrayList<String>());
					}
				} else {
					// A new person starts with empty relation, session and tag lists and an
					// ordered person-type map.
					id_persona = atts.getValue("id");
					HashMap<String, Object> mappaDentro = new HashMap<String, Object>();
					mappaDentro.put("relazioni", new ArrayList<String>());
					mappaDentro.put("sessioni", new ArrayList<String>());
					mappaDentro.put("tags", new ArrayList<String>());
					mappaDentro.put("tipipersone", new LinkedHashMap<String, ArrayList<String>>());
					persone.put(id_item, mappaDentro);
				}
			} else
			if (in_Tag) {
				// Tag and rating items only create an empty field map; their text arrives later
				// through characters().
				tag.put(id_item, new HashMap<String,String>());
			} else
			if (in_Valutazioni) {
				valutazioni.put(id_item, new HashMap<String,String>());
			} else
			if (in_Sale && !in_Struttura) {
			} else
			if (in_Struttura) {
				// Struttura
				if (!in_Sessioni && !in_Giorni && !in_Sale && !in_Persone) {
					// An item directly under Struttura, outside all nested containers, starts a
					// structure record that the following person and day items fill.
					id_struttura = atts.getValue("id");
					HashMap<String, Object> mappaBase = new HashMap<String, Object>();
					mappaBase.put("persone", new ArrayList<String>());
					mappaBase.put("giorni", new LinkedHashMap<String, Object>());
					struttura.put(id_struttura, mappaBase);
				}
				// Person ids inside a structure are appended in document order.
				if (in_Persone) {
					((ArrayList<String>)struttura.get(id_struttura).get("persone")).add(atts.getValue("id"));
				} else
				if (in_Giorni) {
					// Session items inside a room go to that room's list, and those placed
					// directly in a day go to the day's own list.
					if (in_Sale) {
						if (in_Sessioni) {
							String id = atts.getValue("id");
							if ( id != null &&
									!id.contains("#") &&
									id != null &&
									!id.contains("#") &&
									!"".equals(idEvento) ) {
								id += "#"+idEvento;
							}
							((ArrayList<String>)((LinkedHashMap<String, ArrayList<String>>)((LinkedHashMap<String, Object>)((LinkedHashMap<String, Object>)struttura.get(id_struttura).get("giorni")).get(id_giorno)).get("sale")).get(id_sala)).add(id);
						} else {
							// A room item opens an empty list under the current day, keyed by its
							// id.
							id_sala = atts.getValue("id");
							((LinkedHashMap<String, ArrayList<String>>)((LinkedHashMap<String, Object>)((LinkedHashMap<String, Object>)struttura.get(id_struttura).get("giorni")).get(id_giorno)).get("sale")).put(atts.getValue("id"), new ArrayList<String>());
						}
					} else {
						if (in_Sessioni) {
							String id = atts.getValue("id");
							if ( id != null &&
									!id.contains("#") &&
									!"".equals(idEvento) ) {
								id += "#"+idEvento;
							}
							((ArrayList<String>)((LinkedHashMap<String, Object>)((LinkedHashMap<String, Object>)struttura.get(id_struttura).get("giorni")).get(id_giorno)).get("sessioni")).add(id);
						} else {
							// A new day gets an empty session list and an empty room map, and is
							// stored in document order under its id.
							id_giorno = atts.getValue("id");
							LinkedHashMap<String, Object> mappaGiorno = new LinkedHashMap<String, Object>();
							mappaGiorno.put("sessioni", new ArrayList<String>());
							mappaGiorno.put("sale", new LinkedHashMap<String, ArrayList<String>>());
							((LinkedHashMap<String, Object>)struttura.get(id_struttura).get("giorni")).put(atts.getValue("id"), mappaGiorno);
						}
					}
				}
			}
		} else {
			// Any other element is a field name whose text characters() will store.
			tagName = localName;
		}
	}
	
	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		// Each container end clears its flag, so later items fall back to the outer context.
		if (localName.equals("Sessioni")) {
			in_Sessioni = false;
		} else 
		if (localName.equals("Relazioni")) {
			in_Relazioni = false;
		} else 
		if (localName.equals("Giorni")) {
			in_Giorni = false;
		} else 
		if (localName.equals("Valutazioni")) {
			in_Valutazioni = false;
		} else 
		if (localName.equals("Sale")) {
			in_Sale = false;
		} else 
		if (localName.equals("Persone")) {
			in_Persone = false;
		} else 
		if (localName.equals("Struttura")) {
			in_Struttura = false;
		} else 
		if (localName.equals("Tag")) {
			in_Tag = false;
		} else 
		if (localName.equals("Tags")) {
			in_Tags = false;
		} else
		if (localName.equals("TipiPers")) {
			in_TipiPers = false;
		} else
		if (localName.equals("Peoples")) {
			in_Peoples = false;
		} else
		if (localName.equals("Rels")) {
			in_Rels = false;
		} else
		if (localName.equals("Sessions")) {
			in_Sessions = false;
		} else
		if (localName.equals("item")) {
			id_item = "";
			// Only the id of the level that just closed is cleared: a session item ending inside a
			// room keeps id_sala, while the room's own end, outside Sessioni, clears it.
			if (in_Struttura) {
				if (in_Giorni) {
					if (in_Sale) {
						if (!in_Sessioni) {
							id_sala = "";
						}
					} else {
						if (!in_Sessioni) {
							id_giorno = "";
						}
					}
				} else
				if (!in_Persone) {
					id_struttura = "";
				}
			}
		} else {
			// After a field ends, text up to the next element is written under the empty key
			// rather than extending that field.
			tagName = "";
		}
	}
	
	@Override
	public void characters(char[] ch, int start, int length) {
		// SAX may deliver one text node in several chunks, so each branch appends to any value
		// already stored under the key; for example, "Ro" then "ma" gives "Roma".
		String value = new String(ch, start, length);

		// Session fields are written to the record named by id_sessione, but only outside the
		// child lists, whose items carry no field text.
		if (in_Sessioni && !in_Struttura && !in_Tags && !in_Peoples && !in_Rels && !in_TipiPers) {
			String valore = (String) sessioni.get(id_sessione).get(tagName);
			if (valore != null) {
				sessioni.get(id_sessione).put(tagName, valore+value);
			} else {
				sessioni.get(id_sessione).put(tagName, value);
			}
		} else
		if (in_Relazioni && !in_Tags && !in_Peoples) {
			String valore = (String) relazioni.get(id_relazione).get(tagName);
			// Session ids inside relations get the event suffix, so "15" with event "7" becomes
			// "15#7".
			if ("_ID_SESSIONE".equals(tagName) &&
					value != null &&
					!value.contains("#") &&
					!"".equals(idEvento) ) {
				value += "#"+idEvento;
			}
			if (valore == null) {
				relazioni.get(id_relazione).put(tagName, value);
			} else {
				relazioni.get(id_relazione).put(tagName, valore+value);
			}
		} else
		if (in_Relazioni && in_Peoples) {
			// Only _F_MAIN_SPEAKER text is kept per person; the default "0" is replaced rather
			// than extended, so "1" gives "1".
			if ("_F_MAIN_SPEAKER".equals(tagName)) {
				String valore = ((HashMap<String, String>) relazioni.get(id_relazione).get("persone")).get(id_item);
				if (valore == null || "0".equals(valore)) {
					((HashMap<String, String>) relazioni.get(id_relazione).get("persone")).put(id_item, value);
				} else {
					((HashMap<String, String>) relazioni.get(id_relazione).get("persone")).put(id_item, valore+value);
				}
			}
		} else
		if (in_Persone && !in_Struttura && !in_Tags && !in_TipiPers && !in_Rels) {
			String valore = (String) persone.get(id_persona).get(tagName);
			if (valore == null) {
				persone.get(id_persona).put(tagName, value);
			} else {
				persone.get(id_persona).put(tagName, valore+value);
			}
		} else
		if (in_Tag) {
			String valore = tag.get(id_item).get(tagName);
			if (valore == null) {
				tag.get(id_item).put(tagName, value);
			} else {
				tag.get(id_item).put(tagName, valore+value);
			}
		} else
		if (in_Valutazioni) {
			String valore = valutazioni.get(id_item).get(tagName);
			if (valore == null) {
				valutazioni.get(id_item).put(tagName, value);
			} else {
				valutazioni.get(id_item).put(tagName, valore+value);
			}
		} else
		if (in_Sale && !in_Struttura) {
			// Only Description text is kept for a room, under the current item id.
			if ("Description".equals(tagName)) {
				String valore = sale.get(id_item);
				if (valore == null) {
					sale.put(id_item, value);
				} else {
					sale.put(id_item, valore+value);
				}
			}
		} else
		if (in_Sessioni && !in_Struttura && in_TipiPers) {
		} else
		if (in_Struttura) {
			// Struttura
			if (in_Giorni) {
				// Inside structures, only a day's IdEvento field is stored.
				if ("IdEvento".equals(tagName)) {
					((LinkedHashMap<String, Object>)((LinkedHashMap<String, Object>)struttura.get(id_struttura).get("giorni")).get(id_giorno)).put(tagName, value);
				}
			}
		} else {
			// Text outside every tracked container is checked for _ID_EVENTO, which sets the
			// suffix for all ids parsed after it.
			if ("_ID_EVENTO".equals(tagName)) {
				idEvento = value;
			}
		}
	}

	/**
	 * The getters return the maps held by this handler, so later changes made by any caller are
	 * seen by every other reader, such as the adapter.
	 */
	public HashMap<String, HashMap<String, Object>> getSessioni() {
		return sessioni;
	}

	public HashMap<String, HashMap<String, Object>> getRelazioni() {
		return relazioni;
	}

	public HashMap<String, HashMap<String, Object>> getPersone() {
		return persone;
	}

	public HashMap<String, HashMap<String, String>> getTag() {
		return tag;
	}

	public HashMap<String, HashMap<String, String>> getValutazioni() {
		return valutazioni;
	}

	public HashMap<String, String> getSale() {
		return sale;
	}

	public LinkedHashMap<String, HashMap<String, Object>> getStruttura() {
		return struttura;
	}
}
