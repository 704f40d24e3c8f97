/*
 * Parses one fixed programme of event 7 before each test through
 * MenuProgrammaFragment.parsaProgramma and checks the ProgrammaParserHandler it returns. Sessions,
 * talks, people, tags and rooms come out as maps keyed by id. The Struttura is an ordered map of
 * tag pairs to days, each with its sessions and rooms. The same parsed object then feeds
 * ProgrammaNuovoSessioniAdapter, whose item ids are the sessions a filter keeps, and
 * Searcher.find, which returns an array of id lists indexed by kind.
 */
package com.pellaTia.apptc20.programmaNuovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the new programme's screens rest on: how ProgrammaParserHandler (through
 * parsaProgramma, as the app reads the programme) builds its maps and structure, and how the
 * session lists and the search filter them.
 */
@RunWith(RobolectricTestRunner.class)
public class ProgrammaNuovoRegoleTest {

	/** Event 7: ids read before the event id is known carry no suffix, bare ones read after it get "#7". */
	private static final String PROGRAMMA = "<data><_ID_EVENTO>7</_ID_EVENTO>"
			+ "<Sessioni>"
			+ "<item id=\"5#7\"><_TITOLO>Cuore e polmone</_TITOLO><Description>Cuore e polmone</Description><Tags><item id=\"1\"/></Tags>"
			+ "<Rels><item id=\"12\"/></Rels><TipiPers><item id=\"1\" desc=\"Moderatori\"><Peoples><item id=\"3\"/></Peoples></item></TipiPers></item>"
			+ "<item id=\"6#7\"><_TITOLO>Rene</_TITOLO><Description>Rene</Description><Tags/><Rels><item id=\"13#7\"/></Rels><TipiPers/></item>"
			+ "<item id=\"7#7\"><_TITOLO>Polmone</_TITOLO><Description>Polmone</Description><Tags/><Rels/><TipiPers/></item>"
			+ "</Sessioni><Relazioni>"
			+ "<item id=\"12#7\"><_ID_SESSIONE>5</_ID_SESSIONE><Description>Il cuore oggi</Description><Tags/>"
			+ "<Peoples><item id=\"3\"/></Peoples></item>"
			+ "<item id=\"13#7\"><_ID_SESSIONE>6</_ID_SESSIONE><Description>Il rene oggi</Description><Tags/><Peoples/></item>"
			+ "</Relazioni><Persone>"
			+ "<item id=\"3\"><Description>Anna Neri</Description><Rels><item id=\"3#12\"/></Rels>"
			+ "<TipiPers><item id=\"1\" desc=\"Moderatore\"><Sessions><item id=\"3#5\"/></Sessions></item></TipiPers></item>"
			+ "</Persone><Tag><item id=\"1\"><Description>Cardiologia</Description></item></Tag><Valutazioni/>"
			+ "<Sale><item id=\"1\"><Description>Sala A</Description></item><item id=\"2\"><Description>Sala B</Description></item></Sale>"
			+ "<Struttura><item id=\"null#null\"><Giorni>"
			+ "<item id=\"10/05/2030\"><IdEvento>7</IdEvento><Sessioni><item id=\"5\"/><item id=\"7#7\"/></Sessioni>"
			+ "<Sale><item id=\"1\"><Sessioni><item id=\"5\"/></Sessioni></item><item id=\"2\"><Sessioni><item id=\"7#7\"/></Sessioni></item></Sale></item>"
			+ "<item id=\"11/05/2030\"><IdEvento>7</IdEvento><Sessioni><item id=\"6#7\"/></Sessioni>"
			+ "<Sale><item id=\"2\"><Sessioni><item id=\"6#7\"/></Sessioni></item></Sale></item>"
			+ "</Giorni><Persone><item id=\"3\"/></Persone></item>"
			+ "<item id=\"null#1\"><Giorni><item id=\"10/05/2030\"><IdEvento>7</IdEvento><Sessioni><item id=\"5\"/></Sessioni>"
			+ "<Sale><item id=\"1\"><Sessioni><item id=\"5\"/></Sessioni></item></Sale></item></Giorni><Persone/></item>"
			+ "</Struttura></data>";

	/**
	 * Rebuilt by parsa before every test, so no test sees another's changes.
	 */
	private ProgrammaParserHandler programma;

	@Before
	public void parsa() throws Exception {
		programma = MenuProgrammaFragment.parsaProgramma(new ByteArrayInputStream(PROGRAMMA.getBytes(StandardCharsets.UTF_8)));
	}

	// ---------------------------------------------------------------- the parser's structure

