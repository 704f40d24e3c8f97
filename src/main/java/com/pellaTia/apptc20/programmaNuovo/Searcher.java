/*
 * Runs a free-text search over one event programme and returns five lists of ids: sessions, talks,
 * rooms, people and tags, in that order. The query is lowercased and split on spaces, and an item
 * matches when its "Description" contains every word; an item with no description matches any
 * query. getStruttura picks the structure for the chosen tag pair. The sessions, talks and rooms
 * of its days, and its people, are tested. Tags are searched only when at most one tag is set.
 */
package com.pellaTia.apptc20.programmaNuovo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class Searcher {

	/**
	 * Callers read the raw array by index 0 to 4; every id in the structure must exist in the
	 * programme's maps, or a lookup throws.
	 */
	static ArrayList<String>[] find (ProgrammaParserHandler programma, String ricerca, String tag1, String tag2) {
		ArrayList<String> sessioni = new ArrayList<String>(); 
		ArrayList<String> relazioni = new ArrayList<String>(); 
		ArrayList<String> sale = new ArrayList<String>(); 
		ArrayList<String> persone = new ArrayList<String>(); 
		ArrayList<String> tags = new ArrayList<String>(); 

		// "foo  bar" gives "foo", "", "bar"; the empty word is in every description, so it narrows
		// nothing, and an empty search matches everything.
		String queries[] = ricerca.toLowerCase().split(" ");
		
		HashMap<String, Object> struttura = getStruttura(programma, tag1, tag2);
		// Null only if even the "null#null" fallback is missing, in which case only tags can
		// match.
		if (struttura != null) {
			//cerca nelle sessioni e nelle sale
			LinkedHashMap<String, LinkedHashMap<String, Object>> giorni = (LinkedHashMap<String, LinkedHashMap<String, Object>>) struttura.get("giorni");
			for (String giorno : giorni.keySet()) {
				ArrayList<String> sessioniGiorno = (ArrayList<String>)giorni.get(giorno).get("sessioni");
				for (String idSessione : sessioniGiorno) {
					// A bare id is completed with the day's "IdEvento": "12" on a day with
					// IdEvento "3" becomes "12#3", the key used in getSessioni.
					if (!idSessione.contains("#")) {
						String idEvento = (String)giorni.get(giorno).get("IdEvento");
						idSessione += "#" + idEvento;
					}
					HashMap<String, Object> sessione = programma.getSessioni().get(idSessione);
					String descrizione = (String)sessione.get("Description");
					// Starts true and any missing word clears it.
					boolean contiene = true;
					for (String query : queries) 
						if (descrizione != null && !descrizione.toLowerCase().contains(query))
							contiene = false;
					if (contiene) 
						sessioni.add(idSessione);
					// cerca nelle relazioni
					ArrayList<String> relazioniSessione = (ArrayList<String>)sessione.get("relazioni");
					// A session's talks are tested even when the session itself did not match.
					for (String idRel : relazioniSessione) {
						String descrizione1 = (String)(programma.getRelazioni().get(idRel)).get("Description");
						contiene = true;
						for (String query : queries) 
							if (descrizione1 != null && !descrizione1.toLowerCase().contains(query))
								contiene = false;
						if (contiene) 
							relazioni.add(idRel);
					}
				}
				LinkedHashMap<String, ArrayList <String>> saleGiorno = (LinkedHashMap<String, ArrayList <String>>)giorni.get(giorno).get("sale");
				for (String idSala : saleGiorno.keySet()) {
					// The same room can appear on several days; this check adds it once.
					if (!sale.contains(idSala)) {
						String descrizione = programma.getSale().get(idSala);
						boolean contiene = true;
						for (String query : queries) 
							if (descrizione != null && !descrizione.toLowerCase().contains(query))
								contiene = false;
						if (contiene) 
							sale.add(idSala);
					}
				}
			}

			// cerca nelle persone
			ArrayList<String> personeArray = (ArrayList<String>)struttura.get("persone");
			// Only the people listed in the chosen structure are searched.
			for (String idPersona : personeArray) {
				String descrizione = (String)((programma.getPersone()).get(idPersona)).get("Description");
				boolean contiene = true;
				for (String query : queries) 
					if (descrizione != null && !descrizione.toLowerCase().contains(query))
						contiene = false;
				if (contiene) 
					persone.add(idPersona);
			}
		}

		// cerca nei tags (solo se almeno uno dei due tag non è impostato)
		if (tag1 == null || tag2 == null) {
			// cerca il tag che esiste
			String tag = tag1;
			if (tag1 == null) tag = tag2;
			if (tag != null) {
				// Each key is a tag pair "a#b" taken from the whole structure map.
				ArrayList<String> coppieTag = new ArrayList<String>(programma.getStruttura().keySet());
				for (String coppia : coppieTag) {
					// Whole-id test on the "#"-separated parts, so tag "1" does not match "11#null";
					// an empty tag (none chosen) still matches every pair.
					if ("".equals(tag) || ("#" + coppia + "#").contains("#" + tag + "#")) {
						String[] tagsArray = coppia.split("#");
						HashMap<String, HashMap<String, String>> tagDesc = programma.getTag();
						// Tests the pair's other tag. With tag "4", pair "4#7" tests "7", while
						// "null#4" tests nothing. With an empty tag, the first part that is not
						// "null" is tested. Pairs "4#7" and "7#4" each add "7".
						if (!tag.equals(tagsArray[0]) && !"null".equals(tagsArray[0])) {
							String descrizione = tagDesc.get(tagsArray[0]).get("Description");
							boolean contiene = true;
							for (String query : queries) 
								if (descrizione != null && !descrizione.toLowerCase().contains(query))
									contiene = false;
							if (contiene) 
								tags.add(tagsArray[0]);
						} else if (!tag.equals(tagsArray[1]) && !"null".equals(tagsArray[1])) {
							String descrizione = tagDesc.get(tagsArray[1]).get("Description");
							boolean contiene = true;
							for (String query : queries) 
								if (descrizione != null && !descrizione.toLowerCase().contains(query))
									contiene = false;
							if (contiene) 
								tags.add(tagsArray[1]);
						}
					}
				}	
			}
		}
		
		return new ArrayList[] {sessioni, relazioni, sale, persone, tags};
	}

	private static HashMap<String, Object> getStruttura(ProgrammaParserHandler datiProgramma, String tag1, String tag2) {
		// A missing tag becomes "null", as in the keys. Tags "7","4" try "7#4", then "4#7", then
		// "null#null".
		if (tag1 == null || "".equals(tag1)) tag1 = "null";
		if (tag2 == null || "".equals(tag2)) tag2 = "null";
		HashMap<String, Object> struttura = datiProgramma.getStruttura().get(tag1 + "#" + tag2);
		if (struttura == null) struttura = datiProgramma.getStruttura().get(tag2 + "#" + tag1);
		if (struttura == null) struttura = datiProgramma.getStruttura().get("null#null");
		return struttura;
	}
}