	@Test
	public void sessionsTalksAndPeopleAreLinkedByIdsOfTheEvent() {
		// False means the document parsed without error, which the remaining checks rely on.
		assertFalse(programma.getErrore());
		HashMap<String, Object> sessione = programma.getSessioni().get("5#7");
		assertEquals("Cuore e polmone", sessione.get("_TITOLO"));
		// The talk written as bare 12 is stored as 12#7, and TipiPers becomes a map from each
		// role's description to its person ids.
		assertEquals(List.of("12#7"), sessione.get("relazioni"));
		// Tag ids are kept as written, without the event suffix.
		assertEquals(List.of("1"), sessione.get("tags"));
		assertEquals(Map.of("Moderatori", List.of("3")), sessione.get("tipipersone"));
		// An id that already ends in #7 is not suffixed a second time.
		assertEquals(List.of("13#7"), programma.getSessioni().get("6#7").get("relazioni"));

		HashMap<String, Object> relazione = programma.getRelazioni().get("12#7");
		// The talk's bare _ID_SESSIONE 5 is turned into the session key 5#7.
		assertEquals("5#7", relazione.get("_ID_SESSIONE"));
		// Peoples becomes a map from person id to a value, here "0" for person 3.
		assertEquals(Map.of("3", "0"), relazione.get("persone"));

		// a person's talks and sessions are "person#id", kept as the id of the event
		HashMap<String, Object> persona = programma.getPersone().get("3");
		// The person prefix of 3#12 is dropped, leaving talk 12#7; likewise 3#5 becomes session
		// 5#7, keyed by the person's own role Moderatore rather than the session's Moderatori.
		assertEquals(List.of("12#7"), persona.get("relazioni"));
		assertEquals(Map.of("Moderatore", List.of("5#7")), persona.get("tipipersone"));
		assertEquals("Cardiologia", programma.getTag().get("1").get("Description"));
		// Rooms reduce to id mapped to Description.
		assertEquals(Map.of("1", "Sala A", "2", "Sala B"), programma.getSale());
	}

	@Test
	public void theStructureKeepsItsTagPairsAndDaysInOrderWithTheirSessionsAndRooms() {
		// The keySet iterates in document order, so tag pairs keep the order they were read in.
		assertEquals(List.of("null#null", "null#1"), new ArrayList<String>(programma.getStruttura().keySet()));
		HashMap<String, Object> tutto = programma.getStruttura().get("null#null");
		Map<String, Map<String, Object>> giorni = (Map<String, Map<String, Object>>) tutto.get("giorni");
		// Days also keep their document order.
		assertEquals(List.of("10/05/2030", "11/05/2030"), new ArrayList<String>(giorni.keySet()));
		Map<String, Object> giorno = giorni.get("10/05/2030");
		assertEquals("7", giorno.get("IdEvento"));
		// Session 5, listed bare under the day, gains the suffix, while 7#7 stays as written.
		assertEquals(List.of("5#7", "7#7"), giorno.get("sessioni"));
		// Each room of the day maps to its own sessions, suffixed the same way.
		assertEquals(Map.of("1", List.of("5#7"), "2", List.of("7#7")), giorno.get("sale"));
		// The tag pair's people stay bare ids.
		assertEquals(List.of("3"), tutto.get("persone"));
	}

	// ---------------------------------------------------------------- the filters

	@Test
	public void aSessionListShowsTheDayOrItsRoomOfTheTagPairInEitherOrder() {
		// With no tag pair and no room, the first day of null#null lists sessions 5 and 7, as item
		// ids without the suffix.
		assertEquals(List.of(5L, 7L), ids(new ProgrammaNuovoSessioniAdapter(RuntimeEnvironment.getApplication(), programma,
				null, null, new String[] { "10/05/2030", null })));
		// An empty first value behaves here like null, and room 2 narrows the day to session 7.
		assertEquals(List.of(7L), ids(new ProgrammaNuovoSessioniAdapter(RuntimeEnvironment.getApplication(), programma,
				"", null, new String[] { "10/05/2030", "2" })));
		// Tag 1 in either of the two slots selects the pair null#1, whose day holds only session
		// 5.
		assertEquals(List.of(5L), ids(new ProgrammaNuovoSessioniAdapter(RuntimeEnvironment.getApplication(), programma,
				null, "1", new String[] { "10/05/2030" })));
		assertEquals(List.of(5L), ids(new ProgrammaNuovoSessioniAdapter(RuntimeEnvironment.getApplication(), programma,
				"1", null, new String[] { "10/05/2030" })));
	}

	@Test
	public void theSearchFindsEveryWordInAnyCaseByKindWithinTheTagsStructure() {
		// Every word must occur, in any case: "OGGI il" matches both talks and nothing else, and
		// index 1 holds talks.
		ArrayList<String>[] trovati = Searcher.find(programma, "OGGI il", null, null);
		assertEquals(List.of(List.of(), List.of("12#7", "13#7"), List.of(), List.of(), List.of()), List.of(trovati));

		trovati = Searcher.find(programma, "polmone", null, null);
		// Index 0 holds sessions, in document order.
		assertEquals(List.of("5#7", "7#7"), trovati[0]);
		// Tag 1 as the last argument limits the search to null#1, which has only session 5.
		assertEquals(List.of("5#7"), Searcher.find(programma, "polmone", null, "1")[0]);

		trovati = Searcher.find(programma, "sala b", null, null);
		// Index 2 holds rooms and index 3 people.
		assertEquals(List.of("2"), trovati[2]);
		assertEquals(List.of("3"), Searcher.find(programma, "neri", null, null)[3]);
		// Words spread over different talks do not combine, because each talk must contain all of
		// them.
		assertEquals(List.of(), Searcher.find(programma, "rene cuore", null, null)[1]);
	}

	private static List<Long> ids(ProgrammaNuovoSessioniAdapter adapter) {
		List<Long> ids = new ArrayList<Long>();
		// getItemId gives the session's numeric id, without its #7 suffix.
		for (int i = 0; i < adapter.getCount(); i++) {
			ids.add(adapter.getItemId(i));
		}
		return ids;
	}
}
